/*
 * Holds the parameters of a routing request as named values in a GetQuery, with typed getters that
 * parse them back and a Builder that formats typed input into those values. RoutingApi calls
 * appendAsParams on a built query to add its parameters to the route URL. Parameter names come
 * from ParameterName, and requestable route properties come from Property; each maps a constant to
 * the raw token used in the URL.
 */
package com.zendelix.sdk.api.routing;

import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.geojson.edit.RoutingMode;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public class RoutingQuery extends GetQuery {

    /**
     * Profile to be used.
     */
    public String getProfile() {

        return getStringValue(ParameterName.PROFILE.mRawValue);
    }

    /**
     * List of route properties.
     */
    public List<Property> getProperties() {

        // Each stored token is mapped through Property.from, which returns null for a token that
        // matches no constant.
        return getTypedValues(ParameterName.PROPERTIES.mRawValue, new StringParser<Property>() {
            @Override
            public Property parse(String value) {
                return Property.from(value);
            }
        });
    }

    /**
     * The starting point in this routing query.
     */
    public ApiLocation getFrom() {

        // Reads back the "lat,lon" value written by Builder.from; a missing value or fewer than
        // two numbers yields null, and only the first two are used, latitude first.
        List<Double> location = getDoubleValues(ParameterName.FROM.mRawValue);
        if (location != null && location.size() >= 2) {
            return ApiLocation.builder()
                    .latitude(location.get(0))
                    .longitude(location.get(1))
                    .build();
        }

        return null;
    }

    /**
     * The target point of this routing query.
     */
    public ApiLocation getTo() {

        // Same parsing as getFrom, applied to the value written by Builder.to.
        List<Double> location = getDoubleValues(ParameterName.TO.mRawValue);
        if (location != null && location.size() >= 2) {
            return ApiLocation.builder()
                    .latitude(location.get(0))
                    .longitude(location.get(1))
                    .build();
        }

        return null;
    }

    /**
     * The mode of this routing query.
     */
    public RoutingMode getMode() {

        return RoutingMode.from(getStringValue(ParameterName.MODE.mRawValue));
    }

    /**
     * The route speed, or NaN if not set.
     */
    public double getSpeed() {

        return getDoubleValue(ParameterName.SPEED.mRawValue, Double.NaN);
    }

    @Override
    public Builder newBuilder() {

        // Seeds a builder with this query's values so a changed copy can be built.
        return new Builder(this);
    }

    /**
     * Helper to build a {@link RoutingQuery}.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends GetQueryBuilder<Builder, RoutingQuery> {

        public Builder() {
        }

        public Builder(RoutingQuery instance) {
            super(instance);
        }

        /**
         * Explicit route properties, see {@link Property}.
         */
        public Builder properties(Property... properties) {

            // The HashSet drops repeated properties and does not keep the argument order; a null
            // array is passed on as a null set.
            return properties(
                    properties != null ? new HashSet<Property>(Arrays.asList(properties)) : null);
        }

        /**
         * Explicit route properties, see {@link Property}.
         */
        public Builder properties(Set<Property> properties) {

            // Each property is stored by its raw token through the converter, e.g. {CARRY, STREET}
            // as the tokens carry and street, in set order.
            return set(ParameterName.PROPERTIES.mRawValue, properties,
                    new UriBuilder.StringConverter<Property>() {
                        @Override
                        public String asString(Property value) {
                            return value.mRawValue;
                        }
                    });
        }

        /**
         * Starting location of the routing query.
         */
        public Builder from(ApiLocation location) {

            // The location must be non-null; it is stored as one string, latitude then longitude,
            // e.g. 46.1 and 7.25 become "46.1,7.25", which getFrom splits back.
            return set(ParameterName.FROM.mRawValue,
                    Double.toString(location.getLatitude())
                            .concat(",")
                            .concat(Double.toString(location.getLongitude())));
        }

        /**
         * Routing mode.
         */
        public Builder mode(RoutingMode mode) {

            // mode must be non-null because its raw value is read here.
            return set(ParameterName.MODE.mRawValue, mode.mRawValue);
        }

        /**
         * Routing profile.
         */
        public Builder profile(String profile) {

            return set(ParameterName.PROFILE.mRawValue, profile);
        }

        /**
         * Target location of the routing query.
         */
        public Builder to(ApiLocation location) {

            // Same format as from, read back by getTo.
            return set(ParameterName.TO.mRawValue,
                    Double.toString(location.getLatitude())
                            .concat(",")
                            .concat(Double.toString(location.getLongitude())));
        }

        /**
         * Speed for the routes.
         */
        public Builder speed(double speed) {

            return set(ParameterName.SPEED.mRawValue, Double.valueOf(speed));
        }

        @Override
        public RoutingQuery build() {
            return new RoutingQuery(this);
        }

        @Override
        public RoutingQuery.Builder self() {
            return this;
        }
    }

    /**
     * Query parameter names.
     */
    public enum ParameterName {

        FROM("from"),
        TO("to"),
        MODE("mode"),
        PROFILE("profile"),
        SPEED("speed"),
        PROPERTIES("properties")

        ;

        public final String mRawValue;

        private ParameterName(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Scans the constants comparing raw values exactly and case-sensitively; an unknown or
         * null token returns null.
         */
        public static ParameterName from(String rawValue) {

            for (ParameterName type : values()) {
                if (type.mRawValue.equals(rawValue)) {
                    return type;
                }
            }

            return null;
        }
    }

    /**
     * Route properties that can be requested.
     */
    public enum Property {

        BRIDGE_TUNNEL_UNDERBRIDGE("btu"),
        CARRY("carry"),
        CROSSING("crossing"),
        ROUTES("routes"),
        STREET("street"),
        WAYTYPE("waytype");

        public final String mRawValue;

        Property(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Same lookup as ParameterName.from: an exact match on the raw token, or null when none
         * matches.
         */
        public static Property from(String rawValue) {

            for (Property type : values()) {
                if (type.mRawValue.equals(rawValue)) {
                    return type;
                }
            }

            return null;
        }
    }

    /**
     * Private, so instances are made only through Builder.build.
     */
    private RoutingQuery(RoutingQuery.Builder builder) {
        super(builder);
    }
}
