/*
 * Wraps one JsonEncoderConfig, the encoders and null rule used for writing JSON.
 */
package json

class JsonEncoder(@JvmField val config: JsonEncoderConfig)
