/*
 * Converts OOI objects to and from the ObjectNode form used for local storage. Two mappers are
 * copied from the shared ones, and mixins swap in custom serializers and deserializers for Tour
 * and Track. Before writing, those serializers take the path, and for Track also the raw GeoJSON,
 * out of the object and store each as a JSON string in a field named local_db_field_<key>. On
 * reading, the deserializers remove those string fields, parse them back, and put the results
 * under a plain key before the normal conversion. fromJson() chooses between the plain and the
 * validating mapper.
 */
package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class DbJson
{
    private static final String KEY_RAW_GEO_JSON = "rawGeoJson";
    private static final String KEY_TRACK = "track";
    private static final String KEY_PATH = "path";

    /**
     * Formatted with Locale.ENGLISH; for example, "track" gives "local_db_field_track".
     */
    private static final String LOCAL_DB_FIELD_TEMPLATE = "local_db_field_%s";
    private final ObjectMapper mMapper;
    private final ObjectMapper mValidatingMapper;

    public DbJson()
    {
        // copy() leaves the shared mapper unchanged, so the mixins below affect only this
        // instance's conversions.
        mMapper = ObjectMappers.getSharedMapper().copy();
        mMapper.addMixIn(Tour.class, TourMixin.class);
        mMapper.addMixIn(Track.class, TrackMixin.class);

        mValidatingMapper = ObjectMappers.getSharedValidatingMapper().copy();
        mValidatingMapper.addMixIn(Tour.class, ValidatingTourMixin.class);
        mValidatingMapper.addMixIn(Track.class, ValidatingTrackMixin.class);
    }

    public List<ObjectNode> asJsons(List<? extends OoiDetailed> ooiDetailedList)
    {
        List<ObjectNode> jsons = new ArrayList<>();
        for (OoiDetailed ooiDetailed : ooiDetailedList) {
            jsons.add(asJson(ooiDetailed));
        }
        return jsons;
    }

    /**
     * Uses the shared mapper, not mMapper, so snippets are converted without the Tour and Track
     * mixins. The list overload does the same.
     */
    public ObjectNode asSnippetJson(OoiDetailed ooiDetailed)
    {
        OoiSnippet snippet = ooiDetailed.asSnippet();
        return ObjectMappers.getSharedMapper().convertValue(snippet, ObjectNode.class);
    }

    public <T> T fromJson(ObjectNode json, Class<T> type)
    {
        return fromJson(json, type, false);
    }

    public <T> T fromJson(ObjectNode json, Class<T> type, boolean validating)
    {
        // validating=true converts with the mapper whose Tour and Track deserializers build
        // through the shared validating mapper.
        return (validating ? mValidatingMapper : mMapper).convertValue(json, type);
    }

    public List<ObjectNode> asSnippetJson(List<? extends OoiDetailed> ooiDetailedList)
    {
        List<OoiSnippet> snippets = new ArrayList<>();
        for (OoiDetailed ooiDetailed : ooiDetailedList) {
            snippets.add(ooiDetailed.asSnippet());
        }
        return ObjectMappers.getSharedMapper().convertValue(snippets, new TypeReference<List<ObjectNode>>() {});
    }

    /**
     * Goes through mMapper, so a Tour or Track is written with its path, and for Track its raw
     * GeoJSON, moved into local_db_field_* string fields.
     */
    public ObjectNode asJson(Object object)
    {
        return mMapper.convertValue(object, ObjectNode.class);
    }

    /**
     * Both Tour mixins use the same serializer. They differ only in whether the deserializer
     * builds the final Tour with the validating mapper.
     */
    @JsonDeserialize(using = DbJsonTourDeserializer.class)
    @JsonSerialize(using = DbJsonTourSerializer.class)
    public static class TourMixin
    {
        private TourMixin()
        {
        }
    }

    @JsonDeserialize(using = DbJsonValidatingTourDeserializer.class)
    @JsonSerialize(using = DbJsonTourSerializer.class)
    public static class ValidatingTourMixin
    {
        private ValidatingTourMixin()
        {
        }
    }

    public static class DbJsonTourSerializer
        extends StdSerializer<Tour>
    {
        private ObjectMapper mWrappedMapper;

        public DbJsonTourSerializer()
        {
            super(Tour.class);
            // The shared mapper has none of the mixins added in DbJson, so using it below does not
            // call this serializer again.
            mWrappedMapper = ObjectMappers.getSharedMapper();
        }

        @Override
        public void serialize(Tour value, JsonGenerator gen, SerializerProvider provider) throws IOException
        {
            String tourPathJson;

            // Store the path as a JSON string in a local db field:
            TourPath tourPath = value.getPath();
            if (tourPath != null) {
                try {
                    // If writing fails, the local field is stored as null and the path is lost
                    // from the output.
                    tourPathJson = mWrappedMapper.writeValueAsString(tourPath);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                    tourPathJson = null;
                }
            }
            else {
                tourPathJson = null;
            }

            // Rebuilds the Tour with no path and the path JSON in local_db_field_track. Without
            // this step the path would be written in its normal nested form.
            value = value.newBuilder()
                .path(null)
                .set(String.format(Locale.ENGLISH, LOCAL_DB_FIELD_TEMPLATE, KEY_TRACK), tourPathJson)
                .build();

            gen.writeObject(mWrappedMapper.convertValue(value, ObjectNode.class));
        }

        @Override
        public void serializeWithType(Tour value, JsonGenerator g, SerializerProvider provider, TypeSerializer typeSer) throws IOException
        {
            // Ignores the TypeSerializer and writes the plain object, so this route adds no type
            // id.
            serialize(value, g, provider);
        }
    }

    public static class DbJsonTourDeserializer
        extends BaseDbJsonTourDeserializer
    {
        public DbJsonTourDeserializer()
        {
            super(false);
        }
    }

    public static class DbJsonValidatingTourDeserializer
        extends BaseDbJsonTourDeserializer
    {
        public DbJsonValidatingTourDeserializer()
        {
            super(true);
        }
    }

    public static abstract class BaseDbJsonTourDeserializer
        extends StdDeserializer<Tour>
    {
        private ObjectMapper mWrappedMapper;

        public BaseDbJsonTourDeserializer(boolean isValidating)
        {
            super(Tour.class);
            mWrappedMapper = isValidating ? ObjectMappers.getSharedValidatingMapper() : ObjectMappers.getSharedMapper();
        }

        @Override
        public Tour deserialize(JsonParser p, DeserializationContext ctxt) throws IOException
        {
            // Reads the whole value as a tree so the local field can be removed before conversion.
            // A non-object value yields null.
            JsonNode node = p.getCodec().readTree(p);
            Tour tour = null;
            if (node.isObject()) {
                ObjectNode tourObject = (ObjectNode) node;
                TourPath tourPath;

                // DB QUERY CONVERSION BACK TO OBJECT:
                // Remove string from encoding, and convert it back to object.
                JsonNode trackLocalDbNode = tourObject.remove(String.format(Locale.ENGLISH, LOCAL_DB_FIELD_TEMPLATE, KEY_TRACK));
                if (trackLocalDbNode != null && trackLocalDbNode.isTextual()) {
                    try {
                        // The stored string is always parsed with the validating mapper, whatever
                        // isValidating was. On failure, null is stored under the key.
                        tourPath = ObjectMappers.getSharedValidatingMapper().readValue(trackLocalDbNode.textValue(), TourPath.class);
                    } catch (IOException e) {
                        e.printStackTrace();
                        tourPath = null;
                    }
                    // The parsed path is placed under the key "track", not under the
                    // local_db_field_track name.
                    tourObject.putPOJO(KEY_TRACK, tourPath);
                }

                // The mapper chosen in the constructor builds the final Tour from the edited node.
                tour = mWrappedMapper.convertValue(tourObject, Tour.class);
            }

            return tour;
        }
    }

    @JsonDeserialize(using = DbJsonTrackDeserializer.class)
    @JsonSerialize(using = DbJsonTrackSerializer.class)
    public static class TrackMixin
    {
        private TrackMixin()
        {
        }
    }

    @JsonDeserialize(using = DbJsonValidatingTrackDeserializer.class)
    @JsonSerialize(using = DbJsonTrackSerializer.class)
    public static class ValidatingTrackMixin
    {
        private ValidatingTrackMixin()
        {
        }
    }

    public static class DbJsonTrackSerializer
        extends StdSerializer<Track>
    {
        private ObjectMapper mWrappedMapper;

        public DbJsonTrackSerializer()
        {
            super(Track.class);
            mWrappedMapper = ObjectMappers.getSharedMapper();
        }

        @Override
        public void serialize(Track value, JsonGenerator gen, SerializerProvider provider) throws IOException
        {
            String tourPathJson;

            // Store the path and the raw GeoJSON as JSON strings in local db fields:
            TourPath tourPath = value.getPath();
            // Works like the Tour serializer, but uses the key "path": the path JSON goes into
            // local_db_field_path.
            if (tourPath != null) {
                try {
                    tourPathJson = mWrappedMapper.writeValueAsString(tourPath);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                    tourPathJson = null;
                }
            }
            else {
                tourPathJson = null;
            }

            value = value.newBuilder()
                .path(null)
                .set(String.format(Locale.ENGLISH, LOCAL_DB_FIELD_TEMPLATE, KEY_PATH), tourPathJson)
                .build();

            // The raw GeoJSON is moved only when it is present and serializes. If writing fails,
            // it stays in the object in its normal form.
            if (value.getRawGeoJson() != null) {
                try {
                    String rawGeoJsonJson = mWrappedMapper.writeValueAsString(value.getRawGeoJson());
                    if (rawGeoJsonJson != null) {
                        value = value.newBuilder()
                            .rawGeoJson(null)
                            .set(String.format(Locale.ENGLISH, LOCAL_DB_FIELD_TEMPLATE, KEY_RAW_GEO_JSON), rawGeoJsonJson)
                            .build();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Written with the shared mapper, which has no DbJson mixins, so this serializer is
            // not re-entered.
            gen.writeObject(mWrappedMapper.convertValue(value, ObjectNode.class));
        }

        @Override
        public void serializeWithType(Track value, JsonGenerator g, SerializerProvider provider, TypeSerializer typeSer) throws IOException
        {
            serialize(value, g, provider);
        }
    }

    public static class DbJsonTrackDeserializer
        extends BaseDbJsonTrackDeserializer
    {
        public DbJsonTrackDeserializer()
        {
            super(false);
        }
    }

    public static class DbJsonValidatingTrackDeserializer
        extends BaseDbJsonTrackDeserializer
    {
        public DbJsonValidatingTrackDeserializer()
        {
            super(true);
        }
    }

    public static abstract class BaseDbJsonTrackDeserializer
        extends StdDeserializer<Track>
    {
        private ObjectMapper mWrappedMapper;

        public BaseDbJsonTrackDeserializer(boolean isValidating)
        {
            super(Track.class);
            mWrappedMapper = isValidating ? ObjectMappers.getSharedValidatingMapper() : ObjectMappers.getSharedMapper();
        }

        @Override
        public Track deserialize(JsonParser p, DeserializationContext ctxt) throws IOException
        {
            JsonNode node = p.getCodec().readTree(p);
            Track track = null;
            if (node.isObject()) {
                ObjectNode trackObject = (ObjectNode) node;
                TourPath tourPath;

                // DB QUERY CONVERSION BACK TO OBJECT:
                // Remove string from encoding, and convert it back to object.
                JsonNode trackLocalDbNode = trackObject.remove(String.format(Locale.ENGLISH, LOCAL_DB_FIELD_TEMPLATE, KEY_PATH));
                if (trackLocalDbNode != null && trackLocalDbNode.isTextual()) {
                    try {
                        tourPath = ObjectMappers.getSharedValidatingMapper().readValue(trackLocalDbNode.textValue(), TourPath.class);
                    } catch (IOException e) {
                        e.printStackTrace();
                        tourPath = null;
                    }
                    trackObject.putPOJO(KEY_PATH, tourPath);
                }

                JsonNode rawGeoJsonLocalDbNode = trackObject.remove(String.format(Locale.ENGLISH, LOCAL_DB_FIELD_TEMPLATE, KEY_RAW_GEO_JSON));
                if (rawGeoJsonLocalDbNode != null && rawGeoJsonLocalDbNode.isTextual()) {
                    try {
                        // If parsing fails, the raw GeoJSON field stays removed and nothing
                        // replaces it. The path, by contrast, is stored as null on failure.
                        GeoJson rawGeoJson = ObjectMappers.getSharedValidatingMapper().readValue(rawGeoJsonLocalDbNode.textValue(), GeoJson.class);
                        trackObject.putPOJO(KEY_RAW_GEO_JSON, rawGeoJson);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Only the final conversion depends on isValidating. The embedded strings above
                // are always parsed with the validating mapper.
                track = mWrappedMapper.convertValue(trackObject, Track.class);
            }

            return track;
        }
    }
}
