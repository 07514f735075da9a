/*
 * Runs against a Robolectric application and fakes: a generated PDF, an EventStore seeded by raw
 * SQL, a local UploadServer, and a DartMessenger with a Dart-side handler. Steps 5 to 8 share one
 * store, so their order matters: metrics are read before and after cleanup and upload, and a fresh
 * event is added just before scheduling.
 */
package app.tasks

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import backend.UploadServer
import billing.BillingCallbackApi
import core.TileRenderPlugin
import flutter.DartMessenger
import input.KeyEventCallback
import messaging.ChoiceDetails
import model.BatchRequest
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import persistence.EventStore
import upload.ContextScheduler
import upload.MetricsUploader
import upload.UploadScheduler

// The start: each job of MultiTaskHandler once, as its host calls it, printing what comes back.
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val context: Context = RuntimeEnvironment.getApplication()
        val tiles = MultiTaskHandler(5, TileRenderPlugin(context))
        println("1 renderTile: PNG " + pngSize(tile(tiles, twoPagePdf(context.filesDir).path, 1, "scale" to 2).got.single()))
        println("2 close: " + Reply().also { tiles.onMethodCall(call("close"), it) }.got)
        println("3 availableMemory: " + Reply().also { tiles.onMethodCall(call("availableMemory"), it) }.got)
        val update = UpdateFixture(installsAllowed = true)
        val reply = update.install()
        update.installer.onActivityResult(shadowOf(update.activity).nextStartedActivityForResult.requestCode, Activity.RESULT_OK)
        println("4 installUpdate: " + reply.got)

        // The store gets the wall clock and a Config of 86,400,000 ms, which is one day.
        val store = EventStore(context, { System.currentTimeMillis() }, EventStore.Config(86_400_000L))
        // The rows go in by raw SQL, so that steps 5 and 6 have a dropped count, a context and an
        // event to read and clean.
        for (row in listOf("log_event_dropped VALUES ('app', 1, 3)", "transport_contexts VALUES (1, 'cct', 0, NULL)", "events VALUES (1, 1, 0)")) {
            store.database().execSQL("INSERT INTO $row")
        }
        println("5 metrics: " + MultiTaskHandler(1, store).runDatabaseTask())
        println("6 cleanup deleted: " + MultiTaskHandler(2, store).runDatabaseTask())
        MultiTaskHandler(3, MetricsUploader(store)).runDatabaseTask()
        println("7 after upload: " + MultiTaskHandler(1, store).runDatabaseTask())
        // A second event, stamped with the current time, is added before the scheduler runs.
        store.database().execSQL("INSERT INTO events VALUES (2, 1, ?)", arrayOf(System.currentTimeMillis()))
        MultiTaskHandler(0, ContextScheduler(store, UploadScheduler(context))).runDatabaseTask()
        // The alarms set through AlarmManager are read back from the shadow, and the intent extras
        // of each alarm are printed.
        println("8 scheduled: " + shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.map { shadowOf(it.operation).savedIntent.extras })
        println("9 constructor: " + MultiTaskHandler(11, StringBuilder::class.java.getConstructor()).createInstance()?.javaClass)
        println("10 allocated: " + MultiTaskHandler(0, Thread::class.java).createInstance()?.javaClass)
        UploadServer().use { server ->
            server.nextRequestWaitMillis = "5000"
            val response = MultiTaskHandler(0, CctBackend()).sendRequest(RequestParts(server.url, "key", BatchRequest(listOf(mapOf("event" to 1)))))
            println("11 sendRequest: $response, backend got ${server.bodies}")
        }
        val messenger = DartMessenger()
        val codec = BillingCallbackApi.codecLazy.get()
        // The handler plays the Dart side: it decodes the message with the API's own codec, prints
        // it and replies with an encoded empty list.
        messenger.setMessageHandler("dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.userSelectedalternativeBilling") {
            println("12 Dart got: " + codec.decode(it))
            codec.encode(emptyList<Any>())
        }
        MultiTaskHandler(0, BillingCallbackApi(messenger)).sendPurchases(ChoiceDetails("""{"originalExternalTransactionId":"o1","externalTransactionToken":"t1","products":[{"id":"p1","type":"subs"}]}"""))
        // The inner handler wraps the callback and is itself the target of the outer one, which is
        // given {"handled":true}.
        MultiTaskHandler(0, MultiTaskHandler(0, object : KeyEventCallback {
            override fun complete(handled: Boolean) = println("13 key event handled: $handled")
        })).onKeyEventHandled(JSONObject("""{"handled":true}"""))
    }
}
