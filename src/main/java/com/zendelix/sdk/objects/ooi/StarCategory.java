package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The official star rating of a lodging, such as 3 or 3.5 stars. In JSON it is the number.
 */
public final class StarCategory {

    private final double mStars;

    @JsonCreator
    public StarCategory(double stars) {
        mStars = stars;
    }

    @JsonValue
    public double stars() {
        return mStars;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StarCategory && Double.compare(((StarCategory) o).mStars, mStars) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(mStars);
    }
}
