/*
 * Holds one shared weak reference to a View, so it can be fetched later without keeping it alive.
 */
package com.evrerio.ads

import android.view.View
import java.lang.ref.WeakReference

class ViewManager {
    companion object {
        private var storedView: WeakReference<View>? = null

        fun getStoredView(): View? {
            return storedView?.get()
        }

        fun setStoredView(storedView: View) {
            this.storedView = WeakReference<View>(storedView)
        }
    }


}
