/*
 * Hands React Native one native module, a USBAudioRecorderModule built on the React context it is
 * given.
 */
package com.brarevo

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class USBAudioRecorderPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(USBAudioRecorderModule(reactContext))
}
