/*
 * Checks two device rules on fake hardware: when the recorder's startup check finds a USB audio
 * input, and which output the phone-to-headset streamer picks. Each helper builds the class
 * directly and reads the outcome from its config or its log.
 */
package com.brarevo

import android.media.AudioDeviceInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DeviceRulesTest {
  private val context get() = RuntimeEnvironment.getApplication()
  private val builtInMic get() = Devices.input(AudioDeviceInfo.TYPE_BUILTIN_MIC, "Built-in mic")

  /** Whether USBAudioRecorder's check at start finds a USB audio input among these inputs. */
  private fun usbInputFound(vararg inputs: AudioDeviceInfo): Boolean {
    Devices.setInputs(*inputs)
    // The callbacks do nothing. Because cleanup runs before the config is read, usbConnected here
    // is whatever construction found.
    val recorder = USBAudioRecorder(context, {}, {}, {})
    recorder.cleanup()
    return recorder.getAudioConfig()["usbConnected"] as Boolean
  }

  @Test
  fun usbInputIsRecognisedByTypeNameAddressOrUsbManagerKeywords() {
    // An input is found by USB_HEADSET type, by a USB name, by the MacroSilicon name or by a USB
    // address. A telephony input next to the built-in mic is not.
    assertTrue(usbInputFound(builtInMic, Devices.input(AudioDeviceInfo.TYPE_USB_HEADSET, "Headset")))
    assertTrue(usbInputFound(Devices.input(AudioDeviceInfo.TYPE_BUILTIN_MIC, "USB PnP Sound Device")))
    assertTrue(usbInputFound(Devices.input(AudioDeviceInfo.TYPE_LINE_ANALOG, "MacroSilicon MS2109")))
    assertTrue(usbInputFound(Devices.input(AudioDeviceInfo.TYPE_LINE_ANALOG, "Line in", "USB:card=2")))
    assertFalse(usbInputFound(builtInMic, Devices.input(AudioDeviceInfo.TYPE_TELEPHONY, "Telephony")))

    // With only the built-in mic, the answer comes from UsbManager: a product such as "Audio
    // Interface" or a maker such as "Microphone Works" counts, while a keyboard does not. Each
    // device is removed before the next case because attached devices stay for the whole test.
    val interfaceByName = Devices.usb("Audio Interface", "Acme")
    assertTrue(usbInputFound(builtInMic))
    Devices.removeUsb(interfaceByName)
    val interfaceByMaker = Devices.usb("Model 2", "Microphone Works")
    assertTrue(usbInputFound(builtInMic))
    Devices.removeUsb(interfaceByMaker)
    Devices.usb("Keyboard", "Keys Inc")
    assertFalse(usbInputFound(builtInMic))
  }

  /** The output PhoneToHeadsetAudio routes its track to, by name, or null when it does not stream. */
  private fun headsetChosen(vararg outputs: AudioDeviceInfo): String? {
    Devices.setOutputs(*outputs)
    // Cleared so that routing lines from an earlier call cannot be read as this call's choice.
    ShadowLog.clear()
    val streamer = PhoneToHeadsetAudio(context, {}, {})
    streamer.startStreaming(CoroutineScope(Dispatchers.Default))
    streamer.stopStreaming()
    // Lines without the routing marker give an empty string, which becomes null and is skipped, so
    // the first marked line gives the chosen name.
    return ShadowLog.getLogsForTag("PhoneToHeadsetAudio")
        .firstNotNullOfOrNull { it.msg.substringAfter("AudioTrack routed to headset: ", "").ifEmpty { null } }
  }

  @Test
  fun headsetIsWiredBeforeBluetoothBeforeANameMatch() {
    val speaker = Devices.output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "Speaker")
    val named = Devices.output(AudioDeviceInfo.TYPE_LINE_ANALOG, "Headphone adapter")
    val bluetooth = Devices.output(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "Buds")
    val wired = Devices.output(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, "Wired")

    // The speaker is listed first each time, so the choice goes by kind, not by list order: wired,
    // then Bluetooth, then the named adapter, else nothing.
    assertEquals("Wired", headsetChosen(speaker, named, bluetooth, wired))
    assertEquals("Buds", headsetChosen(speaker, named, bluetooth))
    assertEquals("Headphone adapter", headsetChosen(speaker, named))
    assertNull(headsetChosen(speaker))
  }
}
