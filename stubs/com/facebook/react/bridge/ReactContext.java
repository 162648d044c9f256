// Stand-in for React Native's ReactContext: wraps the app's Context, holds the instance's native
// modules, and hands each event emitted through RCTDeviceEventEmitter to the listeners that the JS
// side added (addJSEventListener takes the place of JS's DeviceEventEmitter.addListener).
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class ReactContext extends ContextWrapper {
  private final List<NativeModule> mNativeModules = new CopyOnWriteArrayList<>();
  private final List<BiConsumer<String, Object>> mJSEventListeners = new CopyOnWriteArrayList<>();
  private final RCTDeviceEventEmitter mDeviceEventEmitter =
      (eventName, data) -> {
        for (BiConsumer<String, Object> listener : mJSEventListeners) {
          listener.accept(eventName, data);
        }
      };

  public ReactContext(Context base) {
    super(base);
  }

  public void addNativeModules(List<NativeModule> nativeModules) {
    mNativeModules.addAll(nativeModules);
  }

  public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
    for (NativeModule module : mNativeModules) {
      if (nativeModuleInterface.isInstance(module)) {
        return nativeModuleInterface.cast(module);
      }
    }
    return null;
  }

  /**
   * Any interface other than RCTDeviceEventEmitter throws ClassCastException here, and emit runs
   * the listeners at once on the calling thread, where React Native queues events for the JS
   * thread.
   */
  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(mDeviceEventEmitter);
  }

  public void addJSEventListener(BiConsumer<String, Object> listener) {
    mJSEventListeners.add(listener);
  }

  public void destroy() {
    for (NativeModule module : mNativeModules) {
      module.onCatalystInstanceDestroy();
    }
    mNativeModules.clear();
  }
}
