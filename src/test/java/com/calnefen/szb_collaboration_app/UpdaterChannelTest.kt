/*
 * Tests the updater channel with Robolectric's package and download managers playing the system:
 * download checks its arguments and install permission, answers started, then reports stages as
 * events; finishDownload completes the system download with the test APK and tests poll until a
 * stage arrives.
 */
package com.calnefen.szb_collaboration_app

import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Looper
import android.provider.Settings
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPackageManager

@RunWith(RobolectricTestRunner::class)
class UpdaterChannelTest {
    private lateinit var activity: MainActivity
    private lateinit var packages: ShadowPackageManager
    /**
     * Arguments of every updater call the app makes, in order; tests read stages and messages from
     * them.
     */
    private val events = ArrayList<Map<*, *>>()
    /**
     * 4096 fixed bytes; their SHA-256 is the default hash, so only a test that passes another hash
     * fails the check.
     */
    private val apk = ByteArray(4096) { (it * 31).toByte() }

    @Before
    fun launchTheApp() {
        activity = launch().get()
        packages = shadowOf(activity.packageManager)
        // Robolectric keeps this flag from one test to the next.
        packages.setCanRequestPackageInstalls(false)
        activity.flutterEngine.dartExecutor.binaryMessenger
            .listen("com.calnefen.collaboration/updater") { events.add(it.arguments as Map<*, *>) }
    }

    /**
     * The URL's version segment comes from version; bytes is apk.size and code 2 matches the
     * longVersionCode that finishDownload gives the archive.
     */
    private fun download(version: String, sha256: String = sha256(apk)) = activity.send(
        "updater",
        "download",
        mapOf(
            "url" to "https://downloads.example/downloads/apps/collaboration/exampleapp-remote-android-$version.apk",
            "sha256" to sha256,
            "bytes" to apk.size,
            "code" to 2,
        ),
    ).answers

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Plays the system's download manager: the request with [id] ends with [status]. */
    private fun finishDownload(id: Long, status: Int): File {
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // The request may be enqueued after send returns, so poll for it.
        await { manager.getRequest(id) != null }
        val request = shadowOf(manager.getRequest(id))
        // Writes where the app asked the system to save, so the app later reads exactly these
        // bytes.
        val file = File(request.destination.path!!)
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            file.writeBytes(apk)
            packages.setPackageArchiveInfo(
                file.path,
                PackageInfo().apply {
                    packageName = activity.packageName
                    longVersionCode = 2
                    signatures = arrayOf(Signature("c0ffee"))
                },
            )
            request.setTotalSize(apk.size.toLong())
        }
        request.setStatus(status)
        return file
    }

    private fun await(done: () -> Boolean) {
        // Gives up after ten seconds; the final assert then fails the test instead of hanging.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(done())
    }

    private fun awaitStage(stage: String): Map<*, *> {
        await { events.any { it["stage"] == stage } }
        // The newest event, which is the awaited stage only if nothing came after it.
        return events.last()
    }

    @Test
    fun versionPermissionAndOpenPermission() {
        // The version code comes back as a Long, 1L.
        assertEquals(listOf(mapOf("code" to 1L, "name" to "1.0.0")), activity.send("updater", "version").answers)
        assertEquals(listOf(false), activity.send("updater", "permission").answers)
        packages.setCanRequestPackageInstalls(true)
        assertEquals(listOf(true), activity.send("updater", "permission").answers)
        assertEquals(listOf(null), activity.send("updater", "openPermission").answers)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened.action)
        assertEquals("package:${activity.packageName}", opened.dataString)
    }

    @Test
    fun downloadVerifiesTheArchiveAndLaunchesTheInstaller() {
        // A two-part version is rejected as invalid release info, even before the missing install
        // permission is noticed.
        assertEquals(listOf("error release: 更新信息无效"), download("1.2"))
        // Lacking install permission is an answer, not an error.
        assertEquals(listOf("needPermission"), download("1.2.3"))
        packages.setCanRequestPackageInstalls(true)
        // Same signature as the archive finishDownload registers, so the installed and downloaded
        // packages match.
        packages.getInternalMutablePackageInfo(activity.packageName).signatures = arrayOf(Signature("c0ffee"))
        val installer = ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart")
        // An activity taking ACTION_VIEW of APK data lets the installer intent resolve.
        packages.addActivityIfNotPresent(installer)
        packages.addIntentFilterForActivity(
            installer,
            IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataType("application/vnd.android.package-archive")
            },
        )
        assertEquals(listOf("started"), download("1.2.3"))
        // This test's first enqueued request gets id 0; the other test's second download gets 1.
        finishDownload(0, DownloadManager.STATUS_SUCCESSFUL)

        val launched = awaitStage("installLaunched")
        // progress is an Int while received and total are Longs, both the full 4096 bytes.
        assertEquals(mapOf("stage" to "installLaunched", "progress" to 100, "received" to 4096L, "total" to 4096L), launched)
        assertEquals("checking", events.first()["stage"])
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
    }

    @Test
    fun downloadReportsAWrongHashAndAFailedSystemDownload() {
        packages.setCanRequestPackageInstalls(true)
        assertEquals(listOf("started"), download("1.2.3", sha256 = "0".repeat(64)))
        val file = finishDownload(0, DownloadManager.STATUS_SUCCESSFUL)
        assertEquals("安装包完整性校验失败，请重试", awaitStage("error")["message"])
        // The file that failed the hash check is deleted.
        assertFalse(file.exists())

        // Clears the first download's events so awaitStage cannot match its error.
        events.clear()
        assertEquals(listOf("started"), download("1.2.4"))
        finishDownload(1, DownloadManager.STATUS_FAILED)
        assertEquals("系统下载失败（0），请重试", awaitStage("error")["message"])
    }
}
