package com.zendelix.sdk.objects;

/**
 * An object with an id.
 */
public interface Identifiable {

    String getId();
}
