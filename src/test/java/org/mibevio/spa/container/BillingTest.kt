/*
 * Drives the page's billing calls through the bridge against MainActivity, with either no Play
 * Store at all or a Mockito BillingClient put in the activity's place. Each test starts promise
 * calls with page.start, steers the mocked client's callbacks, and compares the Bridge.settle
 * script that resolves or rejects each promise, whose value is wrapped as [value][0]. Purchase
 * results come from calling the activity's purchasesUpdatedListener directly, so a test must first
 * wait until the activity holds the open promise. Mock answers read local variables at call time,
 * so reassigning them changes the next reply.
 */
package org.mibevio.spa.container

import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyString
import org.mockito.Mockito.RETURNS_DEEP_STUBS
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.doReturn
import org.mockito.Mockito.mock
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    /**
     * JUnit builds a new instance for each test, so every test launches its own activity, and Page
     * runs the page-start step before any call is made.
     */
    private val controller = startApp()
    private val activity = controller.get()
    private val page = Page(activity)

    @Test
    fun withoutPlayStoreNothingIsPaid() {
        // Without a store, startup has passed no purchase to the page.
        assertFalse(shadowOf(activity.webView).lastEvaluatedJavascript.contains("spaContainerResponse.purchase"))
        val products = page.start("getProducts")
        // The whole settle script is compared, so both the rejection's code string and the wrapper
        // format are checked.
        assertEquals("Bridge.settle($products,false,[\"3\"][0]);", page.settled(products))
        val purchase = page.start("purchase", "[\"${activity.productId3M}\"]")
        // Only the prefix is checked because the rejection goes on to name the client's connection
        // state.
        assertTrue(page.settled(purchase)!!.startsWith("Bridge.settle($purchase,false,[\"Billing client not ready with connection state: "))
        val ack = page.start("acknowledgePurchase", "[\"token\"]")
        assertTrue(page.settled(ack)!!.startsWith("Bridge.settle($ack,false,[\"Billing client not ready"))
    }

    @Test
    fun getProductsRejectsWhenSubscriptionsAreNotSupported() {
        val client = playStoreClient()
        // With readiness already stubbed by playStoreClient, only the feature check needs changing
        // to reach the subscription rejection.
        doReturn(result(BillingResponseCode.FEATURE_NOT_SUPPORTED)).`when`(client).isFeatureSupported(anyString())
        val id = page.start("getProducts")
        assertEquals("Bridge.settle($id,false,[\"Device does not support subscriptions\"][0]);", page.settled(id))
    }

    @Test
    fun getProductsAnswersTheFirstThreeProductsAndKeepsThem() {
        val client = playStoreClient()
        // Three products, the middle one priced null, so both the kept order and a missing price
        // are checked.
        val found = listOf(product(activity.productId3M, "4,99 €"), product(activity.productId6M, null), product(activity.productId12M, "19,99 €"))
        var answer = BillingResponseCode.OK
        // The stub replies on the calling thread and reads answer when called, so the later switch
        // to ERROR changes only the second query's reply.
        doAnswer { (it.arguments[1] as ProductDetailsResponseListener).onProductDetailsResponse(result(answer), found) }
            .`when`(client).queryProductDetailsAsync(any(), any())
        val id = page.start("getProducts")
        val settled = page.settled(id)!!
        assertTrue(settled.startsWith("Bridge.settle($id,true,"))
        // Strips the wrapper: Bridge.settle(1,true,[[…]][0]); leaves [[…]], whose first element is
        // the product array.
        val answered = JSONArray(settled.removePrefix("Bridge.settle($id,true,").removeSuffix("[0]);")).getJSONArray(0)
        assertEquals(3, answered.length())
        assertEquals(activity.productId3M, answered.getJSONObject(0).getString("productIdentifier"))
        assertEquals("Title ${activity.productId3M}", answered.getJSONObject(0).getString("localizedTitle"))
        assertEquals("4,99 €", answered.getJSONObject(0).getString("regularPrice"))
        // A null formatted price is sent as JSON null, not dropped or written as text.
        assertTrue(answered.getJSONObject(1).isNull("regularPrice"))
        // The activity keeps the very list the client answered; purchase looks products up by id
        // in this field.
        assertEquals(found, activity.products)

        answer = BillingResponseCode.ERROR
        val failed = page.start("getProducts")
        // The ERROR reply rejects with its numeric response code as a string.
        assertEquals("Bridge.settle($failed,false,[\"6\"][0]);", page.settled(failed))
    }

    @Test
    fun purchaseRejectsUnknownProductsAndProductsWithoutOffer() {
        playStoreClient()
        // A product with no subscription offers separates the missing-offer rejection from the
        // unknown-id one.
        activity.products = listOf(mock(ProductDetails::class.java).also { doReturn("no-offer").`when`(it).productId; doReturn(null).`when`(it).subscriptionOfferDetails })
        val unknown = page.start("purchase", "[\"other\"]")
        assertEquals("Bridge.settle($unknown,false,[\"Product other not found\"][0]);", page.settled(unknown))
        val noOffer = page.start("purchase", "[\"no-offer\"]")
        assertEquals("Bridge.settle($noOffer,false,[\"Offer missing for no-offer\"][0]);", page.settled(noOffer))
    }

    @Test
    fun purchaseWaitsForThePurchaseResult() {
        val client = playStoreClient()
        activity.products = listOf(product(activity.productId3M, "4,99 €"))
        doReturn(result(BillingResponseCode.OK)).`when`(client).launchBillingFlow(any(), any())
        val purchase = Purchase("{\"orderId\":\"GPA.1\"}", "signature")

        val first = page.start("purchase", "[\"${activity.productId3M}\"]")
        // Waits until the first call has stored its promise, so the second call is sure to meet
        // it.
        idleUntil { activity.purchaseFlowJSPromise != null }
        val second = page.start("purchase", "[\"${activity.productId3M}\"]")
        // A second purchase rejects the first; only the latest promise stays open for the
        // listener.
        assertEquals("Bridge.settle($first,false,[\"Another purchase was triggered\"][0]);", page.settled(first))
        idleUntil { activity.purchaseFlowJSPromise != null }
        // The resolved value is the purchase's original JSON, escaped once inside the script
        // string and once more in the Kotlin literal.
        activity.purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(purchase))
        assertEquals("Bridge.settle($second,true,[\"{\\\"orderId\\\":\\\"GPA.1\\\"}\"][0]);", page.settled(second))

        val canceled = page.start("purchase", "[\"${activity.productId3M}\"]")
        idleUntil { activity.purchaseFlowJSPromise != null }
        // A canceled flow with null purchases rejects with the response code, 1 for USER_CANCELED,
        // and the literal text null.
        activity.purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
        assertEquals("Bridge.settle($canceled,false,[\"Billing response code 1 with purchases: null\"][0]);", page.settled(canceled))
        // A late update with no promise open must not throw, or the test fails.
        activity.purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(purchase))
    }

    @Test
    fun acknowledgePurchaseAnswersTheResponse() {
        val client = playStoreClient()
        var answer = BillingResponseCode.OK
        doAnswer { (it.arguments[1] as AcknowledgePurchaseResponseListener).onAcknowledgePurchaseResponse(result(answer)) }
            .`when`(client).acknowledgePurchase(any(), any())
        val acknowledged = page.start("acknowledgePurchase", "[\"token\"]")
        assertEquals("Bridge.settle($acknowledged,true,[true][0]);", page.settled(acknowledged))
        answer = BillingResponseCode.ITEM_NOT_OWNED
        val failed = page.start("acknowledgePurchase", "[\"token\"]")
        // The failed acknowledgement rejects with the response code, 8 for ITEM_NOT_OWNED.
        assertEquals("Bridge.settle($failed,false,[\"ACK Purchase failed with billingresult 8\"][0]);", page.settled(failed))
    }

    /**
     * The timeout bounds the run, since idleUntil's inner loop keeps taking tasks as long as the
     * main looper has any.
     */
    @Test(timeout = 20_000)
    fun resumePassesSubscriptionPurchasesToThePage() {
        val client = playStoreClient()
        doAnswer {
            val listener = it.arguments[1] as PurchasesResponseListener
            // As the Play Store client does, the answer comes on the main thread.
            Handler(Looper.getMainLooper()).post { listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), listOf(Purchase("{\"orderId\":\"GPA.2\"}", "signature"))) }
        }.`when`(client).queryPurchasesAsync(any<com.android.billingclient.api.QueryPurchasesParams>(), any())
        // A pause and resume is what makes the activity query purchases and forward them to the
        // page.
        controller.pause().resume()
        val sent = { shadowOf(activity.webView).lastEvaluatedJavascript.contains("spaContainerResponse.purchase(\"{\\\"orderId\\\":\\\"GPA.2\\\"}\")") }
        // idleUntil returns quietly once its rounds run out, so the assertion after it is what
        // fails the test.
        idleUntil(sent)
        assertTrue(sent())
    }

    /** A test-only client, as on a device with the Play Store: connected and supporting subscriptions. */
    private fun playStoreClient(): BillingClient {
        // A plain mock answers false and null, so readiness and feature support are stubbed before
        // the mock replaces the activity's client.
        val client = mock(BillingClient::class.java)
        doReturn(true).`when`(client).isReady
        doReturn(result(BillingResponseCode.OK)).`when`(client).isFeatureSupported(anyString())
        activity.billingClient = client
        return client
    }

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    private fun product(id: String, price: String?): ProductDetails {
        // Deep stubs let offer.pricingPhases.pricingPhaseList[0] return a mock the price can be
        // stubbed on.
        val product = mock(ProductDetails::class.java, RETURNS_DEEP_STUBS)
        doReturn(id).`when`(product).productId
        doReturn("Title $id").`when`(product).title
        doReturn("subs").`when`(product).productType
        doReturn("org.mibevio").`when`(product).zza()
        val offer = mock(ProductDetails.SubscriptionOfferDetails::class.java, RETURNS_DEEP_STUBS)
        doReturn("offer-$id").`when`(offer).offerToken
        // The price lives on the offer's first pricing phase.
        doReturn(price).`when`(offer.pricingPhases.pricingPhaseList[0]).formattedPrice
        doReturn(listOf(offer)).`when`(product).subscriptionOfferDetails
        return product
    }
}
