/*
 * Drives the native module through the calls the JS side makes, with simulated USB and audio
 * devices. start() installs a capture source that hands out a running byte pattern and a playback
 * listener, both keyed by recorder or track, so tests can check each one's settings and that
 * playback reproduces the capture byte for byte. Results come from the promises, from the error
 * and status events and from recorder and track states, and each test's app is cleared afterwards.
 */
package com.brarevo

import android.hardware.usb.UsbManager
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class USBAudioRecorderModuleTest {
  /**
   * The message that each loss of USB during recording is expected to report.
   */
  private val disconnected = "USB device disconnected. Recording stopped."
  private var app: StartedApp? = null

  /** Each recorder created, with all the bytes its capture handed out. */
  private val captures = CopyOnWriteArrayList<Pair<AudioRecord, ByteArrayOutputStream>>()
  /** Each track written to, with all the bytes written. */
  private val plays = CopyOnWriteArrayList<Pair<AudioTrack, ByteArrayOutputStream>>()

  /**
   * Finds the stream for this recorder or track by identity, or adds one. The lock stops two
   * threads from adding two streams for the same object.
   */
  private fun <T> bytesFor(streams: MutableList<Pair<T, ByteArrayOutputStream>>, key: T) = synchronized(streams) {
    streams.firstOrNull { it.first === key }?.second ?: ByteArrayOutputStream().also { streams.add(key to it) }
  }

  private fun start(): StartedApp {
    // One counter serves all recorders in a test, so successive reads continue the pattern rather
    // than restarting it.
    var next = 0
    ShadowAudioRecord.setSourceProvider { recorder ->
      object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
          // A read returns at most 960 bytes, whatever size the caller asks for. Byte n of the
          // whole capture is n mod 251, so the first read holds 0 to 250 three times and then 0 to
          // 206.
          val count = minOf(size, 960)
          for (i in 0 until count) audioData[offset + i] = (next++ % 251).toByte()
          val bytes = bytesFor(captures, recorder)
          synchronized(bytes) { bytes.write(audioData, offset, count) }
          return count
        }
      }
    }
    ShadowAudioTrack.addAudioDataListener { track, data, _ ->
      val bytes = bytesFor(plays, track)
      synchronized(bytes) { bytes.write(data) }
    }
    return StartedApp().also { app = it }
  }

  @After
  fun tearDown() {
    // app is null when the test failed before start().
    app?.host?.clear()
  }

  private fun usbMic() = Devices.input(AudioDeviceInfo.TYPE_USB_DEVICE, "USB Audio Device")

  private fun speaker() = Devices.output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "Speaker")

  private fun bytesOf(stream: ByteArrayOutputStream) = synchronized(stream) { stream.toByteArray() }

  /** What the track played is what the recorder captured, in order, with nothing added. */
  private fun assertPlayedWhatWasCaptured() {
    val captured = bytesOf(captures.single().second)
    val played = bytesOf(plays.single().second)
    assertTrue(played.isNotEmpty())
    assertArrayEquals(captured.copyOf(played.size), played)
  }

  private fun assertCaptureAndPlaybackReleased() {
    assertEquals(AudioRecord.STATE_UNINITIALIZED, captures.single().first.state)
    assertEquals(AudioTrack.STATE_UNINITIALIZED, plays.single().first.state)
  }

  private fun connectedFlags(app: StartedApp) = app.eventsNamed("onUSBStatusChanged").map { it["connected"] }

  @Test
  fun deviceDumpLogsEveryDeviceAndTheUsbOnes() {
    val usbHeadset = Devices.input(AudioDeviceInfo.TYPE_USB_HEADSET, "Headset Mic", "card=1;device=0")
    val usbDac = Devices.output(AudioDeviceInfo.TYPE_USB_DEVICE, "USB DAC")
    Devices.setInputs(Devices.input(AudioDeviceInfo.TYPE_BUILTIN_MIC, "Built-in mic"), usbHeadset)
    Devices.setOutputs(speaker(), usbDac)
    start()

    // Devices are numbered from 0, so the USB headset listed second is #1. The numbers in brackets
    // are the public type constants.
    val log = ShadowLog.getLogsForTag("AudioDeviceLogger").map { it.msg }
    for (line in listOf(
        "Total input devices: 2", "Input Device #1:", "  ID: ${usbHeadset.id}", "  Name: Headset Mic",
        "  Type: USB_HEADSET (22)", "  Address: card=1;device=0", "  Channel Masks: ${AudioFormat.CHANNEL_IN_MONO}",
        "  Sample Rates: 48000, 96000", "  Encodings: ${AudioFormat.ENCODING_PCM_16BIT}",
        "  Type: BUILTIN_MIC (15)", "Total output devices: 2", "Output Device #0:", "  Type: BUILTIN_SPEAKER (2)")) {
      assertTrue("missing: $line", line in log)
    }
    // Exactly one USB input and one USB output are announced, in that order; the built-in mic and
    // the speaker are not.
    assertEquals(
        listOf("  ✓ Found USB Input: Headset Mic (ID: ${usbHeadset.id})", "  ✓ Found USB Output: USB DAC (ID: ${usbDac.id})"),
        log.filter { "Found USB" in it })
  }

  @Test
  fun usbMonitoringTellsTheJsSideOfAttachAndDetachOncePerChange() {
    val app = start()
    Devices.setInputs(usbMic())
    // Two attaches with the same input in place give one event, since only a change is reported.
    // The expected list also shows that start() sent no status of its own.
    Devices.broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED)
    Devices.broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED)
    Devices.setInputs()
    Devices.broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED)

    assertEquals(listOf(true, false), connectedFlags(app))
    // JS numbers cross the bridge as Double.
    assertTrue(app.eventsNamed("onUSBStatusChanged").all { it["timestamp"] is Double })
  }

  @Test
  fun startRecordingPlaysEveryCapturedByteOnTheMusicStream() {
    val mic = usbMic()
    Devices.setInputs(Devices.input(AudioDeviceInfo.TYPE_BUILTIN_MIC, "Built-in mic"), mic)
    Devices.setOutputs(speaker())
    val app = start()

    val started = app.call { startRecording(it) }
    assertEquals(mapOf("success" to true, "message" to "USB audio recording started"), started.value)
    assertTrue(waitUntil { plays.isNotEmpty() && plays[0].second.size() >= 9600 })
    val recorder = captures.single().first
    // The USB path captures from the default source at 96000 Hz, mono, 16-bit, with the USB mic
    // preferred even though the built-in mic is listed first.
    assertEquals(listOf(MediaRecorder.AudioSource.DEFAULT, 96000, 1, AudioFormat.ENCODING_PCM_16BIT),
        listOf(recorder.audioSource, recorder.sampleRate, recorder.channelCount, recorder.audioFormat))
    assertEquals(mic.id, recorder.preferredDevice?.id)
    val track = plays.single().first
    assertEquals(listOf(AudioManager.STREAM_MUSIC, 96000), listOf(track.audioAttributes.volumeControlStream, track.sampleRate))
    // A second start while recording is reported as an onAudioError event. The stop then ends the
    // session before the bytes are compared.
    app.call { startRecording(it) }
    app.call { stopRecording(it) }

    assertPlayedWhatWasCaptured()
    assertEquals(listOf("Already recording"), app.eventsNamed("onAudioError").map { it["error"] })
  }

  @Test
  fun startRecordingWithoutAUsbInputReportsItAndDoesNotRecord() {
    Devices.setInputs(Devices.input(AudioDeviceInfo.TYPE_BUILTIN_MIC, "Built-in mic"))
    val app = start()

    app.call { startRecording(it) }

    assertEquals(listOf("No USB audio device detected. Please connect USB microphone."),
        app.eventsNamed("onAudioError").map { it["error"] })
    // startRecording reports its failed check as a disconnected status. captures stays empty
    // because no recorder was ever read.
    assertEquals(listOf(false), connectedFlags(app))
    assertEquals(false, app.call { isRecording(it) }.value)
    assertTrue(captures.isEmpty())
  }

  @Test
  fun usbLostWhileRecordingStopsItByBroadcastAndByThePeriodicCheck() {
    val mic = usbMic()
    Devices.setInputs(mic)
    val app = start()

    app.call { startRecording(it) }
    Devices.setInputs()
    Devices.broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED)
    assertEquals(false, app.call { isRecording(it) }.value)

    Devices.setInputs(mic)
    Devices.broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED)
    app.call { startRecording(it) }
    assertTrue(waitUntil { captures.size == 2 })
    // No broadcast is sent this time, so only the module's periodic check can notice the loss, and
    // it has to do so within waitUntil's 5 s.
    Devices.setInputs()
    assertTrue(waitUntil { app.eventsNamed("onAudioError").size == 2 })

    assertEquals(false, app.call { isRecording(it) }.value)
    assertTrue(waitUntil { captures.all { it.first.state == AudioRecord.STATE_UNINITIALIZED } })
    assertEquals(listOf(disconnected, disconnected), app.eventsNamed("onAudioError").map { it["error"] })
    // The flags come, in order, from the first start's check, the detach, the attach, the second
    // start's check and the periodic check.
    assertEquals(listOf(true, false, true, true, false), connectedFlags(app))
  }

  @Test
  fun aReadErrorSuchAsADeadDeviceEndsRecordingAndIsReported() {
    Devices.setInputs(usbMic())
    val app = start()
    // Replaces start()'s source, so every read fails as it would on a dead device. bytesFor still
    // records the recorder for the release check.
    ShadowAudioRecord.setSourceProvider { recorder ->
      object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
          bytesFor(captures, recorder)
          return AudioRecord.ERROR_DEAD_OBJECT
        }
      }
    }

    app.call { startRecording(it) }

    assertTrue(waitUntil { app.eventsNamed("onAudioError").isNotEmpty() })
    assertEquals(listOf("Recording error: code ${AudioRecord.ERROR_DEAD_OBJECT}"), app.eventsNamed("onAudioError").map { it["error"] })
    assertEquals(false, app.call { isRecording(it) }.value)
    assertTrue(waitUntil { captures.single().first.state == AudioRecord.STATE_UNINITIALIZED })
  }

  @Test
  fun stopRecordingReleasesCaptureAndPlayback() {
    Devices.setInputs(usbMic())
    val app = start()
    app.call { startRecording(it) }
    assertTrue(waitUntil { plays.isNotEmpty() })
    assertEquals(true, app.call { isRecording(it) }.value)

    val stopped = app.call { stopRecording(it) }

    assertEquals(mapOf("success" to true, "message" to "USB audio recording stopped"), stopped.value)
    assertEquals(false, app.call { isRecording(it) }.value)
    assertCaptureAndPlaybackReleased()
  }

  @Test
  fun aRestartWhileTheStoppedCaptureIsStillInItsReadIsStoppedAndReleasedInTurn() {
    Devices.setInputs(usbMic())
    val app = start()
    val recorders = CopyOnWriteArrayList<AudioRecord>()
    val firstRead = CountDownLatch(1)
    val laterReads = CountDownLatch(1)
    // The first recorder's reads block until firstRead opens and every later recorder's until
    // laterReads opens, so the stop and the restart happen while the first read is still stuck.
    ShadowAudioRecord.setSourceProvider { recorder ->
      object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
          recorders.addIfAbsent(recorder)
          (if (recorder === recorders[0]) firstRead else laterReads).await()
          return size
        }
      }
    }
    try {
      app.call { startRecording(it) }
      assertTrue(waitUntil { recorders.size == 1 })
      app.call { stopRecording(it) }
      app.call { startRecording(it) }
      assertTrue(waitUntil { recorders.size == 2 })
      // Once freed, the old loop wakes. The 300 ms of looper pumping lets whatever cleanup it does
      // run, and the next stop must still end the second session.
      firstRead.countDown()
      val settled = System.currentTimeMillis() + 300
      waitUntil { System.currentTimeMillis() > settled }

      app.call { stopRecording(it) }

      assertEquals(false, app.call { isRecording(it) }.value)
      // The second recorder has to be released even though its read is still blocked.
      assertEquals(AudioRecord.STATE_UNINITIALIZED, recorders[1].state)
    } finally {
      // Opened in finally so the blocked capture thread can return even when an assertion fails.
      laterReads.countDown()
    }
  }

  @Test
  fun callsAfterTeardownFindNoRecorder() {
    val app = start()
    // After the host is cleared, the calls reject or answer false instead of throwing, and
    // getAudioConfig still resolves with a not_initialized status.
    app.host.clear()

    assertEquals("NOT_INITIALIZED", app.call { startRecording(it) }.code)
    assertEquals("NOT_RECORDING", app.call { stopRecording(it) }.code)
    assertEquals(false, app.call { isRecording(it) }.value)
    assertEquals("not_initialized", (app.call { getAudioConfig(it) }.value as Map<*, *>)["status"])
  }

  @Test
  fun phoneMicStreamsToTheHeadsetOnTheVoiceCallStream() {
    Devices.setOutputs(speaker(), Devices.output(AudioDeviceInfo.TYPE_WIRED_HEADSET, "Headset"))
    val app = start()

    val started = app.call { startPhoneToHeadsetStreaming(it) }
    assertEquals(mapOf("success" to true, "message" to "Phone mic to headset streaming started"), started.value)
    assertTrue(waitUntil { plays.isNotEmpty() && plays[0].second.size() >= 9600 })
    val recorder = captures.single().first
    // The phone path captures from the MIC source at 48000 Hz, mono, and plays on the voice-call
    // stream.
    assertEquals(listOf(MediaRecorder.AudioSource.MIC, 48000, 1),
        listOf(recorder.audioSource, recorder.sampleRate, recorder.channelCount))
    val track = plays.single().first
    assertEquals(listOf(AudioManager.STREAM_VOICE_CALL, 48000), listOf(track.audioAttributes.volumeControlStream, track.sampleRate))
    // A second start here rejects the promise, where startRecording reports the same case as an
    // event.
    assertEquals("ALREADY_STREAMING", app.call { startPhoneToHeadsetStreaming(it) }.code)
    app.call { stopPhoneToHeadsetStreaming(it) }

    assertPlayedWhatWasCaptured()
    assertEquals(listOf(true), app.eventsNamed("onHeadsetStatusChanged").map { it["connected"] })
  }

  @Test
  fun withoutAHeadsetNothingStreams() {
    Devices.setOutputs(speaker())
    val app = start()

    app.call { startPhoneToHeadsetStreaming(it) }

    // A speaker is not a headset, so one false status is sent and no capture is read.
    assertEquals(listOf(false), app.eventsNamed("onHeadsetStatusChanged").map { it["connected"] })
    assertEquals(false, app.call { isPhoneToHeadsetStreaming(it) }.value)
    assertTrue(captures.isEmpty())
  }

  @Test
  fun stopPhoneToHeadsetStreamingReleasesAndASecondStopRejects() {
    Devices.setOutputs(Devices.output(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "Buds"))
    val app = start()
    app.call { startPhoneToHeadsetStreaming(it) }
    assertTrue(waitUntil { plays.isNotEmpty() })
    assertEquals(true, app.call { isPhoneToHeadsetStreaming(it) }.value)

    val stopped = app.call { stopPhoneToHeadsetStreaming(it) }

    assertEquals(mapOf("success" to true, "message" to "Phone mic to headset streaming stopped"), stopped.value)
    assertEquals(false, app.call { isPhoneToHeadsetStreaming(it) }.value)
    assertCaptureAndPlaybackReleased()
    assertEquals("NOT_STREAMING", app.call { stopPhoneToHeadsetStreaming(it) }.code)
    // Lets the streaming threads end, so a late exception from them would land in uncaught.
    Thread.sleep(200)
    assertEquals(emptyList<Throwable>(), app.uncaught)
  }

  @Test
  fun getAudioConfigWhileIdleAndWhileRecording() {
    Devices.setInputs(usbMic())
    val app = start()
    val config = mapOf("sampleRate" to 96000, "channels" to 1, "format" to "PCM_16BIT", "usbConnected" to true)

    assertEquals(config + ("status" to "idle"), app.call { getAudioConfig(it) }.value)
    app.call { startRecording(it) }
    assertEquals(config + ("status" to "recording"), app.call { getAudioConfig(it) }.value)
  }
}
