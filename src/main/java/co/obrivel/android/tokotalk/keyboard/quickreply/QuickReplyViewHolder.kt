/*
 * Holds one row of the quick-reply lists: create inflates the keyboard_quick_reply layout against
 * the parent without attaching it, and the holder keeps that row's text view for the adapter to
 * fill and make clickable.
 */
package co.obrivel.android.tokotalk.keyboard.quickreply

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.obrivel.android.tokotalk.R

class QuickReplyViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {
  var textView: TextView? = itemView?.findViewById(R.id.text)
  
  companion object {
    
    fun create(parent: ViewGroup): QuickReplyViewHolder {
      val view = LayoutInflater.from(parent.context)
          .inflate(R.layout.keyboard_quick_reply, parent, false)
      return QuickReplyViewHolder(view)
    }
  }
}
