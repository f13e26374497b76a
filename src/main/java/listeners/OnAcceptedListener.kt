package listeners

fun interface OnAcceptedListener {
    fun onAccepted()
}
