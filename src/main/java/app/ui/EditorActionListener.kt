/*
 * Handles the keyboard's Done action on Main's search field by hiding the soft keyboard and moving
 * focus to listView.
 */
package app.ui

import android.content.Context
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import com.miteto.iblink.activity.Main

class EditorActionListener(val activity: Main) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        var handled = false
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            val imm = activity.getSystemService(
                Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(activity.searchEdit!!.windowToken, 0)
            // Moves focus off the search field to the list.
            activity.listView.requestFocus()
            handled = true
        }
        // True consumes Done; false, returned for any other action, lets the framework apply its
        // default handling.
        return handled
    }
}
