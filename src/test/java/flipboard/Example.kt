/*
 * Runs the subsections bar and two ad calls end to end against a local MockWebServer.
 * MockWebServer answers in the order the responses were queued, whatever path a request asks for.
 * So the first request gets the success body and the second gets the keys body. Each call blocks
 * on its first result before the test prints it.
 */
package flipboard

import android.app.Activity
import android.view.ViewGroup
import core.app.R
import flipboard.model.ValidSectionLink
import flipboard.service.AdNetwork
import flipboard.service.PreferenceStore
import flipboard.space.TopicSpaceSubsectionsBar
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's example: `mvn -B test -Dtest=Example`. MockWebServer stands in for the ad server.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val adServer = MockWebServer()
        adServer.enqueue(MockResponse().setBody("""{"success":true,"message":"one ad for news"}"""))
        adServer.enqueue(MockResponse().setBody("""{"keys":["news","sports"]}"""))
        // commit writes synchronously, so the setting is stored before any request reads it.
        PreferenceStore.getDefault().edit().putString("server_ad_baseurl", adServer.url("/").toString()).commit()

        // setup takes the activity through create, start and resume, so a content view can be
        // attached and clicked.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val bar = TopicSpaceSubsectionsBar(activity)
        activity.setContentView(bar)
        // Starts with "news" selected; the lambda runs only when a title is tapped, not for this
        // initial selection.
        bar.setSubsections(listOf(ValidSectionLink("news", "News"), ValidSectionLink("sports", "Sports")), "news") {
            println("Tapped subsection: ${it.title}")
        }
        // Child 1 is the Sports title; the click selects it and passes its link to the lambda.
        bar.findViewById<ViewGroup>(R.id.topic_space_subsections_bar_titles_container).getChildAt(1).performClick()

        // blockingFirst holds this thread until the first answer arrives, or throws if the call
        // fails.
        val ad = AdNetwork.adQuery2("news", null, null, 1, null, null, null, null, null, null, null, true, false, true).blockingFirst()
        println("Ad query answer: success=${ad.success}, message=${ad.message}")
        val keys = AdNetwork.fetchBrandSafetyKeys(adServer.url("/brand_safety_keys").toString()).blockingFirst()
        println("Brand safety keys: ${keys.keys}")
        // Stops the server and frees its port.
        adServer.shutdown()
    }
}
