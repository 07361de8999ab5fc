/*
 * Builds the Retrofit clients for the ad server and exposes calls for ad queries, click and
 * impression beacons, metrics, promoted collections and brand safety keys. Each client is created
 * lazily on first use. Requests from the ad clients pass first through adHeaderInterceptor, which
 * adds device, locale and advertising-id parameters and the user agent, and then through
 * trackingInterceptor, which records the final URL. The advertising id is looked up inside the
 * interceptor and kept in shared fields guarded by a lock on AdNetwork. Click, impression and
 * query calls first check optional handler functions and go to the server only when the handler is
 * null or returns null.
 */
package flipboard.service

import android.os.Build
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import core.app.R
import core.experiments.Experiments
import core.json.JsonSerializer
import core.util.UserAgentProvider
import core.util.getStringOrNull
import core.util.subscribeOnIo
import flipboard.activities.ServerSettings
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItemStream
import flipboard.model.FlintObject
import flipboard.util.AppUtil
import flipboard.util.Logger
import flipboard.util.NativeAdUtil
import io.reactivex.Observable
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Network client for the ad server: ad queries, impression and click beacons, metrics,
 * promoted collections and brand safety keys.
 */
object AdNetwork {

    /**
     * Number of lookups that may throw before the interceptor stops asking Play Services for the
     * advertising id.
     */
    private const val MAX_AD_RETRY_COUNT = 3

    /**
     * Plain client with URL tracking only, used for brand safety fetches, so those requests carry
     * none of the ad parameters. Because it is lazy, trackingInterceptor (declared further down)
     * has already been initialized by the time the client is built.
     */
    private val httpClient: OkHttpClient by lazy { provideHttpClient() }

    /**
     * Always takes its base URL from ServerSettings, so the adserver_baseurl preference does not
     * change where promoted collection requests go.
     */
    private val adApiClient: FlintNetwork by lazy { provideAdApiClient() }

    /**
     * The primary and secondary clients are configured identically, but each has its own
     * OkHttpClient. Their base URL is resolved once, on first use, so a later change to the
     * adserver_baseurl preference does not reach a client that already exists.
     */
    private val primaryClient: FlintNetwork by lazy { providePrimaryClient() }

    private val secondaryClient: FlintNetwork by lazy { provideSecondaryClient() }

    // Adds device, locale and advertising parameters and the user agent to every ad request.
    private val adHeaderInterceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val builder = chain.request().url().newBuilder()
            builder.addQueryParameter("locale", Locale.getDefault().toString())
            builder.addQueryParameter("device", AppManager.instance.deviceInfo.device)
            builder.addQueryParameter("model", AppManager.instance.deviceInfo.model)
            builder.addQueryParameter("udid", AppManager.instance.udid)
            builder.addQueryParameter("os_version", Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT)
            // The budgeting flag is sent only when the preference is true, or, if the preference
            // is unset, when its resource default is true.
            if (AppManager.instance.sharedPreferences.getBoolean("disable_ad_budgeting", AppManager.instance.resources.getBoolean(R.bool.pref_disable_ad_budgeting_default))) {
                builder.addQueryParameter("disable_budgeting", "true")
            }
            // One request at a time looks up the id and reads it with limitAdTracking, so no
            // request sees one without the other.
            synchronized(AdNetwork) {
                // A lookup runs only while no id is cached and fewer than MAX_AD_RETRY_COUNT
                // lookups have thrown. Once an id is stored, later requests reuse it without
                // calling Play Services.
                if (advertisingId == null && adRetryCount < MAX_AD_RETRY_COUNT) {
                    try {
                        // The lookup runs while the lock is held, so concurrent requests wait for
                        // it instead of starting lookups of their own.
                        AdvertisingIdClient.getAdvertisingIdInfo(AppManager.instance.appContext)?.also {
                            advertisingId = it.id
                            limitAdTracking = it.isLimitAdTrackingEnabled
                        }
                    } catch (e: Exception) {
                        if (Logger.main.isEnabled) {
                            Log.w(Logger.tag, "Play Services not available", e)
                        }
                        adRetryCount++
                    }
                }
                // Both parameters are added only once an id is known. With tracking limited, the
                // real id is withheld and a constant UUID is sent in its place, while
                // limit_ad_tracking still reports the setting.
                advertisingId?.let {
                    if (!limitAdTracking) {
                        builder.addQueryParameter("advertising_id", it)
                    } else {
                        builder.addQueryParameter("advertising_id", UUID(0, 0).toString())
                    }
                    builder.addQueryParameter("limit_ad_tracking", limitAdTracking.toString())
                }
            }
            val url = builder.build()
            val requestBuilder = chain.request().newBuilder()
            requestBuilder.url(url)
            // If the provider gives no default user agent, the request keeps whatever User-Agent
            // header it already had.
            val defaultUserAgentString: String? = UserAgentProvider.getUserAgents(AppManager.instance.context).first
            if (defaultUserAgentString != null) {
                val appendedUserAgent: String = AppUtil.formatUserAgent(defaultUserAgentString)
                requestBuilder.header("User-Agent", appendedUserAgent)
            }
            return chain.proceed(requestBuilder.build())
        }
    }

    var defaultSourceProvider: (() -> String)? = null
        private set
    var fallbackSourceProvider: (() -> String)? = null
        private set
    /**
     * advertisingId and limitAdTracking are cached across requests and are written and read only
     * inside synchronized(AdNetwork) in adHeaderInterceptor.
     */
    private var advertisingId: String? = null
    private var limitAdTracking: Boolean = false
    private var adRetryCount = 0
    /**
     * When set, these functions supply the result in place of the click, impression and query
     * server calls.
     */
    private var adClickHandler: ((String) -> Observable<FlintObject>)? = null
    private var adImpressionHandler: ((String, String) -> Observable<FlintObject>)? = null
    private var adOverrideProvider: (() -> Observable<FlintObject>)? = null
    /**
     * Position in the ad_override list. It grows by one on each adQuery2 call that has an override
     * set and is never reset.
     */
    private var overrideIndex = 0

    /**
     * Returns an unbuilt builder so callers can still adjust it. The base URL comes from the
     * argument, else from the adserver_baseurl preference, else from ServerSettings.
     */
    private fun createBaseRequest(client: OkHttpClient, baseUrl: String? = null): Retrofit.Builder {
        val requestBuilder = Retrofit.Builder()
        requestBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        requestBuilder.client(client)

        @Suppress("NAME_SHADOWING") val baseUrl = baseUrl
                ?: PreferenceStore.getDefault().getStringOrNull("adserver_baseurl")
                ?: ServerSettings.getAdServerBaseUrl()
        // Retrofit rejects a base URL whose path does not end in a slash, so one is appended when
        // missing; a base ending in "ads" becomes "ads/".
        requestBuilder.baseUrl(if (!baseUrl.endsWith("/")) "$baseUrl/" else baseUrl)
        requestBuilder.addConverterFactory(GsonConverterFactory.create(JsonSerializer.getSerializer()))
        return requestBuilder
    }

    private fun provideHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
                .addNetworkInterceptor(trackingInterceptor)
                .build()
    }

    /**
     * adHeaderInterceptor is an application interceptor and trackingInterceptor a network
     * interceptor. The application interceptor runs first, so the URL that gets tracked already
     * carries the added query parameters.
     */
    private fun provideAdHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
                .addInterceptor(adHeaderInterceptor)
                .addNetworkInterceptor(trackingInterceptor)
                .build()
    }

    /**
     * Briefing requests go through primaryClient; every other request goes through
     * secondaryClient.
     */
    private fun getClient(fromBriefing: Boolean): FlintNetwork =
            if (fromBriefing) primaryClient else secondaryClient

    @JvmStatic
    fun fetchAdPromotedCollection(id: CharSequence, lineItemId: CharSequence?, filter: CharSequence?, lang: CharSequence?): Observable<FeedItemStream> =
            adApiClient.getAdPromotedCollection(id, lineItemId, filter, lang)

    @JvmStatic
    fun adClick2(value: String, priority: Long, fromBriefing: Boolean): Observable<FlintObject> {
        // A non-null adClickHandler result replaces the server call. Server beacons also carry the
        // list of running experiments.
        return adClickHandler?.invoke(value)
                ?: getClient(fromBriefing).adClick(value, priority, Experiments.getRunningExperimentsList())
    }

    @JvmStatic
    fun adImpression2(
            value: String,
            event: String,
            priority: Long,
            fromBriefing: Boolean,
            pageId: String?
    ): Observable<FlintObject> {
        // Works like adClick2, but the handler receives only value and event; priority, pageId and
        // fromBriefing are used only by the server call.
        return adImpressionHandler?.invoke(value, event)
                ?: getClient(fromBriefing).adImpression(value, event, priority, pageId, Experiments.getRunningExperimentsList())
    }

    @JvmStatic
    fun adMetric2(metric: String, priorityFrom: Long, priorityTo: Long, count: Int?, fillClient: Int?, fillServer: Int?, fromBriefing: Boolean): Observable<FlintObject> {
        // Metrics have no handler and always go to the server.
        return getClient(fromBriefing).adMetric(metric, priorityFrom, priorityTo, count, fillClient, fillServer, Experiments.getRunningExperimentsList())
    }

    @JvmStatic
    fun adQuery2(
            sectionId: String,
            source: String?,
            sources: List<String>?,
            keyCount: Int,
            lineItemId: String?,
            pageId: String?,
            priority: Long?,
            pageSize: Int?,
            lang: String?,
            spaceId: String?,
            useCustomPivot: Boolean?,
            fromBriefing: Boolean,
            isNgl: Boolean,
            showNative: Boolean
    ): Observable<FlintObject> {
        val adOverrideSetting = AppManager.instance.sharedPreferences.getString("ad_override", null)
        // Cycles through the comma-separated override values, one per query.
        val adOverrideVal: String? = adOverrideSetting?.let {
            val properties = it.split(",")
            // With ad_override set to "a,b,c" and overrideIndex 4, 4 % 3 = 1 picks "b" and the
            // index becomes 5. A setting with no commas yields the same value every time.
            val property = properties[overrideIndex % properties.size]
            val log = AdManager.log
            if (log.isEnabled) {
                Log.d(if (log == Logger.main) Logger.tag else Logger.tag + ": " + log.name, "ad override: $property")
            }
            overrideIndex++
            property
        }
        val overrideVal: String? = AppManager.instance.sharedPreferences.getString("order_override", null)

        // Either true or null, never false. The caller's useCustomPivot is passed to the query as
        // a separate argument.
        val useCustomPivotVal: Boolean? = if (AdManager.shouldUseCustomPivot()) true else null

        // Null only when native ads are enabled app-wide and the caller asked for them; "never"
        // otherwise.
        val requestNativeAdsVal: String? = if (NativeAdUtil.isEnabled() && showNative) null else "never"

        val connectionType = getConnectionType()
        // The mobile network type is sent only for mobile connections; "wifi" and "none" send 0.
        val mobileLabelVal: Int = when (connectionType) {
            "mobile" -> AppManager.instance.networkManager.mobileNetworkType
            else -> 0
        }

        // Like useCustomPivotVal, this is true or null and never false.
        val useFDW: Boolean? = if (AppManager.instance.sharedPreferences.getBoolean("enable_dfp_test_waterfall", false)) true else null

        lineItemId?.let {
            pageId?.let {
                priority?.let {
                    adImpressionHandler?.invoke(lineItemId, pageId)
                }
            }
        }

        // A non-null adOverrideProvider result replaces the query, even though overrideIndex above
        // has already advanced.
        return adOverrideProvider?.invoke()
                ?: getClient(fromBriefing).adQuery(sectionId, source, sources, keyCount, adOverrideVal, overrideVal,
                lineItemId, pageId, priority, pageSize, lang, connectionType, mobileLabelVal, spaceId, useCustomPivotVal, useCustomPivot, requestNativeAdsVal, Experiments.getRunningExperimentsList(), useFDW, isNgl)
    }

    fun fetchBrandSafetyKeys(url: String): Observable<BrandSafetyKeys> {
        // The request asks for responses no older than 30 days.
        val cacheControl = CacheControl.Builder().maxAge(30, TimeUnit.DAYS).build()

        val request = Request.Builder().cacheControl(cacheControl).url(url).build()
        // The Call is created once, when this method runs. An OkHttp Call may execute only once,
        // so each returned Observable should be subscribed a single time. The use block closes the
        // response after parsing.
        return Observable.just(httpClient.newCall(request)).subscribeOnIo().map { call ->
            call.execute().use { response ->
                JsonSerializer.getSerializer().fromJson(response.body()?.charStream(), BrandSafetyKeys::class.java)
            }
        }
    }

    fun getConnectionType(): String {
        // Any value other than "none" or "wifi", including one not recognized here, is reported as
        // "mobile".
        return when (val connectionType = AppManager.instance.networkManager.connectionType) {
            "none", "wifi" -> connectionType
            else -> "mobile"
        }
    }

    /**
     * As a network interceptor, it runs for each request that reaches the network, so follow-up
     * requests such as redirects are each recorded.
     */
    private val trackingInterceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            AppManager.instance.networkTracker.trackNetworkUrl(request.url().toString())
            return chain.proceed(request)
        }
    }

    private fun provideAdApiClient(): FlintNetwork {
        return createBaseRequest(provideAdHttpClient(), baseUrl = ServerSettings.getAdServerBaseUrl())
                .build()
                .create(FlintNetwork::class.java)
    }

    private fun providePrimaryClient(): FlintNetwork {
        return createBaseRequest(provideAdHttpClient())
                .build()
                .create(FlintNetwork::class.java)
    }

    private fun provideSecondaryClient(): FlintNetwork {
        return createBaseRequest(provideAdHttpClient())
                .build()
                .create(FlintNetwork::class.java)
    }

}
