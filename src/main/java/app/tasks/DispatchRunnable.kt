/*
 * Runs one of three deferred actions chosen by type. 0 delivers a Typeface to a font callback, 1
 * finishes a job without asking for a reschedule, and any other value shows the soft keyboard for
 * an EditText. target and argument must have the types cast for that case, or run throws
 * ClassCastException.
 */
package app.tasks

import android.app.job.JobParameters
import android.content.Context
import android.graphics.Typeface
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.app.job.JobService
import com.miteto.iblink.ChatActivity
import app.tasks.FontResources

class DispatchRunnable(
    val type: Int,
    val target: Any,
    val argument: Any
) : Runnable {
    override fun run() {
        when (type) {
            0 -> (target as FontResources.ResultCallback).onFontLoaded(argument as Typeface)
            1 -> {
                (target as JobService).jobFinished(argument as JobParameters, false)
            }

            else -> {
                val act = target as ChatActivity
                val editView = argument as EditText
                (act.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .showSoftInput(editView, 1)
            }
        }
    }
}
