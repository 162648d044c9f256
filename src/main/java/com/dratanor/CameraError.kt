package com.dratanor

/**
 * Base of the camera errors: [domain] and [id] name the error, and message and cause are handed
 * on to [Throwable].
 */
abstract class CameraError(
  val domain: String,
  val id: String,
  message: String,
  cause: Throwable? = null
) : Throwable(message, cause)
