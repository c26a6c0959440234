/*
 * Stores SDK objects in an Android Bundle as strings and reads them back. put writes a GetQuery as
 * its query string and any other value as JSON from the shared Jackson mapper. The get methods
 * read the string back with the same mapper, each passing a TypeReference for its exact type.
 * getSuggestQuery is the one reader that parses a query string instead of JSON. The typed put
 * helpers only delegate to put, fixing the parameter type for Java callers.
 */
package com.zendelix.sdk.utils

import android.os.Bundle
import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.geojson.edit.TourPathSummary
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.RatingDetails
import com.zendelix.sdk.objects.ooi.RatingInfo
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.TeamActivityParticipant
import com.zendelix.sdk.objects.ooi.TourClientEdit
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.platformdata.PlatformDataObject

/**
 * Keeps SDK objects in a [Bundle] as JSON strings (queries as their query string) and reads them
 * back; an absent or unreadable entry reads as null.
 */
public object BundleUtils {

    @JvmStatic
    public fun put(bundle: Bundle, key: String, value: Any?): Bundle {
        // A null value stores null under the key, so a later get returns null for it. A GetQuery
        // is written with asQueryString() instead of JSON; everything else goes through
        // writeValueAsString, and any exception it throws is not caught here.
        bundle.putString(key, value?.let { if (it is GetQuery) it.asQueryString() else ObjectMappers.getSharedMapper().writeValueAsString(it) })
        // Returns the same bundle so calls can be chained.
        return bundle
    }

    /**
     * Same as put; the List parameter type only narrows what Java callers can pass.
     */
    @JvmStatic public fun putCategories(bundle: Bundle, key: String, value: List<Category>?): Bundle = put(bundle, key, value)
    @JvmStatic public fun putCoordinatesItems(bundle: Bundle, key: String, value: List<CoordinatesItem>?): Bundle = put(bundle, key, value)
    @JvmStatic public fun putDocuments(bundle: Bundle, key: String, value: List<Document>?): Bundle = put(bundle, key, value)
    @JvmStatic public fun putRelatedOois(bundle: Bundle, key: String, value: List<RelatedOoi>?): Bundle = put(bundle, key, value)
    @JvmStatic public fun putTeamActivityParticipants(bundle: Bundle, key: String, value: List<TeamActivityParticipant>?): Bundle = put(bundle, key, value)

    /**
     * Returns null for a null bundle and for a missing key, because getString then gives null. A
     * string the mapper cannot read as type is caught, its stack trace is printed and null is
     * returned, so callers cannot tell an unreadable entry from a missing one.
     */
    private fun <T> get(bundle: Bundle?, key: String, type: TypeReference<T>): T? = try {
        bundle?.getString(key)?.let { ObjectMappers.getSharedMapper().readValue(it, type) }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    @JvmStatic public fun getApiLocation(bundle: Bundle?, key: String): ApiLocation? = get(bundle, key, object : TypeReference<ApiLocation>() {})
    @JvmStatic public fun getBoundingBox(bundle: Bundle?, key: String): BoundingBox? = get(bundle, key, object : TypeReference<BoundingBox>() {})
    /**
     * The anonymous TypeReference subclass keeps the full generic type List<Category>, which
     * erasure would otherwise lose, so Jackson builds Category elements rather than plain maps.
     */
    @JvmStatic public fun getCategories(bundle: Bundle?, key: String): List<Category>? = get(bundle, key, object : TypeReference<List<Category>>() {})
    @JvmStatic public fun getCoordinatesItems(bundle: Bundle?, key: String): List<CoordinatesItem>? = get(bundle, key, object : TypeReference<List<CoordinatesItem>>() {})
    @JvmStatic public fun getDocument(bundle: Bundle?, key: String): Document? = get(bundle, key, object : TypeReference<Document>() {})
    @JvmStatic public fun getDocuments(bundle: Bundle?, key: String): List<Document>? = get(bundle, key, object : TypeReference<List<Document>>() {})
    @JvmStatic public fun getImage(bundle: Bundle?, key: String): Image? = get(bundle, key, object : TypeReference<Image>() {})
    @JvmStatic public fun getImages(bundle: Bundle?, key: String): List<Image>? = get(bundle, key, object : TypeReference<List<Image>>() {})
    @JvmStatic public fun getMetrics(bundle: Bundle?, key: String): Metrics? = get(bundle, key, object : TypeReference<Metrics>() {})
    @JvmStatic public fun getOoiSnippet(bundle: Bundle?, key: String): OoiSnippet? = get(bundle, key, object : TypeReference<OoiSnippet>() {})
    @JvmStatic public fun getPlatformDataObject(bundle: Bundle?, key: String): PlatformDataObject? = get(bundle, key, object : TypeReference<PlatformDataObject>() {})
    @JvmStatic public fun getRatingDetails(bundle: Bundle?, key: String): RatingDetails? = get(bundle, key, object : TypeReference<RatingDetails>() {})
    @JvmStatic public fun getRatingInfo(bundle: Bundle?, key: String): RatingInfo? = get(bundle, key, object : TypeReference<RatingInfo>() {})
    @JvmStatic public fun getRelatedOoi(bundle: Bundle?, key: String): RelatedOoi? = get(bundle, key, object : TypeReference<RelatedOoi>() {})
    @JvmStatic public fun getRelatedOois(bundle: Bundle?, key: String): List<RelatedOoi>? = get(bundle, key, object : TypeReference<List<RelatedOoi>>() {})
    @JvmStatic public fun getTeamActivityParticipants(bundle: Bundle?, key: String): List<TeamActivityParticipant>? = get(bundle, key, object : TypeReference<List<TeamActivityParticipant>>() {})
    @JvmStatic public fun getTourClientEdit(bundle: Bundle?, key: String): TourClientEdit? = get(bundle, key, object : TypeReference<TourClientEdit>() {})
    @JvmStatic public fun getTourPathSummary(bundle: Bundle?, key: String): TourPathSummary? = get(bundle, key, object : TypeReference<TourPathSummary>() {})

    /**
     * Reads the stored string as a query string through SuggestQuery's builder rather than through
     * the JSON mapper. Unlike get, this call is not inside a try, so an exception from fillFrom or
     * build reaches the caller.
     */
    @JvmStatic
    public fun getSuggestQuery(bundle: Bundle?, key: String): SuggestQuery? =
        bundle?.getString(key)?.let { SuggestQuery.builder().fillFrom(it).build() }
}
