package app.ui.decoration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.views.StandardButton;

import de.geomobile.tourinfo.R;

import app.format.FormattedText;
import app.log.LabelTextViews;
import app.map.features.PagerData;
import app.view.inflate.LayoutHolder;
import app.extensions.FragmentUtilsKt;
import app.ui.decoration.SnippetListFragment.SnippetClickListener;
import app.ui.decoration.SnippetListFragment.SnippetListBuilder;
import app.ui.decoration.SnippetListFragment.SnippetsLoadedListener;
import app.ui.decoration.SnippetListFragment.VisibleSnippetListener;
import app.util.DimensionUtils;

import java.util.List;

/**
 * A fragment displaying a {@link SnippetListFragment} in a box with a title, optional header text block (icon, title, subtitle),
 * a button in the top right corner and a large "see all" button below the snippet list.
 * <p>To use this fragment, create it with a builder ({@link #newBuilder()}).
 */
public class OoiSnippetsGalleryFragment extends BaseFragment implements SnippetsLoadedListener, SnippetClickListener, VisibleSnippetListener {

    /**
     * Each forwarded listener below may be null; every callback checks for null first, so an unset
     * listener just means the event goes nowhere.
     */
    @Delegate
    SnippetsLoadedListener snippetsLoadedListener;

    @Delegate
    SnippetClickListener snippetClickListener;

    @Delegate
    VisibleSnippetListener snippetSelectedListener;

    @Delegate
    OnSeeAllClickListener seeAllListener;

    private SnippetListFragment snippetListFragment;

    private TextView subtitleView;

    /**
     * If set, the number of results attributed to a list, is set as the subtitle
     */
    private boolean showCountAsSubtitle;

    /**
     * If set, automatically sets the views visibility to GONE if the results list is empty.
     */
    private boolean autoHideIfEmpty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_ooi_snippets_gallery, inflater, container);

        ViewGroup headerLayout = (ViewGroup) holder.findView(R.id.header_layout);
        TextView title = (TextView) holder.findView(R.id.header_text_title);
        subtitleView = (TextView) holder.findView(R.id.header_text_subtitle);
        TextView showAllButton = (TextView) holder.findView(R.id.header_button);
        View bigBottomButtonContainer = holder.findView(R.id.large_see_all_button_container);
        Button bigBottomButton = (StandardButton) holder.findView(R.id.large_see_all_button);

        // These defaults apply only when the fragment has no arguments. Then the header button is
        // shown and large padding is used. The builder always writes both keys, with false as its
        // default.
        String raw_title = null;
        String raw_subtitle = null;
        int titleIconId = 0;
        int showAllTextResId = 0;
        String bottomButtonText = null;
        boolean showButton = true;
        boolean extraPadding = true;
        int backgroundColorResId = 0;
        // Reset here, but autoHideIfEmpty is only assigned when arguments exist.
        showCountAsSubtitle = false;

        if (getArguments() != null) {
            raw_title = getArguments().getString("header_title");
            titleIconId = getArguments().getInt("title_icon_res_id", 0);
            raw_subtitle = getArguments().getString("header_subtitle");
            showCountAsSubtitle = getArguments().getBoolean("show_count_as_subtitle", false);
            showButton = getArguments().getBoolean("header_show_button", true);
            showAllTextResId = getArguments().getInt("show_all_button_text_res_id", 0);
            autoHideIfEmpty = getArguments().getBoolean("auto_hide_if_empty", false);
            extraPadding = getArguments().getBoolean("use_large_header_padding", false);
            backgroundColorResId = getArguments().getInt("background_color_res_id", 0);

            int bottomButtonTextResId = getArguments().getInt("large_button_text_res_id", 0);
            // A non-zero resource id takes precedence over the literal text. If both are absent
            // the text stays null and the large button container is hidden below.
            bottomButtonText = bottomButtonTextResId != 0 ? getString(bottomButtonTextResId) : getArguments().getString("large_button_text", null);
        }
        // The visibility checks further down read the state these calls leave on the views, so
        // they must run after them.
        LabelTextViews.setTextOrHide(title, raw_title);
        if (titleIconId != 0) {
            title.setCompoundDrawablesRelativeWithIntrinsicBounds(titleIconId, 0, 0, 0);
        }
        LabelTextViews.setHtmlTextOrHide(subtitleView, raw_subtitle, true);

        if (extraPadding) {
            // 16dp is converted to pixels for the current density. Only the title's top and the
            // subtitle's bottom padding change; the other sides keep their layout values.
            int pad = DimensionUtils.dpToPixels(requireContext(), 16.0f);
            title.setPadding(title.getPaddingLeft(), pad, title.getPaddingRight(), title.getPaddingBottom());
            subtitleView.setPadding(subtitleView.getPaddingLeft(), subtitleView.getPaddingTop(), subtitleView.getPaddingRight(), pad);
        }

        if (!showButton) {
            showAllButton.setVisibility(View.GONE);
        } else {
            // 0 keeps the text defined in the layout.
            if (showAllTextResId != 0) {
                showAllButton.setText(showAllTextResId);
            }
            showAllButton.setOnClickListener(this::onHeaderButtonClick);

            // Without a title, the subtitle moves below the header button
            if (title.getVisibility() == View.GONE) {
                // The cast requires the subtitle's parent in the layout to be a RelativeLayout.
                // setLayoutParams is called again so the added rule takes effect.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) subtitleView.getLayoutParams();
                params.addRule(RelativeLayout.BELOW, R.id.header_button);
                subtitleView.setLayoutParams(params);
            }
        }

        if (bottomButtonText != null) {
            bigBottomButtonContainer.setVisibility(View.VISIBLE);
            bigBottomButton.setOnClickListener(this::onLargeSeeAllClick);
            bigBottomButton.setText(bottomButtonText);
        } else {
            bigBottomButtonContainer.setVisibility(View.GONE);
        }

        // The whole header is collapsed only when title, subtitle and header button are all GONE
        // and the count is not going to be shown as the subtitle.
        if (!showCountAsSubtitle && title.getVisibility() == View.GONE && subtitleView.getVisibility() == View.GONE && showAllButton.getVisibility() == View.GONE) {
            headerLayout.setVisibility(View.GONE);
        }

        // 0 means no background is set. The builder fills this value from the list builder when no
        // colour was chosen.
        if (backgroundColorResId != 0) {
            holder.getRoot().setBackgroundColor(androidx.core.content.ContextCompat.getColor(requireContext(), backgroundColorResId));
        }

        // After recreation the child fragment manager may already hold the list fragment; reusing
        // it avoids stacking a second one. If none exists and this fragment is not usable, the
        // field stays null and setSnippets does nothing.
        snippetListFragment = (SnippetListFragment) getChildFragmentManager().findFragmentById(R.id.fragment_container);
        if (snippetListFragment == null && FragmentUtilsKt.isFragmentUsable(this)) {
            // The same arguments bundle is passed on, because the builder starts it from the list
            // builder's own arguments.
            snippetListFragment = SnippetListFragment.builderFrom(getArguments()).build();
            getChildFragmentManager().beginTransaction().replace(R.id.fragment_container, snippetListFragment).commit();
        }

        return holder.getRoot();
    }

    /**
     * Both the large bottom button and the header button report the same onSeeAllClick callback.
     */
    private void onLargeSeeAllClick(View view) {
        if (seeAllListener != null) {
            seeAllListener.onSeeAllClick(this);
        }
    }

    private void onHeaderButtonClick(View view) {
        if (seeAllListener != null) {
            seeAllListener.onSeeAllClick(this);
        }
    }

    /**
     * Replaces the snippets in the child {@link SnippetListFragment}
     *
     * @param snippets A list of {@link OoiSnippet}s
     */
    public void setSnippets(List<OoiSnippet> snippets) {
        // Returns early when there is no child list, or when auto-hide just hid this view for an
        // empty list. In that case the empty list is never handed to the child.
        if (snippetListFragment == null || updateEmptyState(snippets)) {
            return;
        }

        if (snippets == null) {
            //ignore
        } else {
            // -1 means no limit. Any other value must be zero or more, or subList throws. Example:
            // limit 3 with 10 snippets shows the first 3; limit 3 with 2 snippets shows both.
            // subList is a view backed by the caller's list.
            int maxVisibleCount = getArguments() != null ? getArguments().getInt("max_visible_count", -1) : -1;
            if (maxVisibleCount != -1) {
                snippetListFragment.setItems(snippets.subList(0, Math.min(maxVisibleCount, snippets.size())));
            } else {
                snippetListFragment.setItems(snippets);
            }
        }
    }

    @Override
    public void onSnippetVisible(SnippetListFragment fragment, OoiSnippet snippet, int position) {
        if (snippetSelectedListener != null) {
            snippetSelectedListener.onSnippetVisible(fragment, snippet, position);
        }
    }

    @Override
    public void onDataLoaded(SnippetListFragment snippetListFragment, PagerData<OoiSnippet> data) {
        // The visibility update runs before the subtitle change and before forwarding, so
        // listeners observe the final state.
        updateEmptyState(data.getAllElements());
        if (showCountAsSubtitle && subtitleView != null) {
            // The count is the size of the items in this loaded data, e.g. 25 items gives a plural
            // such as "25 results". This makes the subtitle visible even if it was hidden at
            // creation.
            subtitleView.setText(FormattedText.createFromQuantity(requireContext(), R.plurals.results_quantity, data.getAllElements().size()).build());
            subtitleView.setVisibility(View.VISIBLE);
        }
        if (snippetsLoadedListener != null) {
            snippetsLoadedListener.onDataLoaded(snippetListFragment, data);
        }
    }

    /**
     * @param snippets The list of snippets
     * @return true if the view was hidden because the list is empty
     */
    private boolean updateEmptyState(List<OoiSnippet> snippets) {
        // Does nothing unless auto-hide is enabled. A null list counts as non-empty and makes the
        // view visible again.
        if (autoHideIfEmpty) {
            boolean emptyStateChanged = false;
            View view = getView();
            // Before the view exists or after it is destroyed, nothing is changed and false is
            // returned.
            if (view != null) {
                if (snippets != null &&
                        snippets.isEmpty()) {
                    view.setVisibility(View.GONE);
                    emptyStateChanged = true;
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            }
            return emptyStateChanged;
        }
        return false;
    }

    @Override
    public void onSnippetClicked(SnippetListFragment snippetListFragment, OoiSnippet clickedSnippet) {
        if (snippetClickListener != null) {
            snippetClickListener.onSnippetClicked(snippetListFragment, clickedSnippet);
        }
    }

    public static GalleryBuilder newBuilder() {
        return new GalleryBuilder();
    }

    /**
     * T is the concrete builder type, so setters return it and calls can be chained on subclasses.
     */
    public abstract static class BaseGalleryBuilder<T extends BaseGalleryBuilder<T, V>, V extends BaseFragment> {

        String headerTitle;

        int titleIconResId = 0;

        String headerSubtitle;

        boolean showCountAsSubtitle = false;

        boolean headerShowButton = false;

        int showAllButtonTextResId = 0;

        boolean autoHideIfEmpty = false;

        boolean useLargeHeaderPadding = false;

        /**
         * -1 is read by setSnippets as "no limit".
         */
        int maxVisibleCount = -1;

        /**
         * null means "not chosen"; toBundle then asks the list builder for a colour.
         */
        Integer backgroundColorResId = null;

        int largeButtonTextResId = 0;

        String largeButtonText = null;

        SnippetListBuilder listBuilder = SnippetListFragment.newBuilder();

        /**
         * Sets the headers title text
         *
         * @param headerTitle Any string to display
         */
        public T setHeaderTitle(String headerTitle) {
            this.headerTitle = headerTitle;
            return self();
        }

        /**
         * Sets an icon to the left of the title
         *
         * @param titleIconResId Any drawable resource to display
         */
        public T setTitleIconResId(int titleIconResId) {
            this.titleIconResId = titleIconResId;
            return self();
        }

        /**
         * Sets the headers sub title text
         *
         * @param headerSubtitle Any string to display
         */
        public T setHeaderSubtitle(String headerSubtitle) {
            this.headerSubtitle = headerSubtitle;
            return self();
        }

        /**
         * If set, the count attributed to the list, is set to the subtitle
         *
         * @param showCountAsSubtitle If the subtitle should be updated with text such as "25 results"
         */
        public T setShowCountAsSubtitle(boolean showCountAsSubtitle) {
            this.showCountAsSubtitle = showCountAsSubtitle;
            return self();
        }

        /**
         * If set, a button is shown in the top right that notifies the {@link OnSeeAllClickListener}
         *
         * @param headerShowButton Whether or not the button should be displayed
         */
        public T setHeaderShowButton(boolean headerShowButton) {
            this.headerShowButton = headerShowButton;
            return self();
        }

        /**
         * Sets the text of the top right button. Passing 0 will leave it untouched (default)
         *
         * @param showAllButtonTextResId A string resource to apply
         */
        public T setShowAllButtonTextResId(int showAllButtonTextResId) {
            this.showAllButtonTextResId = showAllButtonTextResId;
            return self();
        }

        /**
         * If set, the whole view is set to GONE if the list of snippets is empty.
         *
         * @param autoHideIfEmpty If the snippets list is empty, set the view to GONE
         */
        public T setAutoHideIfEmpty(boolean autoHideIfEmpty) {
            this.autoHideIfEmpty = autoHideIfEmpty;
            return self();
        }

        /**
         * If set, applies 16dp top padding to the title and 16dp bottom padding to the subtitle text.
         *
         * @param useLargeHeaderPadding If large paddings should be used for the header text TextViews
         */
        public T setUseLargeHeaderPadding(boolean useLargeHeaderPadding) {
            this.useLargeHeaderPadding = useLargeHeaderPadding;
            return self();
        }

        /**
         * If set, limits the maximum visible elements.
         *
         * @param maxVisibleCount A number of snippets that should be visible (can be less if the list has less items)
         */
        public T setMaxVisibleCount(int maxVisibleCount) {
            this.maxVisibleCount = maxVisibleCount;
            return self();
        }

        /**
         * If set, control the background color of the fragment
         *
         * @param backgroundColorResId A color resource to use for the background
         */
        public T setBackgroundColorResId(int backgroundColorResId) {
            this.backgroundColorResId = backgroundColorResId;
            return self();
        }

        /**
         * Sets the text of the large button below the list, which is only shown if it has a text.
         * Takes precedence over {@link #setLargeButtonText(String)}.
         *
         * @param largeButtonTextResId The string resource of the text for the large button
         */
        public T setLargeButtonTextResId(int largeButtonTextResId) {
            this.largeButtonTextResId = largeButtonTextResId;
            return self();
        }

        /**
         * Sets the text of the large button below the list, which is only shown if it has a text.
         *
         * @param largeButtonText The text for the large button
         */
        public T setLargeButtonText(String largeButtonText) {
            this.largeButtonText = largeButtonText;
            return self();
        }

        /**
         * Passes on an already prepared builder to display the contained {@link OoiSnippet}s in a {@link SnippetListFragment} inside this Fragment.
         * Use this if an existing children fragments attributes and settings should be reused.
         *
         * @param listBuilder Any fully prepared builder
         */
        public T setListBuilder(SnippetListBuilder listBuilder) {
            this.listBuilder = listBuilder;
            return self();
        }

        public T subtitle(String headerSubtitle) { return setHeaderSubtitle(headerSubtitle); }
        public T title(String headerTitle) { return setHeaderTitle(headerTitle); }
        public T showSeeAll(boolean show) { return setHeaderShowButton(show); }
        public T seeAllTextRes(int textResId) { return setShowAllButtonTextResId(textResId); }
        public T backgroundColor(int colorResId) { return setBackgroundColorResId(colorResId); }
        public T listBuilder(SnippetListBuilder listBuilder) { return setListBuilder(listBuilder); }
        public T listFragmentBuilder(SnippetListBuilder listBuilder) { return setListBuilder(listBuilder); }

        public Bundle toBundle() {
            // The gallery keys are written on top of the list builder's arguments, so a key with
            // the same name here overrides the list's value.
            Bundle args = listBuilder.createArguments();
            args.putString("header_title", headerTitle);
            args.putInt("title_icon_res_id", titleIconResId);
            args.putString("header_subtitle", headerSubtitle);
            args.putBoolean("show_count_as_subtitle", showCountAsSubtitle);
            args.putBoolean("header_show_button", headerShowButton);
            args.putInt("show_all_button_text_res_id", showAllButtonTextResId);
            args.putInt("max_visible_count", maxVisibleCount);
            args.putBoolean("auto_hide_if_empty", autoHideIfEmpty);
            if (backgroundColorResId == null) {
                // The resolved colour is stored back into the field, so later toBundle calls reuse
                // it.
                backgroundColorResId = listBuilder.resolveBackgroundColor();
            }
            args.putInt("background_color_res_id", backgroundColorResId);
            args.putInt("large_button_text_res_id", largeButtonTextResId);
            args.putString("large_button_text", largeButtonText);
            args.putBoolean("use_large_header_padding", useLargeHeaderPadding);
            return args;
        }

        protected abstract T self();

    }

    public static class GalleryBuilder extends BaseGalleryBuilder<GalleryBuilder, OoiSnippetsGalleryFragment> {

        public OoiSnippetsGalleryFragment build() {
            OoiSnippetsGalleryFragment fragment = new OoiSnippetsGalleryFragment();
            // Configuration goes through arguments so it survives fragment recreation.
            fragment.setArguments(toBundle());
            return fragment;
        }

        @Override
        protected GalleryBuilder self() {
            return this;
        }
    }

    public interface OnSeeAllClickListener {
        void onSeeAllClick(OoiSnippetsGalleryFragment fragment);
    }

}
