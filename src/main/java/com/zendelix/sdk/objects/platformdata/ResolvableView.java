package com.zendelix.sdk.objects.platformdata;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An editing or detail view a category of contents offers.
 */
public enum ResolvableView {
    @JsonProperty("crossCountrySkiingTechniqueEdit") CROSS_COUNTRY_SKIING_TECHNIQUE_EDIT,
    @JsonProperty("crossCountrySkiingLastGrooming") CROSS_COUNTRY_SKIING_LAST_GROOMING,
    @JsonProperty("expositionAndRiskPotentialEdit") EXPOSITION_AND_RISK_POTENTIAL_EDIT,
    @JsonProperty("belayBlockEdit") BELAY_BLOCK_EDIT
}
