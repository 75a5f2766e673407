package pelvarix

import android.content.Context

/**
 * A controller that apps reach by name through AdControllerHelper: it is registered under its ad
 * key in AbsVponAdController's map while it lives.
 */
abstract class AbsAdController(context: Context, adKey: String?) : BaseAdController(context, adKey) {

    init {
        registerController(adKey, this)
    }

    override fun destroy() {
        // Taken out unless the app took it already; a newer controller under the key stays. A null
        // key was never registered, so there is nothing to take.
        adKey?.let { take(it) }?.let { if (it !== this) registerController(adKey, it) }
        super.destroy()
    }

    /**
     * Finds a controller in AbsVponAdController's map; like take, it hands each one out once. A
     * null name finds nothing.
     */
    class Registry {
        fun find(name: String?): VponAdController<*>? = name?.let { AbsVponAdController.take(it) }
    }

    companion object {
        val registry = Registry()
    }
}
