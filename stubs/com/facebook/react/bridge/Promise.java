// Stand-in for React Native's Promise: the JS side's promise, handed in to a @ReactMethod.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);
}
