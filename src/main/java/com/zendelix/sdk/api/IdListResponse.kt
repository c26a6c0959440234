package com.zendelix.sdk.api

/**
 * A block of content ids from a list request: the ids from [startIndex] on, of [totalCount] ids
 * in all, [remaining] of them after this block.
 */
public interface IdListResponse {
    public val ids: List<String>
    public val totalCount: Int
    public val startIndex: Int
    public val remaining: Int
    public val errors: List<BaseAnswer.Error>?
    public val contextData: Map<String, Any?>?

    /** A block of [count] ids from [startIndex] on, of [totalCount] ids in all. */
    public class Simple(
        override val ids: List<String>,
        override val startIndex: Int,
        public val count: Int,
        override val totalCount: Int,
    ) : IdListResponse {
        override val remaining: Int get() = maxOf(0, totalCount - startIndex - ids.size)
        override val errors: List<BaseAnswer.Error>? get() = null
        override val contextData: Map<String, Any?>? get() = null

        public companion object {
            /** The whole list as one block. */
            @JvmStatic
            public fun create(ids: List<String>): Simple = Simple(ids, 0, ids.size, ids.size)
        }
    }
}
