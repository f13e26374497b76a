package auth

import appcheck.AppCheckSource
import appcheckcore.DefaultAppCheck
import authinternal.InternalAuth

// Keeps the latest App Check token for requests to the backend.
class AppCheckTokenProvider {
    @JvmField var appCheckSource: AppCheckSource? = null
    @Volatile @JvmField var token: String? = null
    @JvmField val tokenListener = DefaultAppCheck.TokenListener { token = it }
}

// Tracks the signed-in user; each change of user or token counts up tokenCounter so a token
// fetched for an older state is recognised as stale.
class AuthCredentialsProvider {
    @JvmField var authSource: InternalAuth? = null
    @JvmField var uid: String? = null
    @JvmField var tokenCounter = 0
    @JvmField var forceRefresh = false
    @JvmField val idTokenListener = InternalAuth.IdTokenListener { onIdTokenChanged() }

    @Synchronized fun onIdTokenChanged() {
        uid = authSource?.getUid()
        tokenCounter++
    }

    @Synchronized fun invalidateToken() {
        forceRefresh = true
    }
}
