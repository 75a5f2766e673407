package pelvarix

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/**
 * A controller that apps reach by name through AdControllerHelper: it is registered under its ad
 * key while it lives.
 */
abstract class AbsAdController(context: Context, adKey: String?) : BaseAdController(context, adKey) {

    init {
        registry.register(adKey, this)
    }

    override fun destroy() {
        registry.remove(adKey)
        super.destroy()
    }

    class Registry {
        private val controllers = ConcurrentHashMap<String, AdView2<*>>()

        fun register(name: String?, controller: AdView2<*>) {
            if (name != null) controllers[name] = controller
        }

        fun remove(name: String?) {
            if (name != null) controllers.remove(name)
        }

        fun find(name: String?): AdView2<*>? = name?.let { controllers[it] }
    }

    companion object {
        val registry = Registry()
    }
}
