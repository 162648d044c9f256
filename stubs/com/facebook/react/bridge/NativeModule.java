// Stand-in for React Native's NativeModule: a module that the host creates and tears down.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  void onCatalystInstanceDestroy();
}
