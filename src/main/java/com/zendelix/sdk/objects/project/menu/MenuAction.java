package com.zendelix.sdk.objects.project.menu;

/**
 * Visitor over the menu classes, see {@link Menu#apply(MenuAction)}.
 */
public interface MenuAction {

    void handle(GroupMenu menu);

    void handle(ContentMenu menu);

    void handle(CategoryMenu menu);

    void handle(LinkMenu menu);

    void handle(AppMenu menu);
}
