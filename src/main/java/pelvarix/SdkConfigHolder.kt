/*
 * Lazily creates one process-wide holder with double-checked locking on a volatile field, so every
 * caller shares and can replace the same request configuration.
 */
package pelvarix

import com.evrerio.ads.RequestConfiguration

class SdkConfigHolder private constructor() {
    var requestConfiguration: RequestConfiguration = RequestConfiguration.Builder().build()

    companion object {
        @Volatile
        private var instance: SdkConfigHolder? = null

        fun getOrCreateInstance(): SdkConfigHolder {
            return instance ?: synchronized(this) {
                instance ?: SdkConfigHolder().also {
                    instance = it
                }
            }
        }
    }
}
