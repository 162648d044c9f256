// Stand-in for React Native's DeviceEventManagerModule: only its emitter interface, through which
// native code sends events to the JS side (see ReactContext.getJSModule).
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {
  private DeviceEventManagerModule() {}

  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
