/*
 * Fakes the phone's audio and USB hardware and plays the JS side against the started app. Devices
 * writes into Robolectric's audio and USB managers, so tests set devices before StartedApp builds
 * the module and change them later to simulate plugging and unplugging. StartedApp launches
 * MainActivity and records every JS event and every uncaught exception, and call hands the module
 * a JsPromise that keeps how it settled. Work posted to the main thread runs only when
 * pumpMainLooper or waitUntil drains the looper.
 */
package com.brarevo

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.os.Looper
import android.util.SparseIntArray
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers

/** Simulated devices, through Robolectric's shadows. */
object Devices {
  /**
   * These are getters, not stored values. Robolectric gives each test a fresh application while
   * this object outlives tests, so a cached manager would belong to an earlier test.
   */
  private val context: Context get() = RuntimeEnvironment.getApplication()
  private val audioManager get() = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val usbManager get() = context.getSystemService(Context.USB_SERVICE) as UsbManager

  fun input(type: Int, name: String, address: String = "") = device(type, name, address, role = 1)

  fun output(type: Int, name: String) = device(type, name, "", role = 2)

  /**
   * The counter is never reset, so device ids stay unique across every test in the JVM, starting
   * at 1.
   */
  private var nextId = 1

  /** Role 1 is an input, 2 an output; the builder alone gives neither, nor ids, rates or masks. */
  private fun device(type: Int, name: String, address: String, role: Int): AudioDeviceInfo {
    val device = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
    val port = ReflectionHelpers.getField<Any>(device, "mPort")
    if (role == 1) {
      // The port keeps the platform's internal type, which differs for inputs, so this looks up
      // the internal value for [type] in the platform's own input table.
      val inputTypes = ReflectionHelpers.getStaticField<SparseIntArray>(AudioDeviceInfo::class.java, "EXT_TO_INT_INPUT_DEVICE_MAPPING")
      ReflectionHelpers.setField(port, "mType", inputTypes.get(type))
    }
    ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(port, "mHandle"), "mId", nextId++)
    ReflectionHelpers.setField(port, "mName", name)
    ReflectionHelpers.setField(port, "mAddress", address)
    ReflectionHelpers.setField(port, "mRole", role)
    ReflectionHelpers.setField(port, "mSamplingRates", intArrayOf(48000, 96000))
    ReflectionHelpers.setField(port, "mChannelMasks", intArrayOf(if (role == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_OUT_STEREO))
    ReflectionHelpers.setField(port, "mChannelIndexMasks", IntArray(0))
    ReflectionHelpers.setField(port, "mFormats", intArrayOf(AudioFormat.ENCODING_PCM_16BIT))
    return device
  }

  fun setInputs(vararg devices: AudioDeviceInfo) = shadowOf(audioManager).setInputDevices(devices.toList())

  fun setOutputs(vararg devices: AudioDeviceInfo) = shadowOf(audioManager).setOutputDevices(devices.toList())

  fun usb(productName: String, manufacturer: String): UsbDevice {
    val device = Shadow.newInstanceOf(UsbDevice::class.java)
    ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/$productName")
    ReflectionHelpers.setField(device, "mProductName", productName)
    ReflectionHelpers.setField(device, "mManufacturerName", manufacturer)
    // The second argument grants the app permission for the device.
    shadowOf(usbManager).addOrUpdateUsbDevice(device, true)
    return device
  }

  fun removeUsb(device: UsbDevice) = shadowOf(usbManager).removeUsbDevice(device)

  /**
   * The intent carries only the action and no device extra. Delivery is queued on the main looper,
   * and pumping it here runs the receivers before the test goes on.
   */
  fun broadcast(action: String) {
    context.sendBroadcast(Intent(action))
    pumpMainLooper()
  }
}

fun pumpMainLooper() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper, as the app's main thread would, until [done] holds or 5 s pass. */
fun waitUntil(done: () -> Boolean): Boolean {
  // Polls every 5 ms and drains the main looper each time, so work that background threads post
  // there can run. A last check after the deadline lets a condition met during the final sleep
  // still count, so the result is false only on timeout.
  val end = System.currentTimeMillis() + 5000
  while (System.currentTimeMillis() < end) {
    pumpMainLooper()
    if (done()) return true
    Thread.sleep(5)
  }
  return done()
}

/** The JS side's promise: what it settled with. */
class JsPromise : Promise {
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  /**
   * Maps become plain HashMaps so tests can compare them with mapOf. A later settle overwrites an
   * earlier one.
   */
  override fun resolve(value: Any?) {
    this.value = if (value is WritableMap) value.toHashMap() else value
  }

  override fun reject(code: String, message: String) {
    this.code = code
    this.message = message
  }
}

/** The app as Android starts it from the manifest, and the JS side that reaches its module. */
class StartedApp {
  val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  val host = (activity.application as ReactApplication).reactNativeHost
  /**
   * The !! holds only if starting the activity has already produced a React context; otherwise
   * construction fails here.
   */
  val reactContext = host.reactInstanceManager.currentReactContext!!
  val module: USBAudioRecorderModule = reactContext.getNativeModule(USBAudioRecorderModule::class.java)!!
  val events: MutableList<Pair<String, Map<String, Any>>> = java.util.Collections.synchronizedList(mutableListOf())
  /** What would crash the app: exceptions that no code caught, on any thread. */
  val uncaught: MutableList<Throwable> = java.util.Collections.synchronizedList(mutableListOf())

  init {
    // The default handler is JVM-wide and stays installed after this app is gone, until the next
    // StartedApp replaces it.
    Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught.add(e) }
    reactContext.addJSEventListener { name, data -> events.add(name to (data as WritableMap).toHashMap()) }
  }

  /**
   * Runs the method on the calling thread and returns at once, so the promise shows only what was
   * settled before the method returned.
   */
  fun call(method: USBAudioRecorderModule.(Promise) -> Unit): JsPromise = JsPromise().also { module.method(it) }

  fun eventsNamed(name: String) = events.filter { it.first == name }.map { it.second }
}
