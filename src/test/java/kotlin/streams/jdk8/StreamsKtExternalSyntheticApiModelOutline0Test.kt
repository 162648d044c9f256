/*
 * Checks that the helpers give plain JDK results: lookupInClassValue returns the ClassValue's
 * value, newCompletableFuture gives an incomplete future that completes normally, and
 * createFileSystemException keeps its file, other file and reason.
 */
package kotlin.streams.jdk8

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test

class StreamsKtExternalSyntheticApiModelOutline0Test {

  @Test
  fun outlinesReturnTheJdkResults() {
    var computed = 0
    val names = object : ClassValue<String>() {
      override fun computeValue(type: Class<*>): String = "${type.simpleName}#${++computed}"
    }
    val first = StreamsKtExternalSyntheticApiModelOutline0.lookupInClassValue(names, String::class.java)
    // The "#1" shows that computeValue ran once, and the second lookup returns that same cached
    // instance.
    assertEquals("String#1", first)
    assertSame(first, StreamsKtExternalSyntheticApiModelOutline0.lookupInClassValue(names, String::class.java))

    val e = StreamsKtExternalSyntheticApiModelOutline0.createFileSystemException("a.txt", "b.txt", "busy")
    assertEquals("a.txt", e.file)
    assertEquals("b.txt", e.otherFile)
    assertEquals("busy", e.reason)

    val future = StreamsKtExternalSyntheticApiModelOutline0.newCompletableFuture()
    assertFalse(future.isDone)
    future.complete("done")
    assertEquals("done", future.get())
  }
}
