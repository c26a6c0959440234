/*
 * Draws a track's elevation profile as a chart and lets the user scrub along it with a cursor.
 * Track data comes in through setData, setTrackData or setGeoJsonWithInfo, which call loadGeoJson
 * to thin or resample the coordinates and to collect altitude, distance and timestamp data into
 * shared fields. onMeasure then fixes the elevation scale, the x origin, the chart width and the
 * distance scale, in that order, and sizes the view. onDraw reads all of that to draw the grid,
 * the axis labels and the profile, plus an optional highlighted range, the user's progress, POI or
 * waypoint pins, and a cursor with an info label that is reported to every ProfileListener.
 * onTouchEvent only moves the cursor or fires an action, then asks for a new layout pass. Every x
 * coordinate is mirrored when rightToLeft is set.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.format.DateUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import app.geo.bounds.MarkerFactory;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonUtils;
import com.zendelix.sdk.objects.ooi.Element;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.LegendEntry;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.WayTypeInfo;
import com.zendelix.sdk.objects.ooi.Waypoint;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.utils.GeoJsonSimplification;
import com.zendelix.showcase.OAApplication;

import app.format2.FormatterFactory;
import app.format2.DistanceFormatter;
import app.format2.QuantityFormatter;
import app.format2.MeasurementFormatter;

import app.units.ConverterFactory;
import app.route.segment.SegmentUtils;
import app.log.ColorUtils;
import app.log.ViewHelpers;
import app.common.ResourceStyleables;
import app.common.AppConfig;
import app.action.OoiAction;
import app.action.VerboseActionListener;
import units2.UnitSystem;
import units2.DistanceCategory;
import units2.UnitValue;
import app.geo.ElevationCalculator;
import app.util.DimensionUtils;
import app.util.DisplayMetricsHolder;
import app.compat.ContextColors;

import de.geomobile.tourinfo.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Measure and draw state lives in public mutable fields: onMeasure writes scales and offsets,
 * onDraw reads them, and touch and setter methods change them between passes. onLayout does
 * nothing, so child views are never positioned and the group serves only as a drawing surface.
 */
public class ElevationProfileView extends ViewGroup {

    /**
     * Scratch rectangle for text measurement. During onDraw it ends up holding the cursor's info
     * box (or the POI label box set by drawPoiLabel); the cursor line then starts at its bottom,
     * and the box is stroked.
     */
    public Rect labelBounds;

    /**
     * Rebuilt on every draw. It is flushed and restarted at each way-type colour change, so one
     * profile can take several drawPath calls.
     */
    public Path profilePath;
    /**
     * Outline of the profile inside the selected range, closed down to the chart bottom before it
     * is drawn.
     */
    public Path highlightPath;
    /**
     * Covers the part of the profile before userDistance, from the chart bottom at profileStartX
     * up to the last point reached.
     */
    public Path userPath;

    /**
     * Its colour is switched in onDraw whenever the way-type segment changes, and it keeps the
     * last colour it was given.
     */
    public Paint profilePaint;
    public Paint textPaint;
    public Paint axisPaint;
    public Paint positionPaint;
    public Paint borderPaint;
    public Paint highlightPaint;

    public DecimalFormat decimalFormat;
    public DistanceFormatter distanceFormatter;
    public MeasurementFormatter unitConverter;

    public WayTypeInfo wayTypeInfo;
    /**
     * Legend entries keyed by title; onDraw looks up each way-type element's title here to get its
     * colour and the legend shown with the cursor.
     */
    public HashMap<String, LegendEntry> elementMap = new HashMap<>();
    /**
     * Stays null until loadGeoJson has run; onMeasure and onDraw return early while it is null.
     */
    public List<ApiLocation> locations = null;
    /**
     * After loadGeoJson, holds one timestamp for the first location and then one for each
     * following location that adds distance; onDraw reads the entry at the cursor index plus one.
     */
    public List<Long> timestamps = new ArrayList<>();
    /**
     * Cumulative distances from the stats, read with the same index as locations in onDraw, so
     * both lists must have the same size.
     */
    public List<Double> distances = null;
    public Bitmap cursorBitmap;
    public Bitmap rightMarkerBitmap;
    public Bitmap leftMarkerBitmap;
    public Bitmap userPositionBitmap;
    /**
     * Keyed by the index of the nearest location; two POIs with the same nearest point share one
     * key, and the later one replaces the earlier.
     */
    public HashMap<Integer, ProfileMarker> poiMarkers;
    public HashMap<Integer, ProfileMarker> waypointMarkers;

    /**
     * Set once in initialize from the formatter's unit system and used to choose the formatter
     * value slots for labels.
     */
    public boolean useImperial;
    public UnitSystem measurementSystem = null;

    /**
     * When true, onMeasure recomputes the scales only when the measured width changes, so setters
     * that affect layout show up only after a width change or setLegendHeight.
     */
    public boolean staticMode = false;
    public boolean simplificationEnabled = true;
    public InteractionMode interactionMode = InteractionMode.TOUCH_EVERYWHERE;
    public VerboseActionListener verboseActionListener = null;
    public boolean showLabels = true;
    public boolean hasMapEnabled = true;
    public boolean withWayInfo = false;
    public boolean withPois = false;
    public boolean withWaypoints = false;
    public boolean poisLoaded = false;
    public boolean extendedElevationProfile = false;
    /**
     * Starts as a placeholder of 100; loadGeoJson replaces it with the formatter's SCALED_DISTANCE
     * value, whereas totalShortDistance holds the SHORT_DISTANCE value of the same raw distance.
     */
    public double totalDistance;
    public double totalShortDistance;
    /**
     * Space kept free on the far side of the chart and subtracted from chartWidth; setChartOffsets
     * overwrites it, and onMeasure replaces it with profileStartX when labels are hidden.
     */
    public int yAxisWidth;
    /**
     * Data altitude range, converted to imperial units in loadGeoJson when the locale resolves to
     * that system.
     */
    public double minAltitude;
    public double maxAltitude;

    public int legendHeight;
    /**
     * Pixel y of the top grid line; onDraw places every row below it and every label above it.
     */
    public int chartTop;
    public int chartWidth;
    /**
     * Pixel x where distance zero is drawn; distances grow to the right of it, or to the left when
     * rightToLeft is set.
     */
    public int profileStartX;
    /**
     * Pixel x of the end of the distance axis; after updateDistanceScale it lies chartWidth pixels
     * from profileStartX.
     */
    public double endX;
    public int bottomInset;
    public int labelPadding;
    public int lastMeasuredWidth;

    /**
     * Fractions of the chart width from 0 to 1, set only through setRange; NaN in either means no
     * range is shown.
     */
    public Double rangeStart = Double.NaN;
    public Double rangeEnd = Double.NaN;

    /**
     * Percentage from 0 to 100 of the total short distance the user has covered; NaN hides the
     * progress overlay.
     */
    public Double userDistance = Double.NaN;

    public boolean rightToLeft = false;

    /**
     * Fraction of one distanceStep taken up by the last, partial interval; zero when the total
     * falls on a tick.
     */
    public double remainder;

    public int axisColor = 0;
    public int alpha = 255;
    public int profileColor = 0;
    /**
     * Grows in onDraw to the offset of the lowest grid row drawn and never shrinks on its own;
     * only setLegendHeight resets it to zero.
     */
    public float chartHeight = 0;
    /**
     * Axis bounds derived in updateElevationScale as whole multiples of elevationStep, with
     * maxElevation at the top grid line.
     */
    public float minElevation;
    public float maxElevation;
    /**
     * Count of elevation rows; onDraw draws labelCount + 1 horizontal lines and labels all but the
     * lowest.
     */
    public int labelCount = 0;
    public int intervalCount = 0;
    public float elevationStep;
    public float distanceStep;
    /**
     * Pixel height of one elevation row, chosen so that labelCount rows fill the height worked out
     * in updateElevationScale.
     */
    public float rowSpacing;
    /**
     * Pixels per distanceStep along x.
     */
    public float horizontalStep;
    /**
     * Last profile vertex drawn, so that a path restarted after a colour change joins the previous
     * segment.
     */
    public final float[] lastPoint = new float[2];
    /**
     * Cursor position in pixels. An x of 0 means unset, and onMeasure then places it 10% into the
     * chart. Inside onDraw a local int of the same name shadows this field, so the field is always
     * reached there as this.touchPosition.
     */
    public float[] touchPosition = new float[]{0f, 0f};
    public List<ProfileListener> listeners;
    /**
     * Last MotionEvent action seen in OPEN_EXTENDED_ELEVATION_PROFILE mode; used to recognise a
     * release that follows a press, move or cancel.
     */
    public Integer pendingAction = null;

    /**
     * Both constructors end in initialize, so paints, paths, formatters and listeners exist before
     * any data setter runs.
     */
    public ElevationProfileView(Context context) {
        super(context);
        initWithoutAttributes(context);
    }

    public ElevationProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    /**
     * Reads the styled attributes over built-in colour defaults, then builds paints, paths and
     * formatters and works out the fixed insets from dp values and the height of the label text.
     */
    public final void initialize(Context context, AttributeSet attrs) {
        axisColor = ContextColors.getColor(context, R.color.oa_gray_d7);
        profileColor = ContextColors.getColor(context, R.color.oa_gray_3f);
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceStyleables.ElevationProfileView);
            axisColor = typedArray.getColor(4, axisColor);
            profileColor = typedArray.getColor(1, profileColor);
            staticMode = typedArray.getBoolean(3, staticMode);
            simplificationEnabled = typedArray.getBoolean(7, simplificationEnabled);
            hasMapEnabled = typedArray.getBoolean(5, hasMapEnabled);
            showLabels = typedArray.getBoolean(6, showLabels);
            alpha = typedArray.getInt(0, alpha);
            // An attribute value of -1 means it is absent; an unknown value makes fromValue return
            // null, and the mode stays TOUCH_EVERYWHERE.
            int interactionMode = typedArray.getInt(2, -1);
            if (interactionMode != -1) {
                InteractionMode mode = InteractionMode.fromValue(interactionMode);
                if (mode != null) {
                    this.interactionMode = mode;
                }
            }

            // A TypedArray has to be recycled once read, so every attribute is read before this
            // call.
            typedArray.recycle();
        }
        this.listeners = new ArrayList<>();

        // Placeholder distance so the scale code has a non-zero value before any data arrives.
        totalDistance = 100;
        labelBounds = new Rect();
        userPath = new Path();
        profilePath = new Path();
        highlightPath = new Path();

        setBackgroundColor(ContextColors.getColor(context, R.color.oa_white));
        yAxisWidth = DimensionUtils.dpToPx(context, 20f);

        // Leaves room above the top grid line for the cursor's info label; setTrackData may later
        // replace this value.
        chartTop = DimensionUtils.dpToPx(context, 22.5f) + DimensionUtils.dpToPx(context, 11.25f);
        FormatterFactory formatterFactory = FormatterFactory.fromContext(context);
        this.distanceFormatter = formatterFactory.createDistanceFormatter();
        this.unitConverter = formatterFactory.createMeasurementFormatter();
        this.measurementSystem = formatterFactory.resolveUnitSystem();
        this.useImperial = measurementSystem == UnitSystem.IMPERIAL;

        axisPaint = new Paint();
        axisPaint.setColor(axisColor);
        axisPaint.setStrokeWidth(DimensionUtils.dpToPx(context, 1f));
        axisPaint.setAlpha(alpha);

        float axisLabelSize = DimensionUtils.dpToFloat(context, 13f);
        textPaint = new Paint();
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(axisLabelSize);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        // Prints up to two decimals and drops trailing zeros: 2.5 becomes "2.5" and 3.0 becomes
        // "3".
        decimalFormat = new DecimalFormat("#.##");

        profilePaint = new Paint();
        profilePaint.setColor(profileColor);
        profilePaint.setAntiAlias(true);
        profilePaint.setStrokeWidth(DimensionUtils.dpToPx(context, 1f));
        profilePaint.setStyle(Paint.Style.STROKE);
        profilePaint.setDither(true);

        borderPaint = new Paint();
        borderPaint.setColor(ContextColors.getColor(context, R.color.oa_gray_3f));
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        borderPaint.setStrokeWidth(DimensionUtils.dpToPx(context, 1f));

        highlightPaint = new Paint();
        highlightPaint.setColor(ContextColors.getColor(context, R.color.oa_gray_3f));
        highlightPaint.setAntiAlias(true);
        // An alpha of 76 out of 255 gives about 30% opacity for the translucent fills.
        highlightPaint.setAlpha(76);
        highlightPaint.setStrokeWidth(DimensionUtils.dpToPx(context, 1.5f));

        positionPaint = new Paint();
        positionPaint.setColor(ContextColors.getColor(context, R.color.oa_map_position_color));
        positionPaint.setAntiAlias(true);
        positionPaint.setAlpha(76);
        positionPaint.setStrokeWidth(DimensionUtils.dpToPx(context, 1.5f));

        cursorBitmap = MarkerFactory.createDefaultIcon(getContext());

        // The bounds of a capital letter serve as the height of one text line in the inset and
        // label placement code.
        textPaint.getTextBounds("T", 0, 1, labelBounds);
        // Bottom inset = text height plus padding dp values, leaving room for the distance labels
        // under the chart.
        bottomInset = labelBounds.height() + DimensionUtils.dpToPx(context, 6f) + DimensionUtils.dpToPx(context, 24f)
                + DimensionUtils.dpToPx(context, 11.25f);
        labelPadding = DimensionUtils.dpToPx(context, 2f);

        // Read from resources, so the mirrored layout follows the configuration rather than a
        // setter.
        rightToLeft = getResources().getBoolean(R.bool.is_right_to_left);
    }

    public final void initWithoutAttributes(Context context) {
        initialize(context, null);
    }

    /**
     * Ignores null and listeners already registered (by equals), so each listener is notified once
     * per event.
     */
    public void addListener(ProfileListener profileListener) {
        if (profileListener != null && !listeners.contains(profileListener)) {
            listeners.add(profileListener);
        }
    }

    /**
     * Picks a step of the form scale * {2, 5, 10} that fits below the target and above the minimum.
     */
    public final float niceStep(float dataPerPixel, float minStepPx, float targetStepPx) {
        // The multipliers used to build steps; the last one, 10, also serves as the decade factor
        // that scales the search up or down.
        float[] niceSteps = {2, 5, 10};
        float scale = 1;

        while (true) {
            for (float niceStep : niceSteps) {
                // Tries scale/2, scale/5 and scale/10 times dataPerPixel and takes the first
                // candidate not above the target. Example with dataPerPixel 50 and target 22: 25
                // is too big, 10 fits.
                float baseStep = scale / niceStep * dataPerPixel;
                if (baseStep > targetStepPx) {
                    continue;
                }
                // Multiplies the chosen base by 2, 5, then 10 and returns the first product whose
                // product with dataPerPixel reaches minStepPx. With base 10 that is 20, because 20
                // × 50 = 1000 ≥ 5, so the result can exceed the target.
                while (true) {
                    for (float nice : niceSteps) {
                        float step = nice * baseStep;
                        if (!(step * dataPerPixel < minStepPx)) {
                            return step;
                        }
                    }
                    // No multiplier reached the minimum, so the base grows tenfold and the three
                    // multipliers are tried again.
                    baseStep *= niceSteps[niceSteps.length - 1];
                }
            }
            // Every candidate at this scale was above the target, so the scale drops tenfold. The
            // loops need positive arguments to return, and both callers skip the call when their
            // target is zero.
            scale /= niceSteps[niceSteps.length - 1];
        }
    }

    /**
     * Chooses the elevation axis: a rounded step, a row count no larger than the layout allows,
     * and top and bottom bounds on step multiples that contain the data. Then it splits the
     * available height into rows.
     */
    public final void updateElevationScale() {
        // The range is padded by 10% and is at least 50, so a flat track still gets a usable axis.
        double elevationInterval = Math.max((maxAltitude - minAltitude) * 1.1, 50);
        double elevationA = 0;
        if (elevationInterval != 50) {
            // elevationA is half of the 10% padding (5% of the range) and is added above the
            // maximum and below the minimum; it stays 0 when the 50 floor applied.
            elevationA = (((maxAltitude - minAltitude) * 1.1) - (maxAltitude - minAltitude)) / 2;
        }

        int maxLabels = 6;
        double labelA;
        // Height and row limit depend on orientation and extended mode: a fixed 100dp with 6 rows
        // in portrait or 4 in landscape, or a share of the screen with up to 9 rows in portrait
        // extended mode and 6 in landscape extended mode.
        if (!ViewHelpers.isLandscape(getContext())) {
            if (extendedElevationProfile) {
                labelA = DisplayMetricsHolder.from(getContext()).width() / 3 * 2 - chartTop - bottomInset;
                maxLabels = 9;
            } else {
                labelA = DimensionUtils.dpToFloat(getContext(), 100f);
            }
        } else if (extendedElevationProfile) {
            labelA = DisplayMetricsHolder.from(getContext()).height() * 0.75 - chartTop - bottomInset - legendHeight;
        } else {
            labelA = DimensionUtils.dpToFloat(getContext(), 100f);
            maxLabels = 4;
        }
        double chartHeightA = labelA + Math.abs(chartTop - bottomInset);

        // Target step = padded range / row limit, capped at 50, and handed to niceStep as its
        // target.
        float pixelsPerMeter = Math.min((float) elevationInterval / maxLabels, 50f);
        if (pixelsPerMeter < 1) {
            double roundedMinAltitude = (float) (minAltitude - (minAltitude % 10));
            minAltitude = roundedMinAltitude;
            maxAltitude = 10.0 + roundedMinAltitude;
            elevationInterval = maxAltitude - roundedMinAltitude;
            pixelsPerMeter = (float) elevationInterval / 6;
        }

        if (pixelsPerMeter != 0) {
            // Starts with niceStep's choice and doubles it until the rows fit. Example: range 200
            // to 320 gives a padded interval of 132 and a target of 22, so the step is 20;
            // ceil(132/20) = 7 is more than 6, so the step becomes 40 and there are 4 rows.
            elevationStep = niceStep(50, 5, pixelsPerMeter);
            while (true) {
                labelCount = (int) Math.ceil(elevationInterval / elevationStep);
                if (labelCount <= maxLabels) {
                    break;
                }
                elevationStep *= 2;
            }

            // At least three rows are kept, so the axis always shows several lines.
            if (labelCount <= 2) {
                labelCount = 3;
            }

            // Top bound = padded maximum rounded up to a step multiple, and the bottom lies
            // labelCount steps lower. In the example, ceil(326/40) × 40 = 360 and 360 − 4 × 40 =
            // 200.
            float maxAxis = (float) Math.ceil((maxAltitude + elevationA) / elevationStep);
            maxElevation = maxAxis * elevationStep;
            minElevation = maxElevation - labelCount * elevationStep;
            // If the data still reaches below the axis, the bottom bound is rounded down from the
            // padded minimum and one more row is added.
            if (minAltitude < minElevation) {
                minElevation = (float) Math.floor((minAltitude - elevationA) / elevationStep) * elevationStep;
                labelCount++;
            }
        } else {
            maxAltitude = 60 + minAltitude;
            labelCount = 4;
            minElevation = (float) (minAltitude - (minAltitude % 5.0));
            maxElevation = minElevation + 60;
            elevationStep = 20;
        }
        // rowSpacing = available height / labelCount, so the rows fill the height worked out
        // above.
        rowSpacing = (float) (chartHeightA / (float) labelCount);
    }

    /**
     * Chooses the distance ticks. It takes a rounded step from about a sixth of the total
     * distance, keeps the tick count between 3 and 6, and turns a partial last interval into
     * remainder so that the ticks fill chartWidth exactly. It needs chartWidth and profileStartX
     * set first, which onMeasure does.
     */
    public final void updateDistanceScale() {
        double maxDistance = totalDistance;
        int chartWidth = this.chartWidth;

        if (showLabels) {
            float pixelsPerMeter = (float) maxDistance / 6;

            if (pixelsPerMeter != 0) {
                // Example with a total of 12.4 scaled units: the target is about 2.07, niceStep
                // returns 2.5, and ceil(12.4/2.5) gives 5 intervals.
                distanceStep = niceStep(250, 5, pixelsPerMeter);
                intervalCount = (int) Math.ceil(maxDistance / distanceStep);

                // These two loops double or halve the step until the interval count is between 3
                // and 6.
                while (intervalCount > 6) {
                    distanceStep *= 2;
                    intervalCount = (int) Math.ceil(maxDistance / distanceStep);
                }

                while (intervalCount <= 2) {
                    distanceStep /= 2;
                    intervalCount = (int) Math.ceil(maxDistance / distanceStep);
                }

                // Fraction of a step left after intervalCount − 1 full steps: (12.4 − 2.5 × 4) /
                // 2.5 = 0.96 in the example.
                remainder = (maxDistance - distanceStep * (intervalCount - 1)) * 100 / distanceStep / 100;
                double leftover = Math.floor(remainder) - remainder;

                // A whole remainder means the total lands exactly on a tick. For a total of 10
                // with step 2.5 the remainder is 1.0, so intervalCount becomes 5 and the remainder
                // 0.
                if (Math.abs(leftover) == 0) {
                    intervalCount += (int) remainder;
                    remainder = 0;
                }

                // Spreads chartWidth over intervalCount − 1 + remainder steps: 888 pixels over
                // 4.96 steps gives about 179 pixels per step.
                horizontalStep = (float) ((double) chartWidth / ((intervalCount - 1) + remainder));

                if (rightToLeft) {
                    endX = profileStartX - horizontalStep * ((intervalCount - 1) + remainder);
                } else {
                    endX = profileStartX + horizontalStep * ((intervalCount - 1) + remainder);
                }
            } else {
                intervalCount = 1;
            }

        } else {
            intervalCount = 6;
            remainder = 0;
            horizontalStep = (float) chartWidth / (intervalCount - 1);
            distanceStep = (float) maxDistance / 6;

            if (rightToLeft) {
                endX = profileStartX - horizontalStep * (intervalCount - 1);
            } else {
                endX = profileStartX + horizontalStep * (intervalCount - 1);
            }
        }
    }

    /**
     * Called from onDraw on every cursor draw, and from setTrackData with nulls for a track under
     * two points, so listeners receive repeated updates.
     */
    public final void notifyLocationSelected(ApiLocation selectedLocation, String info) {
        for (ProfileListener listener : listeners) {
            if (listener != null) {
                listener.onLocationSelected(selectedLocation, info);
            }
        }
    }

    public final void notifyTouchDown() {
        for (ProfileListener listener : listeners) {
            if (listener != null) {
                listener.onTouchDown();
            }
        }
    }

    public final void notifyTouchUp() {
        for (ProfileListener listener : listeners) {
            if (listener != null) {
                listener.onTouchUp();
            }
        }
    }

    /**
     * Fills locations, the altitude range, the total distances and the timestamps from the
     * GeoJSON. It reads the current yAxisWidth and profileStartX, which before the first measure
     * are still their initialize values.
     */
    public final void loadGeoJson(GeoJson geoJson, int length) {
        // A non-positive length is replaced by the rounded length of the geometry itself.
        if (length <= 0) {
            length = (int) Math.round(GeoJsonUtils.length(geoJson));
        }

        List<ApiLocation> tempLocations = geoJson.joinedCoordinates();
        // Above 1000 points the track is simplified with a tolerance of length per plot pixel
        // divided by 12, but at least 1. For 60000 over 920 pixels that is about 5.4.
        if (simplificationEnabled && tempLocations.size() > 1000) {
            double tolerance = Math.max((double) length /
                    (DisplayMetricsHolder.from(getContext()).width() - yAxisWidth - profileStartX)
                    / 12.0, 1.0);
            locations = GeoJsonSimplification.simplify(tempLocations, tolerance);
        } else if (tempLocations.size() < 400 && tempLocations.size() > 1) {
            locations = ElevationCalculator.resample(tempLocations, 400,
                    (int) Math.round((double) length / (DisplayMetricsHolder.from(getContext()).width()
                            - yAxisWidth - profileStartX)));
        } else {
            locations = tempLocations;
        }

        // Stats take both the full and the displayed list. Missing minimum or maximum fall back to
        // 0 and 80.
        final ElevationCalculator.ElevationStats stats = ElevationCalculator.stats(tempLocations, locations);

        minAltitude = stats.hasMinAltitude() ? stats.getMinAltitude() : 0;
        maxAltitude = stats.hasMaxAltitude() ? stats.getMaxAltitude() : 80;

        // A flat track gets 10 added to its maximum so the altitude range is never zero.
        if (minAltitude == maxAltitude) {
            maxAltitude = maxAltitude + 10;
        }

        totalDistance = stats.hasDistance() ? stats.getDistance() : length;

        // A non-positive total becomes 100 so that the scale code gets a positive target.
        if (totalDistance <= 0) {
            totalDistance = 100;
        }

        distances = stats.getDistances();

        // The short value must be taken before the next line overwrites totalDistance with its
        // scaled value.
        totalShortDistance = distanceFormatter.withValue(totalDistance).withMeasureType(DistanceCategory.SHORT_DISTANCE).getValue();
        totalDistance = distanceFormatter.withValue(totalDistance).withMeasureType(DistanceCategory.SCALED_DISTANCE).getValue();

        // Only the altitude range is converted here; onDraw converts each point's altitude on its
        // own.
        if (measurementSystem.resolve(Locale.getDefault()) == UnitSystem.IMPERIAL) {
            this.minAltitude = unitConverter.altitude(minAltitude).getValue();
            this.maxAltitude = unitConverter.altitude(maxAltitude).getValue();
        }

        // Map the timestamps of the geoJson onto the displayed locations
        AppConfig appConfig = OAApplication.getServices(getContext());
        // Timestamp indexes must line up with the unsimplified coordinates, because the loop below
        // indexes both lists with totalIndex.
        if (appConfig != null && appConfig.isTrackDetailsAvailable() && appConfig.isTrackDetailsEnabled()) {
            timestamps = geoJson.joinedTimestamps();
            final int timestampSize = timestamps.size();
            // Leaves timestamps as the empty list just read and ends the load.
            if (timestampSize <= 0) return;

            final int locationsSize = locations.size();
            List<Long> simpTimestamps = new ArrayList<>();
            simpTimestamps.add(timestamps.get(0));
            double timestampDistance = 0.0;
            double locationDistance = 0.0;
            int totalIndex = 0;
            // For each displayed point it walks the original points until their cumulative
            // distance reaches the displayed cumulative distance, then takes that original point's
            // timestamp. With displayed points 100 apart and original points 30 apart, the first
            // step stops at index 4 (120).
            for (int i = 1; i < locationsSize; i++) {
                timestampDistance += locations.get(i - 1).distanceTo(locations.get(i));
                if (timestampDistance > 0.0) {
                    while (locationDistance < timestampDistance
                            && totalIndex < tempLocations.size() - 1) {
                        totalIndex++;
                        locationDistance += tempLocations.get(totalIndex - 1).distanceTo(tempLocations.get(totalIndex));
                    }
                    // Stops once the original index runs past the end of the timestamp list, so
                    // any later points get no timestamp.
                    if (totalIndex >= timestampSize || totalIndex < 0) break;
                    simpTimestamps.add(timestamps.get(totalIndex));
                }
            }
            this.timestamps = simpTimestamps;
        }

    }

    /**
     * Recreates the map if a caller has set the public field to null.
     */
    public HashMap<String, LegendEntry> getElementMap() {
        if (elementMap == null) {
            elementMap = new HashMap<>();
        }
        return elementMap;
    }

    /**
     * An x of 0 counts as unset, so the next measure puts the cursor back 10% into the chart.
     */
    public void resetTouchPosition() {
        touchPosition = new float[]{0, 0};
        requestLayout();
    }

    /**
     * Loads the track, then decides whether the stored way-type info must be replaced, and sets
     * the vertical insets to suit before asking for a layout pass.
     */
    public void setTrackData(GeoJson geoJson, WayTypeInfo wayTypeInfo, int length) {
        if (geoJson == null) return;

        if (geoJson.joinedCoordinates().size() < 2) {
            notifyLocationSelected(null, null);
        }

        loadGeoJson(geoJson, length);

        if (wayTypeInfo == null) {
            // Without way-type info from the caller, it is derived from the GeoJSON itself.
            wayTypeInfo = SegmentUtils.wayTypeInfo(getContext(), geoJson);
        }

        // The stored info is replaced when there is none, when it has no elements, or when its
        // legend or element counts differ from the new info. Legend entries are added to
        // elementMap, and entries from earlier info stay.
        if (withWayInfo && (this.wayTypeInfo == null
                || this.wayTypeInfo.getElements().size() == 0
                || this.wayTypeInfo.getLegend().size() != wayTypeInfo.getLegend().size()
                || this.wayTypeInfo.getElements().size() != wayTypeInfo.getElements().size())) {
            this.wayTypeInfo = wayTypeInfo;
            for (LegendEntry legendEntry : wayTypeInfo.getLegend()) {
                getElementMap().put(legendEntry.getTitle(), legendEntry);
            }

            if (showLabels) {
                // With way info and labels, more top space (45dp) is reserved for the cursor label
                // and its legend bitmap.
                chartTop = DimensionUtils.dpToPx(getContext(), 45f);
                textPaint.getTextBounds("T", 0, 1, labelBounds);
            }

            bottomInset =
                    labelBounds.height() + DimensionUtils.dpToPx(getContext(), 6f) + DimensionUtils.dpToPx(getContext(), 16f);

            requestLayout();
            return;
        }

        // Without way info the bottom inset shrinks to 6dp, and a chart that cannot be touched
        // also drops its top space. When way info stays the same, the insets keep their previous
        // values.
        if (!withWayInfo || this.wayTypeInfo == null) {
            bottomInset = DimensionUtils.dpToPx(getContext(), 6f);

            if (interactionMode == InteractionMode.NONE) {
                chartTop = DimensionUtils.dpToPx(getContext(), 6f);
            }
        }

        requestLayout();
    }

    /**
     * Loads nothing for a tour with the premium label unless the user has access, and then the
     * view keeps whatever it showed before.
     */
    public void setData(Tour tour) {
        if (tour == null || tour.getGeoJson() == null) return;
        Meta meta = tour.getMeta();

        boolean userIsMember = meta != null && tour.getMeta().getPremium() != null && tour.getMeta().getPremium().isUserAccess();

        if (tour.hasLabel(Label.PREMIUM) && !userIsMember) {
            return;
        }

        // A length of 0 makes loadGeoJson measure the geometry.
        int length = 0;
        if (tour.getMetrics() != null) length = tour.getMetrics().getLength();
        setTrackData(tour.getGeoJson(), tour.getWayTypeInfo(), length);

        // Waypoints are set after the track because setWaypoints matches them against the loaded
        // locations.
        if (withWaypoints && tour.getWaypoints() != null) {
            setWaypoints(tour.getWaypoints());
        }
    }

    public void setData(Track track) {
        int length = 0;
        if (track.getMetrics() != null) length = track.getMetrics().getLength();
        // Passes no way-type info, so setTrackData derives it from the GeoJSON.
        setTrackData(track.getGeoJson(), null, length);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        // NONE returns false, so the touch is not consumed. In OPEN_EXTENDED_ELEVATION_PROFILE
        // with a listener, every event is consumed and the extended-profile action fires when a
        // release follows a recorded press, move or cancel. For example, DOWN stores DOWN, then UP
        // fires the action and clears the store.
        if (interactionMode == InteractionMode.NONE || interactionMode == InteractionMode.OPEN_EXTENDED_ELEVATION_PROFILE) {
            if (interactionMode == InteractionMode.OPEN_EXTENDED_ELEVATION_PROFILE && verboseActionListener != null) {

                if (pendingAction != null) {
                    if ((pendingAction == MotionEvent.ACTION_DOWN
                            || pendingAction == MotionEvent.ACTION_MOVE
                            || pendingAction == MotionEvent.ACTION_CANCEL)
                            && event.getAction() == MotionEvent.ACTION_UP) {
                        pendingAction = null;
                        verboseActionListener.onAction(OoiAction.EXTENDED_ELEVATION_PROFILE);
                    } else {
                        pendingAction = event.getAction();
                    }
                } else {
                    pendingAction = event.getAction();
                }

                return true;
            }

            return false;
        }

        final float tolerance = DimensionUtils.dpToPx(getContext(), 10f);
        // In TOUCH_DOT mode a press more than 10dp away in x from a placed cursor is refused, and
        // returning false drops the rest of that gesture, so the user must grab the dot.
        if (interactionMode == InteractionMode.TOUCH_DOT) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (touchPosition[0] != 0 && (touchPosition[0] - tolerance > event.getX() || touchPosition[0] + tolerance < event.getX())) {
                    return false;
                }
            }
        }

        // The cursor is stored for every event, even outside the chart; onDraw checks the range
        // before drawing it.
        touchPosition = new float[]{event.getX(), event.getY()};

        // A release only notifies and returns before requesting layout, so the cursor stays where
        // the last move left it.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (hasMapEnabled) {
                notifyTouchUp();
            }

            return true;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN && hasMapEnabled) {
            notifyTouchDown();
        }

        // A new layout pass is requested only while the finger is between profileStartX and endX,
        // mirrored in RTL.
        if (!rightToLeft && event.getX() >= profileStartX && event.getX() <= endX) {
            requestLayout();
        } else if (rightToLeft && event.getX() <= profileStartX && event.getX() >= endX) {
            requestLayout();
        }

        return true;
    }

    /**
     * Clearing chartHeight and lastMeasuredWidth makes the next measure recompute the scales even
     * in static mode, and lets onDraw grow the chart height again.
     */
    public void setLegendHeight(int height) {
        legendHeight = height;

        chartHeight = 0;
        lastMeasuredWidth = 0;
        requestLayout();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    /**
     * Works out scales and offsets and sizes the view. The width comes from super; the height is
     * chartTop, plus the rows, plus bottomInset and the padding.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (locations == null) return;

        final int width = getMeasuredWidth();
        // Scales are recomputed on every pass unless the view is static, and then only when the
        // width changes.
        if (lastMeasuredWidth != width || !staticMode) {
            lastMeasuredWidth = width;
            int chartWidth = width - getPaddingLeft() - getPaddingRight();
            updateElevationScale();
            float maxAltitudeWidth = 0f;

            if (showLabels) {
                // Measures every altitude label as onDraw draws it (the top one with its unit) so the
                // y axis can reserve room for the widest one.
                for (int i = 0; i < labelCount; i++) {
                    float altitude = maxElevation - elevationStep * i;

                    QuantityFormatter altitudeFormatter = useImperial
                            ? distanceFormatter.withSecondaryValue((int) altitude).withMeasureType(DistanceCategory.SHORT_DISTANCE)
                            : distanceFormatter.withValue((int) altitude).withMeasureType(DistanceCategory.SHORT_DISTANCE);
                    String text = i == 0 ? altitudeFormatter.formatDefault() : altitudeFormatter.formatValueOnly();
                    textPaint.getTextBounds(text, 0, text.length(), labelBounds);
                    if (labelBounds.width() > maxAltitudeWidth) {
                        maxAltitudeWidth = labelBounds.width();
                    }
                }
            }

            // In RTL the origin sits at the screen width minus the widest label and 14dp, so
            // distances run leftwards from there.
            if (rightToLeft) {
                int elevationWidth = (int) (DisplayMetricsHolder.from(getContext()).width() - maxAltitudeWidth
                        - DimensionUtils.dpToPx(getContext(), 14f));
                profileStartX = elevationWidth;
                // With labels hidden, yAxisWidth takes the origin's value, and that replacement
                // lasts for later passes.
                yAxisWidth = showLabels ? yAxisWidth : profileStartX;

                this.chartWidth = chartWidth - (width - profileStartX) - yAxisWidth;
            } else {
                // LTR example: widest label 90 plus 14dp (42px) gives an origin of 132; with width
                // 1080 and yAxisWidth 60, chartWidth is 888.
                profileStartX = (int) maxAltitudeWidth + DimensionUtils.dpToPx(getContext(), 14f);
                yAxisWidth = showLabels ? yAxisWidth : profileStartX;

                this.chartWidth = chartWidth - profileStartX - yAxisWidth;
            }

            // Must follow the chartWidth and profileStartX assignments, because the distance scale
            // reads both.
            updateDistanceScale();

            // Adds a row when the axis bottom lies above the data minimum.
            if (minElevation > minAltitude) {
                labelCount++;
            }
        }

        // Counts grid lines down to the axis bottom. With rows from 360 to 200 in steps of 40 this
        // gives 5 lines, so the height spans 4 rowSpacings.
        final int labelCount = showLabels ? this.labelCount + 1 : this.labelCount;
        int visibleLabelCount = 0;
        for (int i = 0; i <= labelCount; i++) {
            float altitude = maxElevation - elevationStep * i;
            if (altitude < minElevation && minElevation <= minAltitude) {
                break;
            }
            visibleLabelCount++;
        }

        // An unset cursor starts 10% of the chart width away from the origin, towards the end.
        if (touchPosition == null || touchPosition[0] == 0) {
            if (rightToLeft) {
                touchPosition = new float[]{(float) profileStartX - (float) (chartWidth * 0.1), 0};
            } else {
                touchPosition = new float[]{(float) (chartWidth * 0.1) + profileStartX, 0};
            }
        }

        setMeasuredDimension(width, Math.round(chartTop + (visibleLabelCount - 1) * rowSpacing + bottomInset) + getPaddingTop() + getPaddingBottom());
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (locations == null) return;

        // Labels sit 6dp outside the origin and are aligned towards it, right-aligned in LTR and
        // left-aligned in RTL.
        final float gridStartX;
        if (rightToLeft) {
            gridStartX = profileStartX + DimensionUtils.dpToPx(getContext(), 6f);
            textPaint.setTextAlign(Paint.Align.LEFT);
        } else {
            gridStartX = profileStartX - DimensionUtils.dpToPx(getContext(), 6f);
            textPaint.setTextAlign(Paint.Align.RIGHT);
        }

        int altitude = 0;
        // Draws labelCount + 1 horizontal lines. After the loop altitude holds the value of the
        // lowest line, which serves as the baseline altitude for everything drawn later.
        for (int i = 0; i <= labelCount; i++) {
            if (maxElevation - elevationStep * i < minElevation && minElevation < minAltitude) {
                break;
            }

            canvas.drawLine(profileStartX, chartTop + (rowSpacing * i), (float) endX, chartTop + (rowSpacing * i), axisPaint);

            if (chartHeight <= rowSpacing * i) {
                chartHeight = rowSpacing * i;
            }

            altitude = (int) (maxElevation - elevationStep * i);

            // The lowest line gets no label. The top label carries the unit, and the others show
            // the number only.
            if (i < labelCount && showLabels) {
                QuantityFormatter altitudeFormatter = useImperial
                        ? distanceFormatter.withSecondaryValue(altitude).withMeasureType(DistanceCategory.SHORT_DISTANCE)
                        : distanceFormatter.withValue(altitude).withMeasureType(DistanceCategory.SHORT_DISTANCE);
                String text;

                if (i == 0) {
                    text = altitudeFormatter.formatDefault();
                } else {
                    text = altitudeFormatter.formatValueOnly();
                }

                textPaint.getTextBounds(text, 0, text.length(), labelBounds);
                // Adding half the text height centres the label on its grid line.
                canvas.drawText(text, gridStartX, chartTop + (rowSpacing * i) + labelBounds.height() / 2f, textPaint);
            }
        }

        double distance = totalDistance;
        boolean meter = false;

        // The last cumulative distance, formatted as scaled, becomes the distance span of the
        // axis; its scaled flag chooses LONG_DISTANCE labels.
        if (distances != null && distances.size() > 0) {
            UnitValue visibleDistance = distanceFormatter.withValue(distances.get(distances.size() - 1)).withMeasureType(DistanceCategory.SCALED_DISTANCE).createQuantity();
            distance = visibleDistance.getValue() == 0 ? totalDistance : visibleDistance.getValue();
            meter = visibleDistance.getScaled();
        }

        // Pixels per unit of distance: the span of the ticks (equal to chartWidth) divided by the
        // distance, for example 888 / 12.4 ≈ 71.6.
        double scaledDistance = ((double) intervalCount - 1 + remainder) * horizontalStep / distance;
        textPaint.getTextBounds("T", 0, 1, labelBounds);
        float horizontalStart = chartHeight + chartTop + labelBounds.height() + DimensionUtils.dpToPx(getContext(), 6f);

        DistanceCategory distanceCategory = DistanceCategory.SHORT_DISTANCE;
        if (meter) {
            distanceCategory = DistanceCategory.LONG_DISTANCE;
        }

        textPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < intervalCount + 1; i++) {
            float startLine;
            // The last tick sits at endX. At the first and last ticks the vertical line starts at
            // the profile's height, so the edge lines close the profile shape.
            if (i == intervalCount) {
                startLine = (float) endX;
            } else if (rightToLeft) {
                startLine = profileStartX - (horizontalStep * i);
            } else {
                startLine = profileStartX + (horizontalStep * i);
            }

            if (!locations.isEmpty() && (i == 0 || i == intervalCount)) {
                float chartScale = chartHeight / (maxElevation - altitude);
                int location = i == 0 ? 0 : (locations.size() - 1);
                canvas.drawLine(startLine, (float) (chartTop + chartHeight - (locations.get(location).getAltitude() - altitude) * chartScale), startLine, chartTop + chartHeight, axisPaint);
            } else {
                canvas.drawLine(startLine, chartTop, startLine, chartTop + chartHeight, axisPaint);
            }

            if (showLabels && i < intervalCount) {
                String distanceLabel;
                // The first tick shows totalDistance in full format (multiplied by 1000 in
                // metric); the other ticks show distanceStep × i as a bare number through
                // decimalFormat.
                if (i == 0) {
                    distanceLabel = useImperial
                            ? distanceFormatter.withSecondaryValue(totalDistance).withMeasureType(distanceCategory).formatDefault()
                            : distanceFormatter.withValue(totalDistance * 1000).withMeasureType(distanceCategory).formatDefault();
                } else {
                    DistanceFormatter relativeFormatter = useImperial
                            ? (meter
                            ? distanceFormatter.withTertiaryValue(distanceStep * i)
                            : distanceFormatter.withSecondaryValue(distanceStep * i))
                            : (meter
                            ? distanceFormatter.withQuaternaryValue(distanceStep * i)
                            : distanceFormatter.withValue(distanceStep * i));
                    distanceLabel = decimalFormat.format(relativeFormatter.withMeasureType(distanceCategory).getValue());
                }

                canvas.drawText(distanceLabel,
                        rightToLeft
                                ? (float) (profileStartX - ((distanceStep * i) * scaledDistance))
                                : (float) (profileStartX + ((distanceStep * i) * scaledDistance)),
                        horizontalStart, textPaint);
            }
        }

        float edge = DimensionUtils.dpToPx(getContext(), 1f);
        // Pixel bounds of the range, each moved 1dp inward. Example: origin 132, end 1020, range
        // 0.25–0.5 gives roughly 354 and 576. In RTL the span is negative, so minRange lies right
        // of maxRange.
        float minRange = (float) ((endX - profileStartX) * rangeStart) + profileStartX + edge;
        float maxRange = (float) ((endX - profileStartX) * rangeEnd) + profileStartX - edge;

        profilePath.reset();
        highlightPath.reset();
        userPath.reset();

        userPath.moveTo(profileStartX, chartHeight + chartTop);

        // The point loop converts distances as SHORT_DISTANCE, so the x factor is recomputed in
        // that unit to make the last point land at the end of the axis.
        if (meter && distances != null && distances.size() > 0) {
            scaledDistance = (((double) intervalCount - 1 + remainder) * horizontalStep) / distanceFormatter.withValue(distances.get(distances.size() - 1)).withMeasureType(DistanceCategory.SHORT_DISTANCE).getValue();
        }

        Bitmap poiPinBitmap = null;
        if (withPois) {
            poiPinBitmap = MarkerFactory.createRingBitmap(getContext(), DimensionUtils.dpToFloat(getContext(), 10f));
        }

        // Total distance used to place the way info segments
        double shortDistance = 0.0;

        // Way-type element bounds are multiplied by this total, so getFrom and getTo act as
        // fractions of the track.
        if ((distances != null && distances.size() > 0) && withWayInfo) {
            shortDistance = distanceFormatter.withValue(distances.get(distances.size() - 1)).withMeasureType(DistanceCategory.SHORT_DISTANCE).getValue();
        }

        // Pixels per altitude unit, measured from the lowest grid line; the same factor converts
        // between altitude and y in both directions.
        float pixelPerMeter = chartHeight / (maxElevation - altitude);

        if (totalDistance > 0) {
            // x offset of 25% of the total short distance; used once to place an unset cursor in
            // TOUCH_DOT mode.
            double positionDistance = distanceFormatter.withValue(totalDistance).withMeasureType(DistanceCategory.SHORT_DISTANCE).getValue() * 0.25 * scaledDistance;

            float rangeEndPosition = Float.NaN;
            float rangeStartPosition = Float.NaN;
            float textMarkerEndX = 0;
            float textMarkerEndY = 0;
            float selectedPoint = 0;
            int wayInfoIndex = 0;
            float profileEnd = Float.POSITIVE_INFINITY;
            float profileEndY = Float.POSITIVE_INFINITY;
            double selectedAltitude = 0.0;
            boolean found = true;
            LegendEntry legendEntry = null;
            ApiLocation lastLocation = null;
            // Index of the last point at or before the cursor, with −1 meaning none; it shadows
            // the cursor field for the rest of this method.
            int touchPosition = -1;

            for (int i = 0; i < locations.size(); i++) {
                ApiLocation location = locations.get(i);
                double locationAltitude = minElevation;

                if (location.hasAltitude()) {
                    locationAltitude = unitConverter.altitude(location.getAltitude()).getValue();
                } else if (found) {
                    // Search the next location with an altitude, then the previous one
                    found = false;
                    if (locations.size() > (i + 1)) {
                        for (int j = i + 1; j < locations.size() - 1; j++) {
                            ApiLocation loc = locations.get(j);
                            if (loc.hasAltitude()) {
                                locationAltitude = unitConverter.altitude(loc.getAltitude()).getValue();
                                found = true;
                                break;
                            }
                        }
                    }

                    if (!found && i > 0) {
                        for (int j = i - 1; j > 0; j--) {
                            ApiLocation loc = locations.get(j);
                            if (loc.hasAltitude()) {
                                locationAltitude = unitConverter.altitude(loc.getAltitude()).getValue();
                                found = true;
                                break;
                            }
                        }
                    }

                    if (!found) {
                        locationAltitude = 0.0;
                    }

                } else {
                    locationAltitude = 0.0;
                }

                // Requires distances to be at least as long as locations, because it is read at
                // every location index.
                double distanceFromStart = distanceFormatter.withValue(distances.get(i)).withMeasureType(DistanceCategory.SHORT_DISTANCE).getValue();

                float endPoint;
                float positionPoint;

                if (rightToLeft) {
                    endPoint = (float) profileStartX - (float) (scaledDistance * distanceFromStart);
                    positionPoint = (float) profileStartX - (float) positionDistance;
                } else {
                    endPoint = (float) profileStartX + (float) (scaledDistance * distanceFromStart);
                    positionPoint = (float) profileStartX + (float) positionDistance;
                }

                // y = chart bottom − (altitude − baseline) × pixels per unit. Example: top 100,
                // height 400, baseline 200, 2.5 pixels per unit, altitude 280 gives y = 300.
                float contentHeight = (float) (chartTop + chartHeight - (locationAltitude - altitude) * pixelPerMeter);

                // Points whose percentage of the total short distance is below userDistance extend
                // the user path. The last such point is where the position marker is drawn.
                if (!userDistance.isNaN() && userDistance / 100 > distanceFromStart / totalShortDistance) {
                    userPath.lineTo(endPoint, contentHeight);
                    if (endPoint != 0 && contentHeight != 0) {
                        profileEndY = contentHeight;
                        profileEnd = endPoint;
                    }
                }

                if (this.touchPosition != null) {
                    // Set only once, at the first point where positionPoint > endPoint. In LTR
                    // that is the first point; in RTL it is the first point past the 25% mark. The
                    // cursor's y becomes that point's height.
                    if (this.touchPosition[0] == 0 && this.touchPosition[1] == 0 && interactionMode == InteractionMode.TOUCH_DOT) {
                        if ((rightToLeft && positionPoint > endPoint || !rightToLeft && positionPoint > endPoint)) {
                            this.touchPosition[0] = positionPoint;
                            this.touchPosition[1] = contentHeight;
                        }
                    }
                } else {
                    continue;
                }

                // True for points at or before the cursor along the drawing direction; the last
                // such point anchors the cursor.
                boolean startDistance = (!rightToLeft && this.touchPosition[0] >= endPoint) || (rightToLeft && this.touchPosition[0] <= endPoint);

                // Color the profile per way type segment
                if (withWayInfo && wayTypeInfo != null && wayInfoIndex >= 0 && wayInfoIndex < wayTypeInfo.getElements().size()) {
                    Element currentElement = wayTypeInfo.getElements().get(wayInfoIndex);
                    double elementFrom = shortDistance * currentElement.getFrom();
                    double elementTo = currentElement.getTo() * shortDistance;

                    while (!(elementFrom <= distanceFromStart && elementTo > distanceFromStart)
                            && wayInfoIndex < wayTypeInfo.getElements().size() - 1) {
                        wayInfoIndex++;
                        if (wayInfoIndex < wayTypeInfo.getElements().size() - 1) {
                            currentElement = wayTypeInfo.getElements().get(wayInfoIndex);
                            elementTo = currentElement.getTo() * shortDistance;
                        }
                    }

                    if (this.elementMap.containsKey(currentElement.getTitle())) {
                        LegendEntry element = this.elementMap.get(currentElement.getTitle());
                        int color = ColorUtils.parseColor(element != null ? element.getColor() : null, profilePaint.getColor());
                        if (profilePaint.getColor() != color) {
                            canvas.drawPath(profilePath, profilePaint);
                            profilePath.reset();
                            profilePath.moveTo(lastPoint[0], lastPoint[1]);
                            profilePaint.setColor(color);
                        }
                    }

                    // The legend shown with the cursor is that of the segment under the last point
                    // before the cursor.
                    if (startDistance) {
                        legendEntry = this.elementMap.get(currentElement.getTitle());
                    }
                }

                if (poiMarkers != null && withPois && poiMarkers.containsKey(i) && poiPinBitmap != null) {
                    ProfileMarker profileMarker = poiMarkers.get(i);
                    if (profileMarker != null) {
                        // Stores the pin's top-left corner so the pin bitmap is centred on the
                        // point; drawPoiLabel draws it later.
                        ProfileMarker.setPoint(profileMarker, new Point((int) endPoint - poiPinBitmap.getWidth() / 2, (int) contentHeight - poiPinBitmap.getHeight() / 2));
                    }
                }

                // Uses the POI pin bitmap, which exists only when withPois is set, so waypoint
                // markers get a position only then.
                if (waypointMarkers != null && withWaypoints && waypointMarkers.containsKey(i) && poiPinBitmap != null) {
                    ProfileMarker profileMarker = waypointMarkers.get(i);
                    if (profileMarker != null) {
                        ProfileMarker.setPoint(profileMarker, new Point((int) endPoint - poiPinBitmap.getWidth() / 2, (int) contentHeight - poiPinBitmap.getHeight() / 2));
                    }
                }

                if (startDistance) {
                    selectedPoint = contentHeight;
                    lastLocation = location;
                }

                if (!Double.isNaN(rangeStart) && !Double.isNaN(rangeEnd)) {
                    // Points inside the range extend the highlight path, and the first of them
                    // gives the y of the marker at minRange. The RTL comparisons are reversed
                    // because minRange lies right of maxRange there.
                    if ((!rightToLeft && endPoint >= minRange - edge && endPoint < maxRange + edge) ||
                            (rightToLeft && endPoint < minRange && endPoint >= maxRange)) {
                        if (highlightPath.isEmpty()) {
                            highlightPath.moveTo(endPoint, contentHeight);
                            rangeEndPosition = contentHeight;
                        } else {
                            highlightPath.lineTo(endPoint, contentHeight);
                        }
                    }

                    // The first point past maxRange gives the y of the marker at maxRange. If none
                    // passes and the range ends at 1, the last point is used.
                    if (Float.isNaN(rangeStartPosition) && ((!rightToLeft && endPoint > maxRange + edge) ||
                            (rightToLeft && endPoint < maxRange))) {
                        rangeStartPosition = contentHeight;
                    }

                    if (i == locations.size() - 1 && Float.isNaN(rangeStartPosition) && rangeEnd.doubleValue() == 1) {
                        rangeStartPosition = contentHeight;
                    }
                }

                // The last point is forced to endX so the profile ends exactly on the last tick. A
                // single point gets a moveTo first, so the path is not empty.
                if (i == locations.size() - 1) {
                    endPoint = (int) this.endX;

                    if (locations.size() - 1 == 0) {
                        profilePath.moveTo(endPoint, contentHeight);
                    }

                    profilePath.lineTo(endPoint, contentHeight);
                } else {
                    if (i == 0) {
                        profilePath.moveTo(endPoint, contentHeight);
                    } else {
                        profilePath.lineTo(endPoint, contentHeight);
                    }

                    // Only points before the last one can anchor the cursor, so there is always a
                    // next point for interpolation.
                    if (startDistance) {
                        textMarkerEndY = contentHeight;
                        touchPosition = i;
                        textMarkerEndX = endPoint;
                        selectedAltitude = locationAltitude;
                    }
                }

                lastPoint[0] = endPoint;
                lastPoint[1] = contentHeight;
            }

            // Draws what is left of the profile, in the colour of the last segment.
            canvas.drawPath(profilePath, profilePaint);

            if (!Double.isNaN(rangeStart) && !Double.isNaN(rangeEnd)) {
                // Closing the path down to the chart bottom lets highlightPaint's default fill
                // shade the area under the range.
                if (!highlightPath.isEmpty()) {
                    highlightPath.lineTo(maxRange, chartTop + chartHeight);
                    highlightPath.lineTo(minRange - edge, chartTop + chartHeight);
                    canvas.drawPath(highlightPath, highlightPaint);
                }

                canvas.drawBitmap(rightMarkerBitmap, minRange - rightMarkerBitmap.getWidth() / 2f, rangeEndPosition - rightMarkerBitmap.getHeight() / 2f, null);
                canvas.drawBitmap(leftMarkerBitmap, maxRange - leftMarkerBitmap.getWidth() / 2f, rangeStartPosition - leftMarkerBitmap.getHeight() / 2f, null);
            }

            // profileEnd stays infinite when no point lies before userDistance, and then no
            // overlay is drawn. Otherwise the path drops to the bottom and is filled, and the dot
            // marks the last point reached.
            if (!userDistance.isNaN() && !Float.isNaN(profileEnd) && !Float.isInfinite(profileEnd)) {
                userPath.lineTo(profileEnd, chartTop + chartHeight);
                canvas.drawPath(userPath, positionPaint);
                canvas.drawBitmap(userPositionBitmap, profileEnd - userPositionBitmap.getWidth() / 2f, profileEndY - userPositionBitmap.getHeight() / 2f, null);
            }

            // The cursor is drawn only inside the chart's x span and with an anchor point found;
            // otherwise only the pins are drawn.
            if (this.touchPosition != null && ((!rightToLeft && this.touchPosition[0] >= profileStartX && this.touchPosition[0] <= endX) || (rightToLeft && this.touchPosition[0] <= profileStartX && this.touchPosition[0] >= endX)) && touchPosition != -1 && locations.size() > touchPosition) {
                if (interactionMode != InteractionMode.NONE && interactionMode != InteractionMode.OPEN_EXTENDED_ELEVATION_PROFILE) {
                    float parentHeight = 0;
                    // Between the anchor and the next point, the cursor's y offset is interpolated
                    // along their line. Example: anchor (300, 250), next (320, 270), slope 1; the
                    // cursor at 310 gets an offset of 10.
                    if (((!rightToLeft && this.touchPosition[0] > textMarkerEndX)
                            || (rightToLeft && this.touchPosition[0] < textMarkerEndX)) && touchPosition < locations.size() - 1) {
                        double lineDistance = distances.get(touchPosition + 1);

                        float lineX;
                        if (rightToLeft) {
                            lineX = (float) profileStartX - (float) (scaledDistance * lineDistance) - textMarkerEndX;
                        } else {
                            lineX = (float) profileStartX + (float) (scaledDistance * lineDistance) - textMarkerEndX;
                        }

                        double parentAltitude = locations.get(touchPosition + 1).hasAltitude() ? locations.get(touchPosition + 1).getAltitude() : selectedAltitude;

                        float lineY = (float) (locations.get(touchPosition + 1).hasAltitude()
                                ? chartTop + chartHeight - (unitConverter.altitude(parentAltitude).getValue() - minElevation) * pixelPerMeter
                                : chartTop + chartHeight - (parentAltitude - minElevation) * pixelPerMeter) - textMarkerEndY;

                        float slope = lineY / lineX;

                        parentHeight = (this.touchPosition[0] - textMarkerEndX) * slope;
                    }

                    // Turns the cursor's y back into an altitude: (500 − 260) / 2.5 + 200 = 296
                    // with a bottom at 500.
                    double altitude2 = (chartHeight + chartTop - textMarkerEndY - parentHeight) / pixelPerMeter + minElevation;

                    // Distance from the start = pixel offset / pixels per unit.
                    double distanceToLastPos;
                    if (rightToLeft) {
                        distanceToLastPos = ((profileStartX - this.touchPosition[0]) / scaledDistance);
                    } else {
                        distanceToLastPos = ((this.touchPosition[0] - profileStartX) / scaledDistance);
                    }

                    String infoText;
                    String timeText = "";
                    String slopeText = "";

                    AppConfig appConfig = OAApplication.getServices(getContext());
                    if (appConfig != null && appConfig.isTrackDetailsAvailable() && appConfig.isTrackDetailsEnabled()) {
                        // Shows the next point's timestamp, and only if the list reaches that far.
                        if (!timestamps.isEmpty() && (timestamps.size() - 1) > touchPosition) {
                            Long timestamp = timestamps.get(touchPosition + 1);
                            if (timestamp != null) {
                                timeText = FormatterFactory.fromContext(getContext()).createTextFormatter().formatTime(timestamp).formatWithFlags(DateUtils.FORMAT_SHOW_TIME);
                            }
                        }

                        // calculate gradient
                        final double minLocationDistance = 80;
                        final int maxDeepth = 30;
                        int currentStep = 0;
                        int startIndex = 0;
                        int stopIndex = 0;
                        double totalDistance = 0;

                        // Widens a window around the anchor one point per side per step, until it
                        // covers at least 80 in stats distance or 30 steps have passed. The window
                        // sublist excludes its end point.
                        while (totalDistance < minLocationDistance && currentStep <= maxDeepth) {
                            currentStep++;
                            startIndex = Math.max(0, touchPosition - currentStep);
                            stopIndex = Math.min(locations.size() - 1, touchPosition + currentStep);
                            totalDistance = ElevationCalculator.stats(locations.subList(startIndex, stopIndex), null).getDistance();
                        }

                        // Averages the altitudes next to each window edge (sublists exclude their
                        // end), and the gradient = difference × 100 / window distance, rounded.
                        // For example, 12 over 100 gives 12. toIntExact throws if the rounded
                        // value does not fit in an int.
                        List<ApiLocation> startIntervals = locations.subList(Math.max(0, startIndex - 1), Math.min(locations.size() - 1, startIndex + 1));
                        List<ApiLocation> stopIntervals = locations.subList(Math.max(0, stopIndex - 1), Math.min(locations.size() - 1, stopIndex + 1));
                        double startLocationsCount = 0.0;
                        double stopLocationsCount = 0.0;

                        for (ApiLocation startLocation : startIntervals) {
                            startLocationsCount = startLocationsCount + startLocation.getAltitude();
                        }
                        double startPointsAverage = startLocationsCount / startIntervals.size();
                        for (ApiLocation stopLocation : stopIntervals) {
                            stopLocationsCount = stopLocationsCount + stopLocation.getAltitude();
                        }
                        double elevationDifference = stopLocationsCount / stopIntervals.size() - startPointsAverage;

                        if (totalDistance > 0) {
                            int slopeValue = Math.toIntExact(Math.round(elevationDifference * 100 / totalDistance));
                            slopeText = String.valueOf(slopeValue);
                        }
                    }

                    ApiLocation selectedLocation = lastLocation;

                    // The imperial distance and altitude are turned back into meters before they
                    // reach the formatters.
                    if (useImperial) {
                        distanceToLastPos = ConverterFactory.lengthConverter().feetToMeters(distanceToLastPos);
                        altitude2 = ConverterFactory.lengthConverter().feetToMeters(altitude2);
                    }

                    // These suffixes are used only by the RTL text, which puts slope and time in
                    // front; the LTR text appends its own suffixes.
                    String timeInfo = "";
                    if (!timeText.equals("")) {
                        timeInfo = " Uhr / ";
                    }

                    String slopeInfo = "";
                    if (!slopeText.equals("")) {
                        slopeInfo = " % / ";
                    }

                    if (this.rightToLeft) {
                        infoText = distanceFormatter.formatValue(distanceToLastPos) + " / " + unitConverter.formatAltitude(altitude2);
                        if (!timeText.equals("")) {
                            infoText = timeText + timeInfo + infoText;
                        }
                        if (!slopeText.equals("")) {
                            infoText = slopeText + slopeInfo + infoText;
                        }
                    } else {
                        infoText = unitConverter.formatAltitude(altitude2) + " / " + distanceFormatter.formatValue(distanceToLastPos);
                        if (!timeText.equals("")) {
                            infoText = infoText + " / " + timeText + " Uhr";
                        }
                        if (!slopeText.equals("")) {
                            infoText = infoText + " / " + slopeText + " %";
                        }
                    }

                    // The box is sized to the legend title instead, when the title has at least as
                    // many characters as the info text.
                    if (legendEntry != null && legendEntry.getTitle() != null && infoText.length() <= legendEntry.getTitle().length()) {
                        textPaint.getTextBounds(legendEntry.getTitle(), 0, legendEntry.getTitle().length(), labelBounds);
                    } else {
                        textPaint.getTextBounds(infoText, 0, infoText.length(), labelBounds);
                    }

                    // Centres the box on the cursor, then clamps it. Example: width 1080, text
                    // 200, padding 6, cursor 1000 gives a right edge of 1076 and a left edge of
                    // 864. textStartX ends as the right edge and textEndX as the left.
                    int textStartX = (int) this.touchPosition[0];
                    if (labelBounds.width() / 2 + textStartX + 10 > getMeasuredWidth()) {
                        textStartX = getMeasuredWidth() - labelBounds.width() / 2 - 10;
                    }

                    int textEndX = textStartX - labelBounds.width() / 2 - labelPadding;
                    if (textEndX < 0) {
                        textStartX = labelBounds.width() + 10 + labelPadding * 2;
                        textEndX = 10;
                    } else {
                        textStartX = textStartX + labelBounds.width() / 2 + labelPadding;
                    }

                    if (textStartX > getMeasuredWidth()) {
                        textStartX = getMeasuredWidth();
                        textEndX = textStartX - labelBounds.width() - labelPadding * 2;
                    }

                    // drawPois returns true when a POI label was drawn near the cursor; the info
                    // label is then skipped, and labelBounds already holds the POI box.
                    if (!drawPois(poiPinBitmap, canvas)) {
                        int textStartY;
                        if (legendEntry != null) {
                            // With a legend, its bitmap goes under the text and the box reaches
                            // down to the bitmap's bottom.
                            Bitmap bitmap = ElevationProfileLegendView.createEntryBitmap(getContext(), legendEntry, labelBounds.width() + labelPadding * 2);
                            float textBaseline = chartTop - bitmap.getHeight() - labelPadding - DimensionUtils.dpToPx(getContext(), 10f);
                            int baseline = (int) textBaseline;
                            textStartY = baseline - labelBounds.height();
                            canvas.drawText(infoText, (textStartX - textEndX) / 2f + textEndX, textBaseline, textPaint);
                            canvas.drawBitmap(bitmap, textEndX, textBaseline + labelPadding, null);
                            labelBounds.bottom = baseline + labelPadding + bitmap.getHeight();
                        } else {
                            textStartY = chartTop - labelBounds.height() - labelPadding * 2 - 10;
                            canvas.drawText(infoText, textEndX + (textStartX - textEndX) / 2f, labelPadding + textStartY + labelBounds.height(), textPaint);
                            labelBounds.bottom = labelPadding * 2 + textStartY + labelBounds.height();
                        }

                        labelBounds.left = textEndX;
                        labelBounds.top = textStartY;
                        labelBounds.right = textStartX;
                    }

                    // The cursor line runs from the label box's bottom edge down to the chart
                    // bottom.
                    canvas.drawLine(this.touchPosition[0], labelBounds.bottom, this.touchPosition[0], chartHeight + chartTop, borderPaint);

                    if (selectedPoint != 0) {
                        canvas.drawBitmap(cursorBitmap, this.touchPosition[0] - cursorBitmap.getWidth() / 2f, selectedPoint + parentHeight - cursorBitmap.getHeight() / 2f, null);
                    }
                    // Stores the interpolated y back into the cursor field for the next pass.
                    this.touchPosition[1] = selectedPoint + parentHeight - cursorBitmap.getHeight() / 2f;

                    if (hasMapEnabled) {
                        notifyLocationSelected(selectedLocation, infoText);
                    }

                    // The border paint is switched to stroke for the box and keeps that style on
                    // later draws.
                    borderPaint.setStyle(Paint.Style.STROKE);
                    borderPaint.setColor(ContextColors.getColor(getContext(), R.color.oa_gray_3f));
                    canvas.drawRect(labelBounds, borderPaint);
                } else {
                    drawPois(poiPinBitmap, canvas);
                }
            } else {
                drawPois(poiPinBitmap, canvas);
            }
        }
        // Reset on every draw, after any click handling that may have been set.
        setClickable(false);
    }

    /**
     * Draws every placed pin and returns true if one of them also drew a label. The flag is passed
     * from entry to entry, so at most one label appears per draw, and HashMap iteration order
     * decides which pin wins. The two bounds rectangles are shared by all entries.
     */
    public final boolean drawPois(Bitmap bitmap, Canvas canvas) {
        boolean drawPOILabel = false;

        if (withPois && poisLoaded || withWaypoints) {

            final float poiLabelPadding = DimensionUtils.dpToFloat(getContext(), 2f);
            Rect poiLabelTextBounds = new Rect();
            Rect poiTitleTextBounds = new Rect();

            if (poiMarkers != null) {
                for (Map.Entry<Integer, ProfileMarker> entry : poiMarkers.entrySet()) {
                    drawPOILabel = drawPoiLabel(entry, drawPOILabel, bitmap, canvas, poiLabelPadding, poiLabelTextBounds, poiTitleTextBounds);
                }
            }

            if (waypointMarkers != null) {
                for (Map.Entry<Integer, ProfileMarker> entry : waypointMarkers.entrySet()) {
                    drawPOILabel = drawPoiLabel(entry, drawPOILabel, bitmap, canvas, poiLabelPadding, poiLabelTextBounds, poiTitleTextBounds);
                }
            }
        }

        return drawPOILabel;
    }

    /**
     * Draws the pin, then a two-line label when the cursor lies within 6dp of the pin's horizontal
     * extent. It returns true once it has drawn a label, and otherwise the flag it was given.
     */
    public final boolean drawPoiLabel(Map.Entry<Integer, ProfileMarker> entry, boolean drawPOILabel, Bitmap bitmap, Canvas canvas, float poiLabelPadding, Rect poiLabelTextBounds, Rect poiTitleTextBounds) {
        if (ProfileMarker.getPoint(entry.getValue()) != null) {
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, ProfileMarker.getPoint(entry.getValue()).x, ProfileMarker.getPoint(entry.getValue()).y, profilePaint);
            }
            if (this.touchPosition[0] > ProfileMarker.getPoint(entry.getValue()).x - DimensionUtils.dpToPx(getContext(), 6f)
                    && bitmap != null
                    && this.touchPosition[0]
                    < ProfileMarker.getPoint(entry.getValue()).x + bitmap.getWidth() + DimensionUtils.dpToPx(getContext(), 6f)
                    && labelBounds != null && !drawPOILabel) {
                String type = "";
                String category = null;
                String title;
                String subTitle;
                if (entry.getValue().isWaypoint()) {
                    title = ProfileMarker.getWaypoint(entry.getValue()).getTitle();
                    subTitle = "";
                } else {
                    category = ProfileMarker.getSnippet(entry.getValue()).getCategory() != null
                            ? ProfileMarker.getSnippet(entry.getValue()).getCategory().getTitle()
                            : null;
                    title = ProfileMarker.getSnippet(entry.getValue()).getPrimaryRegion() != null
                            ? ProfileMarker.getSnippet(entry.getValue()).getPrimaryRegion().getTitle()
                            : null;
                    subTitle = ProfileMarker.getSnippet(entry.getValue()).getTitle();
                }
                if (category == null) {
                    category = "";
                }
                if (title != null) {
                    type = title;
                }

                // Joins category and region with a bullet only when both are present, category
                // first in LTR and region first in RTL. For example, "Hut" and "Valley" give "Hut
                // • Valley".
                String poiInfoText = rightToLeft
                        ? ((!type.isEmpty() && !category.isEmpty()) ? type + " \u2022 " : type) + category
                        : ((!category.isEmpty() && !type.isEmpty()) ? category + " \u2022 " : category) + type;

                DisplayMetricsHolder displayMetrics = DisplayMetricsHolder.from(getContext());
                TextPaint titleTP = new TextPaint(textPaint);
                float displayWidth = displayMetrics.width();

                float maxPoiWidth = displayWidth - poiLabelPadding * 2 - DimensionUtils.dpToPx(getContext(), 10f);
                // Both lines are cut with an ellipsis to the display width, less padding and 10dp;
                // the subtitle is measured in fake bold, as it is drawn.
                poiInfoText = TextUtils.ellipsize(poiInfoText, titleTP, maxPoiWidth, TextUtils.TruncateAt.END).toString();

                textPaint.getTextBounds(poiInfoText, 0, poiInfoText.length(), poiLabelTextBounds);
                textPaint.setFakeBoldText(true);

                subTitle = TextUtils.ellipsize(subTitle, new TextPaint(textPaint), maxPoiWidth, TextUtils.TruncateAt.END).toString();
                textPaint.getTextBounds(subTitle, 0, subTitle.length(), poiTitleTextBounds);
                textPaint.setFakeBoldText(false);

                // The info line sits above chartTop with room for the bold subtitle line under it.
                float poiTextY = (float) (chartTop - DimensionUtils.dpToPx(getContext(), 5f)) - (float) (poiTitleTextBounds.height() * 1.3) - poiLabelPadding * 2;

                int poiTextX;
                float maxLabelWidth = Math.max(poiTitleTextBounds.width(), poiLabelTextBounds.width());

                // The box is placed against the right edge of the display when it would overflow,
                // centred on the cursor when it fits on the left, and otherwise 5dp from the left
                // edge.
                if (this.touchPosition[0] + poiLabelTextBounds.width() / 2f + poiLabelPadding * 2 > displayMetrics.width()) {
                    labelBounds.left = (int) (displayMetrics.width() - maxLabelWidth - poiLabelPadding * 2 - DimensionUtils.dpToPx(getContext(), 5f));
                    labelBounds.left = labelBounds.left < 0 ? DimensionUtils.dpToPx(getContext(), 5f) : labelBounds.left;
                    poiTextX = (int) (labelBounds.left + (labelBounds.left + maxLabelWidth + poiLabelPadding * 2 - labelBounds.left) / 2f);
                } else if (this.touchPosition[0] - maxLabelWidth / 2 - poiLabelPadding > 0) {
                    labelBounds.left = (int) (this.touchPosition[0] - maxLabelWidth / 2 - poiLabelPadding);
                    poiTextX = (int) this.touchPosition[0];
                } else {
                    labelBounds.left = DimensionUtils.dpToPx(getContext(), 5f);
                    poiTextX = (int) (maxLabelWidth / 2 + poiLabelPadding + labelBounds.left);
                }

                canvas.drawText(poiInfoText, (float) poiTextX, poiTextY, textPaint);

                textPaint.setFakeBoldText(true);
                canvas.drawText(subTitle, poiTextX, poiTitleTextBounds.height() + poiTextY + poiLabelPadding, textPaint);
                textPaint.setFakeBoldText(false);

                // Rewrites the shared labelBounds to the POI box, so the caller's cursor line and
                // border use it.
                labelBounds.top = (int) (poiTextY - poiLabelTextBounds.height() - poiLabelPadding);
                labelBounds.right = (int) (labelBounds.left + maxLabelWidth + (poiLabelPadding * 2));
                labelBounds.bottom = (int) (labelBounds.top + poiLabelTextBounds.height() + poiTitleTextBounds.height() * 1.3 + 3 * poiLabelPadding);
                return true;
            }
        }

        return drawPOILabel;
    }

    public final void updateLineWidth() {
        profilePaint.setStrokeWidth(DimensionUtils.dpToPx(getContext(), 1.5f));
    }

    // region accessors
    public void setUserDistance(double userDistance) {
        // NaN or values outside 0–100 clear the overlay and recycle its bitmap. If it is already
        // cleared, the call returns without a layout pass.
        if (Double.isNaN(userDistance) || userDistance > 100 || userDistance < 0) {
            if (this.userDistance.isNaN()) return;
            if (userPositionBitmap != null && !userPositionBitmap.isRecycled()) {
                userPositionBitmap.recycle();
            }
            userPositionBitmap = null;
            this.userDistance = Double.NaN;
        } else {
            this.userDistance = userDistance;
            if (userPositionBitmap == null) {
                userPositionBitmap = MarkerFactory.createColoredDot(getContext(), R.color.oa_map_position_color);
            }
        }

        requestLayout();
    }

    /**
     * Accepts only 0 ≤ start < end ≤ 1 and silently ignores anything else. A valid range turns off
     * POIs and touch, so the range view stays fixed.
     */
    public void setRange(double start, double end) {
        if (Double.isNaN(start) || Double.isNaN(end) || start >= 1 || end > 1 || start < 0 || end <= 0 || end <= start)
            return;

        rangeStart = start;
        rangeEnd = end;
        rightMarkerBitmap = MarkerFactory.createBadge(getContext(), true);
        leftMarkerBitmap = MarkerFactory.createDefaultBadge(getContext());

        setWithPois(false);
        setInteractionMode(InteractionMode.NONE);
        requestLayout();
    }

    /**
     * The first argument goes to yAxisWidth and the second to profileStartX; onMeasure recomputes
     * profileStartX, so that value lasts only until the next recompute.
     */
    public void setChartOffsets(int bottomInset, int startX) {
        this.yAxisWidth = bottomInset;
        this.profileStartX = startX;
    }

    public void setWithWayInfo(boolean withWayInfo) {
        this.withWayInfo = withWayInfo;
        if (withWayInfo) {
            updateLineWidth();
        }
    }

    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    public void setHasMapEnabled(boolean hasMapEnabled) {
        this.hasMapEnabled = hasMapEnabled;
    }

    public void setSimplificationEnabled(boolean simplificationEnabled) {
        this.simplificationEnabled = simplificationEnabled;
    }

    public void setStatic(boolean isStatic) {
        staticMode = isStatic;
    }

    public void setExtendedElevationProfile(boolean extendedElevationProfile) {
        this.extendedElevationProfile = extendedElevationProfile;
    }

    /**
     * Runs once: after a successful load poisLoaded blocks later calls, and it needs locations
     * already loaded. Each POI is matched to its nearest location by a linear scan, starting from
     * index 0.
     */
    public void setPois(List<OoiSnippet> pois) {
        if (!withPois || poisLoaded || locations == null || locations.isEmpty()) return;

        poiMarkers = new HashMap<>();
        for (OoiSnippet ooiSnippet : pois) {
            int locationIndex = 0;
            double nearestDistance = Double.NaN;
            for (int i = 0; i < locations.size(); i++) {
                double distance = ooiSnippet.getPoint().distanceTo(locations.get(i));
                if (Double.isNaN(nearestDistance)) {
                    nearestDistance = distance;
                } else {
                    if (distance < nearestDistance) {
                        locationIndex = i;
                        nearestDistance = distance;
                    }
                }
            }
            poiMarkers.put(locationIndex, new ProfileMarker(null, ooiSnippet));
        }

        this.poisLoaded = true;

        requestLayout();
    }

    /**
     * Same nearest-location matching as setPois, with no once-only flag, so each call replaces the
     * waypoint markers.
     */
    public void setWaypoints(List<Waypoint> waypoints) {
        if (!withWaypoints) return;
        if (locations == null || locations.isEmpty()) return;

        waypointMarkers = new HashMap<>();
        for (Waypoint waypoint : waypoints) {
            int locationIndex = 0;
            double nearestDistance = Double.NaN;
            for (int i = 0; i < locations.size(); i++) {
                double distance = waypoint.getPoint().distanceTo(locations.get(i));
                if (Double.isNaN(nearestDistance)) {
                    nearestDistance = distance;
                } else {
                    if (distance < nearestDistance) {
                        locationIndex = i;
                        nearestDistance = distance;
                    }
                }
            }
            waypointMarkers.put(locationIndex, new ProfileMarker(null, waypoint));
        }

        requestLayout();
    }

    /**
     * Enabling makes the background transparent; disabling leaves the background as it is.
     */
    public void setWithPois(boolean withPois) {
        this.withPois = withPois;
        if (withPois) {
            setBackgroundColor(getResources().getColor(R.color.oa_transparent));
        }
    }

    public void setWithWaypoints(boolean withWaypoints) {
        this.withWaypoints = withWaypoints;
        if (withWaypoints) {
            setBackgroundColor(getResources().getColor(R.color.oa_transparent));
        }
    }

    public void setInteractionMode(InteractionMode interactionMode) {
        this.interactionMode = interactionMode;
    }

    /**
     * A length of 0 makes loadGeoJson measure the geometry.
     */
    public void setGeoJsonWithInfo(GeoJson geoJson, WayTypeInfo wayTypeInfo) {
        setTrackData(geoJson, wayTypeInfo, 0);
    }

    public void setVerboseActionListener(VerboseActionListener verboseActionListener) {
        this.verboseActionListener = verboseActionListener;
    }
    // endregion accessors

    public interface ProfileListener {
        void onTouchUp();

        void onTouchDown();

        void onLocationSelected(ApiLocation selectedLocation, String text);
    }

    /**
     * The integer values match those read from the styled attribute in initialize; fromValue
     * returns null for any other value.
     */
    public enum InteractionMode {
        NONE(1),
        TOUCH_EVERYWHERE(2),
        TOUCH_DOT(3),
        OPEN_EXTENDED_ELEVATION_PROFILE(4);

        private final int value;

        InteractionMode(int value) {
            this.value = value;
        }

        public static InteractionMode fromValue(int value) {
            for (InteractionMode mode : values()) {
                if (mode.value == value) {
                    return mode;
                }
            }
            return null;
        }
    }

    /**
     * Links a POI snippet or a waypoint to a chart point; the point stays null until onDraw places
     * the pin, and drawPoiLabel skips markers without one.
     */
    public static class ProfileMarker {
        public Point point;
        public Waypoint waypoint;
        public OoiSnippet snippet;

        public ProfileMarker(Point point, OoiSnippet snippet) {
            this.point = point;
            this.snippet = snippet;
        }

        public ProfileMarker(Point point, Waypoint waypoint) {
            this.point = point;
            this.waypoint = waypoint;
        }

        public static Point getPoint(ProfileMarker profileMarker) {
            return profileMarker.point;
        }

        public static Point setPoint(ProfileMarker profileMarker, Point point) {
            profileMarker.point = point;
            return point;
        }

        public static Waypoint getWaypoint(ProfileMarker profileMarker) {
            return profileMarker.waypoint;
        }

        public static OoiSnippet getSnippet(ProfileMarker profileMarker) {
            return profileMarker.snippet;
        }

        /**
         * True only for a marker holding a waypoint and no snippet.
         */
        public boolean isWaypoint() {
            return waypoint != null && snippet == null;
        }
    }
}
