/*
 * Base class for the Robolectric tests. It gives each test the Application, that Application's
 * WorkManager and a launch helper, and after each test it clears process-wide statics that outlive
 * the per-test Application. WebSide stands in for the web page: it posts plugin calls as JSON to
 * the bridge's JavaScript interface. It then pumps the main looper on the test thread and collects
 * each `fromNative` script the WebView evaluates. Those scripts are matched to callback ids, so
 * answers and listener events arrive only while a test is inside `await`.
 */
package com.velbevia.mobile

import android.app.Application
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs under Robolectric with the app's manifest; resets what outlives one test's Application. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so each read goes through `getInstance` after
     * resetStatics has dropped the previous test's instance.
     */
    protected val workManager: WorkManager get() = WorkManager.getInstance(app)
    /**
     * Remembered so resetStatics can take the activity through its teardown; it stays null when a
     * test never calls launch.
     */
    private var launched: ActivityController<MainActivity>? = null

    /** Android's start of the app: MainActivity created, started and resumed. */
    protected fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { launched = it }.get()

    @After
    fun resetStatics() {
        // The activity is destroyed before the looper is idled, so work its teardown posts to the
        // main thread still runs within this test.
        launched?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        // WorkManagerImpl keeps its instances in statics. Clearing the delegate and the default
        // instance makes the next test's `getInstance` build a new WorkManager from the new
        // Application instead of reusing one bound to a discarded context.
        WorkManagerImpl.setDelegate(null)
        // These fields are private, hence the reflection. FileProvider's cache of path strategies
        // is emptied the same way, so the strategies are rebuilt for the next Application's
        // directories.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** The web front end: calls plugins through the bridge's `androidBridge` interface and reads the answers. */
    protected class WebSide(activity: MainActivity) {
        private val webView = activity.bridge.webView
        /**
         * The name must match the interface the bridge adds to the WebView; the cast throws if
         * nothing is registered under it.
         */
        private val bridge = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
        /**
         * Answers already seen but not yet claimed, so an answer for one callback id is kept while
         * another id is being awaited.
         */
        private val answers = ArrayList<JSONObject>()
        /**
         * The shadow exposes only the latest evaluated script. Checking after each task and
         * comparing by identity counts each script once, even when no later script replaces it.
         */
        private var lastScript: String? = null
        private var nextId = 0

        /** Posts a call as the web side does and returns its callback id. */
        fun send(plugin: String, method: String, options: JSONObject = JSONObject()): String {
            // Ids run cb1, cb2 and so on within one WebSide.
            val id = "cb${++nextId}"
            bridge.postMessage(
                JSONObject().put("callbackId", id).put("pluginId", plugin)
                    .put("methodName", method).put("options", options).toString(),
            )
            return id
        }

        /**
         * Returns the first answer for the call; listeners use send plus await instead, because
         * their answers are a stream of events.
         */
        fun call(plugin: String, method: String, options: JSONObject = JSONObject()): JSONObject =
            await(send(plugin, method, options))

        /** The next answer (or event) for the callback id, as `window.Capacitor.fromNative` gets it. */
        fun await(callbackId: String, timeoutMs: Long = 10_000): JSONObject {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (true) {
                val looper = shadowOf(Looper.getMainLooper())
                // Tasks run one at a time because a later task can overwrite the last evaluated
                // script before it is read.
                while (!looper.isIdle) {
                    looper.runOneTask()
                    val script = shadowOf(webView).lastEvaluatedJavascript
                    // `!==` is an identity check, so an equal script evaluated again as a new
                    // string still counts as a new answer. For example,
                    // `window.Capacitor.fromNative({...})` loses its prefix and its trailing ")"
                    // and leaves the JSON object.
                    if (script !== lastScript && script.startsWith(PREFIX)) {
                        answers.add(JSONObject(script.removePrefix(PREFIX).removeSuffix(")")))
                    }
                    lastScript = script
                }
                // Takes the oldest matching answer and removes it, so repeated awaits on one
                // listener id return its events in order.
                answers.firstOrNull { it.getString("callbackId") == callbackId }?.let {
                    answers.remove(it)
                    return it
                }
                // The deadline is checked only after the looper has drained and nothing matched.
                // The short sleep gives other threads, such as an HTTP server, time to post more
                // tasks.
                check(System.currentTimeMillis() < deadline) { "no answer for $callbackId" }
                Thread.sleep(10)
            }
        }

        private companion object {
            const val PREFIX = "window.Capacitor.fromNative("
        }
    }
}
