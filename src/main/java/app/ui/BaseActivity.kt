package app.ui

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import app.dialog.TvDialog
import com.we.tv.R
import kotlinx.coroutines.CoroutineScope

/** Base of the app's screens: a coroutine scope tied to the activity's life, toasts and a message box. */
open class BaseActivity : ComponentActivity() {

    val scope: CoroutineScope
        get() = lifecycleScope

    fun showToast(resId: Int) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
    }

    fun showToast(text: CharSequence) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    fun showMessage(text: CharSequence) {
        TvDialog(this).setMessage(text).addButton(getString(R.string.dialog_ok)).show()
    }
}
