/*
 * Exposes two method channels to the Flutter side: one handed to ApkUpdater, and a camera channel
 * whose "primaryCameras" call replies with a map of the preferred back and front camera ids. When
 * camera permission is missing, the call's result is held in pendingResult until the permission
 * callback answers it, so only one request can wait at a time and a second caller gets a "busy"
 * error. Enumeration scores each backward-compatible camera by how close its full-frame equivalent
 * focal length is to 27 mm and picks the lowest score per lens facing.
 */
package com.calnefen.szb_collaboration_app

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.math.abs
import app.updater.ApkUpdater

class MainActivity : FlutterActivity() {
    /**
     * Holds the reply for a camera call waiting on the permission dialog; it is non-null only
     * between requestPermissions and the matching callback.
     */
    private var pendingResult: MethodChannel.Result? = null

    override fun configureFlutterEngine(engine: FlutterEngine) {
        super.configureFlutterEngine(engine)
        ApkUpdater(
            this,
            MethodChannel(
                engine.dartExecutor.binaryMessenger,
                "com.calnefen.collaboration/updater",
            ),
        )
        MethodChannel(engine.dartExecutor.binaryMessenger, "com.calnefen.collaboration/camera")
            .setMethodCallHandler { call, result -> handleMethodCall(call, result) }
    }

    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "primaryCameras" -> {
                if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    enumerateCameras(result)
                } else if (pendingResult != null) {
                    result.error("busy", "Camera permission is pending", null)
                } else {
                    pendingResult = result
                    // The request code 4821 must match the check in onRequestPermissionsResult, or
                    // the held result is never answered.
                    requestPermissions(arrayOf(Manifest.permission.CAMERA), 4821)
                }
            }
            else -> result.notImplemented()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, results)
        if (requestCode != 4821) return
        val result = pendingResult ?: return
        // Clearing the field before replying lets a later call start a new permission request.
        pendingResult = null
        // An empty results array, as when the request is interrupted, gives null here and is
        // treated as a denial.
        if (results.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            enumerateCameras(result)
        } else {
            result.error("permission", "Camera permission denied", null)
        }
    }

    private fun enumerateCameras(result: MethodChannel.Result) {
        try {
            val manager = getSystemService(CAMERA_SERVICE) as CameraManager
            // Each candidate is (camera id, lens facing, score); a lower score is closer to a 27 mm equivalent lens.
            val candidates = manager.cameraIdList.mapNotNull { id ->
                val characteristics = manager.getCameraCharacteristics(id)
                val capabilities = characteristics.get(
                    CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                ) ?: intArrayOf()
                if (!capabilities.contains(
                        CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                    )
                ) {
                    // Cameras without the backward-compatible capability are dropped and can never
                    // be selected.
                    return@mapNotNull null
                }
                val sensorSize = characteristics.get(
                    CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE,
                )
                val focalLengths = characteristics.get(
                    CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS,
                ) ?: floatArrayOf()
                val equivalent = if (sensorSize != null && sensorSize.width > 0f) {
                    // Converts each focal length to a full-frame equivalent by scaling the sensor
                    // width to 36 mm; for example 4.0 mm on a 5.6 mm wide sensor gives about 25.7
                    // mm.
                    focalLengths.map { it * 36.0 / sensorSize.width }
                } else {
                    emptyList()
                }
                // Keeps the best focal length's score; values outside 20 to 45 mm add a penalty of
                // 40, so 25.7 mm scores 1.3 while 13 mm scores 54. Without a usable sensor size or
                // focal lengths the score is 100, worse than any lens between 20 and 45 mm.
                val score = equivalent
                    .minOfOrNull { abs(it - 27.0) + if (it < 20.0 || it > 45.0) 40.0 else 0.0 }
                    ?: 100.0
                Triple(
                    id,
                    characteristics.get(CameraCharacteristics.LENS_FACING),
                    score,
                )
            }
            // Each key maps to null when no candidate has that facing.
            result.success(
                mapOf(
                    "back" to selectCameraId(candidates, CameraCharacteristics.LENS_FACING_BACK),
                    "front" to selectCameraId(candidates, CameraCharacteristics.LENS_FACING_FRONT),
                ),
            )
        } catch (_: Exception) {
            // Any exception during enumeration, such as a camera access failure, yields this one
            // generic error.
            result.error("camera", "Unable to enumerate cameras", null)
        }
    }

    private companion object {
        /**
         * Picks the lowest score among cameras with the given facing; on ties minByOrNull keeps
         * the earliest in cameraIdList order.
         */
        fun selectCameraId(candidates: List<Triple<String, Int?, Double>>, lensFacing: Int): String? = candidates
            .filter { it.second == lensFacing }
            .minByOrNull { it.third }
            ?.first
    }
}
