/*
 * Tests primaryCameras under Robolectric: with camera permission it answers one map from facing to
 * chosen camera id or null; without it the call waits on a single permission request.
 */
package com.calnefen.szb_collaboration_app

import android.Manifest
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT
import android.hardware.camera2.CameraManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraChannelTest {
    @Test
    fun primaryCamerasPicksTheLensClosestTo27mmPerFacing() {
        // At addCamera's scale (4.2 mm is 27 mm), back lenses come to about 14, 28 and 39 mm and
        // front ones to 19 and 23 mm, so 2 and 5 win; 0 matches exactly but lists only RAW, so it
        // is skipped.
        addCamera("0", LENS_FACING_BACK, 4.2f, backwardCompatible = false)
        addCamera("1", LENS_FACING_BACK, 2.2f)
        addCamera("2", LENS_FACING_BACK, 4.4f)
        addCamera("3", LENS_FACING_BACK, 6.0f)
        addCamera("4", LENS_FACING_FRONT, 3.0f)
        addCamera("5", LENS_FACING_FRONT, 3.6f)
        val activity = launch().get()
        // Granted up front, so the call answers at once without a request.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        assertEquals(
            listOf(mapOf("back" to "2", "front" to "5")),
            activity.send("camera", "primaryCameras").answers,
        )

        val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
        // With no front camera left, the key stays and maps to null.
        shadowOf(manager).removeCamera("4")
        shadowOf(manager).removeCamera("5")
        assertEquals(
            listOf(mapOf("back" to "2", "front" to null)),
            activity.send("camera", "primaryCameras").answers,
        )
    }

    @Test
    fun primaryCamerasAsksForThePermissionOnceAtATime() {
        addCamera("0", LENS_FACING_BACK, 4.2f)
        val activity = launch().get()
        val first = activity.send("camera", "primaryCameras")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // Still pending: nothing is answered until the request is resolved.
        assertEquals(listOf<Any?>(), first.answers)
        assertEquals(
            listOf("error busy: Camera permission is pending"),
            activity.send("camera", "primaryCameras").answers,
        )
        activity.answer(request, allow = false)
        assertEquals(listOf("error permission: Camera permission denied"), first.answers)

        // A denial is not remembered; the next call asks again.
        val again = activity.send("camera", "primaryCameras")
        activity.answer(shadowOf(activity).lastRequestedPermission, allow = true)
        assertEquals(listOf(mapOf("back" to "0", "front" to null)), again.answers)
    }
}
