/*
 * Pairs a weakly held view, which may be garbage collected, with an integer area.
 */
package pelvarix

import android.view.View
import java.lang.ref.WeakReference

data class CoverInfo(
  val weakReference: WeakReference<View>,
  val area: Int
)
