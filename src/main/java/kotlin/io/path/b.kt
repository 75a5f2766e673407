package kotlin.io.path

import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

// Reads the direct entries of one directory as child nodes of it.
private class b(val a: Boolean) : SimpleFileVisitor<Path>() {

    private var c = ArrayDeque<e>()

    private var b: e? = null

    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
        c.add(e(dir, attrs.fileKey(), b))
        return super.preVisitDirectory(dir, attrs)
    }

    fun c(directoryNode: e): List<e> {
        // Parent given to every node created during this walk.
        b = directoryNode
        // At depth 1 the directory itself goes through preVisitDirectory, and its entries, even
        // subdirectories, come through visitFile with a null key.
        Files.walkFileTree(directoryNode.d(), LinkFollowing.a.toVisitOptions(a), 1, this)
        // The first node is the directory itself.
        c.removeFirst()
        // Hands the list to the caller and starts a fresh deque, so later calls never share it.
        return c.also { c = ArrayDeque() }
    }

    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        c.add(e(file, null, b))
        return super.visitFile(file, attrs)
    }
}
