package functions

import android.util.Log

// Kind 7: the end of a call to Dart, which logs a failure.
class SimpleCallback(@JvmField val kind: Int) : (Result<Unit>) -> Unit {
    override fun invoke(outcome: Result<Unit>) {
        outcome.exceptionOrNull()?.let { Log.e("BillingCallback", "Call to Dart failed", it) }
    }
}
