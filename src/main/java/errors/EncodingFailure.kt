package errors

// A value that no encoder can write.
class EncodingFailure(message: String) : RuntimeException(message)
