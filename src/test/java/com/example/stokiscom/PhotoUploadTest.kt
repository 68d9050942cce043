/*
 * Tests the photo upload path under Robolectric. They cover CameraActivity's capture and cancel
 * results, its recreation while the camera is still open, and MainActivity passing a gallery pick,
 * a camera photo or a cancel to the WebView's file callback. takePhoto answers the capture request
 * the way a camera app would, writing bytes through the EXTRA_OUTPUT Uri and then delivering the
 * result code. The chooser test gets a live WebView from openShop and calls its chrome client
 * directly.
 */
package com.example.stokiscom

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.webkit.ValueCallback
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhotoUploadTest : AppTest() {
    private val photoBytes = byteArrayOf(1, 2, 3, 4)

    // The camera app is a host: it writes the photo into EXTRA_OUTPUT and answers.
    private fun takePhoto(resultCode: Int): Activity {
        val camera = launch(CameraActivity::class.java).get()
        // TakePicture launches ACTION_IMAGE_CAPTURE with the FileProvider Uri as EXTRA_OUTPUT, so
        // bytes written through that Uri end up in CameraActivity's cache file.
        val capture = shadowOf(camera).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        if (resultCode == Activity.RESULT_OK) {
            val output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            camera.contentResolver.openOutputStream(output)!!.use { it.write(photoBytes) }
        }
        // The result carries null data; CameraActivity finds the photo through the Uri it kept,
        // not through the result.
        shadowOf(camera).receiveResult(capture, resultCode, null)
        return camera
    }

    @Test
    fun cameraActivityReturnsTakenPhotoOrCancels() {
        val camera = takePhoto(Activity.RESULT_OK)
        assertTrue(camera.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(camera).resultCode)
        val photo = shadowOf(camera).resultIntent.data!!
        // Reading the returned Uri gives back the same four bytes, which shows it points at the
        // file the camera wrote.
        assertArrayEquals(photoBytes, camera.contentResolver.openInputStream(photo)!!.use { it.readBytes() })

        val cancelled = takePhoto(Activity.RESULT_CANCELED)
        assertTrue(cancelled.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)
    }

    @Test
    fun cameraActivityRecreatedWhileCameraIsOpenKeepsItsPhotoFile() {
        val controller = launch(CameraActivity::class.java)
        val capture = shadowOf(controller.get()).nextStartedActivityForResult
        val output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // Saves state while the capture is still pending, as a rotation would. The new instance
        // must not launch a second capture and must answer with the same Uri.
        val state = Bundle().also { controller.saveInstanceState(it) }

        val camera = Robolectric.buildActivity(CameraActivity::class.java).create(state).start().resume().get()
        assertNull(shadowOf(camera).nextStartedActivityForResult)
        // The pending result is delivered by its request code to the recreated instance.
        shadowOf(camera).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null)
        assertEquals(output, shadowOf(camera).resultIntent.data)
    }

    @Test
    fun chooserHandsGalleryPickCameraPhotoOrNullToWebView() {
        val (activity, webView) = openShop()
        val answers = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { answers += it?.toList() }
        fun choose(resultCode: Int, data: Intent?) {
            // True from onShowFileChooser means MainActivity launched the chooser; every round
            // checks the gallery intent and the single camera entry.
            assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, callback, null))
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
            val initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!
            assertEquals(CameraActivity::class.java.name, initial.single().component!!.className)
            shadowOf(activity).receiveResult(chooser, resultCode, data)
        }

        val picked = Uri.parse("content://media/external/images/media/7")
        choose(Activity.RESULT_OK, Intent().setData(picked))
        val camera = takePhoto(Activity.RESULT_OK)
        // The camera's own result intent is returned as the chooser's result, which is how picking
        // the camera entry comes back.
        choose(Activity.RESULT_OK, shadowOf(camera).resultIntent)
        choose(Activity.RESULT_CANCELED, null)

        // Each round answers the callback exactly once, in order: the gallery Uri, then the camera
        // Uri, then null for the cancel.
        assertEquals(listOf(listOf(picked), listOf(shadowOf(camera).resultIntent.data), null), answers)
    }
}
