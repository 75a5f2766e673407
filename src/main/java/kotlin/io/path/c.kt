package kotlin.io.path

import java.nio.file.FileSystemException
import java.nio.file.Path

// Counts errors met while walking a file tree and keeps up to a limit of them,
// tagged with the path being visited.
private class c(private val a: Int = 64) {
    private var d: Path? = null

    fun e(): Path? = d

    fun g(d: Path?) {
        this.d = d
    }

    private val c = ArrayList<Exception>()

    fun d(): List<Exception> = c

    private var b = 0

    fun f(): Int = b

    fun a(exception: Exception) {
        // Every error is counted, but only the first a are kept, so f() can exceed d().size.
        b += 1
        if (c.size < a) {
            // With a current path, the error becomes the cause of a FileSystemException naming
            // that path.
            c.add(d?.let {
                FileSystemException(it.pathString).initCause(exception) as FileSystemException
            } ?: exception)
        }
    }

    fun b(name: Path) {
        d = d?.resolve(name)
    }

    fun c(name: Path) {
        // The name left must be the last one entered; d then moves up to its parent.
        require(name == d?.fileName)
        d = d?.parent
    }
}
