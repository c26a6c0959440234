/*
 * Holds a comment on another object as an immutable snippet; Jackson fills a Builder from JSON and
 * then calls build(). The comment points at its subject through a RelatedOoi, and several
 * overrides read through to that subject: the title falls back to the subject's title, and the
 * category and point come straight from it. Community info and primary region are always null for
 * comments. The builder keeps the assessment as a nullable Double, so an absent rating can be told
 * apart from a real one and turned into -1.0 in the snippet.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * A snippet that represents a {@link OoiType#COMMENT} object.
 */
@JsonDeserialize(builder = CommentSnippet.Builder.class)
public class CommentSnippet extends Ooi
{
    private final RelatedOoi mFor;
    private final String mTeaserText;
    private final double mAssessment;
    private final String mExperiencedAt;
    private final Set<Label> mLabels;

    public CommentSnippet(CommentBaseBuilder<?, ? extends CommentSnippet> builder)
    {
        super(builder);

        mFor = builder.mFor;
        mTeaserText = builder.mTeaserText;
        // An absent rating becomes the sentinel -1.0: JSON without an assessment gives -1.0, while
        // an assessment of 4.5 gives 4.5.
        mAssessment = builder.mAssessment != null ? builder.mAssessment : -1.0;
        mExperiencedAt = builder.mExperiencedAt;
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
    }

    /**
     * Example: with no title of its own and a subject that has a title, this returns the subject's
     * title; with neither it returns null. isValid() calls this method, so the fallback also
     * counts toward validity.
     */
    @Override
    public String getTitle()
    {
        String title = super.getTitle();
        if (title == null && mFor != null) {
            title = mFor.getTitle();
        }
        return title;
    }

    @Override
    public CommentBaseBuilder<?, ? extends CommentSnippet> newBuilder()
    {
        return new Builder(this);
    }

    public static CommentBaseBuilder<?, ? extends CommentSnippet> builder()
    {
        return new Builder();
    }

    @Override
    public void apply(OoiSnippetAction action)
    {
        action.handle(this);
    }

    public double getAssessment()
    {
        return mAssessment;
    }

    @JsonIgnore
    @Override
    public Category getCategory()
    {
        return getFor().getCategory();
    }

    @Override
    public CommunityInfo getCommunityInfo()
    {
        return null;
    }

    public String getExperiencedAt()
    {
        return mExperiencedAt;
    }

    public RelatedOoi getFor()
    {
        return mFor;
    }

    public Set<Label> getLabels()
    {
        return mLabels;
    }

    /**
     * Like getCategory, this is derived from the subject, needs the subject to be set, and is left
     * out of the JSON for the same reason.
     */
    @JsonIgnore
    @Override
    public ApiLocation getPoint()
    {
        return getFor().getPoint();
    }

    @Override
    public RelatedRegion getPrimaryRegion()
    {
        return null;
    }

    public String getTeaserText()
    {
        return mTeaserText;
    }

    /**
     * Returns false when no label set exists, rather than failing.
     */
    public boolean hasLabel(Label label)
    {
        return mLabels != null && mLabels.contains(label);
    }

    /**
     * Unlike the challenge check, the title may come from the subject, and a comment without a
     * related object is never valid.
     */
    @Override
    public boolean isValid()
    {
        return getId() != null
            && getType() != null
            && mFor != null
            && getTitle() != null;
    }

    public static final class Builder extends CommentBaseBuilder<Builder, CommentSnippet>
    {
        public Builder()
        {
            super();
        }

        public Builder(CommentSnippet source)
        {
            super(source);
        }

        @Override
        public CommentSnippet build()
        {
            return new CommentSnippet(this);
        }

        @Override
        public Builder self()
        {
            return this;
        }
    }

    public static abstract class CommentBaseBuilder<T extends CommentBaseBuilder<T, V>, V extends CommentSnippet>
        extends Ooi.OoiBaseBuilder<T, V>
    {
        private RelatedOoi mFor;
        private String mTeaserText;
        private Double mAssessment;
        private String mExperiencedAt;
        private Set<Label> mLabels;

        public CommentBaseBuilder()
        {
            super();

            type(OoiType.COMMENT);
        }

        public CommentBaseBuilder(CommentSnippet source)
        {
            super(source);

            mFor = source.mFor;
            mTeaserText = source.mTeaserText;
            // The primitive sentinel boxes back into the Double, so a copied snippet keeps -1.0
            // rather than going back to null.
            mAssessment = source.mAssessment;
            mExperiencedAt = source.mExperiencedAt;
            mLabels = CollectionUtils.safeCopy(source.mLabels);
        }

        /**
         * Creates a HashSet on first use, so adding the same label twice keeps one entry; after
         * labels(set) is called, this adds to the caller's set instance.
         */
        public T addLabel(Label label)
        {
            if (mLabels == null) {
                mLabels = new HashSet<>();
            }
            mLabels.add(label);

            return self();
        }

        @JsonProperty("assessment")
        public T assessment(Double assessment)
        {
            mAssessment = assessment;
            return self();
        }

        @JsonProperty("experiencedAt")
        public T experiencedAt(String experiencedAt)
        {
            mExperiencedAt = experiencedAt;
            return self();
        }

        @JsonProperty("for")
        public T forOoi(RelatedOoi forOoi)
        {
            mFor = forOoi;
            return self();
        }

        @JsonProperty("labels")
        public T labels(Set<Label> labels)
        {
            mLabels = labels;
            return self();
        }

        /**
         * Does nothing when no label set exists yet.
         */
        public T removeLabel(Label label)
        {
            if (mLabels != null) {
                mLabels.remove(label);
            }

            return self();
        }

        @JsonProperty("teaserText")
        public T teaserText(String teaserText)
        {
            mTeaserText = teaserText;
            return self();
        }
    }
}
