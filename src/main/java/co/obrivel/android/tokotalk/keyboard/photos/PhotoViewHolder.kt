package co.obrivel.android.tokotalk.keyboard.photos

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import co.obrivel.android.tokotalk.R

/**
 * One square grid cell holding a gallery photo.
 */
class PhotoViewHolder(itemView: View?, internal var itemSize: Int) : RecyclerView.ViewHolder(itemView) {

	/**
	 * Null when itemView is null or has no R.id.image. In that case init changes nothing.
	 */
	var imageView: ImageView? = itemView?.findViewById(R.id.image)

	/**
	 * For example, itemSize 120 with 8 px padding on each side gives a 104 by 104 image.
	 */
	init {
		// The image is a square of the cell size less the cell's horizontal padding.
		val size = itemSize - ((itemView?.paddingLeft ?: 0) + (itemView?.paddingRight ?: 0))
		val params = imageView?.layoutParams
		params?.width = size
		params?.height = size
		imageView?.layoutParams = params
	}

	companion object {

		fun create(parent: ViewGroup, itemSize: Int): PhotoViewHolder {
			// Not attached to the parent, because RecyclerView adds item views itself. The parent
			// still supplies the layout params.
			val itemView = LayoutInflater.from(parent.context)
					.inflate(R.layout.keyboard_photo_item, parent, false)
			return PhotoViewHolder(itemView, itemSize = itemSize)
		}
	}
}
