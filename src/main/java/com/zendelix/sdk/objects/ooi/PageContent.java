/*
 * Immutable pair of a PageWidgetItem list and a variant string. Jackson deserializes it through
 * Builder by calling the no-argument constructor, then the matching @JsonProperty setters, then
 * build(). newBuilder() seeds a Builder from an existing instance so a changed copy can be built.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.project.PageWidgetItem;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = PageContent.Builder.class)
public class PageContent {

  private final List<PageWidgetItem> mItems;
  private final String mVariant;

  private PageContent(Builder builder) {
    mVariant = builder.mVariant;
    // The builder's list goes through CollectionUtils.safeCopy rather than being stored as given,
    // and getItems returns whatever that call produced.
    mItems = CollectionUtils.safeCopy(builder.mItems);
  }

  public static Builder builder() {
    return new Builder();
  }

  public List<PageWidgetItem> getItems() {
    return mItems;
  }

  public String getVariant() {
    return mVariant;
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder {

    private List<PageWidgetItem> mItems;
    private String mVariant;

    public Builder(PageContent pageContent) {
      mVariant = pageContent.mVariant;
      mItems = CollectionUtils.safeCopy(pageContent.mItems);
    }

    public Builder() {
      // empty
    }

    public PageContent build() {
      return new PageContent(this);
    }

    @JsonProperty("items")
    public Builder items(List<PageWidgetItem> items) {
      // Keeps the caller's reference; it reaches the built object only by way of safeCopy in the
      // constructor.
      mItems = items;
      return this;
    }

    @JsonProperty("variant")
    public Builder variant(String variant) {
      mVariant = variant;
      return this;
    }
  }

}
