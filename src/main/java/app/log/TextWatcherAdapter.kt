package app.log

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher

/** A TextWatcher that reports each edit at once ([onAfterTextChanged], [onTextEdited]) and the edited text once typing pauses; [flush] reports a pending edit now, [cancel] stops the timer and leaves it for [flush], [detach] reports a pending edit now and reports no later edit. */
open class TextWatcherAdapter(private val delayMs: Long = 500) : TextWatcher {
    private val handler = Handler(Looper.getMainLooper())
    private var pending: Editable? = null
    private val report = Runnable { pending?.let { pending = null; onTextChangedDelayed(it) } }
    private var detached = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable) {
        if (detached) return
        onAfterTextChanged(s); onTextEdited(s)
        pending = s
        handler.removeCallbacks(report)
        handler.postDelayed(report, delayMs)
    }

    fun flush() { handler.removeCallbacks(report); report.run() }
    fun cancel() { handler.removeCallbacks(report) }
    fun detach() { flush(); detached = true }

    open fun onTextChangedDelayed(text: Editable) {
        onTextUpdated(text); onEditableChanged(text)
    }
    open fun onAfterTextChanged(editable: Editable) {}
    open fun onTextEdited(editable: Editable) {}
    open fun onTextUpdated(text: Editable) {}
    open fun onEditableChanged(editable: Editable) {}
}
