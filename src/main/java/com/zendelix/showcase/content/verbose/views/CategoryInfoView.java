/*
 * A compact info row for an object: an icon, a title, a region, a member count, an optional
 * distance with a direction arrow, and a classified marker. `bindSnippet` picks one of three
 * layouts by object type. It hides the row for organizations or when there is nothing to show. It
 * shows a follower count for baskets. Otherwise it takes a general path that fills in the icon,
 * title, region, members or altitude, the separator and the distance. A `loaded` flag makes
 * binding one-shot until a detailed bind resets it. The snippet kept by the general path lets
 * `updateDistance` redraw the distance text and arrow each time `onOrientationChanged` reports a
 * new heading.
 */
package com.zendelix.showcase.content.verbose.views;

import static com.zendelix.sdk.objects.ooi.snippet.OoiType.BASKET;
import static com.zendelix.sdk.objects.ooi.snippet.OoiType.CHALLENGE;
import static com.zendelix.sdk.objects.ooi.snippet.OoiType.ORGANIZATION;
import static com.zendelix.sdk.objects.ooi.snippet.OoiType.SOCIAL_GROUP;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Priority;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.category.Icon;
import com.zendelix.sdk.objects.ooi.GroupState;
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet;
import com.zendelix.sdk.objects.ooi.snippet.TeamActivitySnippet;
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

import de.geomobile.tourinfo.R;

import app.format.CompassDirection;
import app.format.FormattedText;
import app.format.ValueFormat;

import app.format2.DistanceFormatter;
import app.format2.FormatterFactory;
import app.format2.MeasurementFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import geo.location.GeoDistances;

import app.action.OoiAction;
import app.action.VerboseActionListener;

import app.pages.ContentModule;

import app.detail.OoiDetailView;

import dradezo.DradeZoExtKt;

import app.ui.IconImageProvider;

import app.image.ImageViewHelper;

import app.extensions.SocialGroupsKt;
import app.extensions.OoiExtensionsKt;
import app.extensions.LocationExtensionsKt2;

import app.location.LocationHelper;

import app.log.ColorUtils;

@SuppressWarnings("WeakerAccess")
public class CategoryInfoView extends LinearLayout implements OoiDetailView, ContentModule {

    /**
     * Set only on the general path of `bindSnippet`. It stays at its previous value, or null, for
     * hidden and basket objects. `updateDistance` reads its point.
     */
    public OoiSnippet snippet;

    public View separator;

    public View classifiedSeparator;

    public ImageView icon;

    public TextView titleText;

    public TextView regionText;

    public TextView membersText;

    public View distanceInfoView;

    public View classifiedPoiView;

    /**
     * Becomes true at the end of every `bindSnippet` run, after which further snippet binds are
     * skipped. Only the detailed `bind` resets it.
     */
    public boolean loaded;

    @Nullable
    public VerboseActionListener listener;

    public CategoryInfoView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public final void initView(final Context context, final AttributeSet attrs) {
        inflate(context, R.layout.ooi_details_module_category_info, this);

        setOrientation(LinearLayout.HORIZONTAL);

        icon = findViewById(R.id.category_info_image);
        titleText = findViewById(R.id.category_info_text);
        regionText = findViewById(R.id.category_info_text_region);
        membersText = findViewById(R.id.category_info_text_members);
        separator = findViewById(R.id.category_info_separator);
        classifiedSeparator = findViewById(R.id.separator_classified_poi_view);
        classifiedPoiView = findViewById(R.id.classified_poi_view);
        distanceInfoView = findViewById(R.id.distance_info_view);
        loaded = false;

        // The row stays hidden until a bind decides what to show. It is left visible in the editor
        // preview.
        if (!isInEditMode()) {
            setVisibility(GONE);
        }
    }

    @Override
    public void setListener(@Nullable final VerboseActionListener listener) {
        this.listener = listener;
    }

    private void onMembersClicked(final View view) {
        if (listener != null) {
            listener.onActionSelected(OoiAction.OPEN_SOCIAL_GROUPS_PARTICIPANTS);
        }
    }

    @Override
    public void bind(@NonNull final OAX oax, @NonNull final GlideRequests requests, @NonNull final FormatterFactory formatterFactory, @NonNull final OoiDetailed ooiDetailed) {
        // The reset makes detailed data always replace an earlier snippet binding. The snippet
        // overload does not reset the flag, so it has no effect once something is loaded.
        loaded = false;
        bindSnippet(oax, requests, ooiDetailed);
    }

    @Override
    public void bind(final OAX oax, final GlideRequests requests, final FormatterFactory formatterFactory, @NonNull final OoiSnippet ooiSnippet) {
        bindSnippet(oax, requests, ooiSnippet);
    }

    @SuppressWarnings("ConstantConditions")
    public final void bindSnippet(final OAX oax, final GlideRequests requests, @NonNull final OoiSnippet ooiSnippet) {
        if (loaded) {
            return;
        }

        // The row is hidden for organizations. It is also hidden when there is neither a category
        // nor a primary region, unless the object is a challenge, which gets a fixed title below.
        // The classified check at the end still runs in this case.
        if ((ooiSnippet.getType() == ORGANIZATION) || (ooiSnippet.getCategory() == null && ooiSnippet.getPrimaryRegion() == null && ooiSnippet.getType() != CHALLENGE)) {
            setVisibility(GONE);
        } else if (ooiSnippet.getType() == BASKET) {
            icon.setImageResource(R.drawable.ic_starred_12dp);
            separator.setVisibility(GONE);
            regionText.setVisibility(GONE);
            titleText.setVisibility(VISIBLE);

            // Missing community info counts as zero followers.
            final int followerCount;
            if (ooiSnippet.getCommunityInfo() != null) {
                followerCount = ooiSnippet.getCommunityInfo().getStarredCount();
            } else {
                followerCount = 0;
            }

            // The count is formatted with digit grouping for the default locale and inserted into
            // the `count_follower` string.
            titleText.setText(FormattedText.createFromResource(oax.getContext(), R.string.count_follower)
                .setValue(ValueFormat.ofGroupedInteger().format(Locale.getDefault(), followerCount))
                .build());

            setVisibility(VISIBLE);
        } else {
            snippet = ooiSnippet;

            // Public groups get a globe icon; private and hidden groups get a lock. Any other
            // state leaves whatever icon was set before.
            if (ooiSnippet.getType() == SOCIAL_GROUP) {
                final SocialGroupSnippet socialGroupSnippet = (SocialGroupSnippet) ooiSnippet;
                snippet = socialGroupSnippet;
                if (socialGroupSnippet.getGroupState() == GroupState.PUBLIC) {
                    icon.setImageResource(R.drawable.ic_globe_alt_50);
                } else if (socialGroupSnippet.getGroupState() == GroupState.PRIVATE) {
                    icon.setImageResource(R.drawable.ic_lock_50);
                } else if (socialGroupSnippet.getGroupState() == GroupState.HIDDEN) {
                    icon.setImageResource(R.drawable.ic_lock_50);
                }
                icon.setVisibility(VISIBLE);
            } else {
                final Icon catIcon;
                if (ooiSnippet.getCategory() != null) {
                    catIcon = ooiSnippet.getCategory().getIcon();
                } else {
                    catIcon = null;
                }

                final Icon actualIcon;
                // A team activity takes its icon from its activity, not from its category. With no
                // activity there is no icon.
                if (ooiSnippet.getType() == OoiType.TEAM_ACTIVITY) {
                    final TeamActivitySnippet teamActivitySnippet = (TeamActivitySnippet) ooiSnippet;
                    snippet = teamActivitySnippet;
                    if (teamActivitySnippet.getActivity() != null) {
                        actualIcon = teamActivitySnippet.getActivity().getIcon();
                    } else {
                        actualIcon = null;
                    }
                } else {
                    actualIcon = catIcon;
                }

                // The icon shows only when it has an id. The image provider is set before the
                // low-priority Glide load. A background color is applied only when the icon
                // defines one.
                if (actualIcon != null && actualIcon.getId() != null) {
                    ImageViewHelper.setProvider(icon, IconImageProvider.forSnippet(ooiSnippet));
                    icon.setVisibility(VISIBLE);
                    requests
                        .load(OAImage.builder(actualIcon.getId()).build())
                        .priority(Priority.LOW)
                        .into(icon);
                    final String iconColor = actualIcon.getColor();
                    if (iconColor != null) {
                        icon.setBackgroundColor(ColorUtils.parseColor(iconColor));
                    }
                } else {
                    icon.setVisibility(GONE);
                    // The provider is cleared together with hiding the icon, so no provider from
                    // an earlier object stays attached.
                    ImageViewHelper.setProvider(icon, null);
                }
            }

            final String title;
            if (ooiSnippet.getCategory() != null) {
                title = ooiSnippet.getCategory().getTitle();
            } else {
                title = null;
            }

            // The title is chosen in this order: a fixed challenge string, the team activity's
            // title, a public or private label for social groups, the category title, and
            // otherwise no title at all.
            if (ooiSnippet.getType() == OoiType.CHALLENGE) {
                titleText.setVisibility(VISIBLE);
                titleText.setText(getResources().getString(R.string.challenge));
            } else if (ooiSnippet.getType() == OoiType.TEAM_ACTIVITY) {
                titleText.setVisibility(VISIBLE);
                final TeamActivitySnippet teamActivitySnippet = (TeamActivitySnippet) ooiSnippet;
                // If the activity or its title is missing, the title view is still made visible
                // with whatever text it already had.
                if (teamActivitySnippet.getActivity() != null && teamActivitySnippet.getActivity().getTitle() != null) {
                    titleText.setText(teamActivitySnippet.getActivity().getTitle());
                }
            } else if (ooiSnippet.getType() == SOCIAL_GROUP) {
                final SocialGroupSnippet socialGroupSnippet = (SocialGroupSnippet) ooiSnippet;
                switch (socialGroupSnippet.getGroupState()) {
                    case HIDDEN:
                    case PRIVATE:
                        titleText.setText(getResources().getString(R.string.content_private));
                        break;
                    case PUBLIC:
                        titleText.setText(getResources().getString(R.string.content_public));
                        break;
                }
                titleText.setVisibility(VISIBLE);
            } else if (title != null) {
                titleText.setVisibility(VISIBLE);
                titleText.setText(title);
            } else {
                titleText.setVisibility(GONE);
            }

            final String region;
            if (ooiSnippet.getPrimaryRegion() != null) {
                region = ooiSnippet.getPrimaryRegion().getTitle();
            } else {
                region = null;
            }

            if (region != null) {
                regionText.setVisibility(VISIBLE);
                regionText.setText(region);
            } else {
                regionText.setVisibility(GONE);
            }

            // Pending invitations and join requests are left out of the member count. A
            // participant counts if accepted, or if neither invited nor requesting. For example,
            // one accepted, one only invited and one plain participant give a count of 2.
            if (ooiSnippet.getType() == SOCIAL_GROUP) {
                membersText.setVisibility(VISIBLE);
                final List<SocialGroupParticipant> existingSocialGroupParticipants = new ArrayList<>();
                final SocialGroupSnippet socialGroupSnippet = (SocialGroupSnippet) ooiSnippet;
                for (final SocialGroupParticipant socialGroupParticipant : socialGroupSnippet.getParticipants()) {
                    if (socialGroupParticipant.isAccepted() || !(socialGroupParticipant.isInvited() || socialGroupParticipant.isRequestor())) {
                        existingSocialGroupParticipants.add(socialGroupParticipant);
                    }
                }


                final String members = FormattedText.createFromQuantity(getContext(), R.plurals.member_quantity, existingSocialGroupParticipants.size())
                    .build();
                membersText.setText(members);

                // The member count is link-colored and clickable only when the participant list
                // may be shown. Otherwise it is gray.
                if (SocialGroupsKt.isParticipantVisible(socialGroupSnippet, getContext())) {
                    membersText.setOnClickListener(this::onMembersClicked);
                    membersText.setTextColor(ContextCompat.getColor(getContext(), R.color.customer_colors__link));
                } else {
                    membersText.setTextColor(ContextCompat.getColor(getContext(), R.color.oa_gray_57));
                }
            } else if (ooiSnippet.getType() == OoiType.WEBCAM) {
                final WebcamSnippet webCam = (WebcamSnippet) ooiSnippet;

                // Webcams reuse the distance view to show their altitude, with the arrow hidden.
                // With no point, or a NaN altitude, the distance view is left untouched.
                if (webCam.getPoint() != null && !Double.isNaN(webCam.getPoint().getAltitude())) {
                    distanceInfoView.setVisibility(VISIBLE);
                    final MeasurementFormatter measurementFormatter = FormatterFactory.fromContext(getContext()).createMeasurementFormatter();
                    ((ImageView) distanceInfoView.findViewById(R.id.distance_info_image)).setVisibility(GONE);
                    ((TextView) distanceInfoView.findViewById(R.id.distance_info_text))
                        .setText(measurementFormatter.formatAltitude(webCam.getPoint().getAltitude()));
                }
            }

            // The separator appears only when a title sits next to a region or a member count. For
            // example, a title with no region and no members hides it.
            if (titleText.getVisibility() == VISIBLE && (regionText.getVisibility() == VISIBLE || membersText.getVisibility() == VISIBLE)) {
                separator.setVisibility(VISIBLE);
            } else {
                separator.setVisibility(GONE);
            }

            // Detailed objects with audio images show distance and direction. The first draw uses
            // a correction of 0, which means no device heading.
            if (ooiSnippet instanceof OoiDetailed && DradeZoExtKt.hasAudioImages((OoiDetailed) ooiSnippet)) {
                distanceInfoView.setVisibility(VISIBLE);
                updateDistance(0);
            }

            setVisibility(VISIBLE);

            if (ooiSnippet.getType() == CHALLENGE || ooiSnippet.getType() == SOCIAL_GROUP) {
                setGravity(Gravity.CENTER);
            }
        }
        // This runs on every path that gets past the `loaded` guard, including the hidden and
        // basket cases.
        if (OoiExtensionsKt.isClassifiedPoi(ooiSnippet)) {
            classifiedPoiView.setVisibility(VISIBLE);
            classifiedSeparator.setVisibility(VISIBLE);
        } else {
            classifiedPoiView.setVisibility(GONE);
            classifiedSeparator.setVisibility(GONE);
        }

        loaded = true;
    }

    /**
     * Does nothing without a bound snippet that has a point, or without a last known phone
     * location. The distance is computed from phone to point and formatted as a long distance. The
     * arrow comes from the bearing from phone to point minus the device heading, so it points
     * relative to where the device faces.
     */
    public final void updateDistance(final int orientationDegreesCorrection) {
        if (snippet != null && snippet.getPoint() != null) {
            final Location phoneLocation = LocationHelper.getLastLocation(getContext());
            if (phoneLocation != null) {
                // Distance
                final double distance =
                        GeoDistances.distanceBetween(LocationExtensionsKt2.toLocation(snippet.getPoint()), phoneLocation);
                final DistanceFormatter distanceFormatter = FormatterFactory.fromContext(getContext()).createDistanceFormatter();
                ((TextView) distanceInfoView.findViewById(R.id.distance_info_text)).setText(distanceFormatter.formatLongDistance(distance));

                // Direction
                final float direction = phoneLocation.bearingTo(LocationExtensionsKt2.toLocation(snippet.getPoint()));

                // The difference is cast to int, which truncates, and is not normalized. For
                // example, a bearing of 120 with a heading of 30 passes 90, while a bearing of
                // -170 with a heading of 90 passes -260.
                final CompassDirection compassDirection = CompassDirection.Companion.fromBearing((int) (direction - orientationDegreesCorrection));
                // The up arrow is the default, used for any direction not listed below.
                int drawableResource = R.drawable.ic_arrow_up75;
                switch (compassDirection) {
                    case NORTH_EAST:
                        drawableResource = R.drawable.ic_arrow_up_right75;
                        break;
                    case EAST:
                        drawableResource = R.drawable.ic_arrow_right75;
                        break;
                    case SOUTH_EAST:
                        drawableResource = R.drawable.ic_arrow_down_right75;
                        break;
                    case SOUTH:
                        drawableResource = R.drawable.ic_arrow_down75;
                        break;
                    case SOUTH_WEST:
                        drawableResource = R.drawable.ic_arrow_down_left75;
                        break;
                    case WEST:
                        drawableResource = R.drawable.ic_arrow_left75;
                        break;
                    case NORTH_WEST:
                        drawableResource = R.drawable.ic_arrow_up_left75;
                        break;
                }

                ((ImageView) distanceInfoView.findViewById(R.id.distance_info_image)).setVisibility(VISIBLE);
                ((ImageView) distanceInfoView.findViewById(R.id.distance_info_image)).setImageResource(drawableResource);
            }
        }
    }

    /**
     * Only the heading is used, as the correction; pitch, roll and accuracy are ignored. Each call
     * reads the last location again and recomputes the distance.
     */
    public void onOrientationChanged(final int degree, final float pitch, final float roll, final int accuracy) {
        updateDistance(degree);
    }
}
