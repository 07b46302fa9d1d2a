/*
 * Holds one option cell of the product grid: an icon and a title, inflated from its own layout by
 * create and filled by setOption on each bind. A pair of zeros marks a blank cell, whose container
 * is hidden but keeps its place in the grid.
 */
package co.obrivel.android.tokotalk.keyboard.products

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import co.obrivel.android.tokotalk.R

class OptionsViewHolder(itemView: View?, internal var itemSize: Int) : RecyclerView.ViewHolder(itemView) {

    private var iconView: ImageView? = null
    private var titleView: TextView? = null
    private var container: View? = null

    init {
        iconView = itemView?.findViewById(R.id.icon)
        titleView = itemView?.findViewById(R.id.title)
        container = itemView?.findViewById(R.id.container)
    }

    fun setOption(title: Int, icon: Int) {
        // INVISIBLE rather than GONE keeps the cell's space. Only non-zero ids are applied, so a
        // blank cell may still hold an old title or icon, but it is hidden.
        if (title == 0 && icon == 0) {
            container?.visibility = View.INVISIBLE
        } else {
            container?.visibility = View.VISIBLE
        }
        if (title != 0) titleView?.setText(title)
        if (icon != 0) iconView?.setImageResource(icon)
    }

    companion object {

        fun create(parent: ViewGroup, itemSize: Int): OptionsViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.keyboard_product_options, parent, false)
            return OptionsViewHolder(itemView, itemSize = itemSize)
        }
    }
}
