package co.obrivel.android.tokotalk.rest

/**
 * One server set the app can talk to; the server picker lists ENDPOINTS by name.
 * apiBase ends in "/" (Retrofit's base URL; Fuel's basePath is it cut at the last "/").
 */
class EndPoint(
        val name: String,
        val webBase: String,
        val obrivelBase: String,
        val apiBase: String,
        val landingBase: String,
        val amplitudeKey: String
) {
    /**
     * Each endpoint's apiBase ends in "/", which Retrofit requires of a base URL.
     */
    companion object {
        val PROD = EndPoint("Production",
                "https://admin.storefront.example",
                "https://storefront.example",
                "https://api.storefront.example/v1/",
                "https://www.shop-chat.example",
                "YOUR_AMPLITUDE_KEY")

        val STAGING = EndPoint("Staging",
                "https://staging-admin.storefront.example",
                "https://staging.storefront.example",
                "https://staging-api.storefront.example/v1/",
                "https://staging.shop-chat.example",
                "YOUR_AMPLITUDE_STAGING_KEY")

        /**
         * This order is the picker's order. The tests treat index 1 as STAGING.
         */
        val ENDPOINTS = listOf(PROD, STAGING)
    }
}
