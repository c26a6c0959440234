/*
 * Fixes the set of setters shared by every snippet builder, so code holding only the interface can
 * still build snippets. Each setter returns T, the builder's own type, so calls chain without
 * losing the concrete builder, and build() returns V, the matching snippet class.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedRegion;

/**
 * The setters every snippet builder has. T is the builder, V the built snippet.
 */
public interface OoiSnippetBuilder<T extends OoiSnippetBuilder<T, V>, V extends OoiSnippet> {

    T id(String id);

    T type(OoiType type);

    T title(String title);

    T category(Category category);

    T point(ApiLocation point);

    T primaryImage(IdObject primaryImage);

    T primaryRegion(RelatedRegion primaryRegion);

    T communityInfo(CommunityInfo communityInfo);

    T meta(Meta meta);

    T set(String key, Object value);

    V build();
}
