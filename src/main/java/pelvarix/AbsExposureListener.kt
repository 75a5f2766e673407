/*
 * Measures how much of an ad view is on screen and not hidden by views drawn above it, and reports
 * each result through onVisibilityChanged. computeExposurePercent gives the on-screen share of the
 * view's area, isCovered walks up the ancestors looking for later visible siblings that overlap
 * it, and calculateVisibleRatio subtracts the largest overlap. measureExposure combines these and
 * calls onExposed on the first non-zero result only. A global layout starts a loop that measures
 * every 250 ms until stopMeasuring is called, and each scroll change also measures at once.
 */
package pelvarix

import android.content.res.Resources
import android.graphics.Rect
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.evrerio.pojo.VponObstructView
import java.lang.ref.WeakReference
import java.util.Locale

abstract class AbsExposureListener(
    val adView: View?,
    val obstructViews: List<VponObstructView>?,
    val tag: String?
) : VisibilityTracker, ViewTreeObserver.OnScrollChangedListener, ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Set only once, to the visible ratio of the first non-zero measurement, just before onExposed
     * runs.
     */
    var exposurePercent = 0.0
    /**
     * Copy of visibleRect taken together with exposurePercent.
     */
    var exposedRect = Rect()
    /**
     * Filled by isCovered when collectCoverage is true and cleared at the start of each
     * measureExposure; weak references let a removed view be collected while still listed.
     */
    private val coveringViews = mutableListOf<CoverInfo>()
    private val visibleRect = Rect()
    private val adScreenRect = Rect()
    /**
     * Keeps onExposed to a single call per instance; nothing resets it.
     */
    private var reported = false
    private val handler = Handler()
    /**
     * Lets onGlobalLayout tell whether the polling loop is already running, so a second loop is
     * not posted.
     */
    private var measuring = false
    /**
     * Reposts itself through startMeasuring, so it repeats every 250 ms until stopMeasuring
     * removes it from the handler.
     */
    private val measureTask = Runnable {
        measureExposure()
        startMeasuring()
    }

    init {
        if (adView == null)
            Logger.error(NAME, "adView is null, highly possible to crash")
    }

    /**
     * Fills rect with the view's global visible rect and returns visible area over full area times
     * 100; a 300x250 view showing 300x125 gives 50.0. Returns 0 when adView is null, is its own
     * root, or is not visible or attached.
     */
    fun computeExposurePercent(rect: Rect): Double {
        var exposurePercent = 0.0
        adView?.let {
            val widthAdView = it.width
            val heightAdView = it.height
            if (!isRootView(it)) {
                val root = it.rootView
                if (root is ViewGroup) {
                    val isVisible = it.getGlobalVisibleRect(rect)
                    Logger.debug(NAME, "getExposurePercent.isVisible($isVisible) --> ${rect.toShortString()}")
                    if (isVisible && it.parent != null) {
                        val area = rect.width() * rect.height()
                        Logger.debug(NAME, "getExposurePercent.widthAdView ---> $widthAdView")
                        Logger.debug(NAME, "getExposurePercent.heightAdView ---> $heightAdView")
                        exposurePercent = area.toDouble() / (widthAdView * heightAdView) * 100
                    }
                }
            }
        }

        return exposurePercent
    }

    // Percent of the view that stays visible once the obstruction area is subtracted.
    open fun calculateVisibleRatio(view: View?, rectObstruction: Rect): Double {
        // Example: a 300x250 view fully visible with a 100x75 obstruction gives (75000 - 7500) /
        // 75000 * 100 = 90.
        val area = view!!.width.toDouble() * view.height
        val rectExposure = Rect()
        view.getGlobalVisibleRect(rectExposure)

        return ((rectExposure.width().toDouble() * rectExposure.height().toDouble()) -
                (rectObstruction.width().toDouble() * rectObstruction.height())) / area * 100
    }

    // Returns whether visible siblings drawn above the view or its ancestors overlap it;
    // the largest overlap is stored in rectObstruction.
    fun isCovered(view: View?, rectObstruction: Rect, collectCoverage: Boolean): Boolean {
        val currentRect = Rect()
        val covering = Rect()
        val intersection = Rect()

        var isCover = false
        view!!.getGlobalVisibleRect(currentRect)
        if (isRootView(view)) {
            return false
        }

        // Only children after the current view in its parent's order are checked, since they draw
        // above it; the walk then moves up one ancestor and repeats until the root.
        var currentView: View = view
        while (!isRootView(currentView)) {
            var index = indexInParent(currentView)
            // A negative index comes only from a parent that is not a ViewGroup.
            if (index < 0) return false
            index += 1
            val parent = currentView.parent
            if (parent is ViewGroup) {
                currentView = parent
                var childCount = currentView.childCount
                for (i in index until childCount) {
                    val child = currentView.getChildAt(i)
                    if (View.GONE == child.visibility || View.INVISIBLE == child.visibility) continue

                    var skip = false
                    // Friendly obstructions are matched by identity, so an equal but different
                    // view is still counted.
                    obstructViews?.forEach { obstructView ->
                        if (obstructView.obstructView === child) {
                            Logger.debug(NAME, "FriendlyObstructView covered, ignore view : $child")
                            skip = true
                        }
                    }

                    if (skip) continue // skip this element.

                    // Each sibling is compared with the ad's own visible rect, not with the
                    // ancestor's.
                    if (child.getGlobalVisibleRect(covering)
                        && intersection.setIntersect(currentRect, covering)
                    ) {
                        // Only the largest single overlap is kept; overlaps from several views are
                        // not added together.
                        if (area(intersection) > area(rectObstruction)) {
                            rectObstruction.set(intersection)
                        }

                        if (collectCoverage) {
                            // fill cover data
                            coveringViews.add(CoverInfo(WeakReference(child), area(intersection)))
                        }
                        Logger.debug(NAME, "isViewCovered : $child")
                        isCover = true
                    }
                }
            } else {
                isCover = false
            }
        }

        return isCover
    }

    fun isRootView(view: View?): Boolean {
        val rootView = view!!.rootView
        return rootView != null && rootView == view
    }

    fun area(rect: Rect): Int {
        return rect.height() * rect.width()
    }

    /**
     * Linear scan by identity; returns childCount if the view is not among the children and -99
     * when the parent is not a ViewGroup.
     */
    fun indexInParent(view: View?): Int {
        if (view!!.parent is ViewGroup) {
            var viewParent = view.parent as ViewGroup
            // Determine the view and that view' index under it's parent.
            var viewIndex = 0
            while (viewIndex < viewParent.childCount) {
                if (viewParent.getChildAt(viewIndex) === view) {
                    break
                }
                viewIndex++
            }

            return viewIndex
        }

        return -99
    }

    fun isVisibleOnScreen(): Boolean {
        adView?.let { adView ->
            when {
                !adView.isShown -> {
                    Logger.debug(NAME, "isAdViewEyeVisible adView.isShown == false")
                    return false
                }
                // Visible when the on-screen rect of the ad intersects the display
                else -> {
                    val defaultRect = Rect()
                    adView.getGlobalVisibleRect(defaultRect)
                    // Rect.intersect also shrinks defaultRect to the part inside the display size
                    // reported by the system resources.
                    return defaultRect.intersect(Rect(0, 0, Resources.getSystem().displayMetrics.widthPixels, Resources.getSystem().displayMetrics.heightPixels))
                }
            }
        }

        return false
    }

    /**
     * Runs on every poll and scroll: exposure first, then coverage, then the screen position, then
     * the callbacks.
     */
    open fun measureExposure() {
        val exposurePercent = computeExposurePercent(visibleRect)
        Logger.debug(NAME, "exposurePercent : $exposurePercent")
        coveringViews.clear()
        var visibleRatio = exposurePercent
        if (exposurePercent != 0.0) {
            if (exposurePercent <= 50) {
                Logger.error(NAME, "$tag: OnScreen ratio (${String.format(Locale.TAIWAN, "%.2f", exposurePercent)}%) is not reach.")
            }

            val rectObstruction = Rect()
            when {
                // Passing true is what fills coveringViews for the detail below.
                isCovered(adView, rectObstruction, true) -> {
                    visibleRatio = calculateVisibleRatio(adView, rectObstruction)
                    if (visibleRatio <= 50 && coveringViews.size > 0) {
                        var coverDetail = ""
                        coveringViews.forEach {
                            it.weakReference.get()?.let { coverView ->
                                val overlapPercent = 100f * it.area / (adView!!.height * adView.width)
                                val exposure = String.format(Locale.TAIWAN, "%.2f", exposurePercent)
                                val overlap = String.format(Locale.TAIWAN, "%.2f", overlapPercent)
                                val autoQualified = String.format(Locale.TAIWAN,"%.2f", exposurePercent - overlapPercent)
                                coverDetail += "\nOnScreen($exposure%) - Overlap($overlap%, $coverView = $autoQualified%"
                            }

                            Logger.error(NAME, """
                        $tag: Visible ratio (${String.format(Locale.TAIWAN, "%.2f", visibleRatio)}%) is not reach. Because:
                        {$coverDetail
                        }
                        """.trimIndent())
                        }
                    }
                }
            }
        }

        // Example: a location of (10, 200) and a 300x250 ad give Rect(10, 200, 310, 450).
        val loc = IntArray(2)
        adView!!.getLocationOnScreen(loc)

        val rectAdLoc = adScreenRect
        rectAdLoc.set(loc[0], loc[1], adView.width + loc[0], loc[1] + adView.height)
        // Called for every measurement, including zero ratios and repeats after the first report.
        onVisibilityChanged(visibleRatio, visibleRect, null, rectAdLoc)

        // report the first non-zero exposure only once
        if (visibleRatio != 0.0 && !reported) {
            this.exposurePercent = visibleRatio
            exposedRect.set(visibleRect)
            onExposed()
            reported = true
        }

    }

    abstract fun onExposed()

    fun startMeasuring() {
        Logger.debug(NAME, "startMeasureExposure")
        measuring = true
        handler.postDelayed(measureTask, 250)
    }

    fun stopMeasuring() {
        Logger.debug(NAME, "stopMeasureExposure")
        measuring = false
        handler.removeCallbacks(measureTask)
    }

    /**
     * Measures immediately, outside the 250 ms loop.
     */
    override fun onScrollChanged() {
        Logger.debug(NAME, "onScrollChanged invoked!!")
        measureExposure()
    }

    override fun onGlobalLayout() {
        Logger.debug(NAME, "onGlobalLayout invoked!!")
        if (!measuring)
            startMeasuring()
    }

    companion object {
        private const val NAME = "AbsExposureListener"
    }
}
