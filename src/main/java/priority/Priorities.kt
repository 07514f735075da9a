package priority

// Upload priorities, stored by their number.
enum class Priorities {
    DEFAULT, VERY_LOW, HIGHEST;

    companion object {
        fun fromInt(value: Int) = entries[value]
    }
}
