/*
 * Writes a diagnostic dump of the audio inputs and outputs to the debug log, one block of fields
 * per device, followed by a short list of the devices judged to be USB. The public entry queries
 * the audio service for each direction and prints each device's id, name, type, address and
 * supported channel masks, sample rates and encodings. It then calls the USB scan, which queries
 * the service again. A lookup helper turns type codes into readable names, and USB detection
 * combines type codes with a product-name check. No state is kept between calls, and exceptions
 * are caught and logged rather than thrown.
 */
package com.brarevo

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.util.Log

object AudioDeviceLogger {
    private const val TAG = "AudioDeviceLogger"

    /**
     * Needs a Context that can supply the audio system service; if the cast fails, the catch below
     * turns the exception into an error log entry.
     */
    fun logAllAudioDevices(context: Context) {
        try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            Log.d(TAG, "")
            Log.d(TAG, "====== INPUT DEVICES ======")
            val inputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
            Log.d(TAG, "Total input devices: ${inputDevices.size}")

            // The index i is printed as the device number, so numbering restarts at 0 for outputs;
            // an empty capability array joins to an empty string.
            for (i in inputDevices.indices) {
                val device = inputDevices[i]
                Log.d(TAG, "")
                Log.d(TAG, "Input Device #$i:")
                Log.d(TAG, "  ID: ${device.id}")
                Log.d(TAG, "  Name: ${device.productName}")
                // Prints both the readable name and the raw code, so an unmapped code 999 appears
                // as "UNKNOWN(999) (999)".
                Log.d(TAG, "  Type: ${getDeviceTypeName(device.type)} (${device.type})")
                Log.d(TAG, "  Address: ${device.address}")
                Log.d(TAG, "  Channel Masks: ${device.channelMasks.joinToString(", ")}")
                Log.d(TAG, "  Sample Rates: ${device.sampleRates.joinToString(", ")}")
                Log.d(TAG, "  Encodings: ${device.encodings.joinToString(", ")}")
            }

            Log.d(TAG, "")
            Log.d(TAG, "====== OUTPUT DEVICES ======")
            val outputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            Log.d(TAG, "Total output devices: ${outputDevices.size}")

            for (i in outputDevices.indices) {
                val device = outputDevices[i]
                Log.d(TAG, "")
                Log.d(TAG, "Output Device #$i:")
                Log.d(TAG, "  ID: ${device.id}")
                Log.d(TAG, "  Name: ${device.productName}")
                Log.d(TAG, "  Type: ${getDeviceTypeName(device.type)} (${device.type})")
                Log.d(TAG, "  Address: ${device.address}")
                Log.d(TAG, "  Channel Masks: ${device.channelMasks.joinToString(", ")}")
                Log.d(TAG, "  Sample Rates: ${device.sampleRates.joinToString(", ")}")
                Log.d(TAG, "  Encodings: ${device.encodings.joinToString(", ")}")
            }

            Log.d(TAG, "")
            Log.d(TAG, "====== FINDING USB DEVICES ======")
            // Runs only after both full listings succeed, so its lines always follow the output
            // section.
            findUSBDevices(context)

        } catch (e: Exception) {
            // Catching Exception keeps a failed dump from reaching the caller, and the stack trace
            // is logged along with the message.
            Log.e(TAG, "Error logging audio devices: ${e.message}", e)
        }
    }

    /**
     * Fetches the device lists again instead of reusing the caller's arrays, so this list reflects
     * the device set at the time of this second query.
     */
    private fun findUSBDevices(context: Context) {
        try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            Log.d(TAG, "USB Input Devices:")
            val inputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
            for (device in inputDevices) {
                if (isUSBDevice(device)) {
                    Log.d(TAG, "  ✓ Found USB Input: ${device.productName} (ID: ${device.id})")
                }
            }

            Log.d(TAG, "USB Output Devices:")
            val outputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            for (device in outputDevices) {
                if (isUSBDevice(device)) {
                    Log.d(TAG, "  ✓ Found USB Output: ${device.productName} (ID: ${device.id})")
                }
            }

        } catch (e: Exception) {
            // Unlike the outer handler, this logs only the message and not the throwable.
            Log.e(TAG, "Error finding USB devices: ${e.message}")
        }
    }

    /**
     * A device counts as USB if its type is one of three USB codes, or if its lowercased product
     * name contains "usb" or the second fixed substring; for example, "My USB Mic" matches
     * whatever its type. A null product name becomes an empty string, so only the type test can
     * match.
     */
    private fun isUSBDevice(device: AudioDeviceInfo): Boolean {
        val name = device.productName?.toString()?.lowercase() ?: ""
        val type = device.type

        return type == AudioDeviceInfo.TYPE_USB_DEVICE ||
               type == AudioDeviceInfo.TYPE_USB_ACCESSORY ||
               type == AudioDeviceInfo.TYPE_USB_HEADSET ||
               name.contains("usb") ||
               name.contains("macrosilicon")
    }

    /**
     * Covers a fixed set of AudioDeviceInfo type constants; any other code, such as 999, yields
     * "UNKNOWN(999)".
     */
    private fun getDeviceTypeName(type: Int): String {
        return when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "BUILTIN_EARPIECE"
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "BUILTIN_SPEAKER"
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> "WIRED_HEADSET"
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "WIRED_HEADPHONES"
            AudioDeviceInfo.TYPE_LINE_ANALOG -> "LINE_ANALOG"
            AudioDeviceInfo.TYPE_LINE_DIGITAL -> "LINE_DIGITAL"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "BLUETOOTH_SCO"
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "BLUETOOTH_A2DP"
            AudioDeviceInfo.TYPE_USB_DEVICE -> "USB_DEVICE"
            AudioDeviceInfo.TYPE_USB_ACCESSORY -> "USB_ACCESSORY"
            AudioDeviceInfo.TYPE_DOCK -> "DOCK"
            AudioDeviceInfo.TYPE_BUILTIN_MIC -> "BUILTIN_MIC"
            AudioDeviceInfo.TYPE_FM_TUNER -> "FM_TUNER"
            AudioDeviceInfo.TYPE_TV_TUNER -> "TV_TUNER"
            AudioDeviceInfo.TYPE_TELEPHONY -> "TELEPHONY"
            AudioDeviceInfo.TYPE_IP -> "IP"
            AudioDeviceInfo.TYPE_BUS -> "BUS"
            AudioDeviceInfo.TYPE_USB_HEADSET -> "USB_HEADSET"
            AudioDeviceInfo.TYPE_REMOTE_SUBMIX -> "REMOTE_SUBMIX"
            else -> "UNKNOWN($type)"
        }
    }
}
