/*
 * Fills a snippet layout's shared views (title, optional community rating, optional distance) from
 * an OoiSnippet and decides which optional rows still fit. bind resets the line count, creates the
 * formatters from the factory and writes the title. applyAfterLayout then hands the holder to the
 * snippet so the matching handle overload runs; there, subclasses fill their own views and add to
 * usedLines through the bind helpers. Once the title has been laid out, arrangeRows works out how
 * many rows remain, passes that to limitLines, and shows or hides the distance and rating rows
 * from the final count. The context and formatters are shared state, so bind must run before any
 * handle or helper method.
 */
package app.ui.snippet;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.PriceInfo;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.snippet.AccessibilityReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet;
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet;
import com.zendelix.sdk.objects.ooi.snippet.CrossCountrySkiRunSnippet;
import com.zendelix.sdk.objects.ooi.snippet.CustomPageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.DocumentSnippet;
import com.zendelix.sdk.objects.ooi.snippet.EventSnippet;
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet;
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet;
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet;
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.LandingPageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.LiteratureSnippet;
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet;
import com.zendelix.sdk.objects.ooi.snippet.MountainLiftSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OfferSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippetAction;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet;
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet;
import com.zendelix.sdk.objects.ooi.snippet.SkiResortSnippet;
import com.zendelix.sdk.objects.ooi.snippet.SkiRunSnippet;
import com.zendelix.sdk.objects.ooi.snippet.SledgingTrackSnippet;
import com.zendelix.sdk.objects.ooi.snippet.SnowShoeingTrackSnippet;
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet;
import com.zendelix.sdk.objects.ooi.snippet.StorySnippet;
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet;
import com.zendelix.sdk.objects.ooi.snippet.TeamActivitySnippet;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet;
import com.zendelix.sdk.objects.ooi.snippet.WinterHikingTrackSnippet;
import com.zendelix.showcase.content.verbose.views.PropertyView;
import com.zendelix.showcase.framework.views.RatingView;

import de.geomobile.tourinfo.R;

import java.util.Locale;

import app.format.FormattedText;
import app.format.ValueFormat;
import app.format2.DistanceFormatter;
import app.format2.FormatterFactory;
import app.format2.FormattedValueFactory;
import app.format2.MeasurementFormatter;
import app.format2.PercentFormatter;
import app.format2.TextFormatter;
import app.log.LabelTextViews;
import app.log.ViewHelpers;
import app.pages.ContentModule;
import app.ui.decoration.SnippetActionListener;
import geo.location.GeoDistances;
import app.extensions.LocationExtensions;
import app.util.DimensionUtils;
import app.compat.ContextColors;
import app.location.LocationHelper;

/**
 * <h2>Base class for snippet views.</h2>
 * <p>
 * Fills the views of a snippet layout with the values of one {@link OoiSnippet}. The
 * handle(type) methods set the values according to the given snippet type; subclasses
 * override them for their own views.
 * </p>
 * <p>
 * After binding, {@link #applyAfterLayout(OoiSnippet)} counts the used lines and hides the
 * distance and rating rows if there is not enough room. Subclasses can limit their own
 * lines in {@link #limitLines(int)}.
 * </p>
 */
public abstract class SnippetViewHolder implements ContentModule, OoiSnippetAction {

    /**
     * Debug switch read by bind: with id "abc" and title "Lake Walk", the title becomes "[abc]
     * Lake Walk".
     */
    public boolean showIds;
    /**
     * Taken from the OAX instance on each bind. The text formatting, colour lookups and location
     * access below all need it, so they only work after bind.
     */
    public Context context;

    /**
     * Recreated from the factory on every bind, so handle overloads and helpers use the formatters
     * of the current bind.
     */
    public DistanceFormatter distanceFormatter;
    public MeasurementFormatter measurementFormatter;
    public PercentFormatter percentFormatter;
    public FormattedValueFactory formattedValueFactory;
    public TextFormatter timestampFormatter;

    public TextView titleView;
    public RatingView ratingView;
    public TextView distanceView;
    public boolean ratingShown = false;

    /**
     * Rows taken by optional content in the current bind. Helpers and subclasses add to it, bind
     * resets it to zero, and arrangeRows adds the title's line count before deciding whether
     * distance and rating still fit.
     */
    public int usedLines = 0;

    /**
     * Grab the views for correct access to the elements.
     */
    public SnippetViewHolder(ConstraintLayout itemLayout) {

        // The title view is used without null checks throughout, so every snippet layout must
        // contain it.
        titleView = itemLayout.findViewById(R.id.snippet_title);

        // Rating aspect is ok to fail finding this view (maybe not on all layouts)
        ratingView = itemLayout.findViewById(R.id.view_community_rating);

        // Distance is ok to fail finding (maybe not on all layouts)
        distanceView = itemLayout.findViewById(R.id.text_distance);
    }

    public void applyTitleStyle(Context context, String title, int numLines, int primaryLineHeight) {
        // Turns off the TextView's own ellipsizing before handing the title, line count and line
        // height to LabelTextViews.
        titleView.setEllipsize(null); // remove ellipsize, use our own
        LabelTextViews.applyLabelDefaultSpacing(context, titleView, title, numLines, primaryLineHeight, -1, .75f, false);
    }

    @Override
    public void bind(OAX oaxNull, GlideRequests glideRequests, FormatterFactory factory, OoiSnippet oaxSnippet) {
        // Default entry point: binds and runs the post-layout step straight away.
        bind(oaxNull, glideRequests, factory, oaxSnippet, true);
    }

    /**
     * Binds the given snippet to the viewholder, internal fields are being set here and final
     * visibility of elements is done.
     */
    public void bind(OAX oaxNull, GlideRequests glideRequests, FormatterFactory factory, OoiSnippet oaxSnippet, boolean doPostLayout) {

        // Starts the count from zero because the same holder can be bound again and the helpers
        // only ever add to it.
        usedLines = 0;
        context = oaxNull.getContext();

        // setForceDarkAllowed exists only from Android Q, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            // Prevent this application from supporting Dark Mode fully
            titleView.setForceDarkAllowed(false);

            // Then maybe manually change the text color
            if (ViewHelpers.isDarkMode(context)) {
                titleView.setTextColor(ContextColors.getColor(context, R.color.oa_gray_f3));
            }
        }

        // The formatters must be ready before applyAfterLayout, because the handle overloads it
        // triggers use them.
        distanceFormatter = factory.createDistanceFormatter();
        measurementFormatter = factory.createMeasurementFormatter();
        percentFormatter = factory.createPercentFormatter();
        formattedValueFactory = factory.createTimeFormatter();
        timestampFormatter = factory.createTextFormatter();

        // Set common title text
        titleView.setText(oaxSnippet.getTitle());

        // Debugging: prefix the title with the snippet id
        if (showIds) {
            titleView.setText("[".concat(oaxSnippet.getId()).concat("] ").concat(titleView.getText().toString()));
        }

        // By default the post layout is applied, for some snippets, this needs to be done after
        // some more modifications
        if (doPostLayout) {
            // When doPostLayout is false, bind runs no handle overload and arranges no rows; the
            // caller must call applyAfterLayout itself once its extra changes are made.
            applyAfterLayout(oaxSnippet); // Give the subclass a chance to prepare and modify it
        }
    }

    public void setShowIds(boolean showIds) {
        this.showIds = showIds;
    }

    /**
     * Method to be called after all layout is set with actual final views. It's a hack function
     * which at the end calls {@link #limitLines(int)} and takes into considerations the amount of
     * used lines.
     */
    public void applyAfterLayout(OoiSnippet oaxSnippet) {
        // Hands this holder to the snippet, which leads to the handle overload for its concrete
        // type. That is where subclasses fill their views and add to usedLines.
        oaxSnippet.apply(this);
        final TextView title = titleView;
        final TextView distance = distanceView;
        final RatingView rating = ratingView;

        // Posting to the title view defers the row arrangement until after the pending layout
        // pass, because a TextView reports zero lines before it has been laid out.
        titleView.post(() -> {
            arrangeRows(oaxSnippet, title, distance, rating);
        });
    }

    /**
     * True only when community info exists and has at least one rating; a rating count of zero
     * counts as no rating.
     */
    public boolean hasCommunityRating(OoiSnippet oaxSnippet) {
        if (oaxSnippet.getCommunityInfo() != null && oaxSnippet.getCommunityInfo().getRatingCount() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Worked example: a two-line title on a snippet with ratings leaves 3 - 1 - 1 = 1 row for
     * limitLines, while a one-line title without ratings leaves 3.
     */
    public final void arrangeRows(OoiSnippet oaxSnippet, final TextView title, final TextView distance, final RatingView rating) {
        int lines = title.getLineCount();
        int overallRowsSupported = 3;

        if (lines > 1) {
            overallRowsSupported -= 1; // This makes room for the second line in the title
        }

        if (hasCommunityRating(oaxSnippet)) {
            overallRowsSupported -= 1;
        }

        // Do some trimming
        limitLines(overallRowsSupported);

        // Set distance visibility
        usedLines += lines;
        // The title's lines join usedLines before the check. A two-line title plus a category row
        // and one teaser line gives 4, which passes the limit; one more line fails it.
        setVisibilityByLines(usedLines, distance);
        setRatingVisibilityByLines(usedLines, rating);
    }

    /**
     * Method to be called after all calculations are done and the views are prepared. It can happen
     * here that the view is hidden for visual reasons.
     */
    public void limitLines(int lines) {
        // Subclasses may override this
    }

    /**
     * Convenience method to bind the category and region texts. The separator is shown when both
     * are present.
     */
    public void bindCategory(TextView categoryView, TextView separatorView, TextView regionView, OoiSnippet oaxSnippet) {
        // Both flags feed the single usedLines increment at the end, since category and region
        // share one row.
        boolean categoryShown = false;
        boolean regionShown = false;

        // A real category title wins. Otherwise guides, landing pages, custom pages and challenges
        // get a fixed label, and other types leave the category text unchanged.
        if (categoryView != null && oaxSnippet.getCategory() != null) {
            categoryView.setText(oaxSnippet.getCategory().getTitle());
            categoryShown = true;
        }
        else if (categoryView != null && oaxSnippet.getType() == OoiType.GUIDE) {
            categoryView.setText(R.string.guide);
            categoryShown = true;
        }
        else if (categoryView != null && oaxSnippet.getType() == OoiType.LANDING_PAGE) {
            categoryView.setText(R.string.landing_page);
            categoryShown = true;
        }
        else if (categoryView != null && oaxSnippet.getType() == OoiType.CUSTOM_PAGE) {
            categoryView.setText(R.string.custom_page);
            categoryShown = true;
        }
        else if (categoryView != null && oaxSnippet.getType() == OoiType.CHALLENGE) {
            categoryView.setText(R.string.challenge);
            categoryShown = true;
        }

        // separatorView is used here without a null check, so layouts that have a region view must
        // also have a separator view.
        if (regionView != null) {
            RelatedRegion region = oaxSnippet.getPrimaryRegion();
            String regionName = null;

            if (region != null) {
                regionName = region.getTitle();
            }

            // Stories show their last modification date instead of the region
            if (oaxSnippet.getType() == OoiType.STORY) {
                // For stories, the formatted last-modified timestamp replaces the region title
                // even when a region exists.
                regionName = timestampFormatter.formatText(oaxSnippet.getMeta().getTimestamp().getLastModifiedAt()).formatDefault();
            }

            if (regionName != null) {
                regionView.setText(regionName);
                regionShown = true;
                regionView.setVisibility(View.VISIBLE);
                // The separator appears only when a category sits before the region; a missing
                // region hides both the region and the separator.
                separatorView.setVisibility(categoryShown ? View.VISIBLE : View.GONE);
            } else {
                regionView.setVisibility(View.GONE);
                separatorView.setVisibility(View.GONE);
            }
        }

        // Adds one line whether the row holds a category, a region or both.
        if (categoryShown || regionShown) {
            usedLines += 1;
        }

    }

    public void bindTeaserText(TextView teaserView, String teaserText) {
        if (teaserView == null) {
            return;
        }

        // setHtmlText's result decides visibility. When it reports nothing set, the teaser is
        // hidden and adds no lines.
        boolean teaserSet = LabelTextViews.setHtmlText(teaserView, teaserText, false);

        if (teaserSet) {
            teaserView.setVisibility(View.VISIBLE);
            // Adds the teaser's line count as the view currently reports it.
            usedLines += teaserView.getLineCount();
        } else {
            teaserView.setVisibility(View.GONE);
        }
    }

    public void bindPrice(TextView priceView, PriceInfo priceInfo) {
        // Needs a non-null priceView. A missing price info or price text hides the view without
        // counting a line.
        if (priceInfo != null && priceInfo.getPriceText() != null) {
            priceView.setVisibility(View.VISIBLE);
            priceView.setText(formatText(R.string.snippet_from_price).setValueAndUnit(priceInfo.getPriceText()).build());
            usedLines += 1;
        } else {
            priceView.setVisibility(View.GONE);
        }
    }


    /**
     * Convenience method to bind the distance from the last known location to the given
     * snippet.
     */
    public final void showDistance(OoiSnippet oaxSnippet) {
        // Only sets the text and counts no line; whether the distance row stays visible is decided
        // later in arrangeRows.
        if (distanceView != null) {
            Location location = LocationHelper.getLastLocation(context);
            if (location != null) {
                // Measured from the snippet's point to the last known location and shown as a long
                // distance. Without a location, the value becomes the not-available text.
                double distance = GeoDistances.distanceBetween(LocationExtensions.toLocation(oaxSnippet.getPoint()), location);

                distanceView.setText(formatText(R.string.distance_from_here)
                        .setValue(distanceFormatter.formatLongDistance(distance))
                        .build());
            } else {
                distanceView.setText(formatText(R.string.distance_from_here)
                        .setValueFromResource(R.string.abbreviation_not_available)
                        .build());
            }
        }
    }

    public final void showRating(OoiSnippet oaxSnippet) {
        // Layouts without a rating view skip this. Otherwise a rating count of zero hides the
        // view, and setRatingVisibilityByLines then keeps it hidden.
        if (ratingView != null) {
            if (hasCommunityRating(oaxSnippet)) {
                ratingView.setVisibility(View.VISIBLE);
                double ratingValue = oaxSnippet.getCommunityInfo() != null ? oaxSnippet.getCommunityInfo().getRating() : 0d;
                ratingView.setRating((float) ratingValue);
                // A shown rating takes one row of the line budget.
                usedLines += 1;
                ratingShown = true;
            } else {
                ratingView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Limits vertical space view.
     */
    public final void setVisibilityByLines(final int usedLines, TextView view) {
        if (view == null) {
            return;
        }

        float fontScale = context.getResources().getConfiguration().fontScale;

        // At a font scale of 1 or less and at most four used lines, the row is made visible. A
        // visible row with a larger scale or count is hidden.
        if (!(fontScale > 1) && usedLines <= 4 || view.getVisibility() == View.GONE) {
            if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Limits vertical space view.
     */
    public final void setRatingVisibilityByLines(final int usedLines, RatingView view) {
        if (view == null) {
            return;
        }

        float fontScale = context.getResources().getConfiguration().fontScale;

        // A rating already hidden by showRating stays hidden. A shown rating survives only at font
        // scale 1 or less with at most four used lines, so a count of 5 hides it, and so does a
        // font scale of 1.15 with any count.
        if (view.getVisibility() != View.GONE && !(fontScale > 1) && usedLines <= 4) {
            if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Changes the visibility of the view only if it differs from the current one.
     */
    public void setVisibilityIfChanged(View view, int visibility) {
        // Skips null views and avoids re-setting a visibility the view already has.
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Hook for subclasses to attach the action listener; the base holder does nothing here.
     */
    public void bindExtra(SnippetActionListener listener) {
        // nothing
    }

    /**
     * Shorthand for the common case where OPENED uses the standard opened text.
     */
    public void showOpenedState(final PropertyView openedStateView, OpenState openState) {
        showOpenStateLabel(openedStateView, openState, R.string.openedState_opened);
    }

    /**
     * opened is the string resource shown for OPENED, so callers choose that text, while the
     * closed and partly-open texts are fixed. A null or UNKNOWN state hides the view, so the
     * switch below does not receive UNKNOWN.
     */
    public void showOpenStateLabel(final PropertyView openStateView, final OpenState openState, final int opened) {
        if (openStateView == null) {
            return;
        }

        if (openState == null || openState == OpenState.UNKNOWN) {
            setVisibilityIfChanged(openStateView, View.GONE);
        } else {
            setVisibilityIfChanged(openStateView, View.VISIBLE);
            switch (openState) {
                case OPENED:
                    openStateView.setStateLabel(
                            opened,
                            ContextColors.getColor(context, R.color.oa_open_state_opened),
                            true);
                    break;
                case CLOSED:
                    openStateView.setStateLabel(
                            R.string.openedState_closed,
                            ContextColors.getColor(context, R.color.oa_open_state_closed),
                            true);
                    break;
                case PARTLY_OPENED:
                    openStateView.setStateLabel(
                            R.string.partly_open,
                            ContextColors.getColor(context, R.color.oa_open_state_partly),
                            true);
                    break;
            }
        }
    }

    /**
     * Formats with ValueFormat's grouped integer format in the device's default locale, so the
     * output follows the user's locale settings.
     */
    public String formatInteger(int value) {
        return ValueFormat
                .ofGroupedInteger()
                .format(Locale.getDefault(), value);
    }

    /**
     * Builds text from a string resource using the context set in bind, so it must not be called
     * before bind.
     */
    public FormattedText formatText(int stringId) {
        return FormattedText.createFromResource(context, stringId);
    }

    @Override
    public void handle(OoiSnippet oaxSnippet) {
    }

    /**
     * The type overloads from here on are the defaults reached through applyAfterLayout. Many bind
     * rating and distance, some bind only distance, and several do nothing. The subclasses in this
     * package call super.handle first to keep this binding.
     */
    @Override
    public void handle(TourSnippet tourSnippet) {
        showRating(tourSnippet);
        showDistance(tourSnippet);
    }

    @Override
    public void handle(TrackSnippet trackSnippet) {
        showRating(trackSnippet);
        showDistance(trackSnippet);
    }

    @Override
    public void handle(PoiSnippet poiSnippet) {
        showRating(poiSnippet);
        showDistance(poiSnippet);
    }

    @Override
    public void handle(RegionSnippet regionSnippet) {
        showDistance(regionSnippet);
    }

    @Override
    public void handle(UserSnippet userSnippet) {
    }

    @Override
    public void handle(WebcamSnippet webcamSnippet) {
        showRating(webcamSnippet);
        showDistance(webcamSnippet);
    }

    @Override
    public void handle(ChallengeSnippet challengeSnippet) {
    }

    @Override
    public void handle(AccessibilityReportSnippet accessibilityReportSnippet) {
        showDistance(accessibilityReportSnippet);
    }

    @Override
    public void handle(AvalancheReportSnippet avalancheReportSnippet) {
        showDistance(avalancheReportSnippet);
    }

    @Override
    public void handle(GastronomySnippet gastronomySnippet) {
        showRating(gastronomySnippet);
        showDistance(gastronomySnippet);
    }

    @Override
    public void handle(ConditionSnippet conditionSnippet) {
        showRating(conditionSnippet);
        showDistance(conditionSnippet);
    }

    @Override
    public void handle(EventSnippet eventSnippet) {
        showRating(eventSnippet);
        showDistance(eventSnippet);
    }

    @Override
    public void handle(LodgingSnippet lodgingSnippet) {
        showRating(lodgingSnippet);
        showDistance(lodgingSnippet);
    }

    @Override
    public void handle(FacilitySnippet facilitySnippet) {
    }

    @Override
    public void handle(OfferSnippet offerSnippet) {
        showDistance(offerSnippet);
    }

    @Override
    public void handle(CommentSnippet commentSnippet) {
    }

    @Override
    public void handle(StorySnippet storySnippet) {
        showDistance(storySnippet);
        showRating(storySnippet);
    }

    @Override
    public void handle(SkiResortSnippet snippet) {
        showRating(snippet);
        showDistance(snippet);
    }

    @Override
    public void handle(LiteratureSnippet literatureSnippet) {
        showRating(literatureSnippet);
        showDistance(literatureSnippet);
    }

    @Override
    public void handle(DocumentSnippet documentSnippet) {
    }

    @Override
    public void handle(CustomPageSnippet customPageSnippet) {
    }

    @Override
    public void handle(LandingPageSnippet landingPageSnippet) {
    }

    @Override
    public void handle(ImageSnippet imageSnippet) {
    }

    @Override
    public void handle(KnowledgePageSnippet knowledgePageSnippet) {
    }

    @Override
    public void handle(BasketSnippet basketSnippet) {
        showDistance(basketSnippet);
    }

    @Override
    public void handle(GuideSnippet guideSnippet) {
    }

    @Override
    public void handle(SocialGroupSnippet socialGroupSnippet) {
    }

    @Override
    public void handle(HutSnippet hutSnippet) {
        showRating(hutSnippet);
        showDistance(hutSnippet);
    }

    @Override
    public void handle(TeamActivitySnippet teamActivitySnippet) {
    }

    @Override
    public void handle(TaskSnippet taskSnippet) {
    }

    @Override
    public void handle(OrganizationSnippet organizationSnippet) {
        // Verified organizations get a badge drawable right of the title with 4dp padding.
        // Otherwise all compound drawables are cleared, so a badge from an earlier bind of this
        // holder does not remain.
        if (organizationSnippet.hasLabel(Label.VERIFIED)) {
            titleView.setCompoundDrawablePadding(DimensionUtils.dpToPixels(context, 4.0F));
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified, 0);
        } else {
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    @Override
    public void handle(MountainLiftSnippet mountainLiftSnippet) {
        showRating(mountainLiftSnippet);
        showDistance(mountainLiftSnippet);
    }

    @Override
    public void handle(CrossCountrySkiRunSnippet crossCountrySkiRunSnippet) {
        showRating(crossCountrySkiRunSnippet);
        showDistance(crossCountrySkiRunSnippet);
    }

    @Override
    public void handle(SkiRunSnippet skiRunSnippet) {
        showRating(skiRunSnippet);
        showDistance(skiRunSnippet);
    }

    @Override
    public void handle(SledgingTrackSnippet sledgingTrackSnippet) {
        showRating(sledgingTrackSnippet);
        showDistance(sledgingTrackSnippet);
    }

    @Override
    public void handle(SnowShoeingTrackSnippet snowShoeingTrackSnippet) {
        showRating(snowShoeingTrackSnippet);
        showDistance(snowShoeingTrackSnippet);
    }

    @Override
    public void handle(WinterHikingTrackSnippet winterHikingTrackSnippet) {
        showRating(winterHikingTrackSnippet);
        showDistance(winterHikingTrackSnippet);
    }
}
