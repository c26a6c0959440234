/*
 * Holds the descriptive data of a content item in final fields, created only through Builder,
 * which Jackson also uses: each JSON member maps to the Builder setter with the same @JsonProperty
 * name, and build() moves the builder's values into the fields. newBuilder() seeds a new Builder
 * with every field of an existing Meta so a changed copy can be made without altering the
 * original.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.Set;

/**
 * Meta data of a content: time stamps, author, source, workflow state, licence, the user's permissions and premium access.
 */
@JsonDeserialize(builder = Meta.Builder.class)
public class Meta {

    private final Timestamp mTimestamp;
    private final Author mAuthor;
    private final Source mSource;
    private final WorkflowState mWorkflow;
    private final License mLicense;
    private final Set<Permission> mPermissions;
    private final PriceInfo mPremium;
    /**
     * Primitive int, so it is 0 when ranking(...) is never called or the JSON has no "ranking"
     * member, and a stored 0 cannot be told apart from a missing value.
     */
    private final int mRanking;

    private Meta(Builder builder) {
        mTimestamp = builder.mTimestamp;
        mAuthor = builder.mAuthor;
        mSource = builder.mSource;
        mWorkflow = builder.mWorkflow;
        mLicense = builder.mLicense;
        mPermissions = CollectionUtils.safeCopy(builder.mPermissions);
        mPremium = builder.mPremium;
        mRanking = builder.mRanking;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public Timestamp getTimestamp() {
        return mTimestamp;
    }

    public Author getAuthor() {
        return mAuthor;
    }

    public Source getSource() {
        return mSource;
    }

    public WorkflowState getWorkflow() {
        return mWorkflow;
    }

    public License getLicense() {
        return mLicense;
    }

    public Set<Permission> getPermissions() {
        return mPermissions;
    }

    public PriceInfo getPremium() {
        return mPremium;
    }

    public int getRanking() {
        return mRanking;
    }

    /**
     * The editing state of a content.
     */
    public enum WorkflowState {
        @JsonProperty("new") NEW,
        @JsonProperty("incomplete") INCOMPLETE,
        @JsonProperty("completed") COMPLETED,
        @JsonProperty("approved") APPROVED,
        @JsonProperty("published") PUBLISHED,
        @JsonProperty("rejected") REJECTED,
        @JsonProperty("waste") WASTE,
        @JsonProperty("deleted") DELETED
    }

    public static final class Builder {

        private Timestamp mTimestamp;
        private Author mAuthor;
        private Source mSource;
        private WorkflowState mWorkflow;
        private License mLicense;
        private Set<Permission> mPermissions;
        private PriceInfo mPremium;
        private int mRanking;

        public Builder() {
        }

        /**
         * Reads src's private fields directly, which a nested class may do; every field except the
         * permissions set is taken as the same reference.
         */
        public Builder(Meta src) {
            mTimestamp = src.mTimestamp;
            mAuthor = src.mAuthor;
            mSource = src.mSource;
            mWorkflow = src.mWorkflow;
            mLicense = src.mLicense;
            mPermissions = CollectionUtils.safeCopy(src.mPermissions);
            mPremium = src.mPremium;
            mRanking = src.mRanking;
        }

        @JsonProperty("timestamp")
        public Builder timestamp(Timestamp timestamp) {
            mTimestamp = timestamp;
            return this;
        }

        @JsonProperty("author")
        public Builder author(Author author) {
            mAuthor = author;
            return this;
        }

        @JsonProperty("source")
        public Builder source(Source source) {
            mSource = source;
            return this;
        }

        @JsonProperty("workflow")
        public Builder workflow(WorkflowState workflow) {
            mWorkflow = workflow;
            return this;
        }

        @JsonProperty("license")
        public Builder license(License license) {
            mLicense = license;
            return this;
        }

        @JsonProperty("permissions")
        public Builder permissions(Set<Permission> permissions) {
            // Stores the caller's set itself, so changes made to that set before build() show up
            // in the built Meta.
            mPermissions = permissions;
            return this;
        }

        @JsonProperty("premium")
        public Builder premium(PriceInfo premium) {
            mPremium = premium;
            return this;
        }

        /**
         * An int setter: a JSON null here is read as 0 under Jackson's default settings, the same
         * as an absent member.
         */
        @JsonProperty("ranking")
        public Builder ranking(int ranking) {
            mRanking = ranking;
            return this;
        }

        /**
         * Can be called more than once; each call makes a new Meta from the builder's current
         * values.
         */
        public Meta build() {
            return new Meta(this);
        }
    }
}
