package kotlin.enums

import java.io.Serializable
import kotlin.collections.AbstractList

// List view over an enum's entries, looked up by ordinal.
@SinceKotlin("1.8")
private class a<T : Enum<T>>(
    private val entries: Array<T>
) : AbstractList<T>(), EnumEntries<T>, Serializable {
    override val size: Int get() = entries.size

    override fun contains(element: T): Boolean {
        // Each entry sits at its ordinal, so membership is one identity check; getOrNull covers an
        // ordinal past this array.
        return entries.getOrNull(element.ordinal) === element
    }

    override fun get(index: Int): T {
        checkElementIndex(index, entries.size)
        return entries[index]
    }

    override fun indexOf(element: T): Int {
        val ordinal = element.ordinal
        if (entries.getOrNull(ordinal) !== element) return -1
        return ordinal
    }

    /**
     * Each constant appears once, so its last index equals its first.
     */
    override fun lastIndexOf(element: T): Int {
        return indexOf(element)
    }

    private fun writeReplace(): Any = EnumEntriesSerializationProxy(entries)
}
