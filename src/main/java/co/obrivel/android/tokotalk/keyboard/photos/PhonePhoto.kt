package co.obrivel.android.tokotalk.keyboard.photos

import android.net.Uri

/**
 * One gallery image; fileUri is its MediaStore content uri.
 */
class PhonePhoto(var id: Long, var albumName: String?, var fileUri: Uri?)
