package model

import org.json.JSONObject
import java.io.Reader

// The backend's answer: how long to wait before the next request.
class ResponseParser(@JvmField val nextRequestWaitMillis: Long) {
    companion object {
        fun parse(reader: Reader) = ResponseParser(JSONObject(reader.readText()).optLong("nextRequestWaitMillis"))
    }
}
