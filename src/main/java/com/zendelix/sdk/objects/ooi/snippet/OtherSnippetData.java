/*
 * Marks the data classes an OtherSnippet can carry and chooses among them by the "type" member,
 * returning null for a name not listed. With EXISTING_PROPERTY, Jackson writes no type id itself,
 * so each class's getType() is what puts "type" into its JSON.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.NoClass;

/**
 * The data of an {@link OtherSnippet}. Its "type" property picks the class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", defaultImpl = NoClass.class)
@JsonSubTypes({
        @JsonSubTypes.Type(name = "waypoint", value = WaypointSnippetData.class),
        @JsonSubTypes.Type(name = "location", value = LocationSnippetData.class),
        @JsonSubTypes.Type(name = "offlineMap", value = OfflineMapSnippetData.class),
        @JsonSubTypes.Type(name = "buddyBeacon", value = PelvaNixSnippetData.class),
        @JsonSubTypes.Type(name = "segment", value = SegmentSnippetData.class),
        @JsonSubTypes.Type(name = "segmentPoint", value = SegmentPointSnippetData.class),
        @JsonSubTypes.Type(name = "crossing", value = CrossingSnippetData.class),
})
public interface OtherSnippetData {

    // The enum's JSON names equal the subtype names above. So a data class whose getType()
    // returns, say, LOCATION serializes "location" and reads back as the same class.
    enum Type {
        @JsonProperty("waypoint") WAYPOINT,
        @JsonProperty("location") LOCATION,
        @JsonProperty("offlineMap") OFFLINE_MAP,
        @JsonProperty("buddyBeacon") BUDDY_BEACON,
        @JsonProperty("segment") SEGMENT,
        @JsonProperty("segmentPoint") SEGMENT_POINT,
        @JsonProperty("crossing") CROSSING
    }

    Type getType();
}
