/*
 * Entries of the products list as Gson parses them; Vendor's uniqueId is read from the JSON key
 * unique_id.
 */
package co.obrivel.android.tokotalk.model

import com.google.gson.annotations.SerializedName

class Product(
        val id: Long = 0,
        val name: String? = null,
        val price: Double? = null,
        val image: ProductImage? = null,
        val vendor: Vendor? = null
)

class ProductImage(val url: String? = null)

class Vendor(@SerializedName("unique_id") val uniqueId: String? = null)
