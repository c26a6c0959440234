/*
 * Shows a list of images fullscreen in a swipeable pager, with a toolbar, a caption and credit
 * panel, an info button, an edit button and an optional audio player laid over it. The static
 * factories copy the snippets into an arguments bundle, and onCreate reads that bundle back,
 * reversing the list for right-to-left layouts. onCreateView binds the views and sets up the audio
 * player, and onActivityCreated then loads the images through the view model. onImagesLoaded
 * attaches the adapter, and each onPageSelected call refreshes the overlays for the current image.
 * animateChrome slides all overlays in or out using translation fields, which are saved with the
 * pager position in the instance state.
 */
package app.image;

import app.viewmodel.ImageGalleryViewModel;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.ooi.Permission;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.showcase.framework.MapModuleFragment;
import com.zendelix.showcase.modules.EditImageFragment;

import de.geomobile.tourinfo.R;

import app.dradezo.DradeZoContent;
import app.dradezo.MediaSelectionListener;
import app.format.FormattedText;
import app.format.ValueFormat;
import app.extensions.OoiExtensionsKt;
import app.log.LabelTextViews;
import app.util.DimensionUtils;
import app.view.inflate.LayoutHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A {@link androidx.fragment.app.Fragment} showing a list of images fullscreen in a pager
 */
public class ImageFullscreenFragment
        extends MapModuleFragment
        implements ViewPager.OnPageChangeListener, MediaSelectionListener {

    /**
     * Keys in the arguments bundle that newInstance writes; onCreate, onCreateView, onPageSelected
     * and indexOfImageId read them back.
     */
    private static final String ARG_IMAGES = "images";
    private static final String ARG_INITIAL_INDEX = "start_index";
    private static final String ARGUMENT_HIDE_DETAILED_INFO_BUTTON = "hide_info_button";
    private static final String ARGUMENT_HIDE_EDIT_BUTTON = "hide_edit_button";

    /**
     * Keys for the overlay translations saved in onSaveInstanceState; the current pager item is
     * saved under ARG_INITIAL_INDEX in the same state bundle.
     */
    private static final String STATE_TOOLBAR_TRANSLATION = "translation_toolbar";
    private static final String STATE_META_LAYOUT_TRANSLATION = "translation_meta_layout";
    private static final String STATE_AUDIO_PLAYER_LAYOUT_TRANSLATION = "translation_audio_player_layout";
    private static final String STATE_INFO_LABEL_TRANSLATION = "translation_info_label";
    private static final String STATE_FAB_TRANSLATION = "translation_fab_edit";
    /**
     * Images in pager order, which is reversed from the argument order when rightToLeft is set.
     */
    public List<Image> images;
    /**
     * Pager position to show first; onPageSelected overwrites it with the selected position.
     */
    public int startIndex;
    public ImagePagerAdapter pagerAdapter;
    public boolean rightToLeft;
    public ImageGalleryViewModel viewModel;
    public Toolbar toolbar;
    public TextView titleText;
    public TextView authorText;
    public ViewPager viewPager;
    public ViewGroup metaLayout;
    public ViewGroup dradeZoLayout;
    public DradeZoContent dradeZoPlayer;
    public ImageView contentTypeImage;
    public ImageView infoLabelView;
    public View editButton;

    /**
     * Runs on every emission of the view model data; each emission replaces the adapter's images.
     */
    private void onImagesLoaded(List<Image> images) {
        pagerAdapter.setImages(images);

        // Only set the adapter once
        if (viewPager.getAdapter() == null) {
            // Later emissions skip this block, so new data does not move the pager back to
            // startIndex.
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(startIndex, true);

            // onPageSelected can call animateChrome, which reads measured heights. If the pager is not laid
            // out yet, registering the page listener and the first onPageSelected call wait for layout.
            if (viewPager.isLaidOut()) {
                // Already laid out: register and update right away
                viewPager.addOnPageChangeListener(this);
                onPageSelected(startIndex);
            } else {
                viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removing the listener first makes the block run for the first layout
                        // only; otherwise every layout pass would add another page listener and
                        // reselect startIndex.
                        viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        viewPager.addOnPageChangeListener(ImageFullscreenFragment.this);
                        ImageFullscreenFragment.this.onPageSelected(startIndex);
                    }
                });
            }
        }
    }

    /**
     * Builds the fragment with its arguments bundle; the snippets are copied into Image objects
     * because the bundle stores a List of Image.
     */
    public static <T extends ImageSnippet> ImageFullscreenFragment newInstance(List<T> images, int imageIndex, boolean hideInfoBtn, boolean hideEditBtn) {
        Bundle args = new Bundle();
        List<Image> selectedImages = new ArrayList<>();
        for (T ooi : images) {
            // Copy each snippet into an Image
            selectedImages.add(new Image.Builder(ooi).build());
        }

        // Clamps the start index into the list: with 3 images, 7 becomes 2 and -4 becomes 0; an
        // empty list gives -1.
        int index = Math.min(Math.max(0, imageIndex), images.size() - 1);
        BundleUtils.put(args, ARG_IMAGES, selectedImages)
                .putInt(ARG_INITIAL_INDEX, index);
        args.putBoolean(ARGUMENT_HIDE_DETAILED_INFO_BUTTON, hideInfoBtn);
        args.putBoolean(ARGUMENT_HIDE_EDIT_BUTTON, hideEditBtn);

        ImageFullscreenFragment fragment = new ImageFullscreenFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Select image from a list of all images specified in the {@link Bundle} arguments
     * based on the id.
     */
    public final void selectImageById(String imageId) {
        // A result of -1 means no match, and the pager stays where it is.
        int index = indexOfImageId(imageId);
        if (index > -1) {
            viewPager.setCurrentItem(index, true);
        }
    }

    @Override
    public void onPageSelected(int index) {
        // Remember visible page
        Image image = pagerAdapter.getImage(index);
        // position keeps the raw pager index for the adapter and startIndex, while index becomes
        // the reading-order number shown to the user: with 5 images in right-to-left mode, pager
        // position 4 is shown as 1.
        int position = index;

        if (rightToLeft) {
            // Map index to real position
            index = pagerAdapter.getCount() - index - 1;
        }

        // Chooses the video icon only when the image has valid video info; a null image or one
        // without video gets the image icon.
        int resId = image != null && image.getVideoInfo() != null && image.getVideoInfo().isValid() ? R.drawable.ic_video_white_16dp : R.drawable.ic_image_white_16dp;
        contentTypeImage.setImageDrawable(AppCompatResources.getDrawable(requireContext(), resId));
        // When the overlays are hidden, animateChrome finds isChromeHidden true and slides them
        // back, so changing page always shows the overlays again.
        pagerAdapter.updateActivePage(position);
        if (isChromeHidden()) {
            animateChrome();
        }

        // startIndex holds the pager position, not the index in reading order.
        startIndex = position;

        titleText
                .setText(FormattedText
                        .createFromResource(requireContext(), R.string.rate_first_second)
                        .setFirst(ValueFormat.ofGroupedInteger().format(Locale.getDefault(), index + 1))
                        .setSecondValue(ValueFormat.ofGroupedInteger().format(Locale.getDefault(), pagerAdapter.getCount()))
                        .build());

        if (image != null) {
            // The info click listener captures this page's image, so tapping it opens the dialog
            // for the visible image.
            infoLabelView.setOnClickListener(view -> onInfoClicked(image, view));
        }

        Bundle args = getArguments();
        // Without arguments or without the flag, the edit button is allowed.
        boolean hideEditBtn = args != null && args.getBoolean(ARGUMENT_HIDE_EDIT_BUTTON, false);

        // Owned content takes precedence; otherwise the button appears only when the dms__enabled
        // resource is true and the image meta grants UPDATE. Both handlers open the same edit
        // screen.
        if (!hideEditBtn && image != null && RepositoryManager.instance(getContext()).utils().isOwnedContent(image)) {
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(view -> onEditClicked(image, view));
        } else if (!hideEditBtn && getResources().getBoolean(R.bool.dms__enabled) &&
                image != null && image.getMeta() != null &&
                image.getMeta().getPermissions().contains(Permission.UPDATE)) {
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(view -> onUpdateClicked(image, view));
        } else {
            editButton.setVisibility(View.GONE);
        }

        // A non-empty title is appended to the counter text after ": ".
        String imageTitle = image != null ? image.getTitle() : null;
        if (imageTitle != null && !imageTitle.isEmpty()) {
            titleText.append(": " + imageTitle);
        }

        // Credit parts are collected in the order author name, short license name, source name,
        // each only when present, and are joined with ", ".
        List<CharSequence> authorTextParts = new ArrayList<>();
        if (image != null && image.getMeta() != null && image.getMeta().getAuthor() != null) {
            authorTextParts.add(image.getMeta().getAuthor().getName());
        }
        if (image != null && image.getMeta() != null && image.getMeta().getLicense() != null && image.getMeta().getLicense().getShort() != null) {
            authorTextParts.add(image.getMeta().getLicense().getShort());
        }
        if (image != null && image.getMeta() != null && image.getMeta().getSource() != null) {
            authorTextParts.add(image.getMeta().getSource().getName());
        }

        if (authorTextParts.size() > 0) {
            String label = TextUtils.join(", ", authorTextParts);

            // image is non-null here, because every credit part needs a non-null image.
            int creditTextRes = OoiExtensionsKt.creditText(image);

            // setHtmlText reports whether text was set; INVISIBLE, unlike GONE, keeps the author
            // line's space in the layout.
            if (LabelTextViews.setHtmlText(authorText, FormattedText
                    .createFromResource(requireContext(), creditTextRes)
                    .setValue(label)
                    .build())) {
                authorText.setVisibility(View.VISIBLE);
            } else {
                authorText.setVisibility(View.INVISIBLE);
            }
        } else {
            authorText.setVisibility(View.INVISIBLE);
        }

        // The content description repeats the visible information for accessibility: the image
        // label and position, then the title and the credit line when they exist.
        String descr = getContext().getString(R.string.image) + " " + FormattedText
                .createFromResource(requireContext(), R.string.accessibility_x_outof_y)
                .setFirst(ValueFormat.ofGroupedInteger().format(Locale.getDefault(), index + 1))
                .setSecondValue(ValueFormat.ofGroupedInteger().format(Locale.getDefault(), pagerAdapter.getCount()))
                .build();

        if (imageTitle != null) {
            descr = descr + " " + imageTitle;
        }

        if (authorTextParts.size() > 0) {
            String label = TextUtils.join(", ", authorTextParts);

            int creditTextRes = OoiExtensionsKt.creditText(image);

            descr = descr + " " + FormattedText
                    .createFromResource(requireContext(), creditTextRes)
                    .setValue(label)
                    .build();
        }

        metaLayout.setContentDescription(descr);

        // The audio layout is shown only for images with valid audio info, and the player is moved
        // to that image without starting playback from this call.
        if (image != null && image.getAudioInfo() != null && image.getAudioInfo().isValid()) {
            dradeZoLayout.setVisibility(View.VISIBLE);
            // An image with valid audio info means setupDradeZo found audio images, so
            // dradeZoPlayer is set as long as the control view was found.
            dradeZoPlayer.seekToMedia(image.getId(), false);
        } else {
            dradeZoLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Return the positional index for a image id in the passed arguments.
     *
     * @param imageId image id to search for.
     * @return positional index.
     */
    public final int indexOfImageId(String imageId) {
        // Without arguments there is nothing to search, so -1 is returned.
        if (getArguments() == null) {
            return -1;
        }

        List<Image> images = BundleUtils.getImages(getArguments(), ARG_IMAGES);

        int index = -1;
        for (int i = 0; i < images.size(); i++) {
            // The first matching id wins; the search runs over the list as stored in the
            // arguments, and a null imageId never matches through equals.
            if (images.get(i).getId().equals(imageId)) {
                index = i;
                break;
            }
        }

        return index;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The observer is tied to getLifecycleOwner(), so updates stop with it.
        viewModel.loadImages(images)
                .observe(getLifecycleOwner(), this::onImagesLoaded);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resource flag that turns on the reversed page order.
        rightToLeft = getResources().getBoolean(R.bool.is_right_to_left);
        viewModel = new ViewModelProvider(this).get(ImageGalleryViewModel.class);

        Bundle arguments = getArguments();
        // The images argument is required; every factory method sets it.
        if (arguments == null || !arguments.containsKey(ARG_IMAGES)) {
            throw new RuntimeException("Can't be started without images parameter");
        }

        // On recreation, startIndex is the pager position saved in onSaveInstanceState, and the
        // translations restore hidden overlays as hidden.
        if (savedInstanceState != null) {
            startIndex = savedInstanceState.getInt(ARG_INITIAL_INDEX);
            toolbarTranslation = savedInstanceState.getInt(STATE_TOOLBAR_TRANSLATION, 0);
            metaLayoutTranslation = savedInstanceState.getInt(STATE_META_LAYOUT_TRANSLATION, 0);
            editButtonTranslation = savedInstanceState.getInt(STATE_FAB_TRANSLATION, 0);
            infoLabelTranslation = savedInstanceState.getInt(STATE_INFO_LABEL_TRANSLATION, 0);
            audioPlayerTranslation = savedInstanceState.getInt(STATE_AUDIO_PLAYER_LAYOUT_TRANSLATION, 0);
        } else {
            // On first creation, the start index comes from the arguments and all overlays start
            // visible.
            startIndex = getArguments().getInt(ARG_INITIAL_INDEX, 0);
            toolbarTranslation = 0;
            metaLayoutTranslation = 0;
            editButtonTranslation = 0;
            infoLabelTranslation = 0;
            audioPlayerTranslation = 0;
        }

        images = BundleUtils.getImages(getArguments(), ARG_IMAGES);

        // In right-to-left mode the list is reversed and startIndex from the arguments is mirrored
        // to match; a restored pager position is kept. For example, 5 images with index 1 gives 3.
        if (rightToLeft) {
            Collections.reverse(images);
            if (savedInstanceState == null) {
                startIndex = images.size() - 1 - startIndex;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each overlay view gets its stored translation as soon as it is found, so the restored
        // hidden or shown state applies before the first frame.
        LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_image_fullscreen, inflater, container);

        toolbar = (Toolbar) holder.findView(R.id.toolbar);
        toolbar.setTranslationY(toolbarTranslation);
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);

        metaLayout = (ViewGroup) holder.findView(R.id.meta_layout);
        metaLayout.setTranslationY(metaLayoutTranslation);

        contentTypeImage = (ImageView) holder.findView(R.id.content_type_image);
        infoLabelView = (ImageView) holder.findView(R.id.info_label);

        Bundle args = getArguments();
        // The info button is shown unless the arguments explicitly ask to hide it.
        boolean showInfoButton = args == null || !args.getBoolean(ARGUMENT_HIDE_DETAILED_INFO_BUTTON, false);
        if (showInfoButton) {
            infoLabelView.setVisibility(View.VISIBLE);
        } else {
            infoLabelView.setVisibility(View.GONE);
        }
        infoLabelView.setTranslationY(infoLabelTranslation);

        // Layout lookup for the edit button; its visibility is set for each page in
        // onPageSelected.
        editButton = holder.findView(R.id.fab_edit);
        // The edit button stays hidden until onPageSelected decides for the current image.
        editButton.setVisibility(View.GONE);
        editButton.setTranslationY(editButtonTranslation);

        titleText = (TextView) holder.findView(R.id.text_title);
        authorText = (TextView) holder.findView(R.id.text_author);

        viewPager = (ViewPager) holder.findView(R.id.view_pager);
        // Keeps one page on each side of the current page alive in the pager.
        viewPager.setOffscreenPageLimit(1);

        pagerAdapter = new ImagePagerAdapter(this);
        // Any item update the adapter reports toggles the overlays.
        pagerAdapter.setListener(this::onItemUpdated);

        dradeZoLayout = (ViewGroup) holder.findView(R.id.audio_guide_layout);
        dradeZoLayout.setVisibility(View.GONE);
        // Needs images from onCreate and dradeZoLayout from the line above, so it must stay after
        // both.
        setupDradeZo();

        markInitialized(viewPager);

        return holder.getRoot();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Before a view exists there is no pager, so position 0 is saved.
        int index = viewPager != null ? viewPager.getCurrentItem() : 0;
        outState.putInt(ARG_INITIAL_INDEX, index);
        outState.putInt(STATE_TOOLBAR_TRANSLATION, toolbarTranslation);
        outState.putInt(STATE_META_LAYOUT_TRANSLATION, metaLayoutTranslation);
        outState.putInt(STATE_AUDIO_PLAYER_LAYOUT_TRANSLATION, audioPlayerTranslation);
        outState.putInt(STATE_FAB_TRANSLATION, editButtonTranslation);
        outState.putInt(STATE_INFO_LABEL_TRANSLATION, infoLabelTranslation);

        super.onSaveInstanceState(outState);
    }

    /**
     * Collects the images that have valid audio info and hands them to an audio player built on
     * the layout's control view.
     */
    public final void setupDradeZo() {
        if (images == null || images.isEmpty()) {
            return;
        }

        List<Image> audioImages = new ArrayList<>();
        for (Image image : images) {
            // The contains check drops repeated images, so the player receives each image at most
            // once.
            if (image.getAudioInfo() != null && image.getAudioInfo().isValid() && !audioImages.contains(image)) {
                audioImages.add(image);
            }
        }

        ConstraintLayout dradeZoPlayerControlsLayout =
                (ConstraintLayout) dradeZoLayout.findViewById(R.id.audio_guide_control_view);

        // Without the control view or any audio image, dradeZoPlayer stays null and the layout
        // stays hidden.
        if (dradeZoPlayerControlsLayout == null || audioImages.size() <= 0) {
            return;
        }

        // The player is created only after the control view and at least one audio image have been
        // found.
        dradeZoPlayer = new DradeZoContent(requireContext(), dradeZoPlayerControlsLayout, DradeZoContent.PlayerType.LOCAL_ONLY, true);

        dradeZoPlayer.showImages(audioImages);
        // Player selections call onMediaIdSelected, which turns the pager to that image.
        dradeZoPlayer.setListener(this);

        // Applies the restored translation so a hidden player stays hidden after recreation.
        dradeZoLayout.setTranslationY(audioPlayerTranslation);
    }

    /*
    * Animations
    */
    public int toolbarTranslation;
    /**
     * Each field is the current Y offset of one overlay in pixels; 0 means on screen, and the
     * fields are saved across recreation.
     */
    public int metaLayoutTranslation;
    public int audioPlayerTranslation;
    public int infoLabelTranslation;
    public int editButtonTranslation;

    public final boolean isChromeHidden() {
        // Only the toolbar and caption offsets decide the hidden state; both are 0 while the
        // overlays are shown.
        return toolbarTranslation != 0 || metaLayoutTranslation != 0;
    }

    /**
     * Toggles the overlays: hiding moves the toolbar up by its height, the caption panel down by
     * its height, the player and the edit button further down past it, and the info label above
     * the toolbar. With a 56 px toolbar and a 48 px label, the label moves to -104 px. Measured
     * heights are 0 before layout, so hiding then leaves every offset at 0; that is why
     * onImagesLoaded waits for layout before the first page selection.
     */
    public final void animateChrome() {
        boolean hide = !isChromeHidden();
        if (hide) {
            toolbarTranslation = -toolbar.getMeasuredHeight();
            metaLayoutTranslation = metaLayout.getMeasuredHeight();
            audioPlayerTranslation = metaLayoutTranslation + dradeZoLayout.getMeasuredHeight();
            // The extra 16 dp moves the edit button completely past the caption panel's lower
            // edge.
            editButtonTranslation = metaLayoutTranslation + editButton.getMeasuredHeight() + DimensionUtils.dpToPx(requireContext(), 16.0f);
            infoLabelTranslation = toolbarTranslation - infoLabelView.getMeasuredHeight();
        } else {
            toolbarTranslation = 0;
            metaLayoutTranslation = 0;
            audioPlayerTranslation = 0;
            editButtonTranslation = 0;
            infoLabelTranslation = 0;
        }

        // Each animation runs from the view's current translation to the new value.
        toolbar.animate().translationY(toolbarTranslation).start();
        metaLayout.animate().translationY(metaLayoutTranslation).start();
        dradeZoLayout.animate().translationY(audioPlayerTranslation).start();
        editButton.animate().translationY(editButtonTranslation).start();
        infoLabelView.animate().translationY(infoLabelTranslation).start();
    }

    private void onNavigationClicked(View v) {
        // Toolbar navigation returns to the previous screen.
        navigator().goBack();
    }

    private void onItemUpdated(Image image, boolean active) {
        animateChrome();
    }

    private void onInfoClicked(Image image, View v) {
        // Opens the detail dialog for the image bound when the page was selected.
        showDialog(ImageInfoDialog.newInstance(image), null);
    }

    private void onEditClicked(Image image, View v) {
        // Shown for owned content; opens the editor for this image.
        navigator().openFragment(EditImageFragment.newInstanceForImage(image), null);
    }

    private void onUpdateClicked(Image image, View v) {
        // Shown for images whose meta grants UPDATE; opens the same editor.
        navigator().openFragment(EditImageFragment.newInstanceForImage(image), null);
    }

    /**
     * Create a ImageFullscreenFragment with default properties.
     *
     * @param images image list
     * @return new instance
     */
    public static <T extends ImageSnippet> ImageFullscreenFragment createFromSnippets(List<T> images) {
        // Starts at the first image, with the info and edit buttons allowed.
        return createFromSnippetsWithOptions(images, 0, false);
    }

    /**
     * Create a ImageFullscreenFragment with default properties, starting at a specified index.
     *
     * @param images image list
     * @param index  initial index
     * @return new instance
     */
    public static <T extends ImageSnippet> ImageFullscreenFragment createFromSnippetsAt(List<T> images, int index) {
        return createFromSnippetsWithOptions(images, index, false);
    }

    /**
     * Create a ImageFullscreenFragment with default properties, starting at a specified index.
     *
     * @param images         image list
     * @param index          initial index
     * @param hideInfoButton whether the info button is hidden
     * @return new instance
     */
    public static <T extends ImageSnippet> ImageFullscreenFragment createFromSnippetsWithOptions(List<T> images, int index, boolean hideInfoButton) {
        // None of these factory methods hides the edit button; all of them pass false for it.
        return newInstance(images, index, hideInfoButton, false);
    }

    /**
     * Create a ImageFullscreenFragment with default properties.
     *
     * @param images         image list
     * @param hideInfoButton whether the info button is hidden
     * @return new instance
     */
    public static <T extends ImageSnippet> ImageFullscreenFragment createFromSnippetsWithFlag(List<T> images, boolean hideInfoButton) {
        // Starts at the first image with a choice for the info button.
        return createFromSnippetsWithOptions(images, 0, hideInfoButton);
    }

    /**
     * Method for the {@code MediaSelectionListener} from the displayed {@code DradeZoContent}
     *
     * @param mediaId the id of the selected media to show
     */
    @Override
    public void onMediaIdSelected(String mediaId) {
        // A null id from the player is ignored.
        if (mediaId == null) {
            return;
        }
        selectImageById(mediaId);
    }

}
