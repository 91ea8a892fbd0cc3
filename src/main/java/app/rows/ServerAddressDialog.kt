package app.rows

import android.app.Activity
import android.view.View
import app.dialog.TvDialog
import app.util.app
import com.we.tv.R

/** The server-address dialog: edits the `api_base` preference; a blank entry restores the default. */
object ServerAddressDialog {
    @JvmStatic
    fun show(activity: Activity, onSaved: () -> Unit) {
        val prefs = activity.app.prefs
        val dialog = TvDialog(activity)
        dialog.title = activity.getString(R.string.server_address_title)
        dialog.inputField.visibility = View.VISIBLE
        dialog.inputField.setText(prefs.apiBase)
        dialog.addButton(activity.getString(R.string.dialog_save)) {
            val address = dialog.inputField.text.toString().trim()
            val editor = prefs.preferences.edit()
            if (address.isEmpty()) editor.remove("api_base") else editor.putString("api_base", address)
            editor.commit()
            onSaved()
        }
        dialog.addButton(activity.getString(R.string.dialog_cancel))
        dialog.show()
    }
}
