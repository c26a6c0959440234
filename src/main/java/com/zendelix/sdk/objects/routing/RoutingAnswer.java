/*
 * Holds the outcome of a routing request as an immutable value: a list of route feature
 * collections, a list of routing errors and the settings used. Jackson fills it through the nested
 * Builder. Both lists pass through CollectionUtils.safeCopy when the builder receives them and
 * again when the answer is built. newBuilder seeds a builder from an existing answer, so one field
 * can change while the rest carry over.
 */
package com.zendelix.sdk.objects.routing;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.api.ApiResponse;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = RoutingAnswer.Builder.class)
public class RoutingAnswer implements Validatable, ApiResponse<RoutingAnswer> {

    public static final class Builder {

        private List<RoutingError> mErrors;
        private List<GeoJsonFeatureCollection> mRoutes;
        private RoutingSettings mSettings;

        public Builder() {
        }

        public Builder(RoutingAnswer routingAnswer) {
            // Reads the lists through the getters, so they pass through safeCopy again here;
            // settings are assigned by reference.
            mRoutes = CollectionUtils.safeCopy(routingAnswer.getRoutes());
            mErrors = CollectionUtils.safeCopy(routingAnswer.getErrors());
            mSettings = routingAnswer.mSettings;
        }

        public RoutingAnswer build() {
            return new RoutingAnswer(this);
        }

        @JsonProperty("errors")
        public Builder errors(List<RoutingError> errors) {
            mErrors = CollectionUtils.safeCopy(errors);
            return this;
        }

        /**
         * The JSON key is "contents", not "routes"; renaming it would leave routes unset when
         * parsing.
         */
        @JsonProperty("contents")
        public Builder routes(List<GeoJsonFeatureCollection> routes) {
            mRoutes = CollectionUtils.safeCopy(routes);
            return this;
        }

        @JsonProperty("settings")
        public Builder settings(RoutingSettings settings) {
            mSettings = settings;
            return this;
        }
    }

    private final List<RoutingError> mErrors;
    private final List<GeoJsonFeatureCollection> mRoutes;
    private final RoutingSettings mSettings;

    public RoutingAnswer(Builder builder) {
        mErrors = CollectionUtils.safeCopy(builder.mErrors);
        mRoutes = CollectionUtils.safeCopy(builder.mRoutes);
        mSettings = builder.mSettings;
    }

    @Override
    public boolean isValid() {
        // Valid when at least one list has an element: empty routes with one error gives true,
        // while both lists null or empty gives false; settings are not checked.
        return !(mRoutes == null || mRoutes.isEmpty()) ||
                !(mErrors == null || mErrors.isEmpty());
    }

    /**
     * Creates a new {@link Builder} instance.
     *
     * @return the new {@link Builder} instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public List<RoutingAnswer> get() {
        // Meets the ApiResponse contract by passing this answer to CollectionUtils.wrap rather
        // than returning a stored list.
        return CollectionUtils.wrap(this);
    }

    public List<RoutingError> getErrors() {
        return mErrors;
    }

    public List<GeoJsonFeatureCollection> getRoutes() {
        return mRoutes;
    }

    public RoutingSettings getSettings() {
        return mSettings;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }
}
