package co.obrivel.android.tokotalk.keyboard.photos

import java.util.Vector

/**
 * A gallery bucket and its photos, newest first.
 */
class PhoneAlbum(var id: String?, var name: String?) {

	/**
	 * Starts empty and is filled only in query order.
	 */
	var albumPhotos: Vector<PhonePhoto>? = Vector()
}
