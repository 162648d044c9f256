/*
 * Starts the app as Android would and checks what startup sets up and what clearing the React host
 * takes down: the splash dialog, the module's name, the USB receiver and both audio loops.
 */
package com.brarevo

import android.graphics.drawable.ColorDrawable
import android.hardware.usb.UsbManager
import android.media.AudioDeviceInfo
import android.media.AudioRecord
import android.view.ViewGroup
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

  /**
   * True when a single registered receiver listens for both USB attach and USB detach.
   */
  private fun usbReceiverRegistered(app: StartedApp) =
      shadowOf(app.activity.application).registeredReceivers.any {
        it.intentFilter.hasAction(UsbManager.ACTION_USB_DEVICE_ATTACHED) &&
            it.intentFilter.hasAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
      }

  @Test
  fun startShowsTheSplashAndTheHostCreatesTheModule() {
    val app = StartedApp()

    val splash = ShadowDialog.getLatestDialog()
    assertTrue(splash.isShowing)
    assertTrue(splash.window!!.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
    // The launch screen is the dialog's first content view, and its plain color background is
    // expected to match the app's splash color.
    val launchScreen = splash.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
    assertEquals(app.activity.getColor(R.color.splash_background), (launchScreen.background as ColorDrawable).color)

    assertEquals("USBAudioRecorder", app.module.name)
    assertTrue(usbReceiverRegistered(app))
  }

  @Test
  fun clearingTheHostStopsRecordingAndStreamingAndUnregistersTheReceiver() {
    Devices.setInputs(Devices.input(AudioDeviceInfo.TYPE_USB_DEVICE, "USB Audio"))
    Devices.setOutputs(Devices.output(AudioDeviceInfo.TYPE_WIRED_HEADSET, "Headset"))
    val recorders = java.util.concurrent.CopyOnWriteArraySet<AudioRecord>()
    // Each recorder is logged on its first read, so two entries mean that both the USB recording
    // and the phone-to-headset stream are capturing.
    ShadowAudioRecord.setSourceProvider { recorder ->
      object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
          recorders.add(recorder)
          return size
        }
      }
    }
    val app = StartedApp()
    app.call { startRecording(it) }
    app.call { startPhoneToHeadsetStreaming(it) }
    assertTrue(waitUntil { recorders.size == 2 })

    app.host.clear()

    // Released recorders report STATE_UNINITIALIZED, so this waits for both loops to let go of
    // their capture.
    assertTrue(waitUntil { recorders.all { it.state == AudioRecord.STATE_UNINITIALIZED } })
    // Gives the stopped threads time to finish, so an exception they throw late would show up in
    // uncaught.
    Thread.sleep(200)
    assertEquals(emptyList<Throwable>(), app.uncaught)
    assertEquals(false, app.call { isPhoneToHeadsetStreaming(it) }.value)
    assertFalse(usbReceiverRegistered(app))
    // The list is cleared first, so only an event caused by the detach broadcast could fail the
    // check.
    app.events.clear()
    Devices.broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED)
    assertTrue(app.events.isEmpty())
  }
}
