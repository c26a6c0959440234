package com.zendelix.sdk.api.contents

/** How much of a content object the server sends: the `display` query parameter. */
public enum class DisplayOption(public val rawValue: String) {
    SNIPPET("snippet"),
    VERBOSE("verbose")
}
