/*
 * Checks what DispatchAdapter.handle does with a deferred source. Kind 5 stores an App Check
 * source and registers the provider's listener on it, or clears the source on null. Kind 0 stores
 * the auth source after refreshing the uid and token counter.
 */
package auth

import app.dispatch.DispatchAdapter
import appcheckcore.DefaultAppCheck
import authinternal.InternalAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

// The deferred token sources arriving as the component runtime hands them in.
class TokenProvidersTest {
    @Test
    fun appCheckSourceGetsProvidersListener() {
        val provider = AppCheckTokenProvider()
        val source = DefaultAppCheck()
        DispatchAdapter(provider, 5).handle { source }
        assertSame(source, provider.appCheckSource)
        assertEquals(listOf(provider.tokenListener), source.tokenListeners)
        // A later null source replaces the stored one, so appCheckSource becomes null.
        DispatchAdapter(provider, 5).handle { null }
        assertNull(provider.appCheckSource)
    }

    @Test
    fun authSourceRefreshesThenAttaches() {
        val credentials = AuthCredentialsProvider()
        val seen = ArrayList<Any?>()
        val auth = object : InternalAuth {
            override fun getUid() = "u1"

            override fun addIdTokenListener(listener: InternalAuth.IdTokenListener) {
                // The state must already be refreshed when the listener is attached.
                seen.addAll(listOf(credentials.uid, credentials.tokenCounter, listener))
            }
        }
        DispatchAdapter(credentials, 0).handle { auth }
        assertSame(auth, credentials.authSource)
        // u1 and the counter value 1 were captured inside addIdTokenListener, which shows the
        // refresh ran before the listener was attached.
        assertEquals(listOf("u1", 1, credentials.idTokenListener), seen)
    }
}
