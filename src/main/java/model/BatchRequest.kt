package model

// The log requests sent to the backend in one upload.
class BatchRequest(@JvmField val logRequests: List<Any?>)
