/*
 * Bridges USB-microphone recording and phone-mic-to-headset streaming to React Native JavaScript.
 * Each bridge method answers through a Promise, while connection changes and errors reach JS as
 * device events. The USB recorder is built once when the module is constructed and kept until the
 * React instance is destroyed. The headset streamer is instead created on each start and dropped
 * on stop. Both run their work in one shared coroutine scope.
 */
package com.brarevo

import android.util.Base64
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Holds two independent audio paths in nullable fields; every bridge method reads them, and only
 * the constructor, the streaming methods and teardown write them.
 */
class USBAudioRecorderModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    private val TAG = "USBAudioRecorder"
    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling the others launched here,
     * such as a recorder job and a streaming job running side by side.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Stays null if the recorder constructor throws, because the error is only logged;
     * startRecording then rejects with NOT_INITIALIZED.
     */
    private var audioRecorder: USBAudioRecorder? = null
    /**
     * Non-null only between a successful start and a stop or teardown; a leftover instance that is
     * no longer streaming is replaced on the next start.
     */
    private var phoneToHeadsetAudio: PhoneToHeadsetAudio? = null

    init {
        // Initialize monitoring immediately when module loads
        initializeUSBMonitoring()
    }

    /**
     * Runs from init, so device logging and recorder creation happen as soon as the module is
     * constructed, before JS calls any method.
     */
    private fun initializeUSBMonitoring() {
        try {
            // Makes repeated calls no-ops, so a second recorder and its callbacks are never
            // created.
            if (audioRecorder != null) {
                Log.d(TAG, "USB monitoring already initialized")
                return
            }
            
            Log.d(TAG, "Initializing USB device monitoring...")
            
            // Log all audio devices
            AudioDeviceLogger.logAllAudioDevices(reactApplicationContext)
            
            // The callbacks turn recorder activity into JS events: errors become onAudioError, and
            // connection changes become onUSBStatusChanged plus a log line.
            audioRecorder = USBAudioRecorder(
                context = reactApplicationContext,
                onAudioFrame = { _ ->
                    // Audio frames are not forwarded to JavaScript
                },
                onError = { error ->
                    sendErrorEvent(error)
                },
                onUSBDeviceStatusChanged = { isConnected ->
                    sendUSBStatusEvent(isConnected)
                    Log.d(TAG, "USB device status: ${if (isConnected) "CONNECTED" else "DISCONNECTED"}")
                }
            )
            
            Log.d(TAG, "USB device monitoring initialized")
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing USB monitoring: ${e.message}", e)
        }
    }

    /**
     * Start recording audio from USB microphone
     */
    @ReactMethod
    fun startRecording(promise: Promise) {
        try {
            // The safe call below is still needed, because Kotlin cannot smart-cast a mutable
            // property after a null check.
            if (audioRecorder == null) {
                promise.reject("NOT_INITIALIZED", "USB monitoring not initialized")
                return
            }

            audioRecorder?.startRecording(scope)
            
            Log.d(TAG, "Recording started successfully")
            
            // Resolving means only that the start call returned without throwing; any failure the
            // recorder reports through onError reaches JS as an onAudioError event, not as a
            // rejection.
            val result = Arguments.createMap().apply {
                putBoolean("success", true)
                putString("message", "USB audio recording started")
            }
            promise.resolve(result)
            
        } catch (e: Exception) {
            Log.e(TAG, "Error starting recording: ${e.message}", e)
            promise.reject("START_ERROR", "Failed to start recording: ${e.message}")
        }
    }

    /**
     * Stop recording audio from USB microphone
     */
    @ReactMethod
    fun stopRecording(promise: Promise) {
        try {
            // Rejects only when no recorder exists; an existing recorder that is not recording
            // still gets stopRecording and resolves with success.
            if (audioRecorder == null) {
                promise.reject("NOT_RECORDING", "No recording in progress")
                return
            }

            audioRecorder?.stopRecording()
            
            Log.d(TAG, "Recording stopped successfully")
            
            val result = Arguments.createMap().apply {
                putBoolean("success", true)
                putString("message", "USB audio recording stopped")
            }
            promise.resolve(result)
            
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping recording: ${e.message}", e)
            promise.reject("STOP_ERROR", "Failed to stop recording: ${e.message}")
        }
    }

    /**
     * Check if currently recording
     */
    @ReactMethod
    fun isRecording(promise: Promise) {
        // Resolves false when the recorder was never created.
        promise.resolve(audioRecorder?.isRecording() ?: false)
    }

    /**
     * Start phone mic to headset streaming
     */
    @ReactMethod
    fun startPhoneToHeadsetStreaming(promise: Promise) {
        try {
            // Only an instance that is actively streaming blocks a new start; otherwise a fresh
            // instance with new callbacks overwrites the field.
            if (phoneToHeadsetAudio?.isStreaming() == true) {
                promise.reject("ALREADY_STREAMING", "Phone to headset streaming already active")
                return
            }

            // The callbacks route streaming errors to onPhoneToHeadsetError and headset connection
            // changes to onHeadsetStatusChanged.
            phoneToHeadsetAudio = PhoneToHeadsetAudio(
                context = reactApplicationContext,
                onError = { error ->
                    sendPhoneToHeadsetErrorEvent(error)
                },
                onHeadsetStatusChanged = { isConnected ->
                    sendHeadsetStatusEvent(isConnected)
                    Log.d(TAG, "Headset status: ${if (isConnected) "CONNECTED" else "DISCONNECTED"}")
                }
            )
            
            phoneToHeadsetAudio?.startStreaming(scope)
            
            Log.d(TAG, "Phone to headset streaming started")
            
            val result = Arguments.createMap().apply {
                putBoolean("success", true)
                putString("message", "Phone mic to headset streaming started")
            }
            promise.resolve(result)
            
        } catch (e: Exception) {
            Log.e(TAG, "Error starting phone to headset streaming: ${e.message}", e)
            promise.reject("START_ERROR", "Failed to start phone to headset streaming: ${e.message}")
        }
    }

    /**
     * Stop phone mic to headset streaming
     */
    @ReactMethod
    fun stopPhoneToHeadsetStreaming(promise: Promise) {
        try {
            if (phoneToHeadsetAudio == null) {
                promise.reject("NOT_STREAMING", "Phone to headset streaming not active")
                return
            }

            phoneToHeadsetAudio?.stopStreaming()
            // Clearing the field makes isPhoneToHeadsetStreaming resolve false, and the next stop
            // rejects with NOT_STREAMING until streaming is started again.
            phoneToHeadsetAudio = null
            
            Log.d(TAG, "Phone to headset streaming stopped")
            
            val result = Arguments.createMap().apply {
                putBoolean("success", true)
                putString("message", "Phone mic to headset streaming stopped")
            }
            promise.resolve(result)
            
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping phone to headset streaming: ${e.message}", e)
            promise.reject("STOP_ERROR", "Failed to stop phone to headset streaming: ${e.message}")
        }
    }

    /**
     * Check if phone to headset streaming is active
     */
    @ReactMethod
    fun isPhoneToHeadsetStreaming(promise: Promise) {
        promise.resolve(phoneToHeadsetAudio?.isStreaming() ?: false)
    }

    /**
     * Get audio configuration
     */
    @ReactMethod
    fun getAudioConfig(promise: Promise) {
        try {
            // Without a recorder, a fixed fallback map with status not_initialized is used, so JS
            // always receives the same five keys.
            val config = audioRecorder?.getAudioConfig() ?: mapOf(
                "sampleRate" to 96000,
                "channels" to 1,
                "format" to "PCM_16BIT",
                "status" to "not_initialized",
                "usbConnected" to false
            )
            
            // Convert Map to WritableMap using Arguments
            val result = Arguments.createMap().apply {
                // Each key is cast separately with its own default, so one missing or mistyped
                // entry cannot fail the whole call. For example, a Long 48000 becomes Int 48000,
                // while a String sampleRate falls back to 96000.
                putInt("sampleRate", (config["sampleRate"] as? Number)?.toInt() ?: 96000)
                putInt("channels", (config["channels"] as? Number)?.toInt() ?: 1)
                putString("format", config["format"] as? String ?: "PCM_16BIT")
                putString("status", config["status"] as? String ?: "not_initialized")
                putBoolean("usbConnected", config["usbConnected"] as? Boolean ?: false)
            }
            
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("CONFIG_ERROR", "Failed to get audio config: ${e.message}")
        }
    }

    // Event emission methods
    private fun sendAudioFrameEvent(audioData: ByteArray) {
        try {
            val params = Arguments.createMap().apply {
                // Base64.DEFAULT inserts line breaks into long output, so a JS decoder must accept
                // them; size is the raw byte count, not the encoded length.
                putString("audioData", Base64.encodeToString(audioData, Base64.DEFAULT))
                putInt("size", audioData.size)
                // Sent as a double because WritableMap has no long setter and epoch milliseconds
                // exceed the Int range; a double holds them exactly.
                putDouble("timestamp", System.currentTimeMillis().toDouble())
            }
            sendEvent("onAudioFrame", params)
        } catch (e: Exception) {
            Log.e(TAG, "Error sending audio frame event: ${e.message}", e)
        }
    }

    /**
     * Each sender catches its own failure, so an emit that throws is logged and never propagates
     * back into the recorder or streamer callback that called it.
     */
    private fun sendErrorEvent(error: String) {
        try {
            val params = Arguments.createMap().apply {
                putString("error", error)
                putDouble("timestamp", System.currentTimeMillis().toDouble())
            }
            sendEvent("onAudioError", params)
        } catch (e: Exception) {
            Log.e(TAG, "Error sending error event: ${e.message}", e)
        }
    }

    private fun sendUSBStatusEvent(isConnected: Boolean) {
        try {
            val params = Arguments.createMap().apply {
                putBoolean("connected", isConnected)
                putDouble("timestamp", System.currentTimeMillis().toDouble())
            }
            sendEvent("onUSBStatusChanged", params)
        } catch (e: Exception) {
            Log.e(TAG, "Error sending USB status event: ${e.message}", e)
        }
    }

    private fun sendHeadsetStatusEvent(isConnected: Boolean) {
        try {
            val params = Arguments.createMap().apply {
                putBoolean("connected", isConnected)
                putDouble("timestamp", System.currentTimeMillis().toDouble())
            }
            sendEvent("onHeadsetStatusChanged", params)
        } catch (e: Exception) {
            Log.e(TAG, "Error sending headset status event: ${e.message}", e)
        }
    }

    /**
     * The extra source field separates these errors from USB recorder errors when both are handled
     * by shared JS code.
     */
    private fun sendPhoneToHeadsetErrorEvent(error: String) {
        try {
            val params = Arguments.createMap().apply {
                putString("error", error)
                putString("source", "phoneToHeadset")
                putDouble("timestamp", System.currentTimeMillis().toDouble())
            }
            sendEvent("onPhoneToHeadsetError", params)
        } catch (e: Exception) {
            Log.e(TAG, "Error sending phone to headset error event: ${e.message}", e)
        }
    }

    /**
     * Emits globally through RCTDeviceEventEmitter, so any JS listener subscribed to the event
     * name receives the payload.
     */
    private fun sendEvent(eventName: String, params: WritableMap) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    /**
     * JS looks the module up by this name; it matches the log tag by value only.
     */
    override fun getName(): String {
        return "USBAudioRecorder"
    }

    /**
     * Teardown order for the recorder is stop, then cleanup, then clearing the field, so later
     * bridge calls see a missing recorder instead of a cleaned-up one.
     */
    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()
        
        // Cleanup USB recorder when React Native instance is destroyed
        Log.d(TAG, "Cleaning up USBAudioRecorder...")
        audioRecorder?.stopRecording()
        audioRecorder?.cleanup()
        audioRecorder = null
        
        // Also cleanup phone to headset audio
        Log.d(TAG, "Cleaning up PhoneToHeadsetAudio...")
        phoneToHeadsetAudio?.stopStreaming()
        phoneToHeadsetAudio = null
    }
}
