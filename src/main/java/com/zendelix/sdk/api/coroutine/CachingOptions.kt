package com.zendelix.sdk.api.coroutine

import com.zendelix.sdk.ObjectCache
import okhttp3.Request

/**
 * Caching options for server requests.
 */
class CachingOptions private constructor(builder: Builder) {

    /**
     * Used in conjunction with the policy.
     *
     * See [CachingOptions.Policy.UPDATE] /[CachingOptions.Policy.UPDATE_BACKGROUND]
     *
     * The maximum staleness of a cached version in seconds (given to the server).
     * A value of -1 means that no max stale is set.
     */
    val maxStale: Int

    /**
     * Caching policy.
     *
     * See [Policy.UPDATE], [Policy.UPDATE_BACKGROUND],
     * [Policy.USE_CACHED_VALUE] and [Policy.DONT_CACHE]
     */
    val policy: Policy

    /**
     * An callback that is will be called upon background updates and if the caching policy is [Policy.UPDATE]
     */
    val updateCallback: UpdateCallback?

    /**
     * An optional tag.
     */
    val tag: String?

    /**
     * If set to `true` existing, stale data will be returned as a success if no new data could be fetched from the server
     */
    val allowStaleDataBeforeFailing: Boolean

    /**
     * An optional object cache to use.
     */
    val objectCache: ObjectCache?

    init {
        // Every field is copied from the builder here, so later changes to the builder do not
        // affect this instance.
        this.maxStale = builder.maxStale
        this.policy = builder.policy
        this.allowStaleDataBeforeFailing = builder.allowStaleDataBeforeFailing
        this.updateCallback = builder.updateCallback
        this.tag = builder.tag
        this.objectCache = builder.objectCache
    }

    /**
     * The builder holds the same callback and object cache references, not copies of them.
     */
    fun newBuilder(): Builder = Builder(this)

    /**
     * The way caching is done
     */
    enum class Policy {
        /**
         * Try to get a cached value but enforce an update if older than defined by `maxStale`
         */
        UPDATE,

        /**
         * Try to get a cached value. If the value is older than defined in `maxStale` it is returned. Additionally
         * a background update is initiated.
         */
        UPDATE_BACKGROUND,

        /**
         * Try to get a cached value of arbitrary age.
         */
        USE_CACHED_VALUE,

        /**
         * Do not return a cached value but fetch it from the server.
         */
        DONT_CACHE
    }

    /**
     * The result of a completed stale data update
     */
    enum class UpdateResult {
        /**
         * There are fresh data on the server that were just put into the cache.
         */
        UPDATED,

        /**
         * There were no changes on the server side. The current state of the cache is still valid.
         */
        NOT_MODIFIED
    }

    /**
     * CachingInterceptor calls this on the main dispatcher, never on the thread that ran the
     * request.
     */
    interface UpdateCallback {
        fun onUpdate(updateResult: UpdateResult, request: Request)
    }

    /**
     * Builder for [CachingOptions] objects.
     */
    class Builder internal constructor() {

        /**
         * The defaults are no max stale, the UPDATE policy, and stale data allowed.
         */
        var maxStale = -1

        var policy = Policy.UPDATE

        var allowStaleDataBeforeFailing = true

        var updateCallback: UpdateCallback? = null

        var tag: String? = null

        var objectCache: ObjectCache? = null

        /**
         * This is used by newBuilder, for example to derive the background-update options from a
         * request's own options.
         */
        internal constructor(copy: CachingOptions) : this() {
            this.maxStale = copy.maxStale
            this.policy = copy.policy
            this.updateCallback = copy.updateCallback
            this.tag = copy.tag
            this.allowStaleDataBeforeFailing = copy.allowStaleDataBeforeFailing
            this.objectCache = copy.objectCache
        }

        /**
         * @see CachingOptions.maxStale
         */
        fun maxStale(maxStaleSeconds: Int): Builder {
            // The value is not checked. The interceptor treats any value other than -1 as a
            // max-stale limit in seconds.
            maxStale = maxStaleSeconds
            return this
        }

        /**
         * @see CachingOptions.Policy
         */
        fun policy(policy: Policy): Builder {
            this.policy = policy
            return this
        }

        /**
         * Optional callback to get informed about silent cache updates
         */
        fun updateCallback(updateCallback: UpdateCallback?): Builder {
            this.updateCallback = updateCallback
            return this
        }

        /**
         * Optional tag, see [CachingOptions.tag].
         */
        fun tag(tag: String?): Builder {
            this.tag = tag
            return this
        }

        /*
         * Stale data returned from the cache are normally acceptable. If the value is set to `false` no stale data
         * will be returned and the request will fail with a {@link java.io.IOException} instead. It defaults to `true`.
         */
        fun allowStaleDataBeforeFailing(allowStaleDataBeforeFailing: Boolean): Builder {
            this.allowStaleDataBeforeFailing = allowStaleDataBeforeFailing
            return this
        }

        /**
         * Set an object cache that will be used for this request.
         */
        fun objectCache(objectCache: ObjectCache?): Builder {
            this.objectCache = objectCache
            return this
        }

        /**
         * Each call takes a snapshot of the current fields, so one builder can produce several
         * independent instances.
         */
        fun build(): CachingOptions = CachingOptions(this)
    }

    companion object {

        /**
         * Lets Java callers write CachingOptions.builder().
         */
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
