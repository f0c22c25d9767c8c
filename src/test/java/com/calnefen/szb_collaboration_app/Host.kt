/*
 * Lets tests play both sides of MainActivity: fake cameras go on the shadow CameraManager before
 * launch, calls enter through the engine's messenger with every outcome kept in a Reply, and
 * permission requests are finished by feeding the activity a synthetic result. After sending or
 * answering, the main looper is idled so work the app posted has run before answers are checked.
 */
package com.calnefen.szb_collaboration_app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.SizeF
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowCameraCharacteristics

/**
 * What the start and the tests share: the host's part, played through Robolectric, and the Dart
 * side's part, which sends calls on the engine's messenger and keeps the answers.
 */

/** Keeps the answers to one call as the Dart side gets them, and prints them when labelled. */
class Reply(private val label: String? = null) : MethodChannel.Result {
    /**
     * One entry per answer in arrival order: empty means not answered yet, two entries would mean
     * answered twice.
     */
    val answers = ArrayList<Any?>()

    private fun answer(value: Any?) {
        answers.add(value)
        if (label != null) println("$label -> $value")
    }

    override fun success(result: Any?) = answer(result)

    /**
     * Flattened to "error code: message", the form tests compare against; details are dropped.
     */
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
        answer("error $errorCode: $errorMessage")

    override fun notImplemented() = answer("not implemented")
}

/** Launches MainActivity, which registers its channels with the engine. */
fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

/** Sends a call on one of the app's channels, named by its last part, and runs what it posts. */
fun MainActivity.send(channel: String, method: String, arguments: Map<String, Any>? = null, reply: Reply = Reply()): Reply {
    // Channel names share this prefix; a name with no handler is answered not implemented by the
    // messenger.
    flutterEngine.dartExecutor.binaryMessenger
        .send("com.calnefen.collaboration/$channel", MethodCall(method, arguments), reply)
    // Runs the main looper until nothing is due; work on other threads is not waited for.
    shadowOf(Looper.getMainLooper()).idle()
    return reply
}

/** Gives the device a camera whose sensor is 5.6 mm wide, so 4.2 mm is a 27 mm equivalent. */
fun addCamera(id: String, facing: Int, focalLength: Float, backwardCompatible: Boolean = true) {
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(characteristics).apply {
        set(CameraCharacteristics.LENS_FACING, facing)
        set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(5.6f, 4.2f))
        set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(focalLength))
        set(
            CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
            if (backwardCompatible) {
                intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)
            } else {
                // Listing only RAW lacks BACKWARD_COMPATIBLE, which is how a test gets a camera
                // passed over.
                intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW)
            },
        )
    }
    val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
    shadowOf(manager).addCamera(id, characteristics)
}

/**
 * Answers a permission request of the app as a person would, allowing or denying it; the result
 * comes back the way Android hands it, as the request's activity result.
 */
fun MainActivity.answer(request: ShadowActivity.PermissionsRequest, allow: Boolean) {
    // Granted before the result is delivered so the app sees the permission held when it reacts; a
    // denial changes nothing here.
    if (allow) shadowOf(application).grantPermissions(*request.requestedPermissions)
    val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    val data = Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
        .putExtra(
            PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
            IntArray(request.requestedPermissions.size) { result },
        )
    // Activity sends results whose who starts with this prefix to onRequestPermissionsResult,
    // reading names and results from the two extras.
    shadowOf(this).internalCallDispatchActivityResult(
        "@android:requestPermissions:",
        request.requestCode,
        Activity.RESULT_OK,
        data,
    )
    shadowOf(Looper.getMainLooper()).idle()
}
