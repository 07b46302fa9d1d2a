/*
 * Checks App.dataManager's REST calls against the local test server, and how the keyboard's paged
 * views and MainActivity react to it. result subscribes to a request and waits for its first
 * value. The product and FAQ tests trace the server's page size of four and its search syntax. One
 * test makes every request fail with a wrong key or a closed port. The last runs MainActivity's
 * AsyncTasks on a real executor and checks that no advertising id is posted.
 */
package co.obrivel.android.tokotalk.rest

import co.obrivel.android.tokotalk.App
import co.obrivel.android.tokotalk.Host
import co.obrivel.android.tokotalk.MainActivity
import co.obrivel.android.tokotalk.keyboard.products.ProductsView
import co.obrivel.android.tokotalk.keyboard.quickreply.QuickReplyView
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.net.ServerSocket
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ShopApiTest {
    private val app = Host.start()

    private fun <T> result(request: Observable<T>): T {
        var result: T? = null
        // Keeps the first value the request emits, and the wait below ends once it is set. An
        // error sets nothing, so it shows up only as a failed wait.
        request.subscribe { result = it }
        Host.await { result != null }
        return result!!
    }

    @Test
    fun productsArePagedAndSearched() {
        Host.useServer()
        val query = "available:1|status:active"
        val first = result(App.dataManager.getProducts(0, query))
        // Pages hold four items, so six matches come back as four here and two on page 1.
        assertEquals(listOf(1L, 2L, 3L, 5L) to 6, first.data!!.map { it.id } to first.total)
        assertEquals(listOf(7L, 8L), result(App.dataManager.getProducts(1, query)).data!!.map { it.id })
        // Every "|" group must hold, while ",Or." lets either name term match. Matching ignores
        // case, so COFFEE finds Coffee Beans Gayo.
        val found = result(App.dataManager.getProducts(0, "$query|name__icontains:batik,Or.name__icontains:COFFEE"))
        assertEquals(listOf("Batik Shirt Blue", "Batik Scarf Red", "Coffee Beans Gayo"), found.data!!.map { it.name })
        // The data file's relative image paths come back as absolute URLs on the server.
        assertEquals(Host.server.url + "images/1.png", found.data!![0].image!!.url)
        val none = result(App.dataManager.getProducts(0, "$query|name__icontains:zzz"))
        assertEquals(0 to 0, none.data!!.size to none.total)
    }

    @Test
    fun faqsArePagedAndFilteredByType() {
        Host.useServer()
        assertEquals(listOf("Shipping", "Payment", "Returns"), result(App.dataManager.getFAQTypes()).map { it.type })
        val all = result(App.dataManager.getFAQs(0, null))
        // Seven FAQs in pages of four give 4 on page 0 and 3 on page 1.
        assertEquals(4 to 7, all.data!!.size to all.total)
        assertEquals(3, result(App.dataManager.getFAQs(1, null)).data!!.size)
        val payment = result(App.dataManager.getFAQs(0, "type:Payment"))
        assertEquals(listOf("We accept bank transfer and e-wallets.", "Please pay within 24 hours of ordering."),
                payment.data!!.map { it.text })
    }

    @Test
    fun refusedOrUnreachableRequestsLeavePagingToRetry() {
        // Binding port 0 and closing the socket at once leaves a port that nothing listens on, for
        // the unreachable case.
        val closedPort = ServerSocket(0).use { it.localPort }
        // Each setup makes every request fail: the first with a wrong api key, the second by
        // pointing apiBase at the closed port.
        for (setup in listOf({ Host.useServer("wrong-key") }, { App.prefs!!.apiBase = "http://localhost:$closedPort/v1/" })) {
            setup()
            val products = ProductsView(app)
            products.search = listOf("batik")
            val replies = QuickReplyView(app)
            replies.init(100)
            // Both views report isLast while their first request is in flight. After the failure
            // they clear it and stay on page 0, so paging can retry.
            assertTrue(products.isLast && replies.isLast)
            Host.await { !products.isLast && !replies.isLast }
            assertEquals(0 to 0, products.page to replies.page)
        }
    }

    @Test
    fun advertisingIdIsDroppedWithoutGooglePlayServices() {
        Host.useServer()
        val background = Executors.newSingleThreadExecutor()
        // MainActivity's AsyncTasks run on this single thread. Shutting it down and awaiting
        // termination waits for them to finish.
        ShadowPausedAsyncTask.overrideExecutor(background)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        background.shutdown()
        assertTrue(background.awaitTermination(10, TimeUnit.SECONDS))
        // Drains results posted back to the main looper before the server's records are read.
        Host.await { true }
        // No advertising id was posted, and no request to advertising-ids reached the server at
        // all.
        assertTrue(Host.server.advertisingIds.isEmpty())
        assertFalse(Host.server.requests.any { it.contains("advertising-ids") })
    }
}
