/*
 * Immutable author of an OOI, holding an account id, a name, a profile image id, a workflow state
 * and visibility labels. Building goes through AuthorBaseBuilder, a self-typed abstract builder
 * that holds every field and returns T from each setter, so subclasses of Author can reuse it.
 * Builder is the concrete form: it fixes T to Builder and builds a plain Author. Jackson
 * deserializes through the @JsonProperty setters, and isValid() requires only the name.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * The author of an OOI.
 */
@JsonDeserialize(builder = Author.Builder.class)
public class Author implements Validatable {

    private final String mId;
    private final String mName;
    private final String mProfileImageId;
    private final Meta.WorkflowState mWorkflow;
    private final Set<Label> mLabels;

    /**
     * Public and typed on AuthorBaseBuilder rather than Builder, so a subclass of Author can pass
     * its own builder subtype. Labels go through CollectionUtils.safeCopy, and the other fields
     * are stored as given.
     */
    public Author(AuthorBaseBuilder<?, ? extends Author> builder) {
        mId = builder.mId;
        mName = builder.mName;
        mProfileImageId = builder.mProfileImageId;
        mWorkflow = builder.mWorkflow;
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
    }

    /**
     * Always returns a Builder, typed as the wildcard base builder to match newBuilder().
     */
    public static AuthorBaseBuilder<?, ? extends Author> builder() {
        return new Builder();
    }

    /**
     * The account id for this author.
     */
    public String getId() {
        return mId;
    }

    /**
     * The visibility label(s).
     */
    public Set<Label> getLabels() {
        return mLabels;
    }

    /**
     * The name of the author.
     */
    public String getName() {
        return mName;
    }

    /**
     * The id of the profile image of the author.
     */
    public String getProfileImageId() {
        return mProfileImageId;
    }

    /**
     * The workflow state of the author.
     */
    public Meta.WorkflowState getWorkflow() {
        return mWorkflow;
    }

    /**
     * Returns `true` if a {@link Label} is set, `false` otherwise.
     *
     * @param label The {@link Label} to check for.
     */
    public boolean hasLabel(final Label label) {
        // Returns false when no label set exists, so a null set reads the same as a set that lacks
        // the label.
        return mLabels != null && mLabels.contains(label);
    }

    @Override
    public boolean isValid() {
        return mName != null;
    }

    public AuthorBaseBuilder<?, ? extends Author> newBuilder() {
        return new Builder(this);
    }

    /**
     * T is the concrete builder type that every setter returns through self(), and V is the Author
     * type that build() produces. Subclasses supply both and implement self() and build().
     */
    public static abstract class AuthorBaseBuilder<T extends AuthorBaseBuilder<T, V>, V extends Author> extends IdObject.BaseBuilder<T, V> {

        private String mId;
        private String mName;
        private String mProfileImageId;
        private Meta.WorkflowState mWorkflow;
        private Set<Label> mLabels;

        /**
         * Copies all five fields from value, with labels passed through CollectionUtils.safeCopy.
         */
        public AuthorBaseBuilder(final Author value) {
            mId = value.mId;
            mName = value.mName;
            mProfileImageId = value.mProfileImageId;
            mWorkflow = value.mWorkflow;
            mLabels = CollectionUtils.safeCopy(value.mLabels);
        }

        public AuthorBaseBuilder() {}

        /**
         * The visibility labels.
         */
        @JsonProperty("labels")
        public T labels(final Set<Label> value) {
            mLabels = value;
            return self();
        }

        @JsonProperty("name")
        public T name(final String value) {
            mName = value;
            return self();
        }

        @JsonProperty("profileImageId")
        public T profileImageId(final String value) {
            mProfileImageId = value;
            return self();
        }

        @JsonProperty("workflow")
        public T workflow(final Meta.WorkflowState value) {
            mWorkflow = value;
            return self();
        }

        /**
         * Overrides the id setter of IdObject.BaseBuilder so the id lands in this class's own
         * field, which is where the Author constructor reads it.
         */
        @Override
        @JsonProperty("id")
        public T id(final String value) {
            mId = value;
            return self();
        }
    }

    public static final class Builder extends AuthorBaseBuilder<Builder, Author> {

        public Builder() {}

        public Builder(final Author value) {
            super(value);
        }

        @Override
        public Author build() {
            return new Author(this);
        }

        /**
         * Returns this, so setters inherited from AuthorBaseBuilder keep the Builder type in a
         * chain.
         */
        @Override
        public Builder self() {
            return this;
        }
    }
}
