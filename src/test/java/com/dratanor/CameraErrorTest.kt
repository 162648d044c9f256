/*
 * Checks that the two camera errors fill in CameraError: the unknown error takes its message and
 * cause from the wrapped exception and falls back to a fixed message when there is none, and the
 * view error names the view id and has no cause.
 */
package com.dratanor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class CameraErrorTest {

  @Test
  fun errorsCarryDomainIdMessageAndCause() {
    val cause = IllegalStateException("camera closed")
    val unknown: CameraError = UnknownCameraError(cause)
    assertEquals("unknown", unknown.domain)
    assertEquals("unknown", unknown.id)
    assertEquals("camera closed", unknown.message)
    assertSame(cause, unknown.cause)
    assertEquals("An unknown camera error occured.", UnknownCameraError(null).message)

    val notFound: CameraError = ViewNotFoundError(42)
    assertEquals("system", notFound.domain)
    assertEquals("view-not-found", notFound.id)
    assertEquals("The given view (ID 42) was not found in the view manager.", notFound.message)
    assertNull(notFound.cause)
  }
}
