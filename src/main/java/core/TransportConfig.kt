package core

import priority.Priorities

// A transport context: the backend's name, the priority and the backend's extras.
class TransportConfig(@JvmField val name: String, @JvmField val priority: Priorities, @JvmField val extras: ByteArray?) {
    class Builder {
        private var name: String? = null
        @JvmField var priority: Priorities? = null
        @JvmField var extras: ByteArray? = null

        fun setName(name: String) = apply { this.name = name }

        fun build() = TransportConfig(name!!, priority!!, extras)
    }

    companion object {
        fun builder() = Builder()
    }
}
