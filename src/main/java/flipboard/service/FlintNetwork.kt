/*
 * Describes the ad server's endpoints for Retrofit: each method is a GET whose arguments become
 * query parameters, and each returns an RxJava Observable of the decoded JSON body. Retrofit
 * leaves null arguments out of the URL, and a list argument repeats its parameter once per entry;
 * for example, experiments ["3:1","4:2"] gives experiments=3:1&experiments=4:2, as AdNetworkTest
 * checks. The base URL comes from whoever builds the Retrofit client.
 */
package flipboard.service

import flipboard.model.FeedItemStream
import flipboard.model.FlintObject
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The ad server's API, used by AdNetwork.
 */
interface FlintNetwork {
    /**
     * Decodes into a FeedItemStream, not a FlintObject; id is the only required parameter.
     */
    @GET("ad/promoted_collection")
    fun getAdPromotedCollection(
            @Query("id") id: CharSequence,
            @Query("line_item_id") lineItemId: CharSequence?,
            @Query("filter") filter: CharSequence?,
            @Query("lang") lang: CharSequence?
    ): Observable<FeedItemStream>

    /**
     * priority is a non-null Long, so it always appears in the URL, for example priority=7.
     */
    @GET("ad/click")
    fun adClick(
            @Query("value") value: String,
            @Query("priority") priority: Long,
            @Query("experiments") experiments: List<String>?
    ): Observable<FlintObject>

    /**
     * value, event and priority are always sent; page_id and experiments are sent only when
     * non-null.
     */
    @GET("ad/impression")
    fun adImpression(
            @Query("value") value: String,
            @Query("event") event: String,
            @Query("priority") priority: Long,
            @Query("page_id") pageId: String?,
            @Query("experiments") experiments: List<String>?
    ): Observable<FlintObject>

    /**
     * Reports a metric for a range of priorities; count and the two fill figures are optional and
     * are left out of the URL when null.
     */
    @GET("ad/metric")
    fun adMetric(
            @Query("metric") metric: String,
            @Query("priority_from") priorityFrom: Long,
            @Query("priority_to") priorityTo: Long,
            @Query("count") count: Int?,
            @Query("fill_client") fillClient: Int?,
            @Query("fill_server") fillServer: Int?,
            @Query("experiments") experiments: List<String>?
    ): Observable<FlintObject>

    /**
     * section_id, key_count, connection_type, mobile_label and is_ngl are non-null, so they always
     * appear. The two pivot parameters differ: useCustomPivotSetting fills use_custom_pivot, and
     * useCustomPivot fills custom_pivot.
     */
    @GET("ad/query")
    fun adQuery(
            @Query("section_id") sectionId: String,
            @Query("source") source: String?,
            @Query("sources") sources: List<String>?,
            @Query("key_count") keyCount: Int,
            @Query("ad_override") adOverride: String?,
            @Query("override") override: String?,
            @Query("line_item_id") lineItemId: String?,
            @Query("page_id") pageId: String?,
            @Query("priority") priority: Long?,
            @Query("page_size") pageSize: Int?,
            @Query("lang") lang: String?,
            @Query("connection_type") connectionType: String,
            @Query("mobile_label") mobileLabel: Int,
            @Query("space_id") spaceId: String?,
            @Query("use_custom_pivot") useCustomPivotSetting: Boolean?,
            @Query("custom_pivot") useCustomPivot: Boolean?,
            @Query("request_native_ads") requestNativeAds: String?,
            @Query("experiments") experiments: List<String>?,
            @Query("use_fdw") useFDW: Boolean?,
            @Query("is_ngl") isNgl: Boolean
    ): Observable<FlintObject>
}
