package com.ixvinix.pt.adp.extension

import android.graphics.Rect
import android.view.View

fun View.isVisiblePercent(measureRatio: Int): Boolean {
    val viewRect = Rect()

    // A hidden view, or one whose root has no parent, counts as not visible.
    if (this.visibility != View.VISIBLE || rootView.parent == null) {
        return false
    }

    // Return if there is no part of this view visible to the user.
    if (!getGlobalVisibleRect(viewRect)) {
        return false
    }

    // Long products avoid Int overflow. Example: 100x50 visible of 100x100 gives 50, which passes
    // a ratio of 50.
    val viewRectWidthHeight = (viewRect.width().toLong() * viewRect.height()).toDouble()
    val itemWidthHeight = (this.width.toLong() * this.height).toDouble()

    return if (itemWidthHeight <= 0f) {
        false
    } else ((viewRectWidthHeight * 100) / itemWidthHeight) >= measureRatio
}
