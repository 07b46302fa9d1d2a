/*
 * Holds a cell with a single text view, inflated from its own layout by create. The products grid
 * uses it for the empty-list message.
 */
package co.obrivel.android.tokotalk.keyboard.products

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import co.obrivel.android.tokotalk.R

class SimpleTextViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {

    var textView: TextView? = null

    init {
        // The adapter sets the text on each bind, so this holder keeps no text of its own.
        textView = itemView?.findViewById(R.id.text)
    }

    companion object {

        fun create(parent: ViewGroup): SimpleTextViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.keyboard_simple_item, parent, false)
            return SimpleTextViewHolder(itemView)
        }
    }
}
