// Stand-in for React Native's Arguments: createMap() gives a map held in Java, where React Native's
// own needs its native library.
package com.facebook.react.bridge;

public final class Arguments {
  private Arguments() {}

  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }
}
