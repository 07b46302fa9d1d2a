package co.obrivel.android.tokotalk.keyboard.photos

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.provider.MediaStore
import android.support.v4.content.ContextCompat

import java.util.Vector

/**
 * Reads the gallery's images through MediaStore on the caller's thread, grouped by album.
 */
object DeviceImageManager {

	interface OnPhoneImagesObtained {
		fun onComplete(albums: Vector<PhoneAlbum>)
		fun onError()
		fun onPermissionMissing()
	}

	/**
	 * Albums come in the order of their newest photo. A missing permission asks for it instead;
	 * a failed query (null cursor or an exception) reports an error.
	 */
	fun getPhoneAlbums(context: Context, listener: OnPhoneImagesObtained) {
		// Checked before the query, so a missing permission reaches onPermissionMissing rather
		// than an exception and onError.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			listener.onPermissionMissing()
			return
		}

		val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
		val projection = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.DATE_ADDED)
		// Rows arrive newest first and insertion order is kept, so each album sits where its
		// newest photo was. Rows with a null bucket id all share the null key.
		val albums = LinkedHashMap<String?, PhoneAlbum>()
		try {
			val cursor = context.contentResolver.query(uri, projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")
			if (cursor == null) {
				listener.onError()
				return
			}
			// use closes the cursor even when reading throws.
			cursor.use {
				val idColumn = it.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
				val nameColumn = it.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
				val bucketColumn = it.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID)
				while (it.moveToNext()) {
					val id = it.getLong(idColumn)
					val name = it.getString(nameColumn)
					val bucket = it.getString(bucketColumn)
					// The album takes the display name of its newest row.
					val album = albums.getOrPut(bucket) { PhoneAlbum(bucket, name) }
					// Photos are appended in cursor order, so index 0 is the newest.
					album.albumPhotos?.add(PhonePhoto(id, name, ContentUris.withAppendedId(uri, id)))
				}
			}
		} catch (e: Exception) {
			listener.onError()
			return
		}
		// Reported outside the try, so a failing listener is not taken for a failed query.
		listener.onComplete(Vector(albums.values))
	}
}
