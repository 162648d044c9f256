/*
 * Wraps any unexpected throwable as a camera error, reusing its message.
 */
package com.dratanor

class UnknownCameraError(cause: Throwable?) : CameraError(
  "unknown",
  "unknown",
  cause?.message ?: "An unknown camera error occured.",
  cause
)
