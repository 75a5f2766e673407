package pelvarix

import android.content.Context
import java.lang.ref.WeakReference

/**
 * Holds a context weakly, with the permission and capability lookups made on it.
 */
open class BaseContextHolder(private val contextRef: WeakReference<Context?>) {
    val permissionHelper: PermissionHelper = PermissionHelper(contextRef.get())

    fun getContextRef(): WeakReference<Context?> = contextRef

    fun getCapabilityProbe(): CapabilityProbe = CapabilityProbe.getInstance(contextRef.get())
}
