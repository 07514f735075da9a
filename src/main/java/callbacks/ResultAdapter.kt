package callbacks

// Kind 5: passes an outcome on to inner.
class ResultAdapter(@JvmField val kind: Int, private val inner: (Result<Unit>) -> Unit) : (Result<Unit>) -> Unit {
    override fun invoke(outcome: Result<Unit>) = inner(outcome)
}
