/*
 * Checks that UpdateInstaller.install passes an APK from the app's cache directory to the package
 * installer as a FileProvider content URI. It also checks the three rejections: a missing name, a
 * name that escapes the cache directory, and a file that does not exist.
 */
package com.velbevia.mobile

import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class UpdateInstallerTest : AppTest() {

    @Test
    fun installHandsTheCachedApkToThePackageInstaller() {
        val activity = launch()
        File(app.cacheDir, "update.apk").writeText("apk")

        val answer = WebSide(activity).call("UpdateInstaller", "install", JSONObject().put("fileName", "update.apk"))

        assertTrue(answer.getJSONObject("data").getBoolean("started"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The URI is formed from the `<package>.fileprovider` authority, the "cache" root and the
        // file name.
        assertEquals("content://com.velbevia.mobile.fileprovider/cache/update.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        // Exactly these two flags are expected; the read grant lets the installer open the content
        // URI.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)
    }

    @Test
    fun installRejectsAMissingNameAnEscapingNameAndAMissingFile() {
        val web = WebSide(launch())
        // A real file one level above cacheDir means "../x" would resolve to something that
        // exists. The name must therefore be refused as invalid, not merely reported as not found.
        File(app.cacheDir.parentFile, "x").writeText("outside the cache dir")
        fun error(options: JSONObject) =
            web.call("UpdateInstaller", "install", options).getJSONObject("error").getString("message")

        assertEquals("Missing 'fileName' parameter", error(JSONObject()))
        assertEquals("Invalid 'fileName' parameter", error(JSONObject().put("fileName", "../x")))
        assertTrue(error(JSONObject().put("fileName", "none.apk")).startsWith("APK file not found: "))
    }
}
