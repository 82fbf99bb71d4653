package app.ui

import android.view.View
import android.widget.AdapterView
import com.miteto.iblink.activity.Main

/** Opens the tapped entry of the list; the list screen stays on the back stack. */
class ItemClickListener(val activity: Main) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        activity.loadContent(activity.listItems!![position].link, false)
    }
}
