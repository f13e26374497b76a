package authinternal

// The signed-in user as the auth library reports it; handed in by that library.
interface InternalAuth {
    fun interface IdTokenListener {
        fun onIdTokenChanged()
    }

    fun getUid(): String?

    fun addIdTokenListener(listener: IdTokenListener)
}
