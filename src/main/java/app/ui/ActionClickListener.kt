/*
 * Handles a click in Main according to action: 0 opens PlaybackActivity, and any other value
 * clears the search field and hides the soft keyboard from its window.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.miteto.iblink.PlaybackActivity
import com.miteto.iblink.activity.Main

class ActionClickListener(val activity: Main, val action: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> activity.startActivity(Intent(activity, PlaybackActivity::class.java))

            else -> {
                // searchEdit must already be set here, since it is dereferenced with !!.
                activity.searchEdit!!.setText("")
                val imm = activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE)
                        as InputMethodManager
                imm.hideSoftInputFromWindow(activity.searchEdit!!.windowToken, 0)
            }
        }
    }
}
