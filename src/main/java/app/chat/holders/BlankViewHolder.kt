/*
 * Holds a row view that has no data to bind.
 */
package app.chat.holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class BlankViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
