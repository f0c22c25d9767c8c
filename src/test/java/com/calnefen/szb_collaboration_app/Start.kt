/*
 * Registers three cameras, launches the app and prints every updater event, then sends each call
 * from the calls property with a labelled Reply, granting any permission request it raises.
 * Afterwards it keeps idling the main looper so events from the updater's thread get printed
 * before teardown.
 */
package com.calnefen.szb_collaboration_app

import android.hardware.camera2.CameraCharacteristics
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

/**
 * Starts the app on a device played by Robolectric, and plays the Dart side: each call in
 * -Dcalls is a channel, a method and optional key=value arguments (digits become numbers), calls
 * separated by ";". It prints each reply and each progress event of the updater.
 *
 *     mvn -q test -Dtest=Start -Dcalls="updater version; camera primaryCameras"
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 4.25f)
        addCamera("1", CameraCharacteristics.LENS_FACING_BACK, 2.2f)
        addCamera("2", CameraCharacteristics.LENS_FACING_FRONT, 3.0f)
        val controller = launch()
        val activity = controller.get()
        activity.flutterEngine.dartExecutor.binaryMessenger
            .listen("com.calnefen.collaboration/updater") { println("${it.method} ${it.arguments}") }
        var answered: ShadowActivity.PermissionsRequest? = null
        for (call in System.getProperty("calls", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            val words = call.split(Regex("\\s+"))
            val arguments = words.drop(2).associate {
                // A word without "=" throws when destructured; values that parse as Long become
                // one, so code=2 sends 2L.
                val (key, value) = it.split("=", limit = 2)
                key to (value.toLongOrNull() ?: value)
            }
            // A call naming only a channel sends an empty method name.
            activity.send(words[0], words.getOrElse(1) { "" }, arguments, Reply(call))
            val request = shadowOf(activity).lastRequestedPermission
            // lastRequestedPermission keeps the last request, so the identity check answers each
            // request once.
            if (request != null && request !== answered) {
                answered = request
                activity.answer(request, allow = true)
            }
        }
        // The updater reports its stages later, from its own thread.
        repeat(50) {
            // 50 rounds of 100 ms give the updater about five seconds.
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        controller.pause().stop().destroy()
    }
}
