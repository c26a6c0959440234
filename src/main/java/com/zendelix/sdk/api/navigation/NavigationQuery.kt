/*
 * Holds the navigation request parameters as named raw values on top of GetQuery, and is built
 * only through its Builder. Each typed getter reads its value back by the enum's rawValue key and
 * applies a default or a null-mapping. NavigationApi appends these parameters to the request URI.
 */
package com.zendelix.sdk.api.navigation

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.api.filter.FilterQuery.QuantityFormat
import com.zendelix.sdk.modules.RoutingModule.RoutingSource

class NavigationQuery private constructor(builder: Builder) : GetQuery(builder) {

    /**
     * rawValue is the parameter key that both the builder and the getters use; renaming it changes
     * what is sent.
     */
    enum class ParameterName constructor(val rawValue: String) {

        QUANTITY_FORMAT("qFormat"),

        /**
         * The profile to use.
         */
        PROFILE("profile"),

        SPEED("speed"),

        SKIP_SNAP_TO_NETWORK("skipSnapToNetwork"),

        REVERSE("reverse"),

        /**
         * One or more datasources to use.
         */
        SOURCES("sources"),

        /**
         * Fallback language used if the requested language is not supported.
         */
        FALLBACK_LANGUAGE_CODE("fallbackLanguageCode"),

        ENABLE_MANUAL_SEGMENTS("enableManualSegments");

    }

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    val sources: Set<RoutingSource>?
        get() = getTypedValuesSet(ParameterName.SOURCES.rawValue) { RoutingSource.from(it) }?.filterNotNull()?.toSet()

    val quantityFormat: QuantityFormat
        get() = QuantityFormat.from(getStringValue(ParameterName.QUANTITY_FORMAT.rawValue))

    val profile: String?
        get() = getStringValue(ParameterName.PROFILE.rawValue)

    val speed: Double?
        get() = getDoubleValue(ParameterName.SPEED.rawValue, Double.NaN).takeIf { !it.isNaN() }

    val skipSnapToNetwork: Boolean
        get() = getBoolean(ParameterName.SKIP_SNAP_TO_NETWORK.rawValue, false)

    val reverse: Boolean
        get() = getBoolean(ParameterName.REVERSE.rawValue, false)

    val enableManualSegments: Boolean
        get() = getBoolean(ParameterName.ENABLE_MANUAL_SEGMENTS.rawValue)

    val fallbackLanguageCode: String?
        get() = getStringValue(ParameterName.FALLBACK_LANGUAGE_CODE.rawValue)

    class Builder : GetQueryBuilder<Builder, NavigationQuery> {

        constructor() : super()

        constructor(query: NavigationQuery) : super(query)

        fun sources(vararg sources: RoutingSource): Builder {
            // Duplicates among the varargs collapse when they are turned into a set.
            return sources(sources.toSet())
        }

        fun sources(sources: Set<RoutingSource>?): Builder {
            // Each source is stored by its mRawValue, which the sources getter maps back through
            // RoutingSource.from.
            return set(ParameterName.SOURCES.rawValue, sources?.filterNotNull(), RoutingSource::mRawValue)
        }

        /**
         * Helper for single source
         */
        fun source(source: RoutingSource): Builder {
            return sources(setOf(source))
        }

        fun quantityFormat(quantityFormat: QuantityFormat): Builder {
            return set(ParameterName.QUANTITY_FORMAT.rawValue, quantityFormat.mRawValue)
        }

        /**
         * The profile to use.
         */
        fun profile(profile: String?): Builder {
            return set(ParameterName.PROFILE.rawValue, profile)
        }

        fun speed(speed: Double?): Builder {
            // A null speed removes the parameter instead of storing a value, which keeps the speed
            // getter returning null.
            return speed?.let { set(ParameterName.SPEED.rawValue, it) } ?: remove(ParameterName.SPEED.rawValue)
        }

        fun skipSnapToNetwork(skipSnapToNetwork: Boolean): Builder {
            return set(ParameterName.SKIP_SNAP_TO_NETWORK.rawValue, skipSnapToNetwork)
        }

        fun reverse(reverse: Boolean): Builder {
            return set(ParameterName.REVERSE.rawValue, reverse)
        }

        fun enableManualSegments(enableManualSegments: Boolean): Builder {
            return set(ParameterName.ENABLE_MANUAL_SEGMENTS.rawValue, enableManualSegments)
        }

        fun fallbackLanguageCode(fallbackLanguageCode: String?): Builder {
            return set(ParameterName.FALLBACK_LANGUAGE_CODE.rawValue, fallbackLanguageCode)
        }

        override fun build(): NavigationQuery {
            return NavigationQuery(this)
        }

        // Returns this builder so the generic base builder's chained setters keep returning the
        // concrete Builder type.
        override fun self(): Builder {
            return this
        }
    }

    companion object {

        @JvmStatic
        fun builder(): Builder {
            return Builder()
        }
    }
}
