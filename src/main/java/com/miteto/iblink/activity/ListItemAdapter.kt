package com.miteto.iblink.activity

import android.content.Context
import android.widget.ArrayAdapter

/** Shows each list entry by its label. */
class ListItemAdapter(context: Context, items: ArrayList<Main.ListItem>) :
    ArrayAdapter<Main.ListItem>(context, android.R.layout.simple_list_item_1, items)
