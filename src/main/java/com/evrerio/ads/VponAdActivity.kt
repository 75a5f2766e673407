/*
 * Takes the controller registered under the intent's key, moves its container view into this
 * activity and shows it, then forwards resume and pause to the controller's callback. Without a
 * usable controller or container it finishes at once.
 */
package com.evrerio.ads

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import pelvarix.AbsVponAdController
import pelvarix.BaseAdController

/**
 * Shows a full-screen ad: the controller registered under the key the intent carries.
 */
class VponAdActivity : Activity() {
    private var controller: BaseAdController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val adController = AbsVponAdController.take(intent.getStringExtra("k3y_vp0n_controller_")) as? BaseAdController
        val container = adController?.container
        if (adController == null || container == null) {
            finish()
            return
        }
        controller = adController
        (container.parent as? ViewGroup)?.removeView(container)
        setContentView(container)
        adController.attachActivity(this)
        adController.notifyAdOpened()
    }

    override fun onResume() {
        super.onResume()
        controller?.adCallback?.fireResumeEvent()
    }

    override fun onPause() {
        controller?.adCallback?.firePauseEvent()
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Without a controller, back works as usual; with one, back dismisses the ad only when the
        // controller allows it and is otherwise ignored.
        val adController = controller ?: return super.onBackPressed()
        if (adController.isBackButtonEnabled) adController.dismiss()
    }
}
