/*
 * Renders one layer row and keeps its selection state. The constructor looks up the row's views
 * once; bind fills them from a LayerItem, fading locked items, loading the icon and wiring the
 * help button to a knowledge page opened through the host dialog. bindState records the selection
 * on the holder and on the root view.
 */
package app.mapselection;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;

import app.action.KnowledgePageFragment;
import app.dialog2.BaseDialogFragment;
import app.menu.OoiNavigation;
import app.purchase.BillingService;
import ui.header.ItemRenderer;

/**
 * Shows a layer item: title, subtitle, icon, its lock badge and the help button of its help page.
 */
public class LayerViewHolder extends ItemRenderer<LayerItem> {

    public final BaseDialogFragment host;
    public final BillingService proHandler;
    private final TextView title;
    private final TextView subtitle;
    private final ImageView icon;
    private final View proBadge;
    private final View help;
    private boolean selected;

    /**
     * Only the title view is used without a null check; subtitle, icon, badge and help may be
     * missing from a given layout, and bind skips whichever lookup returned null.
     */
    public LayerViewHolder(int layout, Context context, GlideRequests glide, ViewGroup parent, BaseDialogFragment host, BillingService proHandler) {
        super(layout, context, glide, parent);
        this.host = host;
        this.proHandler = proHandler;
        title = getBinding().findView(de.geomobile.tourinfo.R.id.title);
        subtitle = getBinding().findView(de.geomobile.tourinfo.R.id.subtitle);
        icon = getBinding().findView(de.geomobile.tourinfo.R.id.icon);
        proBadge = getBinding().findView(de.geomobile.tourinfo.R.id.pro_badge);
        help = getBinding().findView(de.geomobile.tourinfo.R.id.help);
    }

    @Override
    public void bindState(LayerItem value, boolean selected) {
        this.selected = selected;
        // Setting both flags on the root lets drawables keyed to either the selected or the
        // activated state show the choice.
        getBinding().getRoot().setSelected(selected);
        getBinding().getRoot().setActivated(selected);
    }

    @Override
    public void bindItem(LayerItem value) {
        bind(value);
    }

    public boolean isSelected() {
        return selected;
    }

    public void bind(LayerItem data) {
        title.setText(data.getTitle());
        if (subtitle != null) {
            subtitle.setText(data.getSubtitle());
            // A null subtitle hides the line entirely, so the title is not followed by an empty
            // gap.
            subtitle.setVisibility(data.getSubtitle() != null ? View.VISIBLE : View.GONE);
        }
        if (icon != null) {
            icon.setAlpha(getAlphaFor(data));
            // Without an icon URL the picture slot takes no room, as a style's preview.
            icon.setVisibility(data.getIconUrl() != null ? View.VISIBLE : View.GONE);
            if (data.getIconUrl() != null) getGlide().load(OAImage.builder(data.getIconUrl()).build()).into(icon);
        }
        if (proBadge != null) proBadge.setVisibility(data.getProBadge() != null ? View.VISIBLE : View.GONE);
        if (help != null) {
            help.setVisibility(data.getHelpKey() != null ? View.VISIBLE : View.GONE);
            // The listener reads the help key only when clicked, and opens that item's knowledge
            // page through the host fragment.
            help.setOnClickListener(v -> OoiNavigation.showMenuKnowledgePage(host, new KnowledgePageFragment.Config(data.getHelpKey())));
        }
    }

    /** Locked items are shown faded. */
    public float getAlphaFor(LayerItem data) {
        // For example, a disabled item or one with a pro badge is drawn at 40% opacity, while a
        // selectable one is fully opaque.
        return data.isSelectable() ? 1f : 0.4f;
    }
}
