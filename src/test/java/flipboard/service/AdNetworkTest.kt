/*
 * Checks the requests that AdNetwork builds, using two MockWebServers under Robolectric. Each test
 * queues answers, makes a call, blocks on the result and then inspects the recorded request's
 * path, query and headers. The servers sit in the companion, so every test shares them.
 * pointAtServers therefore stores both base URLs again before each test. takeRequest returns
 * requests in the order they arrived, so a test must take every request it causes; one left behind
 * would be the next test's first takeRequest.
 */
package flipboard.service

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.webkit.WebSettings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import flipboard.util.Logger
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import retrofit2.HttpException
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AdNetworkTest {
    companion object {
        // AdNetwork builds its clients once per run: "adserver_baseurl" points at the first
        // server, the server settings at the second.
        val adServer = MockWebServer()
        val settingsServer = MockWebServer()
        /**
         * The smallest body that decodes to a FlintObject with success true.
         */
        const val OK = """{"success":true}"""
    }

    private val prefs = PreferenceStore.getDefault()

    @Before
    fun pointAtServers() {
        // commit, not apply, so both URLs are stored before the call reads them.
        prefs.edit().putString("adserver_baseurl", adServer.url("/").toString())
                .putString("server_ad_baseurl", settingsServer.url("/").toString()).commit()
    }

    /**
     * The shared ad query: section "section", key count 1, seven nulls, then true, false, false
     * for the last three flags.
     */
    private fun query() = AdNetwork.adQuery2("section", null, null, 1, null, null, null, null, null, null, null, true, false, false)

    /**
     * Queues one 200 answer with the given JSON body.
     */
    private fun answer(server: MockWebServer, body: String) = server.enqueue(MockResponse().setBody(body))

    @Test
    fun adQueryCarriesAdParametersAndCyclesOverride() {
        // Two override values are stored, so two queries are sent. The test compares them as a set
        // and does not care which value came first.
        prefs.edit().putString("ad_override", "first,second").commit()
        answer(adServer, OK)
        answer(adServer, OK)
        assertTrue(query().blockingFirst().success)
        query().blockingFirst()
        // The first takeRequest gets the first query; the second one, inside the set check below,
        // gets the second query.
        val request = adServer.takeRequest()
        val url = request.requestUrl
        assertEquals("/ad/query", url.encodedPath())
        assertEquals("section", url.queryParameter("section_id"))
        assertEquals(setOf("first", "second"), setOf(url.queryParameter("ad_override"), adServer.takeRequest().requestUrl.queryParameter("ad_override")))
        assertEquals("never", url.queryParameter("request_native_ads"))
        // The expected network values follow Robolectric's default active network, which is a
        // connected mobile one, as connectionTypeFollowsActiveNetwork also shows.
        assertEquals("mobile", url.queryParameter("connection_type"))
        assertEquals("2", url.queryParameter("mobile_label"))
        val app = AppManager.instance
        // None of these is a FlintNetwork.adQuery parameter, yet each must be on the request and
        // equal what the same source gives here.
        assertEquals(Locale.getDefault().toString(), url.queryParameter("locale"))
        assertEquals(Build.DEVICE, url.queryParameter("device"))
        assertEquals(Build.MODEL, url.queryParameter("model"))
        // The udid getter stores the id with apply on first use, so reading the preference after
        // the call gives the value that was sent.
        assertEquals(prefs.getString("udid", null), url.queryParameter("udid"))
        assertEquals(Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT, url.queryParameter("os_version"))
        // The stub returns one fixed id per process, so asking again gives the same value that was
        // sent.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app.appContext).id, url.queryParameter("advertising_id"))
        assertEquals("false", url.queryParameter("limit_ad_tracking"))
        // AppUtil's suffix added to the WebView default; for this build it is " core.app/1.0".
        assertEquals(WebSettings.getDefaultUserAgent(app.context) + " core.app/1.0", request.getHeader("User-Agent"))
    }

    @Test
    fun adQueryFailsWhenServerFails() {
        // A 500 answer makes the Observable end with Retrofit's HttpException instead of emitting
        // a value.
        adServer.enqueue(MockResponse().setResponseCode(500))
        query().test().assertError(HttpException::class.java)
        // Takes the failed request so that it is not left for the next test.
        adServer.takeRequest()
    }

    @Test
    fun adClickSendsValueAndExperiments() {
        // Stored as one comma string; Experiments splits it into two entries, and Retrofit repeats
        // the experiments parameter for each.
        prefs.edit().putString("running_experiments", "3:1,4:2").commit()
        answer(adServer, OK)
        assertTrue(AdNetwork.adClick2("clicked", 7, true).blockingFirst().success)
        val url = adServer.takeRequest().requestUrl
        assertEquals("/ad/click", url.encodedPath())
        assertEquals("clicked", url.queryParameter("value"))
        assertEquals("7", url.queryParameter("priority"))
        // queryParameterValues returns every value of a repeated name, in order.
        assertEquals(listOf("3:1", "4:2"), url.queryParameterValues("experiments"))
    }

    @Test
    fun adImpressionSendsEvent() {
        answer(adServer, OK)
        assertTrue(AdNetwork.adImpression2("seen", "viewed", 3, false, "page").blockingFirst().success)
        val url = adServer.takeRequest().requestUrl
        assertEquals("/ad/impression", url.encodedPath())
        // Compares the four named parameters at once, in the order the names are listed.
        assertEquals(listOf("seen", "viewed", "3", "page"), listOf("value", "event", "priority", "page_id").map { url.queryParameter(it) })
    }

    @Test
    fun adMetricSendsCounts() {
        answer(adServer, OK)
        assertTrue(AdNetwork.adMetric2("fill", 1, 2, 3, 4, 5, false).blockingFirst().success)
        val url = adServer.takeRequest().requestUrl
        assertEquals("/ad/metric", url.encodedPath())
        assertEquals(listOf("fill", "1", "2", "3", "4", "5"),
                listOf("metric", "priority_from", "priority_to", "count", "fill_client", "fill_server").map { url.queryParameter(it) })
    }

    @Test
    fun promotedCollectionUsesServerSettings() {
        // Queued on the settings server, because the promoted collection goes to the
        // server_ad_baseurl address, unlike the ad calls.
        answer(settingsServer, """{"title":"Promoted","items":[{"id":"a"}]}""")
        val stream = AdNetwork.fetchAdPromotedCollection("collection", "line", null, null).blockingFirst()
        assertEquals("Promoted", stream.title)
        // items holds untyped maps, so the id is read by its key.
        assertEquals("a", stream.items!![0]["id"])
        val url = settingsServer.takeRequest().requestUrl
        assertEquals("/ad/promoted_collection", url.encodedPath())
        assertEquals("collection", url.queryParameter("id"))
        // udid is expected even though getAdPromotedCollection declares no udid parameter.
        assertEquals(prefs.getString("udid", null), url.queryParameter("udid"))
    }

    @Test
    fun brandSafetyKeysParseWithoutAdParameters() {
        answer(adServer, """{"keys":["news","sports"]}""")
        // A full URL is passed, so the request path is /keys whatever the base URL is.
        val keys = AdNetwork.fetchBrandSafetyKeys(adServer.url("/keys").toString()).blockingFirst()
        assertEquals(listOf("news", "sports"), keys.keys)
        // query() is null only when the URL has no query string, so no ad parameters were added.
        assertNull(adServer.takeRequest().requestUrl.query())
        // ShadowLog keeps the log lines; one under Logger.tag must end with the fetched URL, like
        // NetworkTracker's "network: url".
        assertTrue(ShadowLog.getLogsForTag(Logger.tag).any { it.msg.endsWith("/keys") })
    }

    @Test
    fun connectionTypeFollowsActiveNetwork() {
        // shadowOf gives control over the connectivity service that NetworkManager asks for the
        // active network.
        val connectivity = shadowOf(AppManager.instance.appContext.getSystemService(ConnectivityManager::class.java))
        assertEquals("mobile", AdNetwork.getConnectionType())
        // A connected Wi-Fi network takes connectionType's second branch, giving "wifi".
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        assertEquals("wifi", AdNetwork.getConnectionType())
        // With no active network the first branch gives "none".
        connectivity.setActiveNetworkInfo(null)
        assertEquals("none", AdNetwork.getConnectionType())
    }
}
