/*
 * Immutable holder for the uri that a pluggable loader uses, created through Builder.
 */
package com.zendelix.sdk.utils.glide

/**
 * Contains meta-data to load a bitmap with a [PluggableBitmapCreatorFactory.PluggableBitmapLoader].
 */
public class PluggableBitmapData private constructor(builder: Builder) {

    public val uri: String? = builder.uri

    /**
     * Seeds a builder with this instance's uri, so a changed copy can be built while this instance
     * stays unchanged.
     */
    public fun newBuilder(): Builder =
        Builder(this)

    @Suppress("unused")
    public class Builder {

        public var uri: String? = null
            private set

        public constructor()

        public constructor(copy: PluggableBitmapData) : this() {
            uri = copy.uri
        }

        public fun uri(uri: String?): Builder = apply {
            this.uri = uri
        }

        public fun build(): PluggableBitmapData =
            PluggableBitmapData(this)

    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()
    }

}
