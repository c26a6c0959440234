/*
 * Loads content objects by ID, one at a time or in lists, as either verbose objects or snippets,
 * and can restrict a load to one content type. Every public loader ends up in one of two private
 * loadIntern overloads, and these choose where the data comes from. If the configuration supplies
 * a contents data source, that source is asked first. Any IDs it could not deliver are fetched
 * through the inner RemoteDataSource and merged back in the requested order. Without such a
 * source, RemoteDataSource serves the whole list: it checks the object cache named in the caching
 * options, then fetches the remaining numeric IDs in blocks with one chained GET per block.
 * Single-ID loaders reduce the list request to a single-result request, and list loaders give
 * createPagerRequest both a full-list request and a factory for sublists.
 */
package com.zendelix.sdk.api.contents

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.type.TypeFactory
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.Constants
import com.zendelix.sdk.api.ContentsAnswer
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.RequestFactory.createPagerRequest
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.contents.availability.ContentsAvailabilityApi
import com.zendelix.sdk.api.contents.related.ContentsRelatedApi
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.transform
import com.zendelix.sdk.modules.contents.ContentsAvailabilityModule
import com.zendelix.sdk.modules.contents.ContentsModule
import com.zendelix.sdk.modules.contents.ContentsRelatedModule
import com.zendelix.sdk.objects.ooi.snippet.AccessibilityReportSnippet
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet
import com.zendelix.sdk.objects.ooi.snippet.CrossCountrySkiRunSnippet
import com.zendelix.sdk.objects.ooi.snippet.CustomPageSnippet
import com.zendelix.sdk.objects.ooi.snippet.DocumentSnippet
import com.zendelix.sdk.objects.ooi.snippet.EventSnippet
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet
import com.zendelix.sdk.objects.ooi.snippet.LandingPageSnippet
import com.zendelix.sdk.objects.ooi.snippet.LiteratureSnippet
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet
import com.zendelix.sdk.objects.ooi.snippet.MountainLiftSnippet
import com.zendelix.sdk.objects.ooi.snippet.OfferSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet
import com.zendelix.sdk.objects.ooi.snippet.SkiResortSnippet
import com.zendelix.sdk.objects.ooi.snippet.SkiRunSnippet
import com.zendelix.sdk.objects.ooi.snippet.SledgingTrackSnippet
import com.zendelix.sdk.objects.ooi.snippet.SnowShoeingTrackSnippet
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet
import com.zendelix.sdk.objects.ooi.snippet.StorySnippet
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet
import com.zendelix.sdk.objects.ooi.snippet.TeamActivitySnippet
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet
import com.zendelix.sdk.objects.ooi.snippet.WinterHikingTrackSnippet
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.CrossCountrySkiRun
import com.zendelix.sdk.objects.ooi.verbose.CustomPage
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Event
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Guide
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.sdk.objects.ooi.verbose.LandingPage
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.MountainLift
import com.zendelix.sdk.objects.ooi.verbose.Offer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.sdk.objects.ooi.verbose.SkiRun
import com.zendelix.sdk.objects.ooi.verbose.SledgingTrack
import com.zendelix.sdk.objects.ooi.verbose.SnowShoeingTrack
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.Story
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.ooi.verbose.Webcam
import com.zendelix.sdk.objects.ooi.verbose.WinterHikingTrack
import com.zendelix.sdk.utils.CollectionUtils

import java.lang.reflect.Type

import okhttp3.Request

/**
 * Implements ContentsModule on top of BaseApi's oa and configuration. The configuration is read
 * again on each load and each sub-module lookup, so a data source or module mock set on it applies
 * to every call made after that.
 */
internal class ContentsApi(
        oa: OABase,
        configuration: Configuration
) : BaseApi(oa, configuration), ContentsModule {

    /**
     * Jackson TypeReference whose target type is built at runtime from a Class. This is needed
     * because T is erased, and the type captured from the generic superclass would still hold the
     * unresolved T. Deserialization would then not know which concrete class to build for the
     * contents.
     */
    internal class ResponseContentAnswerTypeReference<T>(classType: Class<T>) : TypeReference<Response<ContentsAnswer<T>, T>>() {

        /**
         * Fully resolved JavaType for Response<ContentsAnswer<T>, T>. JavaType implements
         * java.lang.reflect.Type, so getType can hand it back directly.
         */
        private val type: JavaType

        /**
         * Builds the nested type once per instance; RemoteDataSource.load makes a new instance for
         * every block request.
         */
        init {
            // Uses the shared default TypeFactory instead of one tied to a particular
            // ObjectMapper, so no mapper-specific type modifiers are applied here.
            val typeFactory = TypeFactory.defaultInstance()
            // For classType Event this produces Response<ContentsAnswer<Event>, Event>. The inner
            // ContentsAnswer is parameterized with the same class that fills Response's second
            // slot, so both slots always agree on the element type.
            type = typeFactory.constructParametricType(
                    Response::class.java,
                    typeFactory.constructParametricType(ContentsAnswer::class.java, typeFactory.constructType(classType)),
                    typeFactory.constructType(classType)
            )
        }

        /**
         * Overrides the type captured by TypeReference so that Jackson reads the runtime-built
         * JavaType instead of the erased generic signature.
         */
        override fun getType(): Type {
            return type
        }
    }

    /**
     * Returns the mock registered for ContentsAvailabilityModule if there is one. Otherwise it
     * builds a new ContentsAvailabilityApi on every call, so callers do not share one instance.
     */
    override fun getAvailability(): ContentsAvailabilityModule
        {
            // Looked up on each call, so a mock registered after this object was created still
            // takes effect.
            val mock = configuration.getModuleMock(ContentsAvailabilityModule::class.java)
            if (mock != null) return mock
            return ContentsAvailabilityApi(oa, configuration)
        }

    /**
     * Same lookup rule as getAvailability, but for the related-contents module: a registered mock
     * wins, and otherwise a fresh ContentsRelatedApi is created on each call.
     */
    override fun getRelated(): ContentsRelatedModule
        {
            // A non-null mock short-circuits the lookup, so no ContentsRelatedApi is built while a
            // mock is registered.
            val mock = configuration.getModuleMock(ContentsRelatedModule::class.java)
            if (mock != null) return mock
            return ContentsRelatedApi(oa, configuration)
        }

    /**
     * Caching defaults for this module. The getter builds a new CachingOptions on every access,
     * passing 900 to maxStale and the UPDATE_BACKGROUND policy, so callers never share or mutate
     * one instance.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
                .maxStale(900)
                .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
                .build()

    /**
     * The single remote loader for this API object. loadIntern uses it directly for remote fetches
     * and also passes it to the configured data source as the loader it may delegate to.
     */
    private val remoteContentsDataSource = RemoteDataSource()

    /**
     * Single-ID path. The ID is wrapped into a list so the list overload below does all the work.
     * createSingleResultRequest then reduces that list request to a request for one element.
     * Because the list path drops IDs that no source returned, an unknown ID leaves that list
     * empty rather than holding a null entry.
     */
    private fun <T : OoiSnippet> loadIntern(
            id: String,
            option: DisplayOption,
            type: OoiType?,
            clazz: Class<T>,
            options: CachingOptions?
    ): BaseRequest<T?> {
        // Gives the ID the List<String> form that the list overload of loadIntern expects.
        val requestIds = CollectionUtils.wrap(id)

        // The list request is built first, including any call into the configured data source, and
        // is only then wrapped into a single-result request.
        return RequestFactory.createSingleResultRequest(loadIntern(requestIds, option, type, clazz, options))
    }

    /**
     * List path with two routes. With a configured contents data source, that source is called
     * first and given remoteContentsDataSource. Its result is then completed from the remote
     * source for any IDs it lacked and reordered to match ids. Without a data source, or when the
     * data source returns null instead of a request, the remote source loads everything. The data
     * source's load runs here, while the request is being built.
     */
    private fun <T : OoiSnippet> loadIntern(
            ids: List<String>,
            option: DisplayOption,
            type: OoiType?,
            clazz: Class<T>,
            options: CachingOptions?
    ): BaseRequest<List<T?>> {
        // Read on every call, so setting or clearing the data source on the configuration takes
        // effect for the next load.
        val dataSource = configuration.contentsDataSource

        // Only when a data source exists; the block below either returns from the method or leaves
        // control to the remote fallback at the end.
        if (dataSource != null)
            // A null return from the data source skips the whole chain through the safe call and
            // falls through to the plain remote load. A non-null request is chained so its result
            // decides what else is fetched.
            dataSource.load(remoteContentsDataSource, ids, option, type, clazz, options)
                    ?.chainOptional { loadedContents ->
                        if (loadedContents.isNullOrEmpty()) {
                            // The data source delivered nothing, so everything is loaded remotely
                            return@chainOptional remoteContentsDataSource.load(
                                    /* without the data source! */ null,
                                    ids,
                                    option,
                                    type,
                                    clazz,
                                    options
                            )
                        }

                        // Collects the requested IDs that do not appear among the loaded objects'
                        // IDs, as collected by asIdSet. For example, ids [5, 7, 9] with the data
                        // source returning only object 7 leaves 5 and 9 to be fetched remotely.
                        val missing = CollectionUtils.subtraction(
                                ids,
                                CollectionUtils.asIdSet(loadedContents),
                                true
                        )

                        // Everything was found locally, so no remote call is made. Walking ids
                        // restores the requested order: ids [3, 1, 2] with loaded objects [1, 2,
                        // 3] gives [3, 1, 2]. A repeated ID maps to the same object again, and if
                        // the source returned duplicates, firstOrNull picks the first one.
                        if (missing.isEmpty()) {
                            // mapNotNull drops any ID with no matching object, so the result can
                            // be shorter than ids but never holds null placeholders.
                            return@chainOptional RequestFactory.createResultRequest(ids.mapNotNull { id ->
                                @Suppress("USELESS_CAST")
                                loadedContents.firstOrNull {
                                    // Matching uses equality of the object's id with the requested
                                    // string. Only an exact match counts, so "7" and "007" are
                                    // treated as different IDs.
                                    it.id == id
                                } as T?
                            })
                        } else {
                            // Some snippets are missing in the data source, so we delegate the actual request
                            // to the remote data source and combine the results.

                            return@chainOptional remoteContentsDataSource.load(
                                    null,
                                    missing.toList(),
                                    option,
                                    type,
                                    clazz,
                                    options
                            )
                                    .transform { remoteContents ->
                                        // Combined in the order of the requested IDs
                                        val allContents = loadedContents + remoteContents.orEmpty()
                                        // Walks ids again so the merged list follows the requested
                                        // order. For example, ids [5, 7, 9], locally loaded [7]
                                        // and remotely fetched [9, 5] give [5, 7, 9]. IDs found in
                                        // neither source are dropped. The remote result may be
                                        // null, which orEmpty turns into no extra objects.
                                        ids.mapNotNull { id -> allContents.firstOrNull { it?.id == id } }
                                    }
                        }
                    }
                    ?.let { return it }

        // Remote-only route, taken when no data source is configured or it returned null. Nothing
        // reorders the result here, so it holds the cached objects first, followed by each fetched
        // block's contents in block order.
        return remoteContentsDataSource.load(
                null,
                ids,
                option,
                type,
                clazz,
                options
        )
    }

    /**
     * Loads the verbose form without naming a type, so the request path gets no type segment. Null
     * options also mean the remote source consults no object cache, because it only finds a cache
     * through the options.
     */
    override fun loadOoi(id: String): BaseRequest<OoiDetailed?> =
            loadOoi(id, null as OoiType?, null)

    /**
     * Same as the full overload with null options. Only the configured data source or the network
     * can supply the object, since no object cache is reachable.
     */
    override fun loadOoi(id: String, type: OoiType?): BaseRequest<OoiDetailed?> =
            loadOoi(id, type, null)

    /**
     * With no type given, createOoisRequest leaves out the type segment, and the server is asked
     * for the object by ID alone.
     */
    override fun loadOoi(id: String, options: CachingOptions?): BaseRequest<OoiDetailed?> =
            loadOoi(id, null as OoiType?, options)

    /**
     * Requests DisplayOption.VERBOSE and reads each element as OoiDetailed. The single-ID
     * loadIntern runs the list path and reduces its result, so the data-source-then-remote order
     * applies to a single ID too.
     */
    override fun loadOoi(
            id: String,
            type: OoiType?,
            options: CachingOptions?
    ): BaseRequest<OoiDetailed?> =
            loadIntern(id, DisplayOption.VERBOSE, type, OoiDetailed::class.java, options)

    /**
     * Snippet counterpart of loadOoi(id). There is no type segment and no object cache, because
     * the options are null.
     */
    override fun loadOoiSnippet(id: String): BaseRequest<OoiSnippet?> =
            loadOoiSnippet(id, null as OoiType?, null)

    /**
     * The given type, if not null, adds its raw value as a path segment between "contents" and the
     * ID.
     */
    override fun loadOoiSnippet(id: String, type: OoiType?): BaseRequest<OoiSnippet?> =
            loadOoiSnippet(id, type, null)

    /**
     * Untyped snippet load. Options passed here reach both the object cache lookup and
     * createRequest.
     */
    override fun loadOoiSnippet(id: String, options: CachingOptions?): BaseRequest<OoiSnippet?> =
            loadOoiSnippet(id, null as OoiType?, options)

    /**
     * Requests DisplayOption.SNIPPET and reads elements as the OoiSnippet base class. The remote
     * block size comes from Constants.ooiRequestBlockSize(SNIPPET), so it can differ from the
     * verbose block size.
     */
    override fun loadOoiSnippet(
            id: String,
            type: OoiType?,
            options: CachingOptions?
    ): BaseRequest<OoiSnippet?> =
            loadIntern(id, DisplayOption.SNIPPET, type, OoiSnippet::class.java, options)

    /**
     * Untyped verbose list load with null options, so every ID not served by a configured data
     * source goes to the network.
     */
    override fun loadOois(ids: List<String>): PageableRequest<OoiDetailed?> =
            loadOois(ids, null as OoiType?, null)

    /**
     * Typed verbose list load. The type segment is the same for every block request that this list
     * produces.
     */
    override fun loadOois(ids: List<String>, type: OoiType?): PageableRequest<OoiDetailed?> =
            loadOois(ids, type, null)

    /**
     * Untyped verbose list load whose options select the object cache checked before any HTTP
     * call.
     */
    override fun loadOois(ids: List<String>, options: CachingOptions?): PageableRequest<OoiDetailed?> =
            loadOois(ids, null as OoiType?, options)

    /**
     * The full-list request is built before createPagerRequest is called, so a configured data
     * source is invoked right away for all ids. The lambda repeats the same load for whatever
     * sublist createPagerRequest passes in as paged, so each page also goes through the data
     * source and object cache.
     */
    override fun loadOois(
            ids: List<String>,
            type: OoiType?,
            options: CachingOptions?
    ): PageableRequest<OoiDetailed?> =
            createPagerRequest(
                    ids,
                    loadIntern(ids, DisplayOption.VERBOSE, type, OoiDetailed::class.java, options)
            ) { paged ->
                loadIntern(paged, DisplayOption.VERBOSE, type, OoiDetailed::class.java, options)
            }

    /**
     * Untyped snippet list load with null options, so the remote path has no object cache.
     */
    override fun loadOoiSnippets(ids: List<String>): PageableRequest<OoiSnippet?> =
            loadOoiSnippets(ids, null as OoiType?, null)

    /**
     * Typed snippet list load; the type path segment is kept for every page and block.
     */
    override fun loadOoiSnippets(ids: List<String>, type: OoiType?): PageableRequest<OoiSnippet?> =
            loadOoiSnippets(ids, type, null)

    /**
     * Untyped snippet list load; the options are forwarded unchanged to every page request.
     */
    override fun loadOoiSnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<OoiSnippet?> =
            loadOoiSnippets(ids, null as OoiType?, options)

    /**
     * Like loadOois but with SNIPPET display and OoiSnippet elements. Both the initial request and
     * each paged request use the same type and options, so pages cannot differ in how they are
     * loaded.
     */
    override fun loadOoiSnippets(
            ids: List<String>,
            type: OoiType?,
            options: CachingOptions?
    ): PageableRequest<OoiSnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(ids, DisplayOption.SNIPPET, type, OoiSnippet::class.java, options)
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        type,
                        OoiSnippet::class.java,
                        options
                )
            }

    /**
     * Null options: no object cache is consulted for this literature load.
     */
    override fun loadLiterature(id: String): BaseRequest<Literature?> =
            loadLiterature(id, null)

    /**
     * Fixes the type to OoiType.LITERATURE, so the GET path gains that type's raw value before the
     * ID, and the body is read as Response<ContentsAnswer<Literature>, Literature>.
     */
    override fun loadLiterature(id: String, options: CachingOptions?): BaseRequest<Literature?> =
            loadIntern(
                    id,
                    DisplayOption.VERBOSE,
                    OoiType.LITERATURE,
                    Literature::class.java,
                    options
            )

    /**
     * Literature list with null options, so any ID not served by a data source is fetched from the
     * network.
     */
    override fun loadLiterature(ids: List<String>): PageableRequest<Literature?> =
            loadLiterature(ids, null)

    /**
     * Literature list. The full-list request is built immediately, and the paged lambda rebuilds
     * it for each sublist with the same type, class and options.
     */
    override fun loadLiterature(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<Literature?> =
            createPagerRequest(
                    ids,
                    loadIntern(ids, DisplayOption.VERBOSE, OoiType.LITERATURE, Literature::class.java, options)
            ) { paged ->
                loadIntern(paged, DisplayOption.VERBOSE, OoiType.LITERATURE, Literature::class.java, options)
            }

    /**
     * Literature snippet with null options, so no object cache is used.
     */
    override fun loadLiteratureSnippet(id: String): BaseRequest<LiteratureSnippet?> =
            loadLiteratureSnippet(id, null)

    /**
     * Same type segment as loadLiterature, but SNIPPET display and LiteratureSnippet as the
     * element class, so the two forms differ only in display value and target class.
     */
    override fun loadLiteratureSnippet(
            id: String,
            options: CachingOptions?
    ): BaseRequest<LiteratureSnippet?> =
            loadIntern(
                    id,
                    DisplayOption.SNIPPET,
                    OoiType.LITERATURE,
                    LiteratureSnippet::class.java,
                    options
            )

    /**
     * Literature snippet list with null options.
     */
    override fun loadLiteratureSnippets(ids: List<String>): PageableRequest<LiteratureSnippet?> =
            loadLiteratureSnippets(ids, null)

    /**
     * Literature snippet pages. An ID that is not purely numeric, such as "12a", is dropped before
     * any block request, so it never shows up in a page.
     */
    override fun loadLiteratureSnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<LiteratureSnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.LITERATURE,
                            LiteratureSnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.LITERATURE,
                        LiteratureSnippet::class.java,
                        options
                )
            }

    /**
     * Null options: the accessibility report is loaded with no object cache lookup.
     */
    override fun loadAccessibilityReport(id: String): BaseRequest<AccessibilityReport?> =
            loadAccessibilityReport(id, null)

    /**
     * Adds the ACCESSIBILITY_REPORT raw value as a path segment and reads the verbose
     * AccessibilityReport. An unknown ID yields an empty underlying list, which
     * createSingleResultRequest then reduces.
     */
    override fun loadAccessibilityReport(id: String, options: CachingOptions?): BaseRequest<AccessibilityReport?> =
            loadIntern(
                    id,
                    DisplayOption.VERBOSE,
                    OoiType.ACCESSIBILITY_REPORT,
                    AccessibilityReport::class.java,
                    options
            )

    /**
     * Accessibility report list with null options, so the network serves every ID not covered by a
     * data source.
     */
    override fun loadAccessibilityReports(ids: List<String>): PageableRequest<AccessibilityReport?> =
            loadAccessibilityReports(ids, null)

    /**
     * Accessibility report pages. When a data source is configured, its load for the full list
     * runs as soon as this method is called, before any page is requested.
     */
    override fun loadAccessibilityReports(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<AccessibilityReport?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.VERBOSE,
                            OoiType.ACCESSIBILITY_REPORT,
                            AccessibilityReport::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.VERBOSE,
                        OoiType.ACCESSIBILITY_REPORT,
                        AccessibilityReport::class.java,
                        options
                )
            }

    /**
     * Accessibility report snippet without options, so no object cache is consulted.
     */
    override fun loadAccessibilityReportSnippet(id: String): BaseRequest<AccessibilityReportSnippet?> =
            loadAccessibilityReportSnippet(id, null)

    /**
     * Snippet display, with AccessibilityReportSnippet as the element class passed on to
     * ResponseContentAnswerTypeReference.
     */
    override fun loadAccessibilityReportSnippet(
            id: String,
            options: CachingOptions?
    ): BaseRequest<AccessibilityReportSnippet?> =
            loadIntern(
                    id,
                    DisplayOption.SNIPPET,
                    OoiType.ACCESSIBILITY_REPORT,
                    AccessibilityReportSnippet::class.java,
                    options
            )

    /**
     * Accessibility report snippet list with null options.
     */
    override fun loadAccessibilityReportSnippets(ids: List<String>): PageableRequest<AccessibilityReportSnippet?> =
            loadAccessibilityReportSnippets(ids, null)

    /**
     * Accessibility report snippet pages. Remote blocks are sized by the SNIPPET block size, so
     * one page can span several chained GETs.
     */
    override fun loadAccessibilityReportSnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<AccessibilityReportSnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.ACCESSIBILITY_REPORT,
                            AccessibilityReportSnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.ACCESSIBILITY_REPORT,
                        AccessibilityReportSnippet::class.java,
                        options
                )
            }

    /**
     * Null options: the avalanche report load skips the object cache.
     */
    override fun loadAvalancheReport(id: String): BaseRequest<AvalancheReport?> =
            loadAvalancheReport(id, null)

    /**
     * The AVALANCHE_REPORT segment goes between "contents" and the ID in the GET path, and the
     * query carries the VERBOSE display value.
     */
    override fun loadAvalancheReport(id: String, options: CachingOptions?): BaseRequest<AvalancheReport?> =
            loadIntern(
                    id,
                    DisplayOption.VERBOSE,
                    OoiType.AVALANCHE_REPORT,
                    AvalancheReport::class.java,
                    options
            )

    /**
     * Avalanche report list with null options.
     */
    override fun loadAvalancheReports(ids: List<String>): PageableRequest<AvalancheReport?> =
            loadAvalancheReports(ids, null)

    /**
     * Avalanche report pages. If the configured data source already holds every ID of a page, that
     * page needs no HTTP request at all.
     */
    override fun loadAvalancheReports(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<AvalancheReport?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.VERBOSE,
                            OoiType.AVALANCHE_REPORT,
                            AvalancheReport::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.VERBOSE,
                        OoiType.AVALANCHE_REPORT,
                        AvalancheReport::class.java,
                        options
                )
            }

    /**
     * Avalanche report snippet with null options.
     */
    override fun loadAvalancheReportSnippet(id: String): BaseRequest<AvalancheReportSnippet?> =
            loadAvalancheReportSnippet(id, null)

    /**
     * Snippet display read into AvalancheReportSnippet. The data path is the same as for the
     * verbose form.
     */
    override fun loadAvalancheReportSnippet(
            id: String,
            options: CachingOptions?
    ): BaseRequest<AvalancheReportSnippet?> =
            loadIntern(
                    id,
                    DisplayOption.SNIPPET,
                    OoiType.AVALANCHE_REPORT,
                    AvalancheReportSnippet::class.java,
                    options
            )

    /**
     * Avalanche report snippet list with null options.
     */
    override fun loadAvalancheReportSnippets(ids: List<String>): PageableRequest<AvalancheReportSnippet?> =
            loadAvalancheReportSnippets(ids, null)

    /**
     * Avalanche report snippet pages. The IDs a data source could not supply are fetched remotely
     * and merged back in ids order.
     */
    override fun loadAvalancheReportSnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<AvalancheReportSnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.AVALANCHE_REPORT,
                            AvalancheReportSnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.AVALANCHE_REPORT,
                        AvalancheReportSnippet::class.java,
                        options
                )
            }

    /**
     * Null options: the event is loaded without an object cache.
     */
    override fun loadEvent(id: String): BaseRequest<Event?> =
            loadEvent(id, null)

    /**
     * Fixes OoiType.EVENT. For ID "42" the path is contents, then the event type's raw value, then
     * 42, with the VERBOSE display value as the display query parameter.
     */
    override fun loadEvent(id: String, options: CachingOptions?): BaseRequest<Event?> =
            loadIntern(id, DisplayOption.VERBOSE, OoiType.EVENT, Event::class.java, options)

    /**
     * Event list with null options.
     */
    override fun loadEvents(ids: List<String>): PageableRequest<Event?> =
            loadEvents(ids, null)

    /**
     * Event pages. With only the remote source in play, each page lists cached objects first and
     * fetched ones after, not in ids order.
     */
    override fun loadEvents(ids: List<String>, options: CachingOptions?): PageableRequest<Event?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.VERBOSE,
                            OoiType.EVENT,
                            Event::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.VERBOSE,
                        OoiType.EVENT,
                        Event::class.java,
                        options
                )
            }

    /**
     * Event snippet with null options.
     */
    override fun loadEventSnippet(id: String): BaseRequest<EventSnippet?> =
            loadEventSnippet(id, null)

    /**
     * SNIPPET display read into EventSnippet. The type segment is the same as in loadEvent.
     */
    override fun loadEventSnippet(
            id: String,
            options: CachingOptions?
    ): BaseRequest<EventSnippet?> =
            loadIntern(id, DisplayOption.SNIPPET, OoiType.EVENT, EventSnippet::class.java, options)

    /**
     * Event snippet list with null options.
     */
    override fun loadEventSnippets(ids: List<String>): PageableRequest<EventSnippet?> =
            loadEventSnippets(ids, null)

    /**
     * Event snippet pages. Several IDs in one block are joined with commas into a single path
     * segment, such as "1,2,3".
     */
    override fun loadEventSnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<EventSnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.EVENT,
                            EventSnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.EVENT,
                        EventSnippet::class.java,
                        options
                )
            }

    /**
     * Null options: no object cache for this facility load.
     */
    override fun loadFacility(id: String): BaseRequest<Facility?> =
            loadFacility(id, null)

    /**
     * OoiType.FACILITY with VERBOSE display; the response is read as
     * Response<ContentsAnswer<Facility>, Facility>.
     */
    override fun loadFacility(id: String, options: CachingOptions?): BaseRequest<Facility?> =
            loadIntern(id, DisplayOption.VERBOSE, OoiType.FACILITY, Facility::class.java, options)

    /**
     * Facility list with null options.
     */
    override fun loadFacilities(ids: List<String>): PageableRequest<Facility?> =
            loadFacilities(ids, null)

    /**
     * Facility pages. Each page request goes through loadIntern again, so the configuration's
     * current data source is read afresh for every page.
     */
    override fun loadFacilities(ids: List<String>, options: CachingOptions?): PageableRequest<Facility?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.VERBOSE,
                            OoiType.FACILITY,
                            Facility::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.VERBOSE,
                        OoiType.FACILITY,
                        Facility::class.java,
                        options
                )
            }

    /**
     * Facility snippet with null options.
     */
    override fun loadFacilitySnippet(id: String): BaseRequest<FacilitySnippet?> =
            loadFacilitySnippet(id, null)

    /**
     * Snippet display read into FacilitySnippet, with the same FACILITY type segment.
     */
    override fun loadFacilitySnippet(
            id: String,
            options: CachingOptions?
    ): BaseRequest<FacilitySnippet?> =
            loadIntern(
                    id,
                    DisplayOption.SNIPPET,
                    OoiType.FACILITY,
                    FacilitySnippet::class.java,
                    options
            )

    /**
     * Facility snippet list with null options.
     */
    override fun loadFacilitySnippets(ids: List<String>): PageableRequest<FacilitySnippet?> =
            loadFacilitySnippets(ids, null)

    /**
     * Facility snippet pages. A null response or null contents for a block adds nothing to the
     * result rather than ending the chain.
     */
    override fun loadFacilitySnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<FacilitySnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.FACILITY,
                            FacilitySnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.FACILITY,
                        FacilitySnippet::class.java,
                        options
                )
            }

    /**
     * Null options: the basket is loaded without an object cache.
     */
    override fun loadBasket(id: String): BaseRequest<Basket?> =
            loadBasket(id, null)

    /**
     * OoiType.BASKET with VERBOSE display. An ID that no source returns leaves nothing to unwrap,
     * because mapNotNull removes it from the list.
     */
    override fun loadBasket(id: String, options: CachingOptions?): BaseRequest<Basket?> =
            loadIntern(id, DisplayOption.VERBOSE, OoiType.BASKET, Basket::class.java, options)

    /**
     * Basket list with null options.
     */
    override fun loadBaskets(ids: List<String>): PageableRequest<Basket?> =
            loadBaskets(ids, null)

    /**
     * Basket pages. The paged lambda reuses BASKET, Basket and the same options, so every page is
     * loaded the same way.
     */
    override fun loadBaskets(ids: List<String>, options: CachingOptions?): PageableRequest<Basket?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.VERBOSE,
                            OoiType.BASKET,
                            Basket::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.VERBOSE,
                        OoiType.BASKET,
                        Basket::class.java,
                        options
                )
            }

    /**
     * Basket snippet with null options.
     */
    override fun loadBasketSnippet(id: String): BaseRequest<BasketSnippet?> =
            loadBasketSnippet(id, null)

    /**
     * SNIPPET display read into BasketSnippet.
     */
    override fun loadBasketSnippet(
            id: String,
            options: CachingOptions?
    ): BaseRequest<BasketSnippet?> =
            loadIntern(id, DisplayOption.SNIPPET, OoiType.BASKET, BasketSnippet::class.java, options)

    /**
     * Basket snippet list with null options.
     */
    override fun loadBasketSnippets(ids: List<String>): PageableRequest<BasketSnippet?> =
            loadBasketSnippets(ids, null)

    /**
     * Basket snippet pages. Duplicate IDs in a data-source result map to the same object each time
     * they are requested.
     */
    override fun loadBasketSnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<BasketSnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.BASKET,
                            BasketSnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.BASKET,
                        BasketSnippet::class.java,
                        options
                )
            }

    /**
     * Null options: the user is loaded without an object cache.
     */
    override fun loadUser(id: String): BaseRequest<User?> =
            loadUser(id, null)

    /**
     * OoiType.USER with VERBOSE display. The user type's raw value is appended as a path segment
     * before the ID.
     */
    override fun loadUser(id: String, options: CachingOptions?): BaseRequest<User?> =
            loadIntern(id, DisplayOption.VERBOSE, OoiType.USER, User::class.java, options)

    /**
     * User list with null options.
     */
    override fun loadUsers(ids: List<String>): PageableRequest<User?> =
            loadUsers(ids, null)

    /**
     * User pages, built from the full-list request and a lambda that loads each sublist with
     * identical arguments.
     */
    override fun loadUsers(ids: List<String>, options: CachingOptions?): PageableRequest<User?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.VERBOSE,
                            OoiType.USER,
                            User::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.VERBOSE,
                        OoiType.USER,
                        User::class.java,
                        options
                )
            }

    /**
     * User snippet with null options.
     */
    override fun loadUserSnippet(id: String): BaseRequest<UserSnippet?> =
            loadUserSnippet(id, null)

    /**
     * SNIPPET display read into UserSnippet; the USER type segment is kept.
     */
    override fun loadUserSnippet(
            id: String,
            options: CachingOptions?
    ): BaseRequest<UserSnippet?> =
            loadIntern(id, DisplayOption.SNIPPET, OoiType.USER, UserSnippet::class.java, options)

    /**
     * User snippet list with null options.
     */
    override fun loadUserSnippets(ids: List<String>): PageableRequest<UserSnippet?> =
            loadUserSnippets(ids, null)

    /**
     * User snippet pages. Non-numeric IDs are filtered out before blocking, so they never reach a
     * request or a page.
     */
    override fun loadUserSnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<UserSnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.USER,
                            UserSnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.USER,
                        UserSnippet::class.java,
                        options
                )
            }

    /**
     * Null options: the hut is loaded without an object cache.
     */
    override fun loadHut(id: String): BaseRequest<Hut?> =
            loadHut(id, null)

    /**
     * OoiType.HUT with VERBOSE display, deserialized through
     * ResponseContentAnswerTypeReference(Hut::class.java).
     */
    override fun loadHut(id: String, options: CachingOptions?): BaseRequest<Hut?> =
            loadIntern(id, DisplayOption.VERBOSE, OoiType.HUT, Hut::class.java, options)

    /**
     * Hut list with null options.
     */
    override fun loadHuts(ids: List<String>): PageableRequest<Hut?> =
            loadHuts(ids, null)

    /**
     * Hut pages. When a data source holds some of a page's IDs, only the rest are fetched remotely
     * for that page.
     */
    override fun loadHuts(ids: List<String>, options: CachingOptions?): PageableRequest<Hut?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.VERBOSE,
                            OoiType.HUT,
                            Hut::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.VERBOSE,
                        OoiType.HUT,
                        Hut::class.java,
                        options
                )
            }

    /**
     * Hut snippet with null options.
     */
    override fun loadHutSnippet(id: String): BaseRequest<HutSnippet?> =
            loadHutSnippet(id, null)

    /**
     * SNIPPET display read into HutSnippet.
     */
    override fun loadHutSnippet(id: String, options: CachingOptions?): BaseRequest<HutSnippet?> =
            loadIntern(id, DisplayOption.SNIPPET, OoiType.HUT, HutSnippet::class.java, options)

    /**
     * Hut snippet list with null options.
     */
    override fun loadHutSnippets(ids: List<String>): PageableRequest<HutSnippet?> =
            loadHutSnippets(ids, null)

    /**
     * Hut snippet pages. Block requests within one page run one after another, each chained on the
     * previous block's result.
     */
    override fun loadHutSnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<HutSnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.HUT,
                            HutSnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.HUT,
                        HutSnippet::class.java,
                        options
                )
            }

    /**
     * Null options: the POI is loaded without an object cache.
     */
    override fun loadPoi(id: String): BaseRequest<Poi?> =
            loadPoi(id, null)

    /**
     * OoiType.POI with VERBOSE display. The GET path is contents, the POI type's raw value, then
     * the ID.
     */
    override fun loadPoi(id: String, options: CachingOptions?): BaseRequest<Poi?> =
            loadIntern(id, DisplayOption.VERBOSE, OoiType.POI, Poi::class.java, options)

    /**
     * POI list with null options.
     */
    override fun loadPois(ids: List<String>): PageableRequest<Poi?> =
            loadPois(ids, null)

    /**
     * POI pages. The initial request covers all ids, and the lambda covers each sublist passed in
     * as paged.
     */
    override fun loadPois(ids: List<String>, options: CachingOptions?): PageableRequest<Poi?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.VERBOSE,
                            OoiType.POI,
                            Poi::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.VERBOSE,
                        OoiType.POI,
                        Poi::class.java,
                        options
                )
            }

    /**
     * POI snippet with null options.
     */
    override fun loadPoiSnippet(id: String): BaseRequest<PoiSnippet?> =
            loadPoiSnippet(id, null)

    /**
     * SNIPPET display read into PoiSnippet, with the same POI type segment.
     */
    override fun loadPoiSnippet(id: String, options: CachingOptions?): BaseRequest<PoiSnippet?> =
            loadIntern(id, DisplayOption.SNIPPET, OoiType.POI, PoiSnippet::class.java, options)

    /**
     * POI snippet list with null options.
     */
    override fun loadPoiSnippets(ids: List<String>): PageableRequest<PoiSnippet?> =
            loadPoiSnippets(ids, null)

    /**
     * POI snippet pages. IDs a data source returned are not requested again, because only the
     * missing ones go remote.
     */
    override fun loadPoiSnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<PoiSnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.POI,
                            PoiSnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.POI,
                        PoiSnippet::class.java,
                        options
                )
            }

    /**
     * Null options: the mountain lift is loaded without an object cache.
     */
    override fun loadMountainLift(id: String): BaseRequest<MountainLift?> =
            loadMountainLift(id, null)

    /**
     * OoiType.MOUNTAIN_LIFT with VERBOSE display, read as MountainLift.
     */
    override fun loadMountainLift(id: String, options: CachingOptions?): BaseRequest<MountainLift?> =
            loadIntern(
                    id,
                    DisplayOption.VERBOSE,
                    OoiType.MOUNTAIN_LIFT,
                    MountainLift::class.java,
                    options
            )

    /**
     * Mountain lift list with null options.
     */
    override fun loadMountainLifts(ids: List<String>): PageableRequest<MountainLift?> =
            loadMountainLifts(ids, null)

    /**
     * Mountain lift pages. Each page passes through the data-source route if one is configured,
     * and through the object cache if the options provide one.
     */
    override fun loadMountainLifts(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<MountainLift?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.VERBOSE,
                            OoiType.MOUNTAIN_LIFT,
                            MountainLift::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.VERBOSE,
                        OoiType.MOUNTAIN_LIFT,
                        MountainLift::class.java,
                        options
                )
            }

    /**
     * Mountain lift snippet with null options.
     */
    override fun loadMountainLiftSnippet(id: String): BaseRequest<MountainLiftSnippet?> =
            loadMountainLiftSnippet(id, null)

    /**
     * SNIPPET display read into MountainLiftSnippet.
     */
    override fun loadMountainLiftSnippet(
            id: String,
            options: CachingOptions?
    ): BaseRequest<MountainLiftSnippet?> =
            loadIntern(
                    id,
                    DisplayOption.SNIPPET,
                    OoiType.MOUNTAIN_LIFT,
                    MountainLiftSnippet::class.java,
                    options
            )

    /**
     * Mountain lift snippet list with null options.
     */
    override fun loadMountainLiftSnippets(ids: List<String>): PageableRequest<MountainLiftSnippet?> =
            loadMountainLiftSnippets(ids, null)

    /**
     * Mountain lift snippet pages. The SNIPPET block size decides how many IDs share one GET.
     */
    override fun loadMountainLiftSnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<MountainLiftSnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.MOUNTAIN_LIFT,
                            MountainLiftSnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.MOUNTAIN_LIFT,
                        MountainLiftSnippet::class.java,
                        options
                )
            }

    /**
     * Null options: the track is loaded without an object cache.
     */
    override fun loadTrack(id: String): BaseRequest<Track?> =
            loadTrack(id, null)

    /**
     * OoiType.TRACK with VERBOSE display, read as Track.
     */
    override fun loadTrack(id: String, options: CachingOptions?): BaseRequest<Track?> =
            loadIntern(id, DisplayOption.VERBOSE, OoiType.TRACK, Track::class.java, options)

    /**
     * Track list with null options.
     */
    override fun loadTracks(ids: List<String>): PageableRequest<Track?> =
            loadTracks(ids, null)

    /**
     * Track pages. In the data-source route each page is reordered to match its own ID sublist.
     */
    override fun loadTracks(ids: List<String>, options: CachingOptions?): PageableRequest<Track?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.VERBOSE,
                            OoiType.TRACK,
                            Track::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.VERBOSE,
                        OoiType.TRACK,
                        Track::class.java,
                        options
                )
            }

    /**
     * Track snippet with null options.
     */
    override fun loadTrackSnippet(id: String): BaseRequest<TrackSnippet?> =
            loadTrackSnippet(id, null)

    /**
     * SNIPPET display read into TrackSnippet.
     */
    override fun loadTrackSnippet(id: String, options: CachingOptions?): BaseRequest<TrackSnippet?> =
            loadIntern(id, DisplayOption.SNIPPET, OoiType.TRACK, TrackSnippet::class.java, options)

    /**
     * Track snippet list with null options.
     */
    override fun loadTrackSnippets(ids: List<String>): PageableRequest<TrackSnippet?> =
            loadTrackSnippets(ids, null)

    /**
     * Track snippet pages built from the full-list request and a sublist lambda with the same
     * type, class and options.
     */
    override fun loadTrackSnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<TrackSnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.TRACK,
                            TrackSnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.TRACK,
                        TrackSnippet::class.java,
                        options
                )
            }

    /**
     * Null options: the tour is loaded without an object cache.
     */
    override fun loadTour(id: String): BaseRequest<Tour?> =
            loadTour(id, null)

    /**
     * OoiType.TOUR with VERBOSE display. For IDs "8" and "9" in one block, the path segment is
     * "8,9".
     */
    override fun loadTour(id: String, options: CachingOptions?): BaseRequest<Tour?> =
            loadIntern(id, DisplayOption.VERBOSE, OoiType.TOUR, Tour::class.java, options)

    /**
     * Tour list with null options.
     */
    override fun loadTours(ids: List<String>): PageableRequest<Tour?> =
            loadTours(ids, null)

    /**
     * Tour pages. If every ID of a page is already in the object cache, no HTTP request is made
     * for that page.
     */
    override fun loadTours(ids: List<String>, options: CachingOptions?): PageableRequest<Tour?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.VERBOSE,
                            OoiType.TOUR,
                            Tour::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.VERBOSE,
                        OoiType.TOUR,
                        Tour::class.java,
                        options
                )
            }

    /**
     * Tour snippet with null options.
     */
    override fun loadTourSnippet(id: String): BaseRequest<TourSnippet?> =
            loadTourSnippet(id, null)

    /**
     * SNIPPET display read into TourSnippet.
     */
    override fun loadTourSnippet(id: String, options: CachingOptions?): BaseRequest<TourSnippet?> =
            loadIntern(id, DisplayOption.SNIPPET, OoiType.TOUR, TourSnippet::class.java, options)

    /**
     * Tour snippet list with null options.
     */
    override fun loadTourSnippets(ids: List<String>): PageableRequest<TourSnippet?> =
            loadTourSnippets(ids, null)

    /**
     * Tour snippet pages. A configured data source is called once for the full list when this
     * method runs, and again for each page.
     */
    override fun loadTourSnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<TourSnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.TOUR,
                            TourSnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.TOUR,
                        TourSnippet::class.java,
                        options
                )
            }

    /**
     * Null options: the condition is loaded without an object cache.
     */
    override fun loadCondition(id: String): BaseRequest<Condition?> =
            loadCondition(id, null)

    /**
     * OoiType.CONDITION with VERBOSE display, read as Condition.
     */
    override fun loadCondition(id: String, options: CachingOptions?): BaseRequest<Condition?> =
            loadIntern(id, DisplayOption.VERBOSE, OoiType.CONDITION, Condition::class.java, options)

    /**
     * Condition list with null options.
     */
    override fun loadConditions(ids: List<String>): PageableRequest<Condition?> =
            loadConditions(ids, null)

    /**
     * Condition pages. IDs that no source returns are left out, so a page can hold fewer items
     * than its ID sublist.
     */
    override fun loadConditions(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<Condition?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.VERBOSE,
                            OoiType.CONDITION,
                            Condition::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.VERBOSE,
                        OoiType.CONDITION,
                        Condition::class.java,
                        options
                )
            }

    /**
     * Condition snippet with null options.
     */
    override fun loadConditionSnippet(id: String): BaseRequest<ConditionSnippet?> =
            loadConditionSnippet(id, null)

    /**
     * SNIPPET display read into ConditionSnippet.
     */
    override fun loadConditionSnippet(
            id: String,
            options: CachingOptions?
    ): BaseRequest<ConditionSnippet?> =
            loadIntern(
                    id,
                    DisplayOption.SNIPPET,
                    OoiType.CONDITION,
                    ConditionSnippet::class.java,
                    options
            )

    /**
     * Condition snippet list with null options.
     */
    override fun loadConditionSnippets(ids: List<String>): PageableRequest<ConditionSnippet?> =
            loadConditionSnippets(ids, null)

    /**
     * Condition snippet pages, using the CONDITION type segment and the SNIPPET display value on
     * every block.
     */
    override fun loadConditionSnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<ConditionSnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.CONDITION,
                            ConditionSnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.CONDITION,
                        ConditionSnippet::class.java,
                        options
                )
            }

    /**
     * Null options: the webcam is loaded without an object cache.
     */
    override fun loadWebcam(id: String): BaseRequest<Webcam?> =
            loadWebcam(id, null)

    /**
     * OoiType.WEBCAM with VERBOSE display, read as Webcam.
     */
    override fun loadWebcam(id: String, options: CachingOptions?): BaseRequest<Webcam?> =
            loadIntern(id, DisplayOption.VERBOSE, OoiType.WEBCAM, Webcam::class.java, options)

    /**
     * Webcam list with null options.
     */
    override fun loadWebcams(ids: List<String>): PageableRequest<Webcam?> =
            loadWebcams(ids, null)

    /**
     * Webcam pages. The cache lookup receives the page's whole ID list, and only the IDs missing
     * from its answer are blocked and fetched.
     */
    override fun loadWebcams(ids: List<String>, options: CachingOptions?): PageableRequest<Webcam?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.VERBOSE,
                            OoiType.WEBCAM,
                            Webcam::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.VERBOSE,
                        OoiType.WEBCAM,
                        Webcam::class.java,
                        options
                )
            }

    /**
     * Webcam snippet with null options.
     */
    override fun loadWebcamSnippet(id: String): BaseRequest<WebcamSnippet?> =
            loadWebcamSnippet(id, null)

    /**
     * SNIPPET display read into WebcamSnippet.
     */
    override fun loadWebcamSnippet(
            id: String,
            options: CachingOptions?
    ): BaseRequest<WebcamSnippet?> =
            loadIntern(id, DisplayOption.SNIPPET, OoiType.WEBCAM, WebcamSnippet::class.java, options)

    /**
     * Webcam snippet list with null options.
     */
    override fun loadWebcamSnippets(ids: List<String>): PageableRequest<WebcamSnippet?> =
            loadWebcamSnippets(ids, null)

    /**
     * Webcam snippet pages with the same type, class and options for the initial request and for
     * every sublist.
     */
    override fun loadWebcamSnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<WebcamSnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.WEBCAM,
                            WebcamSnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.WEBCAM,
                        WebcamSnippet::class.java,
                        options
                )
            }

    /**
     * Null options: the task is loaded without an object cache.
     */
    override fun loadTask(id: String): BaseRequest<Task?> =
            loadTask(id, null)

    /**
     * OoiType.TASK with VERBOSE display, read as Task.
     */
    override fun loadTask(id: String, options: CachingOptions?): BaseRequest<Task?> =
            loadIntern(id, DisplayOption.VERBOSE, OoiType.TASK, Task::class.java, options)

    /**
     * Task list with null options.
     */
    override fun loadTasks(ids: List<String>): PageableRequest<Task?> =
            loadTasks(ids, null)

    /**
     * Task pages. In the remote-only route, cached tasks come before fetched ones within each
     * page.
     */
    override fun loadTasks(ids: List<String>, options: CachingOptions?): PageableRequest<Task?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.VERBOSE,
                            OoiType.TASK,
                            Task::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.VERBOSE,
                        OoiType.TASK,
                        Task::class.java,
                        options
                )
            }

    /**
     * Task snippet with null options.
     */
    override fun loadTaskSnippet(id: String): BaseRequest<TaskSnippet?> =
            loadTaskSnippet(id, null)

    /**
     * SNIPPET display read into TaskSnippet.
     */
    override fun loadTaskSnippet(id: String, options: CachingOptions?): BaseRequest<TaskSnippet?> =
            loadIntern(id, DisplayOption.SNIPPET, OoiType.TASK, TaskSnippet::class.java, options)

    /**
     * Task snippet list with null options.
     */
    override fun loadTaskSnippets(ids: List<String>): PageableRequest<TaskSnippet?> =
            loadTaskSnippets(ids, null)

    /**
     * Task snippet pages. A non-numeric ID such as "x1" is never requested remotely, though it is
     * still passed to the object cache lookup.
     */
    override fun loadTaskSnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<TaskSnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.TASK,
                            TaskSnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.TASK,
                        TaskSnippet::class.java,
                        options
                )
            }

    /**
     * Null options: the knowledge page is loaded without an object cache.
     */
    override fun loadKnowledgePage(id: String): BaseRequest<KnowledgePage?> =
            loadKnowledgePage(id, null)

    /**
     * OoiType.KNOWLEDGE_PAGE with VERBOSE display, read as KnowledgePage.
     */
    override fun loadKnowledgePage(id: String, options: CachingOptions?): BaseRequest<KnowledgePage?> =
            loadIntern(
                    id,
                    DisplayOption.VERBOSE,
                    OoiType.KNOWLEDGE_PAGE,
                    KnowledgePage::class.java,
                    options
            )

    /**
     * Knowledge page list with null options.
     */
    override fun loadKnowledgePages(ids: List<String>): PageableRequest<KnowledgePage?> =
            loadKnowledgePages(ids, null)

    /**
     * Knowledge page pages. The paged lambda repeats the full loadIntern call, so the data source,
     * object cache and block logic all apply per page.
     */
    override fun loadKnowledgePages(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<KnowledgePage?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.VERBOSE,
                            OoiType.KNOWLEDGE_PAGE,
                            KnowledgePage::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.VERBOSE,
                        OoiType.KNOWLEDGE_PAGE,
                        KnowledgePage::class.java,
                        options
                )
            }

    /**
     * Knowledge page snippet with null options.
     */
    override fun loadKnowledgePageSnippet(id: String): BaseRequest<KnowledgePageSnippet?> =
            loadKnowledgePageSnippet(id, null)

    /**
     * SNIPPET display read into KnowledgePageSnippet.
     */
    override fun loadKnowledgePageSnippet(
            id: String,
            options: CachingOptions?
    ): BaseRequest<KnowledgePageSnippet?> =
            loadIntern(
                    id,
                    DisplayOption.SNIPPET,
                    OoiType.KNOWLEDGE_PAGE,
                    KnowledgePageSnippet::class.java,
                    options
            )

    /**
     * Knowledge page snippet list with null options.
     */
    override fun loadKnowledgePageSnippets(ids: List<String>): PageableRequest<KnowledgePageSnippet?> =
            loadKnowledgePageSnippets(ids, null)

    /**
     * Knowledge page snippet pages, using the KNOWLEDGE_PAGE segment and the SNIPPET block size.
     */
    override fun loadKnowledgePageSnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<KnowledgePageSnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.KNOWLEDGE_PAGE,
                            KnowledgePageSnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.KNOWLEDGE_PAGE,
                        KnowledgePageSnippet::class.java,
                        options
                )
            }

    /**
     * Null options: the landing page is loaded without an object cache.
     */
    override fun loadLandingPage(id: String): BaseRequest<LandingPage?> =
            loadLandingPage(id, null)

    /**
     * OoiType.LANDING_PAGE with VERBOSE display, read as LandingPage.
     */
    override fun loadLandingPage(id: String, options: CachingOptions?): BaseRequest<LandingPage?> =
            loadIntern(
                    id,
                    DisplayOption.VERBOSE,
                    OoiType.LANDING_PAGE,
                    LandingPage::class.java,
                    options
            )

    /**
     * Landing page list with null options.
     */
    override fun loadLandingPages(ids: List<String>): PageableRequest<LandingPage?> =
            loadLandingPages(ids, null)

    /**
     * Landing page pages. A data source that returns an empty list makes the whole page go remote.
     */
    override fun loadLandingPages(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<LandingPage?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.VERBOSE,
                            OoiType.LANDING_PAGE,
                            LandingPage::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.VERBOSE,
                        OoiType.LANDING_PAGE,
                        LandingPage::class.java,
                        options
                )
            }

    /**
     * Landing page snippet with null options.
     */
    override fun loadLandingPageSnippet(id: String): BaseRequest<LandingPageSnippet?> =
            loadLandingPageSnippet(id, null)

    /**
     * SNIPPET display read into LandingPageSnippet.
     */
    override fun loadLandingPageSnippet(
            id: String,
            options: CachingOptions?
    ): BaseRequest<LandingPageSnippet?> =
            loadIntern(
                    id,
                    DisplayOption.SNIPPET,
                    OoiType.LANDING_PAGE,
                    LandingPageSnippet::class.java,
                    options
            )

    /**
     * Landing page snippet list with null options.
     */
    override fun loadLandingPageSnippets(ids: List<String>): PageableRequest<LandingPageSnippet?> =
            loadLandingPageSnippets(ids, null)

    /**
     * Landing page snippet pages with identical arguments for the initial request and each
     * sublist.
     */
    override fun loadLandingPageSnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<LandingPageSnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.LANDING_PAGE,
                            LandingPageSnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.LANDING_PAGE,
                        LandingPageSnippet::class.java,
                        options
                )
            }

    /**
     * Null options: the offer is loaded without an object cache.
     */
    override fun loadOffer(id: String): BaseRequest<Offer?> =
            loadOffer(id, null)

    /**
     * OoiType.OFFER with VERBOSE display, read as Offer.
     */
    override fun loadOffer(id: String, options: CachingOptions?): BaseRequest<Offer?> =
            loadIntern(id, DisplayOption.VERBOSE, OoiType.OFFER, Offer::class.java, options)

    /**
     * Offer list with null options.
     */
    override fun loadOffers(ids: List<String>): PageableRequest<Offer?> =
            loadOffers(ids, null)

    /**
     * Offer pages. Blocks are fetched in sequence, and each block's contents are appended after
     * those gathered so far.
     */
    override fun loadOffers(ids: List<String>, options: CachingOptions?): PageableRequest<Offer?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.VERBOSE,
                            OoiType.OFFER,
                            Offer::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.VERBOSE,
                        OoiType.OFFER,
                        Offer::class.java,
                        options
                )
            }

    /**
     * Offer snippet with null options.
     */
    override fun loadOfferSnippet(id: String): BaseRequest<OfferSnippet?> =
            loadOfferSnippet(id, null)

    /**
     * SNIPPET display read into OfferSnippet.
     */
    override fun loadOfferSnippet(id: String, options: CachingOptions?): BaseRequest<OfferSnippet?> =
            loadIntern(id, DisplayOption.SNIPPET, OoiType.OFFER, OfferSnippet::class.java, options)

    /**
     * Offer snippet list with null options.
     */
    override fun loadOfferSnippets(ids: List<String>): PageableRequest<OfferSnippet?> =
            loadOfferSnippets(ids, null)

    /**
     * Offer snippet pages, using the OFFER segment and the SNIPPET display value.
     */
    override fun loadOfferSnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<OfferSnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.OFFER,
                            OfferSnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.OFFER,
                        OfferSnippet::class.java,
                        options
                )
            }

    /**
     * Null options: the gastronomy object is loaded without an object cache.
     */
    override fun loadGastronomy(id: String): BaseRequest<Gastronomy?> =
            loadGastronomy(id, null)

    /**
     * OoiType.GASTRONOMY with VERBOSE display, read as Gastronomy.
     */
    override fun loadGastronomy(id: String, options: CachingOptions?): BaseRequest<Gastronomy?> =
            loadIntern(id, DisplayOption.VERBOSE, OoiType.GASTRONOMY, Gastronomy::class.java, options)

    /**
     * Gastronomy list with null options.
     */
    override fun loadGastronomies(ids: List<String>): PageableRequest<Gastronomy?> =
            loadGastronomies(ids, null)

    /**
     * Gastronomy pages. When the data source covers every ID of a page, the page is just the data
     * source's objects reordered by ids.
     */
    override fun loadGastronomies(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<Gastronomy?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.VERBOSE,
                            OoiType.GASTRONOMY,
                            Gastronomy::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.VERBOSE,
                        OoiType.GASTRONOMY,
                        Gastronomy::class.java,
                        options
                )
            }

    /**
     * Gastronomy snippet with null options.
     */
    override fun loadGastronomySnippet(id: String): BaseRequest<GastronomySnippet?> =
            loadGastronomySnippet(id, null)

    /**
     * SNIPPET display read into GastronomySnippet.
     */
    override fun loadGastronomySnippet(
            id: String,
            options: CachingOptions?
    ): BaseRequest<GastronomySnippet?> =
            loadIntern(
                    id,
                    DisplayOption.SNIPPET,
                    OoiType.GASTRONOMY,
                    GastronomySnippet::class.java,
                    options
            )

    /**
     * Gastronomy snippet list with null options.
     */
    override fun loadGastronomySnippets(ids: List<String>): PageableRequest<GastronomySnippet?> =
            loadGastronomySnippets(ids, null)

    /**
     * Gastronomy snippet pages built the same way as the verbose list, but with snippet display
     * and class.
     */
    override fun loadGastronomySnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<GastronomySnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.GASTRONOMY,
                            GastronomySnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.GASTRONOMY,
                        GastronomySnippet::class.java,
                        options
                )
            }

    /**
     * Null options: the lodging is loaded without an object cache.
     */
    override fun loadLodging(id: String): BaseRequest<Lodging?> =
            loadLodging(id, null)

    /**
     * OoiType.LODGING with VERBOSE display, read as Lodging.
     */
    override fun loadLodging(id: String, options: CachingOptions?): BaseRequest<Lodging?> =
            loadIntern(id, DisplayOption.VERBOSE, OoiType.LODGING, Lodging::class.java, options)

    /**
     * Lodging list with null options.
     */
    override fun loadLodgings(ids: List<String>): PageableRequest<Lodging?> =
            loadLodgings(ids, null)

    /**
     * Lodging pages. The data-source route merges local and remote objects and drops IDs found in
     * neither.
     */
    override fun loadLodgings(ids: List<String>, options: CachingOptions?): PageableRequest<Lodging?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.VERBOSE,
                            OoiType.LODGING,
                            Lodging::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.VERBOSE,
                        OoiType.LODGING,
                        Lodging::class.java,
                        options
                )
            }

    /**
     * Lodging snippet with null options.
     */
    override fun loadLodgingSnippet(id: String): BaseRequest<LodgingSnippet?> =
            loadLodgingSnippet(id, null)

    /**
     * SNIPPET display read into LodgingSnippet.
     */
    override fun loadLodgingSnippet(
            id: String,
            options: CachingOptions?
    ): BaseRequest<LodgingSnippet?> =
            loadIntern(id, DisplayOption.SNIPPET, OoiType.LODGING, LodgingSnippet::class.java, options)

    /**
     * Lodging snippet list with null options.
     */
    override fun loadLodgingSnippets(ids: List<String>): PageableRequest<LodgingSnippet?> =
            loadLodgingSnippets(ids, null)

    /**
     * Lodging snippet pages, using the LODGING type segment on every block GET.
     */
    override fun loadLodgingSnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<LodgingSnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.LODGING,
                            LodgingSnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.LODGING,
                        LodgingSnippet::class.java,
                        options
                )
            }

    /**
     * Null options: the image is loaded without an object cache.
     */
    override fun loadImage(id: String): BaseRequest<Image?> = loadImage(id, null)

    /**
     * OoiType.IMAGE with VERBOSE display, read as Image.
     */
    override fun loadImage(id: String, options: CachingOptions?): BaseRequest<Image?> =
            loadIntern(id, DisplayOption.VERBOSE, OoiType.IMAGE, Image::class.java, options)

    /**
     * Image list with null options.
     */
    override fun loadImages(ids: List<String>): PageableRequest<Image?> = loadImages(ids, null)

    /**
     * Image pages. The initial full-list request and the per-sublist lambda share the same IMAGE
     * type, Image class and options.
     */
    override fun loadImages(ids: List<String>, options: CachingOptions?): PageableRequest<Image?> =
            createPagerRequest(
                    ids,
                    loadIntern(ids, DisplayOption.VERBOSE, OoiType.IMAGE, Image::class.java, options)
            ) { paged ->
                loadIntern(paged, DisplayOption.VERBOSE, OoiType.IMAGE, Image::class.java, options)
            }

    /**
     * Image snippet with null options.
     */
    override fun loadImageSnippet(id: String): BaseRequest<ImageSnippet?> =
            loadImageSnippet(id, null)

    /**
     * SNIPPET display read into ImageSnippet.
     */
    override fun loadImageSnippet(id: String, options: CachingOptions?): BaseRequest<ImageSnippet?> =
            loadIntern(id, DisplayOption.SNIPPET, OoiType.IMAGE, ImageSnippet::class.java, options)

    /**
     * Image snippet list with null options.
     */
    override fun loadImageSnippets(ids: List<String>): PageableRequest<ImageSnippet?> =
            loadImageSnippets(ids, null)

    /**
     * Image snippet pages. The remote source asks the object cache first whenever the options
     * carry one.
     */
    override fun loadImageSnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<ImageSnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.IMAGE,
                            ImageSnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.IMAGE,
                        ImageSnippet::class.java,
                        options
                )
            }

    /**
     * Null options: the guide is loaded without an object cache.
     */
    override fun loadGuide(id: String): BaseRequest<Guide?> =
            loadGuide(id, null)

    /**
     * OoiType.GUIDE with VERBOSE display, read as Guide.
     */
    override fun loadGuide(id: String, options: CachingOptions?): BaseRequest<Guide?> =
            loadIntern(id, DisplayOption.VERBOSE, OoiType.GUIDE, Guide::class.java, options)

    /**
     * Guide list with null options.
     */
    override fun loadGuides(ids: List<String>): PageableRequest<Guide?> =
            loadGuides(ids, null)

    /**
     * Guide pages. In the remote route, a page is the cached guides followed by each block's
     * fetched guides.
     */
    override fun loadGuides(ids: List<String>, options: CachingOptions?): PageableRequest<Guide?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.VERBOSE,
                            OoiType.GUIDE,
                            Guide::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.VERBOSE,
                        OoiType.GUIDE,
                        Guide::class.java,
                        options
                )
            }

    /**
     * Guide snippet with null options.
     */
    override fun loadGuideSnippet(id: String): BaseRequest<GuideSnippet?> =
            loadGuideSnippet(id, null)

    /**
     * SNIPPET display read into GuideSnippet.
     */
    override fun loadGuideSnippet(id: String, options: CachingOptions?): BaseRequest<GuideSnippet?> =
            loadIntern(id, DisplayOption.SNIPPET, OoiType.GUIDE, GuideSnippet::class.java, options)

    /**
     * Guide snippet list with null options.
     */
    override fun loadGuideSnippets(ids: List<String>): PageableRequest<GuideSnippet?> =
            loadGuideSnippets(ids, null)

    /**
     * Guide snippet pages with the same type, class and options for every sublist.
     */
    override fun loadGuideSnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<GuideSnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.GUIDE,
                            GuideSnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.GUIDE,
                        GuideSnippet::class.java,
                        options
                )
            }

    /**
     * Null options: the organization is loaded without an object cache.
     */
    override fun loadOrganization(id: String): BaseRequest<Organization?> =
            loadOrganization(id, null)

    /**
     * OoiType.ORGANIZATION with VERBOSE display, read as Organization.
     */
    override fun loadOrganization(id: String, options: CachingOptions?): BaseRequest<Organization?> =
            loadIntern(
                    id,
                    DisplayOption.VERBOSE,
                    OoiType.ORGANIZATION,
                    Organization::class.java,
                    options
            )

    /**
     * Organization list with null options.
     */
    override fun loadOrganizations(ids: List<String>): PageableRequest<Organization?> =
            loadOrganizations(ids, null)

    /**
     * Organization pages. The configured data source sees each page's sublist and may delegate to
     * the remote source it is given.
     */
    override fun loadOrganizations(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<Organization?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.VERBOSE,
                            OoiType.ORGANIZATION,
                            Organization::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.VERBOSE,
                        OoiType.ORGANIZATION,
                        Organization::class.java,
                        options
                )
            }

    /**
     * Organization snippet with null options.
     */
    override fun loadOrganizationSnippet(id: String): BaseRequest<OrganizationSnippet?> =
            loadOrganizationSnippet(id, null)

    /**
     * SNIPPET display read into OrganizationSnippet.
     */
    override fun loadOrganizationSnippet(
            id: String,
            options: CachingOptions?
    ): BaseRequest<OrganizationSnippet?> =
            loadIntern(
                    id,
                    DisplayOption.SNIPPET,
                    OoiType.ORGANIZATION,
                    OrganizationSnippet::class.java,
                    options
            )

    /**
     * Organization snippet list with null options.
     */
    override fun loadOrganizationSnippets(ids: List<String>): PageableRequest<OrganizationSnippet?> =
            loadOrganizationSnippets(ids, null)

    /**
     * Organization snippet pages, using the ORGANIZATION segment and the SNIPPET display value.
     */
    override fun loadOrganizationSnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<OrganizationSnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.ORGANIZATION,
                            OrganizationSnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.ORGANIZATION,
                        OrganizationSnippet::class.java,
                        options
                )
            }

    /**
     * Null options: the custom page is loaded without an object cache.
     */
    override fun loadCustomPage(id: String): BaseRequest<CustomPage?> =
            loadCustomPage(id, null)

    /**
     * OoiType.CUSTOM_PAGE with VERBOSE display, read as CustomPage.
     */
    override fun loadCustomPage(id: String, options: CachingOptions?): BaseRequest<CustomPage?> =
            loadIntern(
                    id,
                    DisplayOption.VERBOSE,
                    OoiType.CUSTOM_PAGE,
                    CustomPage::class.java,
                    options
            )

    /**
     * Custom page list with null options.
     */
    override fun loadCustomPages(ids: List<String>): PageableRequest<CustomPage?> =
            loadCustomPages(ids, null)

    /**
     * Custom page pages. Each page's missing IDs are split into blocks whose size depends only on
     * the VERBOSE display option.
     */
    override fun loadCustomPages(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<CustomPage?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.VERBOSE,
                            OoiType.CUSTOM_PAGE,
                            CustomPage::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.VERBOSE,
                        OoiType.CUSTOM_PAGE,
                        CustomPage::class.java,
                        options
                )
            }

    /**
     * Custom page snippet with null options.
     */
    override fun loadCustomPageSnippet(id: String): BaseRequest<CustomPageSnippet?> =
            loadCustomPageSnippet(id, null)

    /**
     * SNIPPET display read into CustomPageSnippet.
     */
    override fun loadCustomPageSnippet(
            id: String,
            options: CachingOptions?
    ): BaseRequest<CustomPageSnippet?> =
            loadIntern(
                    id,
                    DisplayOption.SNIPPET,
                    OoiType.CUSTOM_PAGE,
                    CustomPageSnippet::class.java,
                    options
            )

    /**
     * Custom page snippet list with null options.
     */
    override fun loadCustomPageSnippets(ids: List<String>): PageableRequest<CustomPageSnippet?> =
            loadCustomPageSnippets(ids, null)

    /**
     * Custom page snippet pages, built from the full-list request and a lambda with identical
     * arguments.
     */
    override fun loadCustomPageSnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<CustomPageSnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.CUSTOM_PAGE,
                            CustomPageSnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.CUSTOM_PAGE,
                        CustomPageSnippet::class.java,
                        options
                )
            }

    /**
     * Null options: this load skips the object cache.
     */
    override fun loadSlope(id: String): BaseRequest<SkiRun?> =
            loadSlope(id, null)

    /**
     * Loads OoiType.SKI_RUN content with VERBOSE display and reads it as SkiRun.
     */
    override fun loadSlope(id: String, options: CachingOptions?): BaseRequest<SkiRun?> =
            loadIntern(id, DisplayOption.VERBOSE, OoiType.SKI_RUN, SkiRun::class.java, options)

    /**
     * List form with null options, passing SKI_RUN and SkiRun on through the list overload.
     */
    override fun loadSlopes(ids: List<String>): PageableRequest<SkiRun?> =
            loadSlopes(ids, null)

    /**
     * Pages of SKI_RUN objects. Each page goes through loadIntern with the same type, class and
     * options.
     */
    override fun loadSlopes(ids: List<String>, options: CachingOptions?): PageableRequest<SkiRun?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.VERBOSE,
                            OoiType.SKI_RUN,
                            SkiRun::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.VERBOSE,
                        OoiType.SKI_RUN,
                        SkiRun::class.java,
                        options
                )
            }

    /**
     * Snippet form with null options.
     */
    override fun loadSlopeSnippet(id: String): BaseRequest<SkiRunSnippet?> =
            loadSlopeSnippet(id, null)

    /**
     * SNIPPET display of SKI_RUN content, read into SkiRunSnippet.
     */
    override fun loadSlopeSnippet(id: String, options: CachingOptions?): BaseRequest<SkiRunSnippet?> =
            loadIntern(id, DisplayOption.SNIPPET, OoiType.SKI_RUN, SkiRunSnippet::class.java, options)

    /**
     * Snippet list with null options.
     */
    override fun loadSlopeSnippets(ids: List<String>): PageableRequest<SkiRunSnippet?> =
            loadSlopeSnippets(ids, null)

    /**
     * Pages of SKI_RUN snippets, sized remotely by the SNIPPET block size.
     */
    override fun loadSlopeSnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<SkiRunSnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.SKI_RUN,
                            SkiRunSnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.SKI_RUN,
                        SkiRunSnippet::class.java,
                        options
                )
            }

    /**
     * Null options: the winter hiking track is loaded without an object cache.
     */
    override fun loadWinterHikingTrack(id: String): BaseRequest<WinterHikingTrack?> =
            loadWinterHikingTrack(id, null)

    /**
     * OoiType.WINTER_HIKING_TRACK with VERBOSE display, read as WinterHikingTrack.
     */
    override fun loadWinterHikingTrack(id: String, options: CachingOptions?): BaseRequest<WinterHikingTrack?> =
            loadIntern(
                    id,
                    DisplayOption.VERBOSE,
                    OoiType.WINTER_HIKING_TRACK,
                    WinterHikingTrack::class.java,
                    options
            )

    /**
     * Winter hiking track list with null options.
     */
    override fun loadWinterHikingTracks(ids: List<String>): PageableRequest<WinterHikingTrack?> =
            loadWinterHikingTracks(ids, null)

    /**
     * Winter hiking track pages. If the data source returns null instead of a request for a page,
     * that page is loaded entirely from the remote source.
     */
    override fun loadWinterHikingTracks(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<WinterHikingTrack?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.VERBOSE,
                            OoiType.WINTER_HIKING_TRACK,
                            WinterHikingTrack::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.VERBOSE,
                        OoiType.WINTER_HIKING_TRACK,
                        WinterHikingTrack::class.java,
                        options
                )
            }

    /**
     * Winter hiking track snippet with null options.
     */
    override fun loadWinterHikingTrackSnippet(id: String): BaseRequest<WinterHikingTrackSnippet?> =
            loadWinterHikingTrackSnippet(id, null)

    /**
     * SNIPPET display read into WinterHikingTrackSnippet.
     */
    override fun loadWinterHikingTrackSnippet(
            id: String,
            options: CachingOptions?
    ): BaseRequest<WinterHikingTrackSnippet?> =
            loadIntern(
                    id,
                    DisplayOption.SNIPPET,
                    OoiType.WINTER_HIKING_TRACK,
                    WinterHikingTrackSnippet::class.java,
                    options
            )

    /**
     * Winter hiking track snippet list with null options.
     */
    override fun loadWinterHikingTrackSnippets(ids: List<String>): PageableRequest<WinterHikingTrackSnippet?> =
            loadWinterHikingTrackSnippets(ids, null)

    /**
     * Winter hiking track snippet pages with the same type segment on every block.
     */
    override fun loadWinterHikingTrackSnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<WinterHikingTrackSnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.WINTER_HIKING_TRACK,
                            WinterHikingTrackSnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.WINTER_HIKING_TRACK,
                        WinterHikingTrackSnippet::class.java,
                        options
                )
            }

    /**
     * Null options: the team activity is loaded without an object cache.
     */
    override fun loadTeamActivity(id: String): BaseRequest<TeamActivity?> =
            loadTeamActivity(id, null)

    /**
     * OoiType.TEAM_ACTIVITY with VERBOSE display, read as TeamActivity.
     */
    override fun loadTeamActivity(
            id: String,
            options: CachingOptions?
    ): BaseRequest<TeamActivity?> =
            loadIntern(
                    id,
                    DisplayOption.VERBOSE,
                    OoiType.TEAM_ACTIVITY,
                    TeamActivity::class.java,
                    options
            )

    /**
     * Team activity list with null options.
     */
    override fun loadTeamActivities(ids: List<String>): PageableRequest<TeamActivity?> =
            loadTeamActivities(ids, null)

    /**
     * Team activity pages. IDs within a block are comma-joined into one path segment.
     */
    override fun loadTeamActivities(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<TeamActivity?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.VERBOSE,
                            OoiType.TEAM_ACTIVITY,
                            TeamActivity::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.VERBOSE,
                        OoiType.TEAM_ACTIVITY,
                        TeamActivity::class.java,
                        options
                )
            }

    /**
     * Team activity snippet with null options.
     */
    override fun loadTeamActivitySnippet(id: String): BaseRequest<TeamActivitySnippet?> =
            loadTeamActivitySnippet(id, null)

    /**
     * SNIPPET display read into TeamActivitySnippet.
     */
    override fun loadTeamActivitySnippet(
            id: String,
            options: CachingOptions?
    ): BaseRequest<TeamActivitySnippet?> =
            loadIntern(
                    id,
                    DisplayOption.SNIPPET,
                    OoiType.TEAM_ACTIVITY,
                    TeamActivitySnippet::class.java,
                    options
            )

    /**
     * Team activity snippet list with null options.
     */
    override fun loadTeamActivitySnippets(ids: List<String>): PageableRequest<TeamActivitySnippet?> =
            loadTeamActivitySnippets(ids, null)

    /**
     * Team activity snippet pages with identical arguments for the initial request and each
     * sublist.
     */
    override fun loadTeamActivitySnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<TeamActivitySnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.TEAM_ACTIVITY,
                            TeamActivitySnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.TEAM_ACTIVITY,
                        TeamActivitySnippet::class.java,
                        options
                )
            }

    /**
     * Null options: the document is loaded without an object cache.
     */
    override fun loadDocument(id: String): BaseRequest<Document?> =
            loadDocument(id, null)

    /**
     * OoiType.DOCUMENT with VERBOSE display, read as Document.
     */
    override fun loadDocument(id: String, options: CachingOptions?): BaseRequest<Document?> =
            loadIntern(id, DisplayOption.VERBOSE, OoiType.DOCUMENT, Document::class.java, options)

    /**
     * Document list with null options.
     */
    override fun loadDocuments(ids: List<String>): PageableRequest<Document?> =
            loadDocuments(ids, null)

    /**
     * Document pages. A data source that holds every requested document avoids all remote calls
     * for that page.
     */
    override fun loadDocuments(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<Document?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.VERBOSE,
                            OoiType.DOCUMENT,
                            Document::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.VERBOSE,
                        OoiType.DOCUMENT,
                        Document::class.java,
                        options
                )
            }

    /**
     * Document snippet with null options.
     */
    override fun loadDocumentSnippet(id: String): BaseRequest<DocumentSnippet?> =
            loadDocumentSnippet(id, null)

    /**
     * SNIPPET display read into DocumentSnippet.
     */
    override fun loadDocumentSnippet(
            id: String,
            options: CachingOptions?
    ): BaseRequest<DocumentSnippet?> =
            loadIntern(id, DisplayOption.SNIPPET, OoiType.DOCUMENT, DocumentSnippet::class.java, options)

    /**
     * Document snippet list with null options.
     */
    override fun loadDocumentSnippets(ids: List<String>): PageableRequest<DocumentSnippet?> =
            loadDocumentSnippets(ids, null)

    /**
     * Document snippet pages, using the DOCUMENT segment and the SNIPPET display value.
     */
    override fun loadDocumentSnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<DocumentSnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.DOCUMENT,
                            DocumentSnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.DOCUMENT,
                        DocumentSnippet::class.java,
                        options
                )
            }

    /**
     * Null options: the story is loaded without an object cache.
     */
    override fun loadStory(id: String): BaseRequest<Story?> =
            loadStory(id, null)

    /**
     * OoiType.STORY with VERBOSE display, read as Story.
     */
    override fun loadStory(id: String, options: CachingOptions?): BaseRequest<Story?> =
            loadIntern(id, DisplayOption.VERBOSE, OoiType.STORY, Story::class.java, options)

    /**
     * Story list with null options.
     */
    override fun loadStories(ids: List<String>): PageableRequest<Story?> =
            loadStories(ids, null)

    /**
     * Story pages. In the data-source route, the merged list follows the order of each page's ID
     * sublist.
     */
    override fun loadStories(ids: List<String>, options: CachingOptions?): PageableRequest<Story?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.VERBOSE,
                            OoiType.STORY,
                            Story::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.VERBOSE,
                        OoiType.STORY,
                        Story::class.java,
                        options
                )
            }

    /**
     * Story snippet with null options.
     */
    override fun loadStorySnippet(id: String): BaseRequest<StorySnippet?> =
            loadStorySnippet(id, null)

    /**
     * SNIPPET display read into StorySnippet.
     */
    override fun loadStorySnippet(id: String, options: CachingOptions?): BaseRequest<StorySnippet?> =
            loadIntern(id, DisplayOption.SNIPPET, OoiType.STORY, StorySnippet::class.java, options)

    /**
     * Story snippet list with null options.
     */
    override fun loadStorySnippets(ids: List<String>): PageableRequest<StorySnippet?> =
            loadStorySnippets(ids, null)

    /**
     * Story snippet pages with the same type, class and options throughout.
     */
    override fun loadStorySnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<StorySnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.STORY,
                            StorySnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.STORY,
                        StorySnippet::class.java,
                        options
                )
            }

    /**
     * Null options: the comment object is loaded without an object cache.
     */
    override fun loadComment(id: String): BaseRequest<Comment?> =
            loadComment(id, null)

    /**
     * OoiType.COMMENT with VERBOSE display, read as Comment.
     */
    override fun loadComment(id: String, options: CachingOptions?): BaseRequest<Comment?> =
            loadIntern(id, DisplayOption.VERBOSE, OoiType.COMMENT, Comment::class.java, options)

    /**
     * Comment list with null options.
     */
    override fun loadComments(ids: List<String>): PageableRequest<Comment?> =
            loadComments(ids, null)

    /**
     * Comment pages. Only purely numeric IDs are sent remotely, and the rest are skipped.
     */
    override fun loadComments(ids: List<String>, options: CachingOptions?): PageableRequest<Comment?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.VERBOSE,
                            OoiType.COMMENT,
                            Comment::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.VERBOSE,
                        OoiType.COMMENT,
                        Comment::class.java,
                        options
                )
            }

    /**
     * Comment snippet with null options.
     */
    override fun loadCommentSnippet(id: String): BaseRequest<CommentSnippet?> =
            loadCommentSnippet(id, null)

    /**
     * SNIPPET display read into CommentSnippet.
     */
    override fun loadCommentSnippet(
            id: String,
            options: CachingOptions?
    ): BaseRequest<CommentSnippet?> =
            loadIntern(id, DisplayOption.SNIPPET, OoiType.COMMENT, CommentSnippet::class.java, options)

    /**
     * Comment snippet list with null options.
     */
    override fun loadCommentSnippets(ids: List<String>): PageableRequest<CommentSnippet?> =
            loadCommentSnippets(ids, null)

    /**
     * Comment snippet pages built from the full-list request and a lambda with the same arguments.
     */
    override fun loadCommentSnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<CommentSnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.COMMENT,
                            CommentSnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.COMMENT,
                        CommentSnippet::class.java,
                        options
                )
            }

    /**
     * Null options: the challenge is loaded without an object cache.
     */
    override fun loadChallenge(id: String): BaseRequest<Challenge?> =
            loadChallenge(id, null)

    /**
     * OoiType.CHALLENGE with VERBOSE display, read as Challenge.
     */
    override fun loadChallenge(id: String, options: CachingOptions?): BaseRequest<Challenge?> =
            loadIntern(id, DisplayOption.VERBOSE, OoiType.CHALLENGE, Challenge::class.java, options)

    /**
     * Challenge list with null options.
     */
    override fun loadChallenges(ids: List<String>): PageableRequest<Challenge?> =
            loadChallenges(ids, null)

    /**
     * Challenge pages. Each block GET is added to the chain only after the previous block's
     * contents have been appended.
     */
    override fun loadChallenges(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<Challenge?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.VERBOSE,
                            OoiType.CHALLENGE,
                            Challenge::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.VERBOSE,
                        OoiType.CHALLENGE,
                        Challenge::class.java,
                        options
                )
            }

    /**
     * Challenge snippet with null options.
     */
    override fun loadChallengeSnippet(id: String): BaseRequest<ChallengeSnippet?> =
            loadChallengeSnippet(id, null)

    /**
     * SNIPPET display read into ChallengeSnippet.
     */
    override fun loadChallengeSnippet(
            id: String,
            options: CachingOptions?
    ): BaseRequest<ChallengeSnippet?> =
            loadIntern(
                    id,
                    DisplayOption.SNIPPET,
                    OoiType.CHALLENGE,
                    ChallengeSnippet::class.java,
                    options
            )

    /**
     * Challenge snippet list with null options.
     */
    override fun loadChallengeSnippets(ids: List<String>): PageableRequest<ChallengeSnippet?> =
            loadChallengeSnippets(ids, null)

    /**
     * Challenge snippet pages, using the CHALLENGE segment and the SNIPPET block size.
     */
    override fun loadChallengeSnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<ChallengeSnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.CHALLENGE,
                            ChallengeSnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.CHALLENGE,
                        ChallengeSnippet::class.java,
                        options
                )
            }

    /**
     * Null options: the social group is loaded without an object cache.
     */
    override fun loadSocialGroup(id: String): BaseRequest<SocialGroup?> =
            loadSocialGroup(id, null)

    /**
     * OoiType.SOCIAL_GROUP with VERBOSE display, read as SocialGroup.
     */
    override fun loadSocialGroup(id: String, options: CachingOptions?): BaseRequest<SocialGroup?> =
            loadIntern(
                    id,
                    DisplayOption.VERBOSE,
                    OoiType.SOCIAL_GROUP,
                    SocialGroup::class.java,
                    options
            )

    /**
     * Social group list with null options.
     */
    override fun loadSocialGroups(ids: List<String>): PageableRequest<SocialGroup?> =
            loadSocialGroups(ids, null)

    /**
     * Social group pages. A configured data source is consulted for each page before any remote
     * call is made.
     */
    override fun loadSocialGroups(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<SocialGroup?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.VERBOSE,
                            OoiType.SOCIAL_GROUP,
                            SocialGroup::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.VERBOSE,
                        OoiType.SOCIAL_GROUP,
                        SocialGroup::class.java,
                        options
                )
            }

    /**
     * Social group snippet with null options.
     */
    override fun loadSocialGroupSnippet(id: String): BaseRequest<SocialGroupSnippet?> =
            loadSocialGroupSnippet(id, null)

    /**
     * SNIPPET display read into SocialGroupSnippet.
     */
    override fun loadSocialGroupSnippet(
            id: String,
            options: CachingOptions?
    ): BaseRequest<SocialGroupSnippet?> =
            loadIntern(
                    id,
                    DisplayOption.SNIPPET,
                    OoiType.SOCIAL_GROUP,
                    SocialGroupSnippet::class.java,
                    options
            )

    /**
     * Social group snippet list with null options.
     */
    override fun loadSocialGroupSnippets(ids: List<String>): PageableRequest<SocialGroupSnippet?> =
            loadSocialGroupSnippets(ids, null)

    /**
     * Social group snippet pages with identical arguments for every sublist.
     */
    override fun loadSocialGroupSnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<SocialGroupSnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.SOCIAL_GROUP,
                            SocialGroupSnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.SOCIAL_GROUP,
                        SocialGroupSnippet::class.java,
                        options
                )
            }

    /**
     * Null options: the cross-country ski run is loaded without an object cache.
     */
    override fun loadCrossCountrySkiRun(id: String): BaseRequest<CrossCountrySkiRun?> =
            loadCrossCountrySkiRun(id, null)

    /**
     * OoiType.CROSS_COUNTRY_SKI_RUN with VERBOSE display, read as CrossCountrySkiRun.
     */
    override fun loadCrossCountrySkiRun(
            id: String,
            options: CachingOptions?
    ): BaseRequest<CrossCountrySkiRun?> =
            loadIntern(
                    id,
                    DisplayOption.VERBOSE,
                    OoiType.CROSS_COUNTRY_SKI_RUN,
                    CrossCountrySkiRun::class.java,
                    options
            )

    /**
     * Cross-country ski run list with null options.
     */
    override fun loadCrossCountrySkiRuns(ids: List<String>): PageableRequest<CrossCountrySkiRun?> =
            loadCrossCountrySkiRuns(ids, null)

    /**
     * Cross-country ski run pages. Objects missing from both the data source and the remote
     * response are dropped, not returned as null.
     */
    override fun loadCrossCountrySkiRuns(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<CrossCountrySkiRun?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.VERBOSE,
                            OoiType.CROSS_COUNTRY_SKI_RUN,
                            CrossCountrySkiRun::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.VERBOSE,
                        OoiType.CROSS_COUNTRY_SKI_RUN,
                        CrossCountrySkiRun::class.java,
                        options
                )
            }

    /**
     * Cross-country ski run snippet with null options.
     */
    override fun loadCrossCountrySkiRunSnippet(id: String): BaseRequest<CrossCountrySkiRunSnippet?> =
            loadCrossCountrySkiRunSnippet(id, null)

    /**
     * SNIPPET display read into CrossCountrySkiRunSnippet.
     */
    override fun loadCrossCountrySkiRunSnippet(
            id: String,
            options: CachingOptions?
    ): BaseRequest<CrossCountrySkiRunSnippet?> =
            loadIntern(
                    id,
                    DisplayOption.SNIPPET,
                    OoiType.CROSS_COUNTRY_SKI_RUN,
                    CrossCountrySkiRunSnippet::class.java,
                    options
            )

    /**
     * Cross-country ski run snippet list with null options.
     */
    override fun loadCrossCountrySkiRunSnippets(ids: List<String>): PageableRequest<CrossCountrySkiRunSnippet?> =
            loadCrossCountrySkiRunSnippets(ids, null)

    /**
     * Cross-country ski run snippet pages, with the same type segment on every request.
     */
    override fun loadCrossCountrySkiRunSnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<CrossCountrySkiRunSnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.CROSS_COUNTRY_SKI_RUN,
                            CrossCountrySkiRunSnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.CROSS_COUNTRY_SKI_RUN,
                        CrossCountrySkiRunSnippet::class.java,
                        options
                )
            }

    /**
     * Null options: the snowshoeing track is loaded without an object cache.
     */
    override fun loadSnowShoeingTrack(id: String): BaseRequest<SnowShoeingTrack?> =
            loadSnowShoeingTrack(id, null)

    /**
     * OoiType.SNOW_SHOEING_TRACK with VERBOSE display, read as SnowShoeingTrack.
     */
    override fun loadSnowShoeingTrack(
            id: String,
            options: CachingOptions?
    ): BaseRequest<SnowShoeingTrack?> =
            loadIntern(
                    id,
                    DisplayOption.VERBOSE,
                    OoiType.SNOW_SHOEING_TRACK,
                    SnowShoeingTrack::class.java,
                    options
            )

    /**
     * Snowshoeing track list with null options.
     */
    override fun loadSnowShoeingTracks(ids: List<String>): PageableRequest<SnowShoeingTrack?> =
            loadSnowShoeingTracks(ids, null)

    /**
     * Snowshoeing track pages. The full-list request is built when this method runs, and the pages
     * are built through the lambda.
     */
    override fun loadSnowShoeingTracks(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<SnowShoeingTrack?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.VERBOSE,
                            OoiType.SNOW_SHOEING_TRACK,
                            SnowShoeingTrack::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.VERBOSE,
                        OoiType.SNOW_SHOEING_TRACK,
                        SnowShoeingTrack::class.java,
                        options
                )
            }

    /**
     * Snowshoeing track snippet with null options.
     */
    override fun loadSnowShoeingTrackSnippet(id: String): BaseRequest<SnowShoeingTrackSnippet?> =
            loadSnowShoeingTrackSnippet(id, null)

    /**
     * SNIPPET display read into SnowShoeingTrackSnippet.
     */
    override fun loadSnowShoeingTrackSnippet(
            id: String,
            options: CachingOptions?
    ): BaseRequest<SnowShoeingTrackSnippet?> =
            loadIntern(
                    id,
                    DisplayOption.SNIPPET,
                    OoiType.SNOW_SHOEING_TRACK,
                    SnowShoeingTrackSnippet::class.java,
                    options
            )

    /**
     * Snowshoeing track snippet list with null options.
     */
    override fun loadSnowShoeingTrackSnippets(ids: List<String>): PageableRequest<SnowShoeingTrackSnippet?> =
            loadSnowShoeingTrackSnippets(ids, null)

    /**
     * Snowshoeing track snippet pages, using the SNIPPET display value in every block's query.
     */
    override fun loadSnowShoeingTrackSnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<SnowShoeingTrackSnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.SNOW_SHOEING_TRACK,
                            SnowShoeingTrackSnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.SNOW_SHOEING_TRACK,
                        SnowShoeingTrackSnippet::class.java,
                        options
                )
            }

    /**
     * Null options: the sledging track is loaded without an object cache.
     */
    override fun loadSledgingTrack(id: String): BaseRequest<SledgingTrack?> =
            loadSledgingTrack(id, null)

    /**
     * OoiType.SLEDGING_TRACK with VERBOSE display, read as SledgingTrack.
     */
    override fun loadSledgingTrack(id: String, options: CachingOptions?): BaseRequest<SledgingTrack?> =
            loadIntern(
                    id,
                    DisplayOption.VERBOSE,
                    OoiType.SLEDGING_TRACK,
                    SledgingTrack::class.java,
                    options
            )

    /**
     * Sledging track list with null options.
     */
    override fun loadSledgingTracks(ids: List<String>): PageableRequest<SledgingTrack?> =
            loadSledgingTracks(ids, null)

    /**
     * Sledging track pages. In the remote-only route, cached objects precede fetched ones within
     * each page.
     */
    override fun loadSledgingTracks(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<SledgingTrack?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.VERBOSE,
                            OoiType.SLEDGING_TRACK,
                            SledgingTrack::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.VERBOSE,
                        OoiType.SLEDGING_TRACK,
                        SledgingTrack::class.java,
                        options
                )
            }

    /**
     * Sledging track snippet with null options.
     */
    override fun loadSledgingTrackSnippet(id: String): BaseRequest<SledgingTrackSnippet?> =
            loadSledgingTrackSnippet(id, null)

    /**
     * SNIPPET display read into SledgingTrackSnippet.
     */
    override fun loadSledgingTrackSnippet(
            id: String,
            options: CachingOptions?
    ): BaseRequest<SledgingTrackSnippet?> =
            loadIntern(
                    id,
                    DisplayOption.SNIPPET,
                    OoiType.SLEDGING_TRACK,
                    SledgingTrackSnippet::class.java,
                    options
            )

    /**
     * Sledging track snippet list with null options.
     */
    override fun loadSledgingTrackSnippets(ids: List<String>): PageableRequest<SledgingTrackSnippet?> =
            loadSledgingTrackSnippets(ids, null)

    /**
     * Sledging track snippet pages with identical arguments for the initial request and each
     * sublist.
     */
    override fun loadSledgingTrackSnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<SledgingTrackSnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.SLEDGING_TRACK,
                            SledgingTrackSnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.SLEDGING_TRACK,
                        SledgingTrackSnippet::class.java,
                        options
                )
            }

    /**
     * Null options: the region is loaded without an object cache.
     */
    override fun loadRegion(id: String): BaseRequest<Region?> =
            loadRegion(id, null)

    /**
     * OoiType.REGION with VERBOSE display, read as Region.
     */
    override fun loadRegion(id: String, options: CachingOptions?): BaseRequest<Region?> =
            loadIntern(id, DisplayOption.VERBOSE, OoiType.REGION, Region::class.java, options)

    /**
     * Region list with null options.
     */
    override fun loadRegions(ids: List<String>): PageableRequest<Region?> =
            loadRegions(ids, null)

    /**
     * Region pages. IDs the object cache already answered are removed before blocks are formed.
     */
    override fun loadRegions(ids: List<String>, options: CachingOptions?): PageableRequest<Region?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.VERBOSE,
                            OoiType.REGION,
                            Region::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.VERBOSE,
                        OoiType.REGION,
                        Region::class.java,
                        options
                )
            }

    /**
     * Region snippet with null options.
     */
    override fun loadRegionSnippet(id: String): BaseRequest<RegionSnippet?> =
            loadRegionSnippet(id, null)

    /**
     * SNIPPET display read into RegionSnippet.
     */
    override fun loadRegionSnippet(id: String, options: CachingOptions?): BaseRequest<RegionSnippet?> =
            loadIntern(id, DisplayOption.SNIPPET, OoiType.REGION, RegionSnippet::class.java, options)

    /**
     * Region snippet list with null options.
     */
    override fun loadRegionSnippets(ids: List<String>): PageableRequest<RegionSnippet?> =
            loadRegionSnippets(ids, null)

    /**
     * Region snippet pages, using the REGION segment and the SNIPPET block size.
     */
    override fun loadRegionSnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<RegionSnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.REGION,
                            RegionSnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.REGION,
                        RegionSnippet::class.java,
                        options
                )
            }

    /**
     * Null options: the ski resort is loaded without an object cache.
     */
    override fun loadSkiResort(id: String): BaseRequest<SkiResort?> =
            loadSkiResort(id, null)

    /**
     * Uses OoiType.SKIRESORT with VERBOSE display and reads the result as SkiResort.
     */
    override fun loadSkiResort(id: String, options: CachingOptions?): BaseRequest<SkiResort?> =
            loadIntern(
                    id,
                    DisplayOption.VERBOSE,
                    OoiType.SKIRESORT,
                    SkiResort::class.java,
                    options
            )

    /**
     * Ski resort list with null options.
     */
    override fun loadSkiResorts(ids: List<String>): PageableRequest<SkiResort?> =
            loadSkiResorts(ids, null)

    /**
     * Ski resort pages. Each page goes through the data-source route or the remote route,
     * depending on the configuration at that moment.
     */
    override fun loadSkiResorts(ids: List<String>, options: CachingOptions?): PageableRequest<SkiResort?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.VERBOSE,
                            OoiType.SKIRESORT,
                            SkiResort::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.VERBOSE,
                        OoiType.SKIRESORT,
                        SkiResort::class.java,
                        options
                )
            }

    /**
     * Ski resort snippet with null options.
     */
    override fun loadSkiResortSnippet(id: String): BaseRequest<SkiResortSnippet?> =
            loadSkiResortSnippet(id, null)

    /**
     * SNIPPET display of SKIRESORT content, read into SkiResortSnippet.
     */
    override fun loadSkiResortSnippet(
            id: String,
            options: CachingOptions?
    ): BaseRequest<SkiResortSnippet?> =
            loadIntern(
                    id,
                    DisplayOption.SNIPPET,
                    OoiType.SKIRESORT,
                    SkiResortSnippet::class.java,
                    options
            )

    /**
     * Ski resort snippet list with null options.
     */
    override fun loadSkiResortSnippets(ids: List<String>): PageableRequest<SkiResortSnippet?> =
            loadSkiResortSnippets(ids, null)

    /**
     * Ski resort snippet pages with the same type, class and options throughout.
     */
    override fun loadSkiResortSnippets(
            ids: List<String>,
            options: CachingOptions?
    ): PageableRequest<SkiResortSnippet?> =
            createPagerRequest(
                    ids,
                    loadIntern(
                            ids,
                            DisplayOption.SNIPPET,
                            OoiType.SKIRESORT,
                            SkiResortSnippet::class.java,
                            options
                    )
            ) { paged ->
                loadIntern(
                        paged,
                        DisplayOption.SNIPPET,
                        OoiType.SKIRESORT,
                        SkiResortSnippet::class.java,
                        options
                )
            }

    /**
     * The remote loader, made an inner class so it can use ContentsApi's createRequest,
     * createHttpGet and getBaseUriBuilder. loadIntern calls it directly and also hands it to the
     * configured data source as the loader to delegate to. Within this class, this is where every
     * HTTP request for contents is built.
     */
    internal inner class RemoteDataSource : ContentsModule.DataSource {
        /**
         * Combines the object cache with HTTP requests. It takes what the cache holds, then
         * fetches only the missing, numeric IDs in blocks, appending each block's contents to the
         * list. The result is not reordered: cached objects come first, then each block's objects
         * in block order. Null options, or options without an object cache, start from an empty
         * list, so every numeric ID is fetched.
         */
        override fun <T : OoiSnippet> load(
                dataSource: ContentsModule.DataSource?,
                ids: List<String>,
                displayOption: DisplayOption,
                type: OoiType?,
                classType: Class<T>,
                options: CachingOptions?
        ): BaseRequest<List<T?>> {
            // Whatever the object cache already holds is used first
            val cachedRequest = options?.objectCache?.let { objectCache ->
                createBlockRequest {
                    // The cache lookup runs as a request step via createBlockRequest and receives
                    // all requested IDs, including any that prepareIdListBlocks would later
                    // discard.
                    objectCache.load(ids, displayOption, options)
                }
            } ?: RequestFactory.createResultRequest(emptyList<T>())

            // Everything after the cache lookup is chained on its result, so the HTTP requests are
            // built only once the cached contents are known.
            return cachedRequest.chainOptional { cachedContents ->
                // Only the IDs missing from the cache are requested, one request per block
                val missingIds = CollectionUtils.subtraction(
                        ids,
                        CollectionUtils.asIdSet(cachedContents.orEmpty()),
                        true
                )

                // Folds from a request that already holds the cached objects, and each block
                // chains one more GET onto the previous step. Example: the cache holds 2 of 8 IDs
                // and the block size is 3, so the six remaining IDs form blocks of 3 and 3. Two
                // GETs follow, and the final list is the 2 cached objects, then block one's
                // contents, then block two's. If no blocks come back, the cached list is returned
                // as is.
                prepareIdListBlocks(missingIds.toList(), displayOption)
                        .fold(RequestFactory.createResultRequest(cachedContents.orEmpty())) { request, block ->
                            request.chainOptional { loadedContents ->
                                this@ContentsApi.createRequest(
                                        createOoisRequest(block.joinToString(","), displayOption, type),
                                        ResponseContentAnswerTypeReference(classType),
                                        options
                                )
                                        .transform { response ->
                                            loadedContents.orEmpty() + response?.contents.orEmpty()
                                        }
                            }
                        }
            }
        }

        /**
         * Drops IDs that are not purely digits, then splits the rest into blocks. The block size
         * comes from Constants.ooiRequestBlockSize for the given display option, so snippet and
         * verbose loads can batch differently.
         */
        fun prepareIdListBlocks(ids: List<String>, option: DisplayOption): List<List<String>> {
            // Discard IDs which don't look like IDs at all:
            val idRegex = "[0-9]+".toRegex()
            // matches requires the whole string to be digits: "123" is kept, while "12a", "-5" and
            // " 7" are dropped and are never requested.
            val filteredIds = ids.filter { it.matches(idRegex) }

            // The order of IDs is kept, so blocks and their responses follow the filtered request
            // order.
            return CollectionUtils.splitBy(filteredIds, Constants.ooiRequestBlockSize(option))
        }

        /**
         * Returns null, so this remote source offers no related-contents data source.
         */
        override fun getRelatedDataSource(): ContentsRelatedModule.DataSource? =
            null

        /**
         * Builds the GET for one block. Despite its name, id holds the block's IDs joined with
         * commas, for example "5,9". The path is contents, an optional type segment, then that
         * joined string, and the display option's raw value goes into the display query parameter.
         */
        fun createOoisRequest(id: String, option: DisplayOption, type: OoiType?): Request =
                createHttpGet(
                        getBaseUriBuilder()
                                .appendPath("contents")
                                .also {
                                    // The type's raw value is added as a path segment only when a
                                    // type was given; untyped loads go straight from "contents" to
                                    // the IDs.
                                    if (type != null) it.appendPath(type.mRawValue)
                                }
                                .appendPath(id)
                                .appendQueryParameter("display", option.rawValue)
                )
    }

}
