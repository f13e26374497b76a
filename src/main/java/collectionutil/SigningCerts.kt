package collectionutil

object SigningCerts {
    fun firstOf(certs: List<String>): String? = certs.firstOrNull()
}
