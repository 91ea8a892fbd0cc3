package app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.we.tv.R

/**
 * The app's status overlay over a container: loading, hidden, an error with retry, a plain
 * message; focusRetry() focuses the retry button.
 */
class StatusView(private val container: ViewGroup) {
    private val root: View = LayoutInflater.from(container.context)
        .inflate(R.layout.view_status, container, false)
    private val progress: View = root.findViewById(R.id.status_progress)
    private val message: TextView = root.findViewById(R.id.status_message)
    private val retry: TextView = root.findViewById(R.id.status_retry)

    init {
        root.visibility = View.GONE
        container.addView(root)
    }

    fun showLoading() = show(true, null, null)

    fun hide() {
        root.visibility = View.GONE
    }

    /**
     * While the container holds focus, an error hands it to the retry button, so that the remote
     * can press it. That is posted: an error that comes before the window is shown waits for its
     * first focus.
     */
    fun showError(message: String, retry: () -> Unit) {
        show(false, message, retry)
        root.post { if (container.hasFocus()) focusRetry() }
    }

    fun showMessage(message: String) = show(false, message, null)

    fun focusRetry(): Boolean = root.visibility == View.VISIBLE && retry.visibility == View.VISIBLE && retry.requestFocus()

    private fun show(loading: Boolean, text: String?, action: (() -> Unit)?) {
        progress.visibility = if (loading) View.VISIBLE else View.GONE
        message.visibility = if (text != null) View.VISIBLE else View.GONE
        message.text = text
        retry.visibility = if (action != null) View.VISIBLE else View.GONE
        retry.setOnClickListener(if (action != null) View.OnClickListener { action() } else null)
        root.visibility = View.VISIBLE
    }
}
