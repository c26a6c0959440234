/*
 * Shows who wrote an object and where it came from, as author and source rows with images, inside
 * a vertical block inflated from a layout. The constructor calls initView, which looks up the
 * child views and hides the block, so initView must finish before bind. bind shows the block only
 * when the object's meta data has an author or a source. Each row is then filled, or that row and
 * its divider are hidden. Row taps go to the listener set by setListener, and getSharedElements
 * hands the two images to screen transitions.
 */
package com.zendelix.showcase.content.verbose.views;

import static com.bumptech.glide.request.target.Target.SIZE_ORIGINAL;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.BasketsRepository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.Author;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

import de.geomobile.tourinfo.R;

import app.format2.FormatterFactory;

import java.util.ArrayList;
import java.util.List;

import app.action.OoiAction;
import app.action.VerboseActionListener;

import app.detail.OoiDetailView;

import app.log.LabelTextViews;

import app.ui.IconImageProvider;

import app.image.ImageViewHelper;

import transitions.GlideTransitions;

public class MetaView extends LinearLayout
        implements OoiDetailView, IconImageProvider.ImageUrlListener {

    /**
     * Filled by initView from the inflated layout; bind and getSharedElements expect them to be
     * non-null.
     */
    public ViewGroup authorLayout, sourceLayout;

    public ImageView authorImage, sourceImage;

    public ImageView verifiedBadge;

    public ImageView explorersChoiceBadge;

    public TextView authorText, sourceText;

    public View authorDivider, sourceDivider;

    /**
     * Stays null until setListener is called; taps on the author or source rows before that do
     * nothing.
     */
    @Nullable
    public VerboseActionListener listener;

    public MetaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    /**
     * The layout is inflated with this view as its parent, so the findViewById calls below find
     * its children. The block starts hidden, and only bind makes it visible.
     */
    public final void initView(Context context, AttributeSet attrs) {
        LinearLayout.inflate(context, R.layout.ooi_details_module_meta, this);

        setOrientation(VERTICAL);

        authorLayout = findViewById(R.id.layout_author);
        authorImage = findViewById(R.id.image_author);
        authorText = findViewById(R.id.text_author);

        sourceLayout = findViewById(R.id.layout_source);
        sourceImage = findViewById(R.id.image_source);
        sourceText = findViewById(R.id.text_source);

        authorDivider = findViewById(R.id.divider_top);
        sourceDivider = findViewById(R.id.divider_bottom);

        verifiedBadge = findViewById(R.id.verified_badge);
        explorersChoiceBadge = findViewById(R.id.explorers_choice_badge);

        // In the layout editor the block stays visible so its content can be previewed.
        if (!isInEditMode()) {
            setVisibility(GONE);
        }
    }

    /**
     * Works through type filters, then the meta data. The author and source sections are each
     * shown or hidden on their own.
     */
    @Override
    public void bind(@NonNull OAX api,
                     @NonNull GlideRequests imageRequests,
                     @NonNull FormatterFactory formats,
                     @NonNull OoiDetailed ooi) {
        // Special handling for certain ooi types/cases
        if ((ooi.getType() == OoiType.ORGANIZATION)
                || (ooi.getType() == OoiType.KNOWLEDGE_PAGE)
                || (ooi.getType() == OoiType.ACCESSIBILITY_REPORT)
                || (ooi.getType() == OoiType.CHALLENGE)) {
            // These types return before any view is touched, so the block keeps whatever
            // visibility it had, which is GONE right after construction.
            return;
        }

        // Special handling for local baskets
        if ((ooi.getType() == OoiType.BASKET) &&
                BasketsRepository.BasketId.allLocalIds().contains(ooi.getId())) {
            // A basket is skipped only when its id is one of the local basket ids; any other
            // basket goes on to the meta checks.
            return;
        }

        // When getMeta() is null, both values are null, and the block is hidden just below.
        final Author copyright = (ooi.getMeta() != null ? ooi.getMeta().getAuthor() : null);
        final Source source = (ooi.getMeta() != null ? ooi.getMeta().getSource() : null);

        if (source == null && copyright == null) {
            setVisibility(View.GONE);
            return;
        } else {
            setVisibility(View.VISIBLE);
        }

        // The click handlers are attached only when the action is available for this object;
        // otherwise bind adds no click handler to that row.
        if (OoiAction.OPEN_AUTHOR.isActionAvailable(getContext(), ooi))
            authorLayout.setOnClickListener(this::onAuthorClick);
        if (OoiAction.OPEN_SOURCE.isActionAvailable(getContext(), ooi))
            sourceLayout.setOnClickListener(this::onSourceClick);

        // The author row needs a non-null name and is skipped for custom and landing pages even
        // when an author exists; in those cases the else branch hides the row and the top divider.
        if (copyright != null && copyright.getName() != null
                && ooi.getType() != OoiType.CUSTOM_PAGE
                && ooi.getType() != OoiType.LANDING_PAGE) {
            LabelTextViews.setTextOrHide(authorText, copyright.getName());
            authorImage.setVisibility(View.VISIBLE);

            // The width in pixels passed to maintainAspectWidth for the profile image request.
            final int size = getContext().getResources().getDimensionPixelSize(R.dimen.user_image_preview_size);

            // With no profile image id, the URL is built from "user_default". ImageViewHelper
            // loads this URL straight away, before the Glide request below also targets
            // authorImage.
            final String plainImageUrl = IconImageProvider.createImageUrl(
                    null, copyright.getProfileImageId() != null ? copyright.getProfileImageId() : "user_default");
            ImageViewHelper.loadImage(authorImage, plainImageUrl);

            final RepositoryManager repositoryManager = RepositoryManager.instance(getContext());

            // True when the author is recorded as blocking the current user; the check below
            // covers the other direction.
            final boolean isBlocker = repositoryManager.getSocialBlockers().isBlocker(IdObject.builder().id(copyright.getId()).build());

            // No profile image when either side blocks the other
            imageRequests.load(OAImage.builder(!repositoryManager.getSocialBlocking().isBlocking(IdObject.builder().id(copyright.getId()).build()) && !isBlocker ? copyright.getProfileImageId() : null)
                    .maintainAspectWidth(size)
                    .build())
                    .priority(Priority.LOW)
                    .override(SIZE_ORIGINAL, SIZE_ORIGINAL)
                    .placeholder(R.drawable.user_profile_image_default)
                    .error(R.drawable.user_profile_image_default)
                    .transition(GlideTransitions.crossFade())
                    .circleCrop()
                    .into(authorImage);
        } else {
            // Hiding both keeps no empty author row or stray divider on screen.
            authorLayout.setVisibility(View.GONE);
            authorDivider.setVisibility(View.GONE);
        }

        // The source row needs a non-null name; the logo and badges within it are optional.
        if (source != null && source.getName() != null) {
            LabelTextViews.setTextOrHide(sourceText, source.getName());

            // A null logo, or a logo without an id, both lead to the no-icon branch below.
            final String sourceIcon = (source.getLogo() != null ? source.getLogo().getId() : null);

            if (sourceIcon != null) {
                sourceImage.setVisibility(View.VISIBLE);

                // getDimensionPixelSize returns pixels, so this is a pixel height for
                // maintainAspectHeight.
                int dp = getContext().getResources().getDimensionPixelSize(R.dimen.source_image_preview_size);

                ImageViewHelper.loadImage(sourceImage,
                        IconImageProvider.createImageUrl(null, sourceIcon));

                // alpha(true) together with ARGB_8888 decoding keeps a transparency channel for
                // the logo. SIZE_ORIGINAL stops Glide from resizing to the view's bounds.
                imageRequests.load(OAImage.builder(sourceIcon)
                        .alpha(true)
                        .maintainAspectHeight(dp)
                        .build())
                        .priority(Priority.LOW)
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .override(SIZE_ORIGINAL, SIZE_ORIGINAL)
                        .transition(GlideTransitions.crossFade())
                        .into(sourceImage);

                // The badges are only ever made visible in this branch, so a badge shows only when
                // the source also has a logo.
                if (source.hasLabel(Label.VERIFIED)) {
                    verifiedBadge.setVisibility(View.VISIBLE);
                }

                if (source.hasLabel(Label.BADGE_EXPLORERS_CHOICE)) {
                    explorersChoiceBadge.setVisibility(View.VISIBLE);
                }
            } else {
                // Without a logo id, the image and both badges are hidden.
                sourceImage.setVisibility(View.GONE);
                explorersChoiceBadge.setVisibility(View.GONE);
                verifiedBadge.setVisibility(View.GONE);
            }

        } else {
            // Hides the source row together with the bottom divider.
            sourceLayout.setVisibility(View.GONE);
            sourceDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Forwards the tap as OPEN_AUTHOR; the tapped view is ignored.
     */
    private void onAuthorClick(View view) {
        if (listener != null) {
            listener.onAction(OoiAction.OPEN_AUTHOR);
        }
    }

    /**
     * Forwards the tap as OPEN_SOURCE when a listener is set.
     */
    private void onSourceClick(View view) {
        if (listener != null) {
            listener.onAction(OoiAction.OPEN_SOURCE);
        }
    }

    /**
     * Returns zero to two pairs: an image is included only when ImageViewHelper reports a
     * transition name for it. args is not used.
     */
    @Override
    public List<Pair<View, String>> getSharedElements(Object... args) {
        String authorCommon = ImageViewHelper.getTransitionName(authorImage);
        String sourceCommon = ImageViewHelper.getTransitionName(sourceImage);

        List<Pair<View, String>> result = new ArrayList<>();

        if (authorCommon != null)
            result.add(new Pair<>(authorImage, authorCommon));

        if (sourceCommon != null)
            result.add(new Pair<>(sourceImage, sourceCommon));

        return result;
    }

    /**
     * Replaces any earlier listener; the row click handlers read this field at tap time.
     */
    @Override
    public void setListener(@NonNull VerboseActionListener listener) {
        this.listener = listener;
    }
}
