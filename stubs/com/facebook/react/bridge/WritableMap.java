// Stand-in for React Native's WritableMap: a map sent to the JS side, which reads it as a HashMap.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface WritableMap {
  void putBoolean(String key, boolean value);

  void putDouble(String key, double value);

  void putInt(String key, int value);

  void putString(String key, String value);

  HashMap<String, Object> toHashMap();
}
