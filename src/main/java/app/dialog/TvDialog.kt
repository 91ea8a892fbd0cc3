/*
 * Builds a dialog with a transparent window background from an inflated layout, with a title, a
 * message, an input field and a row of buttons. setMessage and addButton return the instance so
 * calls can chain. show() should come after the buttons are added, because it moves focus to the
 * visible input field or, failing that, to the first button.
 */
package app.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.we.tv.R

class TvDialog(activity: Activity) {

    val dialog = Dialog(activity, android.R.style.Theme_Material_Dialog_NoActionBar)
    val root = LayoutInflater.from(activity).inflate(R.layout.dialog_tv, null)
    val titleView: TextView = root.findViewById(R.id.dialog_title)
    val messageView: TextView = root.findViewById(R.id.dialog_message)
    val buttonsLayout: LinearLayout = root.findViewById(R.id.dialog_buttons)
    val inputField: EditText = root.findViewById(R.id.dialog_input)

    init {
        dialog.setContentView(root)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun addButton(text: CharSequence, dismiss: Boolean = true, action: () -> Unit = {}): TvDialog {
        val button = LayoutInflater.from(root.context).inflate(R.layout.view_button, buttonsLayout, false) as TextView
        button.text = text
        // This converts 110dp to pixels, so at density 2.0 the minimum width is 220 px.
        button.minWidth = (110 * root.resources.displayMetrics.density).toInt()
        button.setOnClickListener {
            // Dismissal is requested before the action runs, so the action runs after the dialog
            // has started closing.
            if (dismiss) dialog.dismiss()
            action()
        }
        buttonsLayout.addView(button)
        return this
    }

    var title: CharSequence
        get() = titleView.text
        set(value) {
            titleView.text = value
            // An empty title hides the view so it takes no layout space.
            titleView.visibility = if (value.isEmpty()) View.GONE else View.VISIBLE
        }

    fun setOnDismissListener(action: () -> Unit) {
        dialog.setOnDismissListener(DismissListener(action))
    }

    fun setMessage(text: CharSequence): TvDialog {
        messageView.text = text
        messageView.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        return this
    }

    fun show(): Dialog {
        dialog.show()
        // If no button was added, getChildAt(0) returns null, and no focus is requested.
        val focus = if (inputField.visibility == View.VISIBLE) inputField else buttonsLayout.getChildAt(0)
        focus?.requestFocus()
        return dialog
    }
}
