/*
 * Immutable result of a flight video creation request holding an id, a status string, a job id, a
 * job URL and a download URL. Jackson fills the nested Builder from the keys id, status, jobId,
 * jobUrl and downloadUrl and then calls build(). build() passes the builder to the private
 * constructor, which copies every field. newBuilder() goes the other way, copying all five fields
 * into a new builder so a changed copy can be built.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Contains the response from a flight video creation request.
 */
@JsonDeserialize(builder = FlightVideoCreationResponse.Builder.class)
public class FlightVideoCreationResponse implements Validatable {

    private final String mId;
    private final String mStatus;
    private final String mJobId;
    private final String mJobUrl;
    private final String mDownloadUrl;

    private FlightVideoCreationResponse(Builder builder) {
        mId = builder.mId;
        mStatus = builder.mStatus;
        mJobId = builder.mJobId;
        mJobUrl = builder.mJobUrl;
        mDownloadUrl = builder.mDownloadUrl;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public String getId() {
        return mId;
    }

    public String getJobId() {
        return mJobId;
    }

    public String getJobUrl() {
        return mJobUrl;
    }

    public String getStatus() {
        return mStatus;
    }

    /**
     * Only id and status are required; the job id, job URL and download URL may be null in a valid
     * response, so callers must check them before use.
     */
    @Override
    public boolean isValid() {
        return mId != null && mStatus != null;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Setters store values as given and return the same builder so calls chain; when a field is
     * set more than once, the last call wins.
     */
    public static final class Builder {

        private String mId;
        private String mStatus;
        private String mJobId;
        private String mJobUrl;
        private String mDownloadUrl;

        public Builder(FlightVideoCreationResponse flightVideoCreationResponse) {
            this.mId = flightVideoCreationResponse.mId;
            this.mStatus = flightVideoCreationResponse.mStatus;
            this.mJobId = flightVideoCreationResponse.mJobId;
            this.mJobUrl = flightVideoCreationResponse.mJobUrl;
            this.mDownloadUrl = flightVideoCreationResponse.mDownloadUrl;
        }

        public Builder() {
        }

        public FlightVideoCreationResponse build() {
            return new FlightVideoCreationResponse(this);
        }

        @JsonProperty("downloadUrl")
        public Builder downloadUrl(String downloadUrl) {
            this.mDownloadUrl = downloadUrl;
            return this;
        }

        @JsonProperty("id")
        public Builder id(String id) {
            this.mId = id;
            return this;
        }

        @JsonProperty("jobId")
        public Builder jobId(String jobId) {
            this.mJobId = jobId;
            return this;
        }

        @JsonProperty("jobUrl")
        public Builder jobUrl(String jobUrl) {
            this.mJobUrl = jobUrl;
            return this;
        }

        @JsonProperty("status")
        public Builder status(String status) {
            this.mStatus = status;
            return this;
        }
    }
}
