/*
 * Runs both of the module's audio paths end to end and prints each JS call, each event and how
 * many bytes were played. A playback listener tallies bytes by track sample rate, which tells the
 * two paths apart: 96000 Hz for the USB microphone and 48000 Hz for the phone mic, as the module
 * tests also expect.
 */
package com.brarevo

import android.media.AudioDeviceInfo
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLog

/**
 * The README's example, kept out of the test run: starts the app under Robolectric with a USB
 * microphone, a speaker and a wired headset simulated, then does the JS side's part once.
 * Run it with `mvn -B test -Dtest=StartAppExample`.
 */
@RunWith(RobolectricTestRunner::class)
class StartAppExample {

  @Test
  fun startTheAppAndCallTheModule() {
    ShadowLog.stream = System.out
    Devices.setInputs(
        Devices.input(AudioDeviceInfo.TYPE_BUILTIN_MIC, "Built-in mic"),
        Devices.input(AudioDeviceInfo.TYPE_USB_DEVICE, "USB Audio Device", "card=1;device=0"))
    Devices.setOutputs(
        Devices.output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "Speaker"),
        Devices.output(AudioDeviceInfo.TYPE_WIRED_HEADSET, "Wired headset"))
    // The map is concurrent because the listener runs on the threads that write to tracks while
    // the test thread reads the totals.
    val bytesPlayedByRate = ConcurrentHashMap<Int, AtomicLong>()
    ShadowAudioTrack.addAudioDataListener { _, data, format ->
      bytesPlayedByRate.getOrPut(format.sampleRate) { AtomicLong() }.addAndGet(data.size.toLong())
    }

    val app = StartedApp()
    app.reactContext.addJSEventListener { name, data -> println("JS event: $name ${(data as WritableMap).toHashMap()}") }
    // Prints the rejection code and message if the call rejected, and otherwise what it resolved
    // with, which is null if it has not settled.
    fun js(name: String, method: USBAudioRecorderModule.(Promise) -> Unit) {
      val promise = app.call(method)
      println("JS: $name -> ${promise.code?.let { "rejected $it: ${promise.message}" } ?: promise.value}")
    }

    js("startRecording") { startRecording(it) }
    // The wait's result is ignored, so after a 5 s timeout the example goes on and prints null for
    // the byte count.
    waitUntil { (bytesPlayedByRate[96000]?.get() ?: 0) > 0 }
    js("isRecording") { isRecording(it) }
    js("getAudioConfig") { getAudioConfig(it) }
    js("stopRecording") { stopRecording(it) }
    println("JS: ${bytesPlayedByRate[96000]} bytes of the USB microphone played on the speaker")

    js("startPhoneToHeadsetStreaming") { startPhoneToHeadsetStreaming(it) }
    waitUntil { (bytesPlayedByRate[48000]?.get() ?: 0) > 0 }
    js("isPhoneToHeadsetStreaming") { isPhoneToHeadsetStreaming(it) }
    js("stopPhoneToHeadsetStreaming") { stopPhoneToHeadsetStreaming(it) }
    println("JS: ${bytesPlayedByRate[48000]} bytes of the phone mic played on the headset")
    // Clearing the host ends both audio loops and unregisters the receiver, as the start test
    // expects.
    app.host.clear()
  }
}
