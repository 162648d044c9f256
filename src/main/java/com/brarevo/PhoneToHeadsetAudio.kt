/*
 * Pipes the phone's built-in microphone to a connected headset in real time. startStreaming first
 * looks up a headset output, and only if it finds one does startStreamingInternal build an
 * AudioRecord on the MIC source and an AudioTrack on the voice-call stream, start both, and launch
 * a coroutine on Dispatchers.Default that copies each block it reads into the track. stopStreaming
 * clears the isStreaming flag, cancels that coroutine and releases the objects held in the fields.
 * The coroutine also releases the pair it captured when its loop ends. Problems reach the caller
 * through onError, and whether a headset was found reaches it through onHeadsetStatusChanged.
 */
package com.brarevo

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Handles capturing audio from phone's microphone and playing it through headset only.
 */
class PhoneToHeadsetAudio(
    private val context: Context,
    private val onError: (String) -> Unit,
    private val onHeadsetStatusChanged: (Boolean) -> Unit
) {
    /**
     * Capture and playback use one format: 48 kHz, 16-bit PCM, mono. Each sample is therefore 2
     * bytes, and the bytes read can be written to the track unchanged.
     */
    companion object {
        private const val SAMPLE_RATE = 48000
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
        /**
         * Both buffer sizes are the platform minimum times this factor. If the recorder minimum
         * were 3840 bytes, the AudioRecord buffer and the loop's read buffer would each be 7680
         * bytes.
         */
        private const val BUFFER_SIZE_MULTIPLIER = 2
    }

    /**
     * The fields let stopStreaming reach the objects. The loop works on its own local copies, so
     * these fields may be nulled while the loop is still running.
     */
    private var audioRecord: AudioRecord? = null
    private var audioTrack: AudioTrack? = null
    /**
     * Set true only once both objects have passed their initialization checks. The loop tests it
     * on every pass, so clearing it ends the stream once the current read returns.
     */
    private val isStreaming = AtomicBoolean(false)
    /**
     * Job of the copy loop. stopStreaming cancels it and then drops the reference.
     */
    private var streamingJob: Job? = null
    private val headsetConnected = AtomicBoolean(false)

    /**
     * Start streaming phone microphone to headset only
     */
    fun startStreaming(scope: CoroutineScope) {
        // Refuses a second start, which would overwrite the fields while the first loop still uses
        // its objects.
        if (isStreaming.get()) {
            onError("Phone to headset streaming already active")
            return
        }

        Log.d("PhoneToHeadsetAudio", "Starting phone mic to headset streaming...")

        // Check if headset is connected
        val headsetDevice = getHeadsetOutputDevice()
        // Records whether this lookup found a headset. The same device search is run again inside
        // startStreamingInternal.
        headsetConnected.set(headsetDevice != null)

        if (headsetDevice != null) {
            Log.d("PhoneToHeadsetAudio", "✓ Headset found, proceeding with streaming setup")
        } else {
            Log.w("PhoneToHeadsetAudio", "⚠ No headset detected, waiting for connection")
            // With no headset, the method reports false and returns without creating any audio
            // objects. isStreaming stays false, so a later call can try again.
            onHeadsetStatusChanged(false)
            return
        }

        // startStreamingInternal repeats the lookup. If the headset is removed between the two
        // lookups, it only logs a warning and returns, calling neither callback.
        startStreamingInternal(scope)
    }

    /**
     * Stop streaming phone microphone to headset
     */
    fun stopStreaming() {
        // Does nothing when no stream is active, so a second call releases nothing twice.
        if (!isStreaming.get()) {
            return
        }

        Log.d("PhoneToHeadsetAudio", "Stopping phone mic to headset streaming...")
        // The flag is cleared before the job is cancelled, so the loop's while-condition fails on
        // its next check.
        isStreaming.set(false)

        streamingJob?.cancel()
        streamingJob = null

        // Stop and release audio objects
        try {
            // stop() is only called while the recorder is recording, and release() is called in
            // both cases. Each object has its own try, so a failure on the recorder does not
            // prevent the track from being released.
            audioRecord?.apply {
                if (recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    stop()
                }
                release()
            }
            audioRecord = null
        } catch (e: Exception) {
            Log.e("PhoneToHeadsetAudio", "Error stopping recording: ${e.message}")
        }

        try {
            audioTrack?.apply {
                if (playState == AudioTrack.PLAYSTATE_PLAYING) {
                    stop()
                }
                flush()  // Clear any pending audio data
                release()
            }
            audioTrack = null
        } catch (e: Exception) {
            Log.e("PhoneToHeadsetAudio", "Error stopping playback: ${e.message}")
        }
    }

    /**
     * Check if phone mic streaming is currently active
     */
    fun isStreaming(): Boolean = isStreaming.get()

    /**
     * Builds, checks and starts the recorder/track pair, then launches the copy loop. Any
     * exception thrown during setup is caught at the end, clears isStreaming and is reported
     * through onError.
     */
    private fun startStreamingInternal(scope: CoroutineScope) {
        try {
            // Get headset output device
            val headsetDevice = getHeadsetOutputDevice()
            if (headsetDevice == null) {
                Log.w("PhoneToHeadsetAudio", "Could not find headset output device")
                return
            }

            Log.d("PhoneToHeadsetAudio", "Found headset: ${headsetDevice.productName} (ID: ${headsetDevice.id})")

            // Create AudioRecord for phone microphone
            val recordBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT)
            // getMinBufferSize returns a negative error code instead of a size when the rate,
            // channel and format combination is unsupported, so the result is checked before it is
            // multiplied.
            if (recordBufferSize == AudioRecord.ERROR || recordBufferSize == AudioRecord.ERROR_BAD_VALUE) {
                onError("Invalid audio recording configuration for phone mic")
                return
            }

            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC, // Phone microphone
                SAMPLE_RATE,
                CHANNEL_CONFIG,
                AUDIO_FORMAT,
                recordBufferSize * BUFFER_SIZE_MULTIPLIER
            )

            // Create AudioTrack for headset playback
            val playbackBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AUDIO_FORMAT)
            // The recorder already exists at this point, so it is released and its field nulled
            // before returning.
            if (playbackBufferSize == AudioTrack.ERROR || playbackBufferSize == AudioTrack.ERROR_BAD_VALUE) {
                onError("Invalid audio playback configuration for headset")
                audioRecord?.release()
                audioRecord = null
                return
            }

            // Create AudioTrack on the voice call stream
            audioTrack = AudioTrack(
                AudioManager.STREAM_VOICE_CALL,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AUDIO_FORMAT,
                playbackBufferSize * BUFFER_SIZE_MULTIPLIER,
                AudioTrack.MODE_STREAM
            )

            // Try to set preferred device for better routing
            try {
                // A preferred device is only requested from API level S upward. Below that, no
                // preference is set and the track takes the system's routing for the voice-call
                // stream.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    audioTrack?.setPreferredDevice(headsetDevice)
                    Log.d("PhoneToHeadsetAudio", "✓ AudioTrack routed to headset: ${headsetDevice.productName}")
                }
            } catch (e: Exception) {
                // A routing failure is only logged, and setup carries on.
                Log.w("PhoneToHeadsetAudio", "Could not set preferred device for headset: ${e.message}")
            }

            // Validate initialization
            val recorder = audioRecord
            // A constructor that cannot open the device leaves state other than STATE_INITIALIZED,
            // so each object is checked here before use.
            if (recorder == null || recorder.state != AudioRecord.STATE_INITIALIZED) {
                onError("Failed to initialize AudioRecord for phone mic")
                recorder?.release()
                audioRecord = null
                audioTrack?.release()
                audioTrack = null
                return
            }

            val player = audioTrack
            if (player == null || player.state != AudioTrack.STATE_INITIALIZED) {
                onError("Failed to initialize AudioTrack for headset")
                recorder.release()
                audioRecord = null
                return
            }

            // Start streaming
            isStreaming.set(true)
            // isStreaming is set true before the coroutine is launched, because the loop's
            // while-condition would otherwise end the loop on its first check.
            headsetConnected.set(true)

            recorder.startRecording()
            player.play()

            Log.d("PhoneToHeadsetAudio", "✓ Phone mic to headset streaming started")
            // This callback runs on the thread that called startStreaming. Errors from the loop
            // are posted to Dispatchers.Main instead.
            onHeadsetStatusChanged(true)

            // Streaming loop
            streamingJob = scope.launch(Dispatchers.Default) {
                // The read buffer is the same size as the recorder buffer. A 3840-byte minimum
                // gives 7680 bytes, which is 3840 mono 16-bit samples, or 80 ms at 48 kHz.
                val buffer = ByteArray(recordBufferSize * BUFFER_SIZE_MULTIPLIER)

                try {
                    while (isStreaming.get() && isActive) {
                        // Returns the number of bytes read or a negative AudioRecord error code.
                        // The call blocks a Default-dispatcher thread and is not interrupted by
                        // coroutine cancellation itself, so cancellation is checked again after it
                        // returns.
                        val bytesRead = recorder.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING)
                        // stopStreaming() cancels the job before it releases both, so they are not
                        // used once it has run
                        if (!isActive) break

                        // A result of zero matches no branch, and the loop simply reads again;
                        // every negative code ends it.
                        if (bytesRead > 0) {
                            // A failed write is reported but does not end the loop, so the next
                            // block is still read and written.
                            try {
                                // Write to headset only
                                player.write(buffer, 0, bytesRead, AudioTrack.WRITE_BLOCKING)
                            } catch (e: Exception) {
                                // The loop runs on Dispatchers.Default, so every error callback is
                                // switched to the main thread.
                                withContext(Dispatchers.Main) {
                                    onError("Headset playback error: ${e.message}")
                                }
                            }
                        } else if (bytesRead == AudioRecord.ERROR_INVALID_OPERATION) {
                            // Clearing the flag before the break keeps isStreaming() in step with
                            // the ended loop, so a later startStreaming is not refused.
                            isStreaming.set(false)
                            withContext(Dispatchers.Main) {
                                onError("Recording error: invalid operation")
                            }
                            break
                        } else if (bytesRead == AudioRecord.ERROR_BAD_VALUE) {
                            isStreaming.set(false)
                            withContext(Dispatchers.Main) {
                                onError("Recording error: bad value")
                            }
                            break
                        } else if (bytesRead < 0) {
                            // Any other negative code also ends the stream, and the raw value is
                            // reported.
                            isStreaming.set(false)
                            withContext(Dispatchers.Main) {
                                onError("Recording error: code $bytesRead")
                            }
                            break
                        }
                    }
                } catch (e: Exception) {
                    // An exception escaping the loop ends the stream just as a negative read
                    // result does, and the cleanup below then runs.
                    isStreaming.set(false)
                    withContext(Dispatchers.Main) {
                        onError("Streaming error: ${e.message}")
                    }
                }

                // Cleanup; stopStreaming() may already have stopped and released both, and a
                // newer stream may hold the fields by now, so only this stream's own are cleared
                if (recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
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
            // Exceptions from the constructors, startRecording or play land here and are reported
            // on the calling thread.
            isStreaming.set(false)
            onError("Error starting phone to headset streaming: ${e.message}")
        }
    }

    /**
     * Get the headset output device (wired headset or Bluetooth headphones)
     */
    private fun getHeadsetOutputDevice(): AudioDeviceInfo? {
        // Searches the output devices in three passes: first wired headsets or headphones, then
        // Bluetooth A2DP or SCO, then any device whose product name contains headset, headphone or
        // bluetooth. The first match in the earliest pass that finds one is returned. With both a
        // wired headset and a Bluetooth device connected, the wired one wins. When nothing
        // matches, every output device is logged and null is returned, and null is also returned
        // if the lookup throws.
        return try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val outputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)

            Log.d("PhoneToHeadsetAudio", "Searching for headset/Bluetooth device among ${outputDevices.size} output devices")

            // Priority order: Wired headset first, then Bluetooth
            val wiredHeadset = outputDevices.find {
                it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                        it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
            }

            if (wiredHeadset != null) {
                Log.d("PhoneToHeadsetAudio", "✓ Found wired headset: ${wiredHeadset.productName} (ID: ${wiredHeadset.id}, type: ${getDeviceTypeName(wiredHeadset.type)})")
                return wiredHeadset
            }

            // If no wired headset, look for Bluetooth
            val bluetoothDevice = outputDevices.find {
                it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                        it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
            }

            if (bluetoothDevice != null) {
                Log.d("PhoneToHeadsetAudio", "✓ Found Bluetooth device: ${bluetoothDevice.productName} (ID: ${bluetoothDevice.id}, type: ${getDeviceTypeName(bluetoothDevice.type)})")
                return bluetoothDevice
            }

            // Last resort: look for any device whose name suggests a headset
            val namedHeadset = outputDevices.find {
                // Names are lowercased so the keyword match ignores case. A device with a null
                // product name cannot match this pass.
                val name = it.productName?.toString()?.lowercase() ?: ""
                name.contains("headset") || name.contains("headphone") || name.contains("bluetooth")
            }

            if (namedHeadset != null) {
                Log.d("PhoneToHeadsetAudio", "✓ Found device by name: ${namedHeadset.productName} (ID: ${namedHeadset.id}, type: ${getDeviceTypeName(namedHeadset.type)})")
                return namedHeadset
            }

            Log.d("PhoneToHeadsetAudio", "✗ No headset/Bluetooth device found. Available output devices:")
            outputDevices.forEach { device ->
                Log.d("PhoneToHeadsetAudio", "  - ${device.productName} (ID: ${device.id}, type: ${getDeviceTypeName(device.type)})")
            }

            null
        } catch (e: Exception) {
            Log.e("PhoneToHeadsetAudio", "Error getting headset device: ${e.message}")
            null
        }
    }

    /**
     * Turns a device type constant into a label used only in log lines. Types not listed come out
     * as UNKNOWN followed by the number.
     */
    private fun getDeviceTypeName(type: Int): String {
        return when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "BUILTIN_EARPIECE"
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "BUILTIN_SPEAKER"
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> "WIRED_HEADSET"
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "WIRED_HEADPHONES"
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "BLUETOOTH_A2DP"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "BLUETOOTH_SCO"
            AudioDeviceInfo.TYPE_USB_DEVICE -> "USB_DEVICE"
            AudioDeviceInfo.TYPE_USB_ACCESSORY -> "USB_ACCESSORY"
            AudioDeviceInfo.TYPE_TELEPHONY -> "TELEPHONY"
            AudioDeviceInfo.TYPE_REMOTE_SUBMIX -> "REMOTE_SUBMIX"
            else -> "UNKNOWN($type)"
        }
    }
}
