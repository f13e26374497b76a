package appcheckcore

import appcheck.AppCheckSource

// The App Check instance: whoever needs its tokens registers a listener here.
class DefaultAppCheck : AppCheckSource {
    fun interface TokenListener {
        fun onAppCheckTokenChanged(token: String)
    }

    @JvmField val tokenListeners = ArrayList<TokenListener>()

    fun addTokenListener(listener: TokenListener) {
        tokenListeners.add(listener)
    }
}
