/*
 * A keyboard panel that lists the device's gallery photos in a grid and passes the full bitmap of
 * a tapped photo to its listener. Callers run init first: it registers for the gallery-permission
 * broadcast, fixes the height and, on the first pre-draw, builds the grid with square cells.
 * DeviceImageManager answers through onComplete, onError or onPermissionMissing. A missing
 * permission opens PhotosPermissionActivity, and its grant broadcast triggers another load.
 * destroy unregisters the receiver, so it pairs with init.
 */
package co.obrivel.android.tokotalk.keyboard.photos

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout

import co.obrivel.android.tokotalk.R
import co.obrivel.android.tokotalk.settings.PhotosPermissionActivity

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import java.util.ArrayList
import java.util.Vector

class PhotosView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), DeviceImageManager.OnPhoneImagesObtained {

	// Views and objects
	private var spanCount = 3
	private var recycler: RecyclerView? = null
	private var adapter: ImageAdapter? = null

	// Variables
	var listener: PhotosViewInterface? = null

	// Permissions broadcaster
	val broadcaster = object : BroadcastReceiver() {
		// Every broadcast matching the filter from init reloads the albums, and the intent's
		// contents are never read.
		override fun onReceive(context: Context?, intent: Intent?) {
			onPermissionGranted()
		}
	}

	fun init(height: Int) {
		// Register permission broadcast receiver
		context.registerReceiver(broadcaster, IntentFilter(PhotosPermissionActivity.EVENT_GALLERY_GRANTED))

		// Set current layout
		this.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height)

		// Run on prepare draw listener
		val viewTreeObserver = this.viewTreeObserver
		if (viewTreeObserver != null) {
			viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
				// Width is only known once the view is laid out, so the grid waits for the first
				// pre-draw. Removing the listener first means the recycler is built once. With a
				// width of 1080 and 3 spans, each cell is 360 pixels.
				override fun onPreDraw(): Boolean {
					val viewTreeObserver = this@PhotosView.viewTreeObserver
					viewTreeObserver?.removeOnPreDrawListener(this)

					// Prepare and init recycler
					initRecycler(this@PhotosView.width / spanCount)
					// Returning true lets this frame draw normally.
					return true
				}
			})
		}
	}

	fun destroy() {
		context.unregisterReceiver(broadcaster)
	}

	/**
	 * The adapter starts with an empty list, so the grid is blank until getPhoneAlbums reports
	 * back through onComplete.
	 */
	private fun initRecycler(itemSize: Int) {
		// Create and add recycler to this view
		recycler = RecyclerView(context, null, 0).apply {
			layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
		}
		// Only the left edge gets the photos_spacing padding.
		recycler?.setPadding(context.resources.getDimensionPixelSize(R.dimen.photos_spacing), 0, 0, 0)

		val layoutManager = GridLayoutManager(context, spanCount)
		recycler?.layoutManager = layoutManager

		addView(recycler)

		// Create and set adapter
		adapter = ImageAdapter(context, itemSize, ArrayList<PhonePhoto>()).apply {
			listener = object : ImageAdapter.ImageAdapterListener {
				override fun onPhotoSelected(bitmap: Bitmap) {
					this@PhotosView.listener?.onPhotoSelected(bitmap)
				}
			}
		}
		recycler?.adapter = adapter

		// Get photos from gallery
		DeviceImageManager.getPhoneAlbums(context, this)
	}

	// Get photos callback
	override fun onComplete(albums: Vector<PhoneAlbum>) {
		// Albums are flattened in their given order into one new list that replaces the old one.
		// The !! throws if any album's albumPhotos is null. notifyDataSetChanged then rebinds
		// every cell.
		adapter?.photos = albums.map { album -> album.albumPhotos!! }.flatten().toMutableList()
		adapter?.notifyDataSetChanged()
	}

	override fun onError() {
		Log.d("asd", "error!")
	}

	override fun onPermissionMissing() {
		PhotosPermissionActivity.start(context, true)
	}

	fun onPermissionGranted() {
		// Get photos from gallery again
		DeviceImageManager.getPhoneAlbums(context, this)
	}

	/**
	 * Binds each PhonePhoto to a square cell of itemSize pixels and reports the full-size bitmap
	 * of a tapped cell through listener.
	 */
	class ImageAdapter(internal var context: Context, internal var itemSize: Int, var photos: MutableList<PhonePhoto>) : RecyclerView.Adapter<PhotoViewHolder>() {

		// Adapter listener
		var listener: ImageAdapterListener? = null

		// Picasso holds a Target only weakly, so the tapped photo's is kept here until it loads
		private var pickTarget: Target? = null

		interface ImageAdapterListener {
			fun onPhotoSelected(bitmap: Bitmap) {}
		}

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
			return PhotoViewHolder.create(parent, itemSize)
		}

		override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
			val fileUri = photos[position].fileUri
			val image = holder.imageView

			// If either the uri or the view is null, the cell is cleared instead of keeping a
			// recycled cell's old picture.
			if (fileUri != null && image != null) {

				// Load image and resize
				Picasso.with(context).load(fileUri).resize(itemSize, itemSize).centerCrop().into(image, object : Callback {
					override fun onSuccess() {}

					override fun onError() {}
				})

				// Set onclick listener
				image.setOnClickListener(object : View.OnClickListener {
					override fun onClick(view: View?) {
						// The tap reloads the file without resize, so the listener gets the full
						// image rather than the thumbnail. Each tap overwrites pickTarget, so only
						// the latest tap's target is held.
						Picasso.with(context).load(fileUri).into(object : Target {
							override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
								// A null bitmap or a failed load produces no callback at all.
								if (bitmap != null) {
									listener?.onPhotoSelected(bitmap)
								}
							}

							override fun onBitmapFailed(errorDrawable: Drawable?) {}

							override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
						}.also { pickTarget = it })
					}
				})
			} else {
				// Reset image
				holder.imageView?.setImageBitmap(null)
			}
		}

		override fun getItemCount(): Int {
			return photos.size
		}

	}

	interface PhotosViewInterface {
		fun onPhotoSelected(bitmap: Bitmap)
	}
}
