/*
 * Derives a BoundingBox from map objects and search suggestions, and each public entry point
 * returns null (or false) for null input. Snippets and suggestions go through a collector created
 * fresh for each call: the static method hands it to the object's apply method and then reads back
 * the collector's public bbox field. For each type, the collector either prefers the object's own
 * bbox and falls back to a box built from one valid point, or uses the point alone. ofSnippets
 * merges the valid points of many snippets. hasBoundingBox decides by snippet type whether
 * ofSnippet's result may be a real extent rather than a point box.
 */
package app.geo.bounds;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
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
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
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
import com.zendelix.sdk.objects.ooi.snippet.WinterSportsTrackOoiSnippet;
import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion;
import com.zendelix.sdk.objects.search.ISuggestionAction;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.objects.search.OoiSuggestion;
import com.zendelix.sdk.objects.search.SearchSuggestion;
import com.zendelix.sdk.objects.search.Suggestion;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Collection of utility methods that are used to extract {@link BoundingBox}es from various OA objects.
 * They all return <code>null</code> if the bounding box cannot be extracted.
 */
public class BoundingBoxes {

    /**
     * Collector that extracts the bounding box from different snippet types.
     * The bounding box will be <code>null</code> even if there is a location
     * available but the bounding box could not be derived.
     */
    public static class SnippetBboxCollector implements OoiSnippetAction {

        /**
         * Result slot written by the handle methods. It starts as null, and most handle calls
         * overwrite it, so read it once after a single apply. A handler that finds neither a bbox
         * nor a valid point stores null.
         */
        @Nullable
        public BoundingBox bbox;

        /**
         * Returns a point bbox for the snippet's assigned location or <code>null</code>
         * if the snippet has no valid location.
         */
        @Nullable
        public final BoundingBox boundsOfPoint(@Nullable OoiSnippet snippet) {
            // All three checks matter: a null snippet, a missing point or a point failing isValid
            // each yield null instead of a box. Otherwise the builder is given a one-element list
            // holding just that point.
            if (snippet != null && snippet.getPoint() != null && snippet.getPoint().isValid()) {
                return BoundingBox.builder()
                        .points(CollectionUtils.wrap(snippet.getPoint()))
                        .build();
            }

            return null;
        }

        /**
         * The only state is bbox, so a new instance starts with a null result.
         */
        public SnippetBboxCollector() {
        }

        /**
         * Shared by the five winter-track handlers further down. The path's own bbox wins, and
         * only when it is null does the snippet's point supply a one-point box, which may itself
         * be null.
         */
        public final void collectTrack(WinterSportsTrackOoiSnippet track) {
            // Use the paths' bounding box if it exists or a point bbox by its location.
            bbox = track.getBbox();
            if (bbox == null) {
                bbox = boundsOfPoint(track);
            }
        }

        /**
         * Tours prefer their own bbox. For example, a tour whose getBbox is null but whose point
         * is valid ends with a box built from that single point, and with no valid point either
         * the result is null.
         */
        @Override
        public void handle(TourSnippet tour) {
            bbox = tour.getBbox();
            if (bbox == null) {
                bbox = boundsOfPoint(tour);
            }
        }

        @Override
        public void handle(TrackSnippet track) {
            bbox = track.getBbox();
            if (bbox == null) {
                bbox = boundsOfPoint(track);
            }
        }

        /**
         * Point-like types such as this one use only their location; no bbox getter is consulted.
         */
        @Override
        public void handle(PoiSnippet poi) {
            bbox = boundsOfPoint(poi);
        }

        @Override
        public void handle(WebcamSnippet webcam) {
            bbox = boundsOfPoint(webcam);
        }

        @Override
        public void handle(GastronomySnippet gastronomy) {
            bbox = boundsOfPoint(gastronomy);
        }

        @Override
        public void handle(RegionSnippet region) {
            bbox = region.getBbox();
            if (bbox == null) {
                bbox = boundsOfPoint(region);
            }
        }

        @Override
        public void handle(AvalancheReportSnippet avalancheReport) {
            bbox = avalancheReport.getBbox();
            if (bbox == null) {
                bbox = boundsOfPoint(avalancheReport);
            }
        }

        @Override
        public void handle(AccessibilityReportSnippet accessibilityReport) {
            bbox = boundsOfPoint(accessibilityReport);
        }

        @Override
        public void handle(CommentSnippet comment) {
            bbox = boundsOfPoint(comment);
        }

        @Override
        public void handle(ConditionSnippet condition) {
            bbox = condition.getBbox();
            if (bbox == null) {
                bbox = boundsOfPoint(condition);
            }
        }

        @Override
        public void handle(EventSnippet event) {
            bbox = boundsOfPoint(event);
        }

        @Override
        public void handle(LodgingSnippet lodging) {
            bbox = boundsOfPoint(lodging);
        }

        @Override
        public void handle(OfferSnippet offer) {
            bbox = boundsOfPoint(offer);
        }

        @Override
        public void handle(StorySnippet story) {
            bbox = boundsOfPoint(story);
        }

        @Override
        public void handle(SkiResortSnippet skiResort) {
            bbox = boundsOfPoint(skiResort);
        }

        @Override
        public void handle(LiteratureSnippet literature) {
            bbox = boundsOfPoint(literature);
        }

        @Override
        public void handle(BasketSnippet basket) {
            bbox = boundsOfPoint(basket);
        }

        @Override
        public void handle(HutSnippet hut) {
            bbox = boundsOfPoint(hut);
        }

        @Override
        public void handle(UserSnippet user) {
            bbox = boundsOfPoint(user);
        }

        @Override
        public void handle(OrganizationSnippet organization) {
            bbox = boundsOfPoint(organization);
        }

        /**
         * Guides may or may not carry a bbox. hasBoundingBox checks the same getter, so its answer
         * matches whether this handler used the guide's own box.
         */
        @Override
        public void handle(GuideSnippet guide) {
            bbox = guide.getBbox();
            if (bbox == null) {
                bbox = boundsOfPoint(guide);
            }
        }

        @Override
        public void handle(CustomPageSnippet customPage) {
            bbox = boundsOfPoint(customPage);
        }

        @Override
        public void handle(LandingPageSnippet landingPage) {
            bbox = boundsOfPoint(landingPage);
        }

        @Override
        public void handle(KnowledgePageSnippet knowledgePage) {
            bbox = boundsOfPoint(knowledgePage);
        }

        @Override
        public void handle(FacilitySnippet facility) {
            bbox = boundsOfPoint(facility);
        }

        @Override
        public void handle(TaskSnippet task) {
            bbox = boundsOfPoint(task);
        }

        @Override
        public void handle(ImageSnippet image) {
            bbox = boundsOfPoint(image);
        }

        @Override
        public void handle(DocumentSnippet document) {
            bbox = boundsOfPoint(document);
        }

        @Override
        public void handle(ChallengeSnippet challenge) {
            bbox = boundsOfPoint(challenge);
        }

        @Override
        public void handle(SocialGroupSnippet socialGroup) {
            bbox = boundsOfPoint(socialGroup);
        }

        @Override
        public void handle(TeamActivitySnippet teamActivity) {
            bbox = boundsOfPoint(teamActivity);
        }

        @Override
        public void handle(MountainLiftSnippet mountainLift) {
            bbox = mountainLift.getBbox();
            if (bbox == null) {
                bbox = boundsOfPoint(mountainLift);
            }
        }

        /**
         * The winter-track types all delegate to collectTrack, so they follow the same
         * bbox-then-point order.
         */
        @Override
        public void handle(CrossCountrySkiRunSnippet crossCountrySkiRun) {
            collectTrack(crossCountrySkiRun);
        }

        @Override
        public void handle(SkiRunSnippet skiRun) {
            collectTrack(skiRun);
        }

        @Override
        public void handle(SledgingTrackSnippet sledgingTrack) {
            collectTrack(sledgingTrack);
        }

        @Override
        public void handle(SnowShoeingTrackSnippet snowShoeingTrack) {
            collectTrack(snowShoeingTrack);
        }

        @Override
        public void handle(WinterHikingTrackSnippet winterHikingTrack) {
            collectTrack(winterHikingTrack);
        }

        /**
         * Overload for the base snippet type. Only OTHER snippets are handled, and the cast
         * assumes getType reports OTHER only for OtherSnippet instances. Any other type reaching
         * here leaves bbox untouched, which on a fresh collector means null.
         */
        @Override
        public void handle(OoiSnippet ooiSnippet) {
            if (ooiSnippet.getType() == OoiType.OTHER) {
                OtherSnippet other = (OtherSnippet) ooiSnippet;
                bbox = other.getBbox();
                // The extra null test on the point only skips the call. boundsOfPoint repeats that
                // test and adds the isValid check, so an invalid point still ends with null.
                if (bbox == null && other.getPoint() != null) {
                    bbox = boundsOfPoint(other);
                }
            }
        }
    }

    /**
     * Simple collector that extracts the bounding box of a suggestion.
     */
    public static class SuggestionBboxCollector implements ISuggestionAction {

        /**
         * Same single-result slot as the snippet collector. Handlers for suggestions without a
         * location never write it, so it keeps its initial null.
         */
        @Nullable
        public BoundingBox bbox;

        public SuggestionBboxCollector() {
        }

        /**
         * Leaving bbox unset here makes ofSuggestion return null for this suggestion type.
         */
        @Override
        public void handle(@NonNull EnterCoordinatesSuggestion enterCoordinatesSuggestion) {
            // Hint: an enter-coordinates suggestion has no bbox.
        }

        @Override
        public void handle(@NonNull CoordinateSuggestion coordinateSuggestion) {
            // The suggestion's own bbox takes priority, and otherwise a valid point becomes a
            // one-point box. With neither, the field keeps its earlier value, which is null on a
            // new collector. The location and OOI handlers below follow the same order.
            if (coordinateSuggestion.getBbox() != null) {
                bbox = coordinateSuggestion.getBbox();
            } else if (coordinateSuggestion.getPoint() != null && coordinateSuggestion.getPoint().isValid()) {
                bbox = BoundingBox.builder().points(CollectionUtils.wrap(coordinateSuggestion.getPoint())).build();
            }
        }

        @Override
        public void handle(@NonNull LocationSuggestion locationSuggestion) {
            if (locationSuggestion.getBbox() != null) {
                bbox = locationSuggestion.getBbox();
            } else if (locationSuggestion.getPoint() != null && locationSuggestion.getPoint().isValid()) {
                bbox = BoundingBox.builder().points(CollectionUtils.wrap(locationSuggestion.getPoint())).build();
            }
        }

        @Override
        public void handle(@NonNull OoiSuggestion ooiSuggestion) {
            if (ooiSuggestion.getBbox() != null) {
                bbox = ooiSuggestion.getBbox();
            } else if (ooiSuggestion.getPoint() != null && ooiSuggestion.getPoint().isValid()) {
                bbox = BoundingBox.builder().points(CollectionUtils.wrap(ooiSuggestion.getPoint())).build();
            }
        }

        @Override
        public void handle(@NonNull SearchSuggestion searchSuggestion) {
            // Nothing to collect.
        }
    }

    /**
     * Derives the {@link BoundingBox} from an {@link OoiSnippet} if possible.
     * Snippets with a valid location will return a small {@link BoundingBox}
     * around the location in edge-cases.
     * When combining this with {@link #hasBoundingBox(OoiSnippet)}, a small box
     * can be detected and dealt with.
     *
     * @param snippet The snippet the bounding box will be extracted from
     * @see #hasBoundingBox(OoiSnippet)
     */
    @Nullable
    public static BoundingBox ofSnippet(@Nullable OoiSnippet snippet) {
        if (snippet == null) {
            return null;
        }

        // A new collector per call keeps one snippet's result from leaking into the next, since
        // some handlers leave bbox as it was when they find nothing.
        SnippetBboxCollector snippetBboxCollector = new SnippetBboxCollector();
        snippet.apply(snippetBboxCollector);
        // The handler that apply invoked has already stored its result here. Null means no bbox
        // and no valid point, or a type that no handler acts on.
        return snippetBboxCollector.bbox;
    }

    /**
     * Derives the {@link BoundingBox} from a {@link CoordinateSuggestion} if possible.
     */
    @Nullable
    public static BoundingBox ofCoordinateSuggestion(@Nullable CoordinateSuggestion coordinateSuggestion) {
        if (coordinateSuggestion == null) {
            return null;
        }

        // Same order as the collector's coordinate handler, but called directly with a typed
        // suggestion instead of going through apply.
        if (coordinateSuggestion.getBbox() != null) {
            return coordinateSuggestion.getBbox();
        } else if (coordinateSuggestion.getPoint() != null && coordinateSuggestion.getPoint().isValid()) {
            return BoundingBox.builder().points(CollectionUtils.wrap(coordinateSuggestion.getPoint())).build();
        }
        return null;
    }

    /**
     * Derives the {@link BoundingBox} from a {@link Suggestion} if possible.
     * Suggestions with a valid location will return a small {@link BoundingBox}
     * around the location in edge-cases.
     *
     * @param suggestion The suggestion the bounding box will be extracted from
     */
    @Nullable
    public static BoundingBox ofSuggestion(@Nullable Suggestion suggestion) {
        if (suggestion == null) {
            return null;
        }

        // Like ofSnippet, this reads the result from a fresh collector after apply returns.
        SuggestionBboxCollector suggestionBboxCollector = new SuggestionBboxCollector();
        suggestion.apply(suggestionBboxCollector);
        return suggestionBboxCollector.bbox;
    }

    /**
     * Merges the valid locations of multiple snippets into a {@link BoundingBox}.
     */
    @Nullable
    public static BoundingBox ofSnippets(@Nullable Collection<OoiSnippet> snippets) {
        // Null and empty collections return null before the builder is reached. A non-empty
        // collection always reaches the builder, even when no snippet contributes a point.
        if (snippets == null || snippets.isEmpty()) {
            return null;
        }

        List<ApiLocation> allPoints = new ArrayList<>();
        // Unlike ofSnippet, only each snippet's point counts here, and the bboxes of tours or
        // regions are not merged. For three snippets whose points are valid, missing and invalid,
        // only the first is added.
        for (OoiSnippet snippet : snippets) {
            ApiLocation point = snippet.getPoint();
            if (point != null && point.isValid()) {
                allPoints.add(point);
            }
        }

        // The builder is given every collected point to span.
        return BoundingBox.builder().points(allPoints).build();
    }

    /**
     * Checks if the {@link OoiSnippet} has an actual {@link BoundingBox}
     * or is just a small box around the point (location).
     *
     * @param snippet The snippet to be checked
     * @see #ofSnippet(OoiSnippet)
     */
    public static boolean hasBoundingBox(@Nullable OoiSnippet snippet) {
        if (snippet == null) {
            return false;
        }

        // The answer depends on the snippet type and, for two types, on whether a bbox is present.
        // It never calls ofSnippet or inspects the value ofSnippet would return.
        switch (snippet.getType()) {
            // These four types report true whether or not their getBbox currently returns null.
            case TOUR:
            case TRACK:
            case REGION:
            case AVALANCHE_REPORT:
                return true;

            // The casts assume GUIDE and CONDITION snippets are GuideSnippet and ConditionSnippet
            // instances. Each reports true only when its own bbox is set.
            case GUIDE:
                return ((GuideSnippet) snippet).getBbox() != null;

            case CONDITION:
                return ((ConditionSnippet) snippet).getBbox() != null;

            // All remaining types report false.
            default:
                return false;
        }
    }

}
