/*
 * Forces a screen orientation by attaching an invisible, zero-size view to the WindowManager whose
 * layout params carry the requested orientation. applyMode sends Off to removal and any other mode
 * to an add-or-update step, and both return Completables built by completableOnMainOrAction. The
 * view and WindowManager are created lazily on first use and then reused, so the attached state
 * from earlier calls decides what later calls do.
 */
package com.fenvolia.taskerm.action.display

import android.content.Context
import android.graphics.PixelFormat
import android.view.View
import android.view.WindowManager
import io.reactivex.Completable
import com.fenvolia.taskerm.rx.completableOnMainOrAction
import com.fenvolia.taskerm.util.AndroidVersions

class RotationOverlay(context: Context) {
    private val viewLazy = lazy { View(context) }
    private val view by viewLazy
    private val windowsLazy = lazy { context.getSystemService(Context.WINDOW_SERVICE) as WindowManager }
    private val windows by windowsLazy

    fun applyMode(mode: ScreenOrientation): Completable =
        if (mode == ScreenOrientation.Off) hideOverlay()
        else showOverlay(mode)

    private fun showOverlay(mode: ScreenOrientation): Completable = completableOnMainOrAction {
        // Re-applying while attached only swaps the layout params, because WindowManager rejects
        // adding a view that is already added.
        if (view.isAttachedToWindow) {
            windows.updateViewLayout(view, createLayoutParams(mode))
            return@completableOnMainOrAction
        }
        val layoutParams = createLayoutParams(mode)
        windows.addView(view, layoutParams)
        view.visibility = View.VISIBLE
    }

    /**
     * Removing when nothing is attached is skipped, so Off can be applied repeatedly or before any
     * other mode.
     */
    private fun hideOverlay(): Completable = completableOnMainOrAction { if (view.isAttachedToWindow) windows.removeView(view) }

    private fun createLayoutParams(mode: ScreenOrientation): WindowManager.LayoutParams {
        // applyMode never sends Off here, since it routes Off to hideOverlay.
        if (mode == ScreenOrientation.Off) throw RuntimeException("Can't get layout for mode off")
        val params = WindowManager.LayoutParams()
        params.type = AndroidVersions.checks.getWindowType()
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        // Zero size, a transparent format and alpha 0 keep the view invisible, while the
        // not-focusable and not-touchable flags let input pass to the windows below it.
        params.width = 0
        params.height = 0
        params.format = PixelFormat.TRANSPARENT
        params.alpha = 0f
        params.screenOrientation = mode.sensorValue
        return params
    }
}
