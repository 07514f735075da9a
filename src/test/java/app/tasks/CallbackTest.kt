/*
 * Checks three MultiTaskHandler paths. sendPurchases turns ChoiceDetails into UserChoiceDetails,
 * sends them to Dart through a test messenger, and logs Dart errors and missing handlers under
 * BillingCallback. onKeyEventHandled completes a KeyEventCallback from a JSON reply's handled
 * flag. createInstance builds objects from a constructor or a class and wraps failures in
 * RuntimeException.
 */
package app.tasks

import billing.BillingCallbackApi
import billing.ProductType
import billing.UserChoiceDetails
import billing.UserChoiceProduct
import flutter.DartMessenger
import input.KeyEventCallback
import messaging.ChoiceDetails
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CallbackTest {
    private val channel = "dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.userSelectedalternativeBilling"

    @Test
    fun purchasesReachDartAndItsErrorsTheLog() {
        val messenger = DartMessenger()
        val codec = BillingCallbackApi.codecLazy.get()
        val received = mutableListOf<Any?>()
        var answer: List<Any?> = emptyList()
        // The fake Dart side records each decoded message and answers with whatever answer holds
        // at that moment, encoded with the same codec.
        messenger.setMessageHandler(channel) { received += codec.decode(it); codec.encode(answer) }
        val handler = MultiTaskHandler(0, BillingCallbackApi(messenger))
        handler.sendPurchases(ChoiceDetails("""{"originalExternalTransactionId":"o1","externalTransactionToken":"t1","products":[{"id":"p1","offerToken":"k1","type":"subs"},{"id":"p2","type":"inapp"}]}"""))
        val products = listOf(UserChoiceProduct("p1", "k1", ProductType.SUBS), UserChoiceProduct("p2", null, ProductType.INAPP))
        // p2 has no offerToken, so it becomes null, and type text maps to the enum, with subs
        // becoming SUBS.
        assertEquals(listOf(UserChoiceDetails("o1", "t1", products)), received.single())
        handler.sendPurchases(ChoiceDetails("{}"))
        // Empty JSON gives a null original id, an empty token and no products.
        assertEquals(listOf(UserChoiceDetails(null, "", emptyList())), received.last())
        // An empty answer list counts as success, so nothing has been logged yet.
        assertEquals(0, ShadowLog.getLogsForTag("BillingCallback").size)
        // A list of more than one entry is Dart's error: code, message, details.
        answer = listOf("code", "message", "details")
        handler.sendPurchases(ChoiceDetails("{}"))
        // A fresh messenger has no handler on the channel, so the reply is not a list and the
        // connection error is logged.
        MultiTaskHandler(0, BillingCallbackApi(DartMessenger())).sendPurchases(ChoiceDetails("{}"))
        // Only the logged throwables' messages are compared: Dart's message first, then the
        // connection error.
        assertEquals(listOf("message", "Unable to establish connection on channel: '$channel'."), ShadowLog.getLogsForTag("BillingCallback").map { it.throwable.message })
    }

    @Test
    fun keyEventReplyCompletesTheCallback() {
        val completed = mutableListOf<Boolean>()
        // The outer handler wraps an inner handler that wraps the recording callback.
        val handler = MultiTaskHandler(0, MultiTaskHandler(0, object : KeyEventCallback {
            override fun complete(handled: Boolean) { completed += handled }
        }))
        // A null reply and a reply without handled both complete with false.
        for (reply in listOf(JSONObject("""{"handled":true}"""), JSONObject("""{"handled":false}"""), null, JSONObject("{}"))) handler.onKeyEventHandled(reply)
        assertEquals(listOf(true, false, false, false), completed)
    }

    /**
     * Abstract, so invoking its constructor fails.
     */
    abstract class Abstract
    /**
     * Its constructor throws, and the test expects the wrapper's cause to keep the message boom.
     */
    class Throws { init { throw IllegalStateException("boom") } }
    /**
     * Has no no-argument constructor, so creating it from the class must skip constructors,
     * leaving value null.
     */
    class NoDefault(val value: String)

    @Test
    fun instancesByConstructorOrAllocation() {
        /**
         * Kind 11 invokes the given constructor.
         */
        assertEquals(StringBuilder::class.java, MultiTaskHandler(11, StringBuilder::class.java.getConstructor()).createInstance()!!.javaClass)
        assertEquals("boom", assertThrows(RuntimeException::class.java) { MultiTaskHandler(11, Throws::class.java.getConstructor()).createInstance() }.cause!!.message)
        val abstract = assertThrows(RuntimeException::class.java) { MultiTaskHandler(11, Abstract::class.java.getDeclaredConstructor()).createInstance() }
        assert(abstract.message!!.startsWith("Failed to invoke constructor"))
        /**
         * Kind 0 with a class still creates NoDefault; no constructor ran, so the non-null field
         * reads null.
         */
        assertEquals(null, (MultiTaskHandler(0, NoDefault::class.java).createInstance() as NoDefault).value)
        val iface = assertThrows(RuntimeException::class.java) { MultiTaskHandler(0, Runnable::class.java).createInstance() }
        /**
         * Interfaces can't be instantiated, so the failure names the interface.
         */
        assert(iface.message!!.startsWith("Unable to create instance of interface java.lang.Runnable"))
    }
}
