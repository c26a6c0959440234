/*
 * Base class of the SDK's snippet classes: it stores the fields every snippet shares, on top of
 * what IdObject keeps, and implements OoiSnippet's getters over them. Subclasses pair it with a
 * builder derived from OoiBaseBuilder. A subclass constructor calls Ooi's constructor with that
 * builder, which copies the shared fields, and the builder's copy constructor does the reverse for
 * newBuilder(). isValid() states the minimum a snippet needs, and subclasses can override it with
 * other rules.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedRegion;

/**
 * The fields all snippets share. Unknown JSON members are kept by {@link IdObject}.
 */
public abstract class Ooi extends IdObject implements OoiSnippet {

    private final OoiType mType;
    private final String mTitle;
    private final Category mCategory;
    private final ApiLocation mPoint;
    private final IdObject mPrimaryImage;
    private final RelatedRegion mPrimaryRegion;
    private final CommunityInfo mCommunityInfo;
    private final Meta mMeta;

    public Ooi(OoiBaseBuilder<?, ? extends Ooi> builder) {
        // IdObject's constructor runs first with the same builder, so the id and anything set
        // through set() are taken before the fields below.
        super(builder);
        mType = builder.mType;
        mTitle = builder.mTitle;
        mCategory = builder.mCategory;
        mPoint = builder.mPoint;
        mPrimaryImage = builder.mPrimaryImage;
        mPrimaryRegion = builder.mPrimaryRegion;
        mCommunityInfo = builder.mCommunityInfo;
        mMeta = builder.mMeta;
    }

    /**
     * Redeclared abstract to narrow OoiSnippet's raw builder type to an OoiBaseBuilder, so callers
     * going through Ooi get typed setters back.
     */
    @Override
    public abstract OoiBaseBuilder<?, ? extends Ooi> newBuilder();

    @Override
    public OoiType getType() {
        return mType;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public Category getCategory() {
        return mCategory;
    }

    @Override
    public ApiLocation getPoint() {
        return mPoint;
    }

    @Override
    public IdObject getPrimaryImage() {
        return mPrimaryImage;
    }

    @Override
    public RelatedRegion getPrimaryRegion() {
        return mPrimaryRegion;
    }

    @Override
    public CommunityInfo getCommunityInfo() {
        return mCommunityInfo;
    }

    @Override
    public Meta getMeta() {
        return mMeta;
    }

    /**
     * Id, type, (but for an image) title and (but for a region) category are required.
     */
    @Override
    public boolean isValid() {
        // Evaluated left to right with short-circuiting, so a null type fails before the IMAGE and
        // REGION tests run. Example: id "a", type IMAGE, title null and a category set gives true.
        // Type POI with a title but no category gives false. Type REGION with a title and no
        // category gives true.
        return getId() != null && getType() != null && (getTitle() != null || getType() == OoiType.IMAGE) && (getCategory() != null || getType() == OoiType.REGION);
    }

    public abstract static class OoiBaseBuilder<T extends OoiBaseBuilder<T, V>, V extends Ooi>
            extends BaseBuilder<T, V> implements OoiSnippetBuilder<T, V> {

        private OoiType mType;
        private String mTitle;
        private Category mCategory;
        private ApiLocation mPoint;
        private IdObject mPrimaryImage;
        private RelatedRegion mPrimaryRegion;
        private CommunityInfo mCommunityInfo;
        private Meta mMeta;

        public OoiBaseBuilder() {
        }

        public OoiBaseBuilder(Ooi ooi) {
            // Takes references, not copies, of the category, point, image, region, community info
            // and meta objects, so the new builder and the source snippet share them.
            super(ooi);
            mType = ooi.mType;
            mTitle = ooi.mTitle;
            mCategory = ooi.mCategory;
            mPoint = ooi.mPoint;
            mPrimaryImage = ooi.mPrimaryImage;
            mPrimaryRegion = ooi.mPrimaryRegion;
            mCommunityInfo = ooi.mCommunityInfo;
            mMeta = ooi.mMeta;
        }

        @Override
        @JsonProperty("type")
        public T type(OoiType type) {
            mType = type;
            return self();
        }

        @Override
        @JsonProperty("title")
        public T title(String title) {
            mTitle = title;
            return self();
        }

        @Override
        @JsonProperty("category")
        public T category(Category category) {
            mCategory = category;
            return self();
        }

        @Override
        @JsonProperty("point")
        public T point(ApiLocation point) {
            mPoint = point;
            return self();
        }

        @Override
        @JsonProperty("primaryImage")
        public T primaryImage(IdObject primaryImage) {
            mPrimaryImage = primaryImage;
            return self();
        }

        @Override
        @JsonProperty("primaryRegion")
        public T primaryRegion(RelatedRegion primaryRegion) {
            mPrimaryRegion = primaryRegion;
            return self();
        }

        @Override
        @JsonProperty("communityInfo")
        public T communityInfo(CommunityInfo communityInfo) {
            mCommunityInfo = communityInfo;
            return self();
        }

        @Override
        @JsonProperty("meta")
        public T meta(Meta meta) {
            mMeta = meta;
            return self();
        }
    }
}
