/*
 * Gives React Native its host, whose only registered package is USBAudioRecorderPackage, so the
 * USB audio module is the one native module the app adds.
 */
package com.brarevo

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class MainApplication : Application(), ReactApplication {

  private val mReactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> = listOf(USBAudioRecorderPackage())
  }

  override fun getReactNativeHost(): ReactNativeHost = mReactNativeHost
}
