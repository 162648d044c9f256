package com.brarevo

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Log

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Utility to record and play audio through USB audio interface
 * Captures audio from USB device and plays it back to output device
 * Recording only starts when a USB audio device is connected
 */
class USBAudioRecorder(
    private val context: Context,
    private val onAudioFrame: (ByteArray) -> Unit,
    private val onError: (String) -> Unit,
    private val onUSBDeviceStatusChanged: (Boolean) -> Unit
) {
    private var audioRecord: AudioRecord? = null
    private var audioTrack: AudioTrack? = null
    private var recordingJob: Job? = null
    /**
     * Atomic because it is written on Main and read by coroutines on Dispatchers.Default.
     */
    private val isRecording = AtomicBoolean(false)
    private var usbReceiver: android.content.BroadcastReceiver? = null
    /**
     * Holds the last observed USB state; every update goes through getAndSet so that changes can
     * be detected.
     */
    private val usbDeviceConnected = AtomicBoolean(false)
    private var usbStatusCheckJob: Job? = null
    /**
     * Guards cleanup(), since unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    private var isReceiverRegistered = false

    /**
     * Registering the receiver happens at construction; cleanup() must be called to unregister it.
     */
    init {
        setupUSBDeviceMonitoring()
    }

    companion object {
        private const val SAMPLE_RATE = 96000
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
        private const val BUFFER_SIZE_MULTIPLIER = 2
    }

    /**
     * Setup USB device monitoring to check for audio devices on attach/detach
     */
    private fun setupUSBDeviceMonitoring() {
        try {
            Log.d("USBAudioRecorder", "Setting up USB device monitoring...")
            usbReceiver = object : android.content.BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    val action = intent?.action
                    Log.d("USBAudioRecorder", "USB event received: $action")
                    
                    when (action) {
                        android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                            Log.d("USBAudioRecorder", "USB device attached, checking for audio...")
                            // Short pause before checking the newly attached device
                            Thread.sleep(500)
                            checkUSBDeviceStatus()
                        }
                        android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                            Log.d("USBAudioRecorder", "USB device detached")
                            checkUSBDeviceStatus()
                        }
                    }
                }
            }

            val filter = IntentFilter().apply {
                addAction(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED)
                addAction(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED)
            }
            
            // Register with an explicit export flag first
            try {
                // If the flagged overload throws, the two-argument call is tried. If both fail,
                // the flag stays false and attach/detach events are not received.
                context.registerReceiver(usbReceiver, filter, Context.RECEIVER_EXPORTED)
                isReceiverRegistered = true
                Log.d("USBAudioRecorder", "USB device monitoring registered")
            } catch (e: Exception) {
                // Fallback to the registration without flags
                try {
                    context.registerReceiver(usbReceiver, filter)
                    isReceiverRegistered = true
                    Log.d("USBAudioRecorder", "USB device monitoring registered (legacy)")
                } catch (e2: Exception) {
                    Log.e("USBAudioRecorder", "Failed to register USB receiver: ${e2.message}")
                }
            }
            
            // Check initial USB status
            checkUSBDeviceStatus()
        } catch (e: Exception) {
            Log.e("USBAudioRecorder", "Error setting up USB device monitoring: ${e.message}", e)
        }
    }

    /**
     * Check if USB audio device is connected and notify UI
     */
    private fun checkUSBDeviceStatus() {
        try {
            val hasUSBAudio = hasUSBAudioInput()
            // getAndSet compares with the previous state and stores the new one in a single step.
            // Callbacks fire only on a change, so repeated broadcasts for the same state stay
            // silent.
            val wasConnected = usbDeviceConnected.getAndSet(hasUSBAudio)
            
            if (hasUSBAudio != wasConnected) {
                Log.d("USBAudioRecorder", "USB device status changed: ${if (hasUSBAudio) "CONNECTED" else "DISCONNECTED"}")
                
                // If USB is disconnected while recording, stop immediately
                // This prevents accidental phone microphone fallback
                if (!hasUSBAudio && isRecording.get()) {
                    Log.d("USBAudioRecorder", "USB disconnected while recording - auto-stopping to prevent phone mic fallback")
                    stopRecording()
                    // Notify user via error callback
                    onError("USB device disconnected. Recording stopped.")
                }
                
                // Notify callback
                onUSBDeviceStatusChanged(hasUSBAudio)
            }
        } catch (e: Exception) {
            Log.e("USBAudioRecorder", "Error checking USB status: ${e.message}")
        }
    }

    /**
     * Get the built-in speaker output device, falling back to the earpiece
     */
    private fun getSpeakerOutputDevice(audioManager: AudioManager): AudioDeviceInfo? {
        try {
            val outputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            
            // First choice: Built-in speaker
            var device = outputDevices.find { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            // Returns null when neither a speaker nor an earpiece is present, in which case no
            // preferred device is set.
            if (device != null) return device
            
            // Last resort: Built-in earpiece
            device = outputDevices.find { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
            return device
        } catch (e: Exception) {
            Log.e("USBAudioRecorder", "Error getting speaker device: ${e.message}")
            return null
        }
    }

    /**
     * Cleanup resources and unregister receivers
     */
    fun cleanup() {
        try {
            val receiver = usbReceiver
            if (isReceiverRegistered && receiver != null) {
                context.unregisterReceiver(receiver)
                isReceiverRegistered = false
                Log.d("USBAudioRecorder", "USB device monitoring unregistered")
            }
        } catch (e: Exception) {
            Log.e("USBAudioRecorder", "Error cleaning up USB receiver: ${e.message}")
        }
    }

    /**
     * Periodic check to ensure USB device is still connected AND USB audio input is available
     * This prevents fallback to phone mic input
     */
    private fun startUSBStatusMonitoring(scope: CoroutineScope) {
        usbStatusCheckJob?.cancel()
        usbStatusCheckJob = scope.launch(Dispatchers.Default) {
            try {
                // The loop ends when recording stops, the job is cancelled, or a disconnect has
                // been handled.
                while (isRecording.get() && isActive) {
                    delay(500) // Check every 500ms
                    // This re-check matters because stopRecording may have run during the 500 ms
                    // delay.
                    if (!isRecording.get()) break
                    
                    // Check for USB audio device - critical for preventing phone mic fallback
                    if (!hasUSBAudioInput()) {
                        // getAndSet(false) lets only the first observer of a disconnect report it.
                        // If the broadcast path already stored false, this poll stays quiet.
                        val wasConnected = usbDeviceConnected.getAndSet(false)
                        if (wasConnected) {
                            // USB audio input is no longer available - stop immediately
                            Log.d("USBAudioRecorder", "USB disconnect detected via periodic check - stopping recording immediately")
                            // Clearing the flag before switching to Main also ends the capture
                            // loop, which then stops and releases the recorder and player itself.
                            isRecording.set(false)
                            
                            withContext(Dispatchers.Main) {
                                stopRecording()
                                onError("USB device disconnected. Recording stopped.")
                                onUSBDeviceStatusChanged(false)
                            }
                            break
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("USBAudioRecorder", "Error in USB status monitoring: ${e.message}")
            }
        }
    }

    /**
     * Start recording and playing - only if USB audio device is connected
     */
    fun startRecording(scope: CoroutineScope) {
        // A second start while running is rejected, not restarted.
        if (isRecording.get()) {
            onError("Already recording")
            return
        }

        Log.d("USBAudioRecorder", "Starting recording... USB connected: ${usbDeviceConnected.get()}")

        // Check if USB audio input is available before starting
        if (!usbDeviceConnected.get()) {
            // Try checking again
            checkUSBDeviceStatus()
            if (!usbDeviceConnected.get()) {
                Log.e("USBAudioRecorder", "No USB audio device detected. Please connect USB microphone.")
                onError("No USB audio device detected. Please connect USB microphone.")
                onUSBDeviceStatusChanged(false)
                return
            }
        }

        Log.d("USBAudioRecorder", "USB audio device found - starting recording")
        // Sent even when the state did not change, so the UI is refreshed on every successful
        // start.
        onUSBDeviceStatusChanged(true)
        
        startRecordingInternal(scope)
    }

    /**
     * Internal method to start actual recording
     */
    private fun startRecordingInternal(scope: CoroutineScope) {
        try {
            // Get AudioManager for output routing
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            
            // Get the actual AudioDeviceInfo for the USB device BEFORE creating AudioRecord
            val usbAudioInputDevice = getUSBAudioInputDevice()
            // The device found here is set as the recorder's preferred input below, so capture
            // comes from it even while the system's default input stays the built-in mic.
            if (usbAudioInputDevice != null) {
                Log.d("USBAudioRecorder", "Found USB audio device: ${usbAudioInputDevice.productName} (ID: ${usbAudioInputDevice.id}) - will capture from it")
            } else {
                Log.w("USBAudioRecorder", "Could not find USB audio device, AudioRecord will use default input device")
            }

            // Calculate buffer size
            val minBufferSize = AudioRecord.getMinBufferSize(
                SAMPLE_RATE,
                CHANNEL_CONFIG,
                AUDIO_FORMAT
            )

            // getMinBufferSize reports unsupported rate, channel or format combinations through
            // these codes rather than by throwing.
            if (minBufferSize == AudioRecord.ERROR_BAD_VALUE || minBufferSize == AudioRecord.ERROR) {
                onError("Invalid audio configuration")
                return
            }

            // Doubling the minimum gives headroom against overruns. For example, a minimum of 7680
            // bytes gives 15360 bytes, which is 7680 16-bit mono samples, or 80 ms at 96000 Hz.
            val bufferSize = minBufferSize * BUFFER_SIZE_MULTIPLIER

            // Default audio source, bound to the USB input when one was found
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.DEFAULT,
                SAMPLE_RATE,
                CHANNEL_CONFIG,
                AUDIO_FORMAT,
                bufferSize
            )
            usbAudioInputDevice?.let { audioRecord?.setPreferredDevice(it) }

            // Create AudioTrack for playback
            val minPlaybackBufferSize = AudioTrack.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AUDIO_FORMAT
            )

            // Same check for playback, with CHANNEL_OUT_MONO matching the mono input.
            if (minPlaybackBufferSize == AudioTrack.ERROR_BAD_VALUE || minPlaybackBufferSize == AudioTrack.ERROR) {
                onError("Invalid audio playback configuration")
                audioRecord?.release()
                audioRecord = null
                return
            }

            // Playback on the music stream
            audioTrack = AudioTrack(
                AudioManager.STREAM_MUSIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AUDIO_FORMAT,
                minPlaybackBufferSize * BUFFER_SIZE_MULTIPLIER,
                AudioTrack.MODE_STREAM
            )
            
            // On Android 12+ explicitly route playback to the speaker
            try {
                val speakerOutputDevice = getSpeakerOutputDevice(audioManager)
                // A preferred device is set only on API 31 (S) and above, and only if a speaker or
                // earpiece was found.
                if (speakerOutputDevice != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    audioTrack?.setPreferredDevice(speakerOutputDevice)
                    Log.d("USBAudioRecorder", "✓ AudioTrack routed to speaker: ${speakerOutputDevice.productName}")
                }
            } catch (e: Exception) {
                Log.w("USBAudioRecorder", "Could not set preferred device for speaker: ${e.message}")
            }

            val recorder = audioRecord
            // The constructors do not throw when initialisation fails, so state is checked before
            // any start call.
            if (recorder == null || recorder.state != AudioRecord.STATE_INITIALIZED) {
                onError("Failed to initialize AudioRecord")
                recorder?.release()
                audioRecord = null
                audioTrack?.release()
                audioTrack = null
                return
            }

            val player = audioTrack
            if (player == null || player.state != AudioTrack.STATE_INITIALIZED) {
                onError("Failed to initialize AudioTrack")
                // Only the recorder is released here; the player failed to initialise.
                recorder.release()
                audioRecord = null
                return
            }

            // The flag is set before either loop starts, because both the status monitor and the
            // capture loop exit as soon as they see it false.
            isRecording.set(true)
            recorder.startRecording()
            player.play()

            // Start periodic check to ensure USB device is still connected
            startUSBStatusMonitoring(scope)

            // Start recording and playback in background
            recordingJob = scope.launch(Dispatchers.Default) {
                // Sized like the record buffer, so one read fills at most one buffer.
                val buffer = ByteArray(bufferSize)

                try {
                    while (isRecording.get() && isActive) {
                        // READ_BLOCKING waits until the buffer is full or an error occurs. In the
                        // example above, each read returns up to 15360 bytes.
                        val bytesRead = recorder.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING)
                        // stopRecording() cancels the job before it releases both, so they are not
                        // used once it has run
                        if (!isActive) break
                        
                        if (bytesRead > 0) {
                            // A copy is taken because the buffer is reused by the next read. Each
                            // frame is exactly bytesRead bytes, two bytes per sample.
                            val audioData = buffer.sliceArray(0 until bytesRead)
                            
                            // Play the audio through the output device
                            try {
                                // WRITE_BLOCKING paces the loop to the playback rate as well as
                                // the capture rate.
                                player.write(audioData, 0, bytesRead, AudioTrack.WRITE_BLOCKING)
                            } catch (e: Exception) {
                                // A failed write is reported but does not stop capture; the frame
                                // is still delivered below.
                                withContext(Dispatchers.Main) {
                                    onError("Playback error: ${e.message}")
                                }
                            }
                            
                            // Send to callback
                            withContext(Dispatchers.Main) {
                                // withContext suspends the loop until the callback returns on
                                // Main, so a slow callback delays the next read.
                                onAudioFrame(audioData)
                            }
                        } else if (bytesRead == AudioRecord.ERROR_INVALID_OPERATION) {
                            // Every negative code ends the loop; only zero falls through, and
                            // the loop reads again.
                            isRecording.set(false)
                            withContext(Dispatchers.Main) {
                                onError("Recording error: invalid operation")
                            }
                            break
                        } else if (bytesRead == AudioRecord.ERROR_BAD_VALUE) {
                            isRecording.set(false)
                            withContext(Dispatchers.Main) {
                                onError("Recording error: bad value")
                            }
                            break
                        } else if (bytesRead < 0) {
                            isRecording.set(false)
                            withContext(Dispatchers.Main) {
                                onError("Recording error: code $bytesRead")
                            }
                            break
                        }
                    }
                } catch (e: Exception) {
                    isRecording.set(false)
                    withContext(Dispatchers.Main) {
                        onError("Recording error: ${e.message}")
                    }
                }

                // The recorder and player may already have been stopped and released by stopRecording(),
                // and a newer recording may hold the fields by now, so only this one's own are cleared
                if (recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    // Releasing in the job releases the recorder and player when the loop exits on
                    // its own, as after the read errors above.
                    recorder.stop()
                }
                recorder.release()
                if (audioRecord === recorder) audioRecord = null
                
                if (player.playState == AudioTrack.PLAYSTATE_PLAYING) {
                    player.stop()
                }
                player.release()
                if (audioTrack === player) audioTrack = null
            }

        } catch (e: Exception) {
            isRecording.set(false)
            onError("Error starting USB audio recording: ${e.message}")
        }
    }

    /**
     * Stop recording and playback
     */
    fun stopRecording() {
        // Safe to call repeatedly; it does nothing once the flag is false.
        if (!isRecording.get()) {
            return // Already stopped
        }

        Log.d("USBAudioRecorder", "Stopping recording...")
        // Clearing the flag first lets both loops exit on their next check.
        isRecording.set(false)
        usbStatusCheckJob?.cancel()
        usbStatusCheckJob = null
        recordingJob?.cancel()
        recordingJob = null

        // Stop AudioRecord
        try {
            audioRecord?.let {
                if (it.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    it.stop()
                }
                it.release()
            }
            audioRecord = null
        } catch (e: Exception) {
            onError("Error stopping recording: ${e.message}")
        }

        // Stop AudioTrack
        try {
            audioTrack?.let {
                if (it.playState == AudioTrack.PLAYSTATE_PLAYING) {
                    it.stop()
                }
                // flush discards queued audio that has not been played yet.
                it.flush()
                it.release()
            }
            audioTrack = null
        } catch (e: Exception) {
            onError("Error stopping playback: ${e.message}")
        }
    }

    /**
     * Check if currently recording
     */
    fun isRecording(): Boolean = isRecording.get()

    /**
     * Get current audio configuration
     */
    fun getAudioConfig(): Map<String, Any> {
        // channels is 1 because capture uses CHANNEL_IN_MONO.
        return mapOf(
            "sampleRate" to SAMPLE_RATE,
            "channels" to 1,
            "format" to "PCM_16BIT",
            "status" to if (isRecording.get()) "recording" else "idle",
            "usbConnected" to usbDeviceConnected.get()
        )
    }

    /**
     * Check if USB audio device is connected and available for input
     * Uses multiple methods to ensure reliability
     */
    private fun hasUSBAudioInput(): Boolean {
        // Any of the three checks returning true is enough. An exception anywhere yields false,
        // which is treated as disconnected.
        try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            // Method 1: Check for USB device type (most reliable)
            val inputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
            
            Log.d("USBAudioRecorder", "Checking ${inputDevices.size} audio input devices...")
            // Each device is logged on every call, including every 500 ms poll while recording.
            for (device in inputDevices) {
                val deviceName = device.productName
                val deviceType = device.type
                val deviceTypeName = getDeviceTypeName(deviceType)
                val address = device.address
                
                Log.d("USBAudioRecorder", "  Device: $deviceName, Type: $deviceType ($deviceTypeName), Address: $address")
                
                // USB devices have TYPE_USB_DEVICE (11) or TYPE_USB_HEADSET (22)
                if (device.type == AudioDeviceInfo.TYPE_USB_DEVICE || 
                    device.type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                    Log.d("USBAudioRecorder", "✓ Found USB device by TYPE: ${device.productName}")
                    return true
                }
            }

            // Method 2: Check by device name or address
            for (device in inputDevices) {
                // productName is a CharSequence and may be null, so it is converted and defaulted
                // to "" before matching. Locale.ROOT keeps lowercasing independent of the device
                // language.
                val deviceName = device.productName?.toString()?.lowercase(java.util.Locale.ROOT) ?: ""
                val address = device.address?.lowercase(java.util.Locale.ROOT) ?: ""
                
                if (deviceName.contains("usb") || 
                    deviceName.contains("macrosilicon") ||
                    address.contains("usb")) {
                    Log.d("USBAudioRecorder", "✓ Found USB device by NAME: ${device.productName}")
                    return true
                }
            }

            // Method 3: Check UsbManager for audio devices
            val usbManager = context.getSystemService(Context.USB_SERVICE) as android.hardware.usb.UsbManager
            // Keyed by device name; only the values are inspected below.
            val usbDevices = usbManager.deviceList
            
            Log.d("USBAudioRecorder", "Found ${usbDevices.size} USB devices via UsbManager")
            
            for ((_, usbDevice) in usbDevices) {
                val productName = usbDevice.productName ?: "Unknown"
                val vendorId = usbDevice.vendorId
                val productId = usbDevice.productId
                val deviceInfo = "$productName (Vendor:$vendorId, Product:$productId)"
                Log.d("USBAudioRecorder", "  USB Device: $deviceInfo")
                // A keyword match in the name is enough, except that "usb" counts only for a device
                // with an audio interface, so a flash drive or hub named "USB ..." does not.
                if (isAudioDevice(usbDevice)) {
                    Log.d("USBAudioRecorder", "✓ Found audio USB device: $deviceInfo")
                    return true
                }
            }

            Log.d("USBAudioRecorder", "✗ No USB audio devices detected")
        } catch (e: Exception) {
            Log.e("USBAudioRecorder", "Error checking USB audio input: ${e.message}", e)
        }

        return false
    }

    /**
     * Check if a USB device is an audio device based on its properties
     * Checks product name and manufacturer for audio-related keywords, and for "usb" an audio interface
     */
    private fun isAudioDevice(usbDevice: android.hardware.usb.UsbDevice): Boolean {
        // Null names become "", which matches none of the keywords.
        val deviceName = usbDevice.productName?.lowercase(java.util.Locale.ROOT) ?: ""
        val manufacturer = usbDevice.manufacturerName?.lowercase(java.util.Locale.ROOT) ?: ""
        
        // Check if device name or manufacturer contains keywords
        if (deviceName.contains("audio") || 
            deviceName.contains("microphone") ||
            deviceName.contains("headset") ||
            deviceName.contains("speaker") ||
            (deviceName.contains("usb") && (0 until usbDevice.interfaceCount).any {
                usbDevice.getInterface(it).interfaceClass == android.hardware.usb.UsbConstants.USB_CLASS_AUDIO }) ||
            deviceName.contains("macrosilicon") ||
            manufacturer.contains("audio") ||
            manufacturer.contains("microphone")) {
            return true
        }

        return false
    }

    /**
     * Convert device type ID to readable name
     */
    private fun getDeviceTypeName(type: Int): String {
        // Used only for log output; unlisted types show as UNKNOWN(n).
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

    /**
     * Get the USB audio input device if available
     */
    private fun getUSBAudioInputDevice() = try {
        // Expression-bodied try, so any exception yields null, the same as finding no device.
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val inputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
        
        // First, try to find USB device by type (most reliable)
        var usbDevice = inputDevices.find { 
            // A type match wins over a name match, the same order as hasUSBAudioInput. That method
            // also accepts devices found only through UsbManager, so it can report true while this
            // returns null.
            it.type == AudioDeviceInfo.TYPE_USB_DEVICE || it.type == AudioDeviceInfo.TYPE_USB_HEADSET 
        }
        
        if (usbDevice != null) {
            Log.d("USBAudioRecorder", "Found USB device by type: ${usbDevice.productName} (ID: ${usbDevice.id})")
            usbDevice
        } else {
            // As fallback, search by name
            usbDevice = inputDevices.find { device ->
                val deviceName = device.productName?.toString()?.lowercase(java.util.Locale.ROOT) ?: ""
                val address = device.address?.lowercase(java.util.Locale.ROOT) ?: ""
                (deviceName.contains("usb") || 
                 deviceName.contains("macrosilicon") ||
                 address.contains("usb"))
            }
            
            if (usbDevice != null) {
                Log.d("USBAudioRecorder", "Found USB device by name: ${usbDevice.productName} (ID: ${usbDevice.id})")
                usbDevice
            } else {
                Log.d("USBAudioRecorder", "No USB audio device found in AudioManager device list")
                null
            }
        }
    } catch (e: Exception) {
        Log.e("USBAudioRecorder", "Error getting USB audio input device: ${e.message}")
        null
    }
}
