/*
 * Shows a screen asking for read access to external storage and closes itself once that access is
 * held. In onCreate, if the permission is already granted, it skips the prompt and goes straight
 * to onPermissionGranted. Otherwise, the button sends the runtime request, and
 * onRequestPermissionsResult checks again before taking the same exit path. That exit broadcasts
 * EVENT_GALLERY_GRANTED and then finishes the activity.
 */
package co.obrivel.android.tokotalk.settings

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.widget.Button
import co.obrivel.android.tokotalk.R

class PhotosPermissionActivity: Activity() {

    companion object {
        val EVENT_GALLERY_GRANTED = "PhotosPermissionActivity.EVENT_GALLERY_GRANTED"
        val REQUEST_PERMISSION = 104

        /**
         * When clear is true, the flags are replaced by NEW_TASK and CLEAR_TOP is added on top.
         * This lets a non-activity context start the screen and clears activities stacked above an
         * existing instance.
         */
        fun start(context: Context, clear: Boolean) {
            val intent = Intent(context, PhotosPermissionActivity::class.java)
            if(clear) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permission_photo)

        // The check runs before the button is wired up, so a permission that is already held
        // closes the screen at once.
        if(hasGrantedGalleryPermission()) {
            onPermissionGranted()
        } else {
            findViewById<Button>(R.id.button_permission).setOnClickListener {
                ActivityCompat.requestPermissions(this,
                        arrayOf<String>(Manifest.permission.READ_EXTERNAL_STORAGE),
                        REQUEST_PERMISSION)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The code checks the real permission state instead of reading grantResults. After a
        // denial the screen stays open so the button can be tapped again.
        if(requestCode == REQUEST_PERMISSION && hasGrantedGalleryPermission()) {
            onPermissionGranted()
        }
    }

    private fun onPermissionGranted() {
        // The broadcast is sent before finish, so listeners hear about the grant as the screen
        // closes.
        sendBroadcast(Intent(EVENT_GALLERY_GRANTED))
        finish()
    }

    private fun hasGrantedGalleryPermission() =
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

}
