package billing

import flutter.DartMessenger
import messaging.Codec
import java.util.function.Supplier

// Calls from the billing plugin to Dart, sent through the engine's messenger.
class BillingCallbackApi(@JvmField val messenger: DartMessenger) {
    companion object {
        private val codec by lazy { Codec() }
        @JvmField val codecLazy = Supplier { codec }
    }
}
