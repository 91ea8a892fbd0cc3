package app.ui

import android.view.KeyEvent
import android.view.View

/** One page of the main screen, as MainActivity shows it. */
interface Page {
    val view: View

    /** Runs each time the page is shown. */
    fun onShow()

    /** A key-down while the page is shown; true when the page took it. */
    fun onKey(keyCode: Int, event: KeyEvent): Boolean

    /** Moves focus into the page; true when it did. */
    fun restoreFocus(): Boolean
}
