/*
 * Visitor over the eight page widget item classes, with one handle overload each. An
 * implementation must cover every kind, and a new subclass needs a new overload here.
 */
package com.zendelix.sdk.objects.project;

/**
 * Visitor over the page widget item classes, see {@link PageWidgetItem#apply(PageWidgetItemAction)}.
 */
public interface PageWidgetItemAction {

    void handle(PageWidgetTextItem textItem);

    void handle(PageWidgetImageItem imageItem);

    void handle(PageWidgetDatalistItem datalistItem);

    void handle(PageWidgetGalleryItem galleryItem);

    void handle(PageWidgetDividerItem dividerItem);

    void handle(PageWidgetButtonItem buttonItem);

    void handle(PageWidgetTeaserItem teaserItem);

    void handle(PageWidgetMapItem mapItem);
}
