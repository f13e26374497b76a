package failures

class EncodingFailure(message: String) : RuntimeException(message)
