/*
 * Shows one product in the grid as a square image above its name and price. Setting product loads
 * the image through Picasso at imageSize by imageSize, cropped to the centre, and fills the two
 * text views. The constructor sets the image view's height to the same size, so the cell stays
 * square.
 */
package co.obrivel.android.tokotalk.keyboard.products

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import co.obrivel.android.tokotalk.R
import co.obrivel.android.tokotalk.model.Product

import com.squareup.picasso.Picasso

import java.text.NumberFormat
import java.util.Locale

class ProductViewHolder(itemView: View?, internal var itemSize: Int) : RecyclerView.ViewHolder(itemView) {

    var product: Product? = null
        set(value) {
            // Cancelling first stops an earlier load for a recycled holder from landing on this
            // image; with no URL the image is cleared.
            imageView?.let {
                val context = it.context
                val url = value?.image?.url
                Picasso.with(context).cancelRequest(it)
                if (context != null && url != null) {
                    Picasso.with(context)
                            .load(url)
                            .resize(imageSize, imageSize)
                            .centerCrop()
                            .into(it)
                } else {
                    it.setImageDrawable(null)
                }
            }
            nameTextView?.text = value?.name
            if (value?.price != null) {
                // Digits are grouped the US way, so a price of 150000 shows as "Rp 150,000". A
                // null price blanks the text, so a recycled holder never shows an old price.
                priceTextView?.text = "Rp " + NumberFormat.getNumberInstance(Locale.US).format(value.price)
            } else {
                priceTextView?.text = ""
            }
        }

    var imageView: ImageView? = null
    /**
     * This is the cell width less the item view's side padding, e.g. 360 - (8 + 8) = 344. It is
     * declared before init, so it is already set when the image height is applied there.
     */
    var imageSize: Int = itemSize - ((itemView?.paddingLeft ?: 0) + (itemView?.paddingRight ?: 0))

    var nameTextView: TextView? = null
    var priceTextView: TextView? = null

    init {
        imageView = itemView?.findViewById(R.id.image)
        nameTextView = itemView?.findViewById(R.id.name)
        priceTextView = itemView?.findViewById(R.id.price)

        val params = imageView?.layoutParams
        params?.height = imageSize
        imageView?.layoutParams = params
    }

    companion object {

        fun create(parent: ViewGroup, itemSize: Int): ProductViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.keyboard_product_item, parent, false)
            return ProductViewHolder(itemView, itemSize = itemSize)
        }
    }
}
