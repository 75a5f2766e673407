package pelvarix

import android.content.Context
import android.content.SharedPreferences
import java.lang.ref.WeakReference

/**
 * Storage shared by the advertising-id sources: the context and the preferences the ids live in.
 */
abstract class AdIdBase : AdStatus {
    var contextRef: WeakReference<Context?>? = null

    var preferences: SharedPreferences? = null
}
