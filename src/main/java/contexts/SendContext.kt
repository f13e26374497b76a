package contexts

data class SendContext(val transportName: String)
