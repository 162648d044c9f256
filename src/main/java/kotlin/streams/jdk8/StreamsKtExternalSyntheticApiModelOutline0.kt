/*
 * Stateless static forwarders to JDK calls: a ClassValue lookup, building a FileSystemException,
 * and a fresh, uncompleted CompletableFuture.
 */
package kotlin.streams.jdk8

import java.nio.file.FileSystemException
import java.util.concurrent.CompletableFuture

object StreamsKtExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun lookupInClassValue(o: ClassValue<*>, c: Class<*>): Any? {
        // ClassValue computes the value once per class, then returns that cached value.
        return o[c]
    }

    @JvmStatic
    fun createFileSystemException(file: String?, other: String?, reason: String?): FileSystemException {
        return FileSystemException(file, other, reason)
    }

    @JvmStatic
    fun newCompletableFuture(): CompletableFuture<Any> {
        return CompletableFuture<Any>()
    }
}
