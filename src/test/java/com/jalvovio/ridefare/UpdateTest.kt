/*
 * Runs the update flow end to end against a local server from UpdateServer. The server's address
 * reaches the app through the ridefare.update.url system property, set before launch. A newer
 * versionCode must lead to the dialog, a DownloadManager request and, once completion is
 * broadcast, an install intent. An equal versionCode must lead to a toast and no dialog, and
 * Cancel must clear the dialog. The app under test counts as versionCode 1, name 1.0, as the
 * no-update toast shows.
 */
package com.jalvovio.ridefare

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: HttpServer

    /**
     * server is set by checkForUpdates, which every test calls first.
     */
    @After
    fun stop() = server.stop(0)

    // Serves versionCode 2.0 from the stub server and asks for updates from the settings screen.
    private fun checkForUpdates(versionCode: Int) {
        val apk = File.createTempFile("RideFare", ".apk").apply { writeText("apk") }
        // Port 0 lets the system choose a free port, which is read back below; the served APK's
        // content never matters.
        server = UpdateServer.start(apk.toPath(), versionCode, "2.0", "修复计价", 0)
        System.setProperty("ridefare.update.url", "http://127.0.0.1:${server.address.port}/api/version")
        launchMainActivity()
        composeRule.onNodeWithText(text(R.string.settings)).performClick()
        composeRule.onNodeWithText(text(R.string.check_update)).performClick()
    }

    // The answer comes on another thread; the main looper then shows it.
    private fun waitFor(condition: () -> Boolean) = composeRule.waitUntil(5000) {
        // Robolectric holds main-looper work until the looper is idled, so each poll drains it;
        // waitUntil gives up after 5000 ms.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun waitForText(text: String) = waitFor { composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun newerVersionIsDownloadedAndInstalled() {
        checkForUpdates(2)
        waitForText(text(R.string.update_available_message, "2.0", "修复计价"))
        // Gives the public Downloads directory a path under Robolectric's external storage, so the
        // app's destination resolves to a real file.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        composeRule.onNodeWithText(text(R.string.ok)).performClick()
        composeRule.onNodeWithText(text(R.string.downloading_update)).assertExists()

        // The host's part of the download: fetch the file to its destination and say it is complete.
        val request = shadowOf(shadowOf(context.getSystemService(DownloadManager::class.java)).getRequest(0))
        val file = File(request.destination.path!!)
        // The saved name comes from the version name, not from the served file's temporary name.
        assertEquals("RideFare_2.0.apk", file.name)
        assertEquals(Environment.DIRECTORY_DOWNLOADS, file.parentFile!!.name)
        file.writeBytes(URL(request.uri.toString()).readBytes())
        // Id 0 matches the request read above, the first one enqueued; the app answers the
        // broadcast by starting the installer.
        context.sendBroadcast(
            Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L)
        )
        composeRule.waitForIdle()

        // The install goes through a content URI of the app's FileProvider with the APK MIME type,
        // and the downloading line is gone.
        val install = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("com.jalvovio.ridefare.fileprovider", install.data!!.authority)
        assertEquals("application/vnd.android.package-archive", install.type)
        composeRule.onNodeWithText(text(R.string.downloading_update)).assertDoesNotExist()
    }

    @Test
    fun sameVersionShowsNoUpdate() {
        checkForUpdates(1)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        // The toast joins the no_update text and the installed version name.
        assertEquals(text(R.string.no_update) + ": 1.0", ShadowToast.getTextOfLatestToast())
        composeRule.onNodeWithText(text(R.string.update_available_title)).assertDoesNotExist()
    }

    @Test
    fun cancelClearsTheDialog() {
        checkForUpdates(2)
        waitForText(text(R.string.update_available_title))
        composeRule.onNodeWithText(text(R.string.cancel)).performClick()
        composeRule.onNodeWithText(text(R.string.update_available_title)).assertDoesNotExist()
    }
}
