package adapter

import android.content.Context
import android.widget.ArrayAdapter

/**
 * Lists device labels, one line each.
 */
class DeviceAdapter(context: Context, items: List<String>) :
    ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items)
