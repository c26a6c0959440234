/*
 * Renders one object snippet inside a ConstraintLayout, in one of many display modes. Construction
 * runs configure, which stores the flags and inflates a layout for the mode into this view. It
 * then picks a SnippetViewHolder through selectContentHelper and caches the child views it finds
 * by id. For modes 1, 2 and 9 that holder needs an object type, because it inflates a
 * type-specific layout into the R.id.content container; without a type, the choice waits for the
 * first bind. bind loads the main image, a category or waypoint icon, the source name with
 * favicon, the crown badge and the optional audio guide player, then hands the object to the
 * content holder.
 */
package com.zendelix.showcase.content.snippet.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.target.Target;
import com.zendelix.navigation.NavigationUtils;
import com.zendelix.sdk.GlideRequest;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.WaypointIconLoaderFactory;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.Danger;
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.PelvaNixSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet;
import com.zendelix.sdk.objects.ooi.snippet.CrossingSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.SegmentSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.TeamActivitySnippet;
import com.zendelix.sdk.objects.ooi.snippet.WaypointSnippetData;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.utils.glide.PluggableBitmapData;

import de.geomobile.tourinfo.R;

import app.dradezo.DradeZoContent;
import dradezo.DradeZoExtKt;
import app.common.MapSnapshotBitmapLoader;
import app.common.ResourceStyleables;
import app.format2.FormatterFactory;
import app.image.ImageRequests;
import app.log.ColorUtils;
import app.extensions.ViewUtils;
import app.pages.ContentModule;
import app.pages.OoiTypeParser;
import app.ui.decoration.SnippetActionListener;
import app.ui.snippet.AvalancheReportViewHolder;
import app.ui.snippet.BasketViewHolder;
import app.ui.snippet.BasketViewHolder2;
import app.ui.snippet.ChallengeSnippetHolder;
import app.ui.snippet.ChallengeViewHolder;
import app.ui.snippet.CommentSnippetHolder;
import app.ui.snippet.ConditionViewHolder;
import app.ui.snippet.CustomPageViewHolder;
import app.ui.snippet.EventViewHolder;
import app.ui.snippet.FacilityViewHolder;
import app.ui.snippet.GastronomyViewHolder;
import app.ui.snippet.GuideViewHolder;
import app.ui.snippet.HutViewHolder;
import app.ui.snippet.ImageViewHolder;
import app.ui.snippet.KnowledgePageViewHolder;
import app.ui.snippet.LandingPageViewHolder;
import app.ui.snippet.LiteratureViewHolder;
import app.ui.snippet.LodgingViewHolder;
import app.ui.snippet.MountainLiftSnippetHolder;
import app.ui.snippet.OfferSnippetHolder;
import app.ui.snippet.OrganizationViewHolder;
import app.ui.snippet.OtherViewHolder;
import app.ui.snippet.PlaceSnippetHolder;
import app.ui.snippet.PoiViewHolder;
import app.ui.snippet.RegionViewHolder;
import app.ui.snippet.SkiResortViewHolder;
import app.ui.snippet.SnippetViewHolder;
import app.ui.snippet.SocialGroupViewHolder;
import app.ui.snippet.StoryViewHolder;
import app.ui.snippet.TaskViewHolder;
import app.ui.snippet.TeamActivityViewHolder;
import app.ui.snippet.TitleViewHolder;
import app.ui.snippet.TourSnippetViewHolder;
import app.ui.snippet.TourViewHolder;
import app.ui.snippet.TrackViewHolder;
import app.ui.snippet.UserViewHolder;
import app.ui.snippet.WebcamViewHolder;
import app.ui.snippet.WinterSportsViewHolder;
import app.compat.ContextColors;
import transitions.GlideTransitions;
import app.ui.IconImageProvider;
import app.image.ImageViewHelper;
import app.extensions.OoiExtensionsKt;

@SuppressWarnings("WeakerAccess")
public class OoiSnippetView extends ConstraintLayout implements ContentModule {

	/**
	 * Display mode set by configure; it picks the root layout, the content holder and the image
	 * request in bind, and 7, 8, 9 and 12 are treated as fullscreen modes.
	 */
	public int mode;
	/**
	 * Read only when selectContentHelper falls to its default branch, where it is passed to
	 * PlaceSnippetHolder along with showImage.
	 */
	public boolean showText;
	public boolean showImage;
	/**
	 * Gates the audio guide branch in bind together with the dradezo__enabled resource flag; set
	 * once in configure.
	 */
	public boolean dradeZoEnabled;
	/**
	 * Looked up by id after inflation and checked for null in bind, since a mode's layout need not
	 * contain it.
	 */
	public ImageView crownIcon;

	/**
	 * Holder that fills the mode- or type-specific content. It stays null when configure ran with
	 * a null type for modes 1, 2 or 9; bind then creates it from the first bound object's type,
	 * and it is never replaced afterwards.
	 */
	@Nullable
	public SnippetViewHolder contentHelper;

	@Nullable
	public ImageView image;

	@Nullable
	public ImageView categoryImage;

	@Nullable
	public TextView textSource;

	@Nullable
	public ImageView sourceImage;

	/**
	 * Created on demand by initDradeZo during bind; remains null when the current layout has no
	 * audio guide container.
	 */
	@Nullable
	public DradeZoContent dradeZoPlayer;

	/**
	 * Path used for XML inflation; readAttributes configures the view at once, so the whole child
	 * hierarchy exists before the constructor returns.
	 */
	public OoiSnippetView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	/**
	 * Looks up the audio guide container in whatever layout configure inflated; if it is absent,
	 * dradeZoPlayer is left unchanged.
	 */
	public final void initDradeZo(@NonNull Context context) {
		ConstraintLayout dradeZoContainer = findViewById(R.id.audio_guide_content);
		if (dradeZoContainer != null) {
			dradeZoPlayer = new DradeZoContent(context, dradeZoContainer, DradeZoContent.PlayerType.REMOTE_AND_LOCAL);
		}
	}

	/**
	 * Chooses the holder from the mode field, so configure must set mode before calling this.
	 * Modes 1, 2 and 9 also depend on the type, and a null type returns without assigning
	 * anything. Any other mode, for example 10 or 13, gets a PlaceSnippetHolder built with the
	 * showImage and showText flags.
	 */
	public final void selectContentHelper(Context context, OoiType type) {
		switch (mode) {
			case 1: {
				inflateSmallContent(context, type);
			}
			break;
			case 14: {
				contentHelper = new TourSnippetViewHolder(this);
			}
			break;
			case 15: {
				contentHelper = new TitleViewHolder(this);
			}
			break;
			case 16: {
				contentHelper = new PlaceSnippetHolder(this);
			}
			break;
			// Mode 9 shares the large-content path with mode 2 even though configure inflates a
			// different root layout for it.
			case 2:
			case 9: {
				inflateLargeContent(context, type);
			}
			break;
			case 11: {
				contentHelper = new BasketViewHolder2(this);
			}
			break;
			case 12: {
				contentHelper = new ChallengeViewHolder(this);
			}
			break;

			default: {
				contentHelper = new PlaceSnippetHolder(this, showImage, showText);
			}
			break;
		}
	}


	/**
	 * Inflates the layout for the given type into the R.id.content container and builds the
	 * matching holder over that container rather than over the whole view. A null type returns
	 * early so that bind can decide later.
	 */
	public final void inflateLargeContent(Context context, OoiType type) {
		if (type == null) {
			return;
		}
		// The container comes from the root layout inflated by configure, so this method must run
		// after that inflation.
		ConstraintLayout container = findViewById(R.id.content);
		switch (type) {
			case POI: {
				inflate(context, R.layout.ooi_snippet_view_list_large_content_poi, container);
				this.contentHelper = new PoiViewHolder(container);
			}
			break;
			case TRACK: {
				inflate(context, R.layout.ooi_snippet_view_list_large_content_track, container);
				contentHelper = new TrackViewHolder(container);
			}
			break;
			case TOUR: {
				inflate(context, R.layout.ooi_snippet_view_list_large_content_tour, container);
				contentHelper = new TourViewHolder(container);
			}
			break;
			case WEBCAM: {
				inflate(context, R.layout.ooi_snippet_view_list_large_content_webcam, container);
				contentHelper = new WebcamViewHolder(container);
			}
			break;
			case AVALANCHE_REPORT: {
				inflate(context, R.layout.ooi_snippet_view_list_large_content_avalanche_report, container);
				contentHelper = new AvalancheReportViewHolder(container);
			}
			break;
			case REGION: {
				inflate(context, R.layout.ooi_snippet_view_list_large_content_region, container);
				contentHelper = new RegionViewHolder(container);
			}
			break;
			case KNOWLEDGE_PAGE: {
				inflate(context, R.layout.ooi_snippet_view_list_large_content_knowledge_page, container);
				contentHelper = new KnowledgePageViewHolder(container);
			}
			break;
			case GASTRONOMY: {
				inflate(context, R.layout.ooi_snippet_view_list_large_content_gastronomy, container);
				contentHelper = new GastronomyViewHolder(container);
			}
			break;
			case LANDING_PAGE: {
				inflate(context, R.layout.ooi_snippet_view_list_large_content_landing_page, container);
				contentHelper = new LandingPageViewHolder(container);
			}
			break;
			case IMAGE: {
				inflate(context, R.layout.ooi_snippet_view_list_large_content_image, container);
				contentHelper = new ImageViewHolder(container);
			}
			break;
			case CHALLENGE: {
				inflate(context, R.layout.ooi_snippet_view_list_large_content_challenge, container);
				contentHelper = new ChallengeSnippetHolder(container);
			}
			break;
			case STORY: {
				inflate(context, R.layout.ooi_snippet_view_list_large_content_story, container);
				contentHelper = new StoryViewHolder(container);
			}
			break;
			case CONDITION: {
				inflate(context, R.layout.ooi_snippet_view_list_large_content_condition, container);
				contentHelper = new ConditionViewHolder(container);
			}
			break;
			case LODGING: {
				inflate(context, R.layout.ooi_snippet_view_list_large_content_lodging, container);
				contentHelper = new LodgingViewHolder(container);
			}
			break;
			case SKIRESORT: {
				inflate(context, R.layout.ooi_snippet_view_list_large_content_skiresort, container);
				contentHelper = new SkiResortViewHolder(container);
			}
			break;
			case EVENT: {
				inflate(context, R.layout.ooi_snippet_view_list_large_content_event, container);
				contentHelper = new EventViewHolder(container);
			}
			break;
			case OFFER: {
				inflate(context, R.layout.ooi_snippet_view_list_large_content_offer, container);
				contentHelper = new OfferSnippetHolder(container);
			}
			break;
			case LITERATURE: {
				inflate(context, R.layout.ooi_snippet_view_list_large_content_literature, container);
				contentHelper = new LiteratureViewHolder(container);
			}
			break;
			case BASKET: {
				inflate(context, R.layout.ooi_snippet_view_list_large_content_basket, container);
				contentHelper = new BasketViewHolder(container);
			}
			break;
			case HUT: {
				inflate(context, R.layout.ooi_snippet_view_list_large_content_hut, container);
				contentHelper = new HutViewHolder(container);
			}
			break;
			case USER: {
				inflate(context, R.layout.ooi_snippet_view_list_large_content_user, container);
				contentHelper = new UserViewHolder(container);
			}
			break;
			case ORGANIZATION: {
				inflate(context, R.layout.ooi_snippet_view_list_large_content_organization, container);
				contentHelper = new OrganizationViewHolder(container);
			}
			break;
			case GUIDE: {
				inflate(context, R.layout.ooi_snippet_view_list_large_content_guide, container);
				contentHelper = new GuideViewHolder(container);
			}
			break;
			case COMMENT: {
				inflate(context, R.layout.ooi_snippet_view_list_large_content_comment, container);
				contentHelper = new CommentSnippetHolder(container);
			}
			break;
			case CUSTOM_PAGE: {
				inflate(context, R.layout.ooi_snippet_view_list_large_content_custom_page, container);
				contentHelper = new CustomPageViewHolder(container);
			}
			break;
			case FACILITY: {
				inflate(context, R.layout.ooi_snippet_view_list_large_content_facility, container);
				contentHelper = new FacilityViewHolder(container);
			}
			break;
			case TASK: {
				inflate(context, R.layout.ooi_snippet_view_list_large_content_task, container);
				contentHelper = new TaskViewHolder(container);
			}
			break;
			case SOCIAL_GROUP: {
				inflate(context, R.layout.ooi_snippet_view_list_large_content_socialgroup, container);
				contentHelper = new SocialGroupViewHolder(container);
			}
			break;
			case TEAM_ACTIVITY: {
				inflate(context, R.layout.ooi_snippet_view_list_large_content_teamactivity, container);
				contentHelper = new TeamActivityViewHolder(container);
			}
			break;
			case MOUNTAIN_LIFT: {
				inflate(context, R.layout.ooi_snippet_view_list_large_content_mountain_lift, container);
				contentHelper = new MountainLiftSnippetHolder(container);
			}
			break;
			// The five winter track types share one layout and one holder.
			case CROSS_COUNTRY_SKI_RUN:
			case SKI_RUN:
			case WINTER_HIKING_TRACK:
			case SLEDGING_TRACK:
			case SNOW_SHOEING_TRACK: {
				inflate(context, R.layout.ooi_snippet_view_list_large_content_winter_sports_track_ooi_snippet, container);
				contentHelper = new WinterSportsViewHolder(container);
			}
			break;
			// Every type not named above, such as OTHER, gets the generic layout with
			// OtherViewHolder.
			default: {
				inflate(context, R.layout.ooi_snippet_view_list_large_content_other, container);
				contentHelper = new OtherViewHolder(container);
			}
			break;
		}
	}

	/**
	 * Small-list counterpart of inflateLargeContent. Only four types have their own layout; a null
	 * type also returns without assigning a holder.
	 */
	public final void inflateSmallContent(Context context, OoiType type) {
		if (type == null) {
			return;
		}
		ConstraintLayout container = findViewById(R.id.content);
		switch (type) {
			case USER: {
				inflate(context, R.layout.ooi_snippet_view_list_small_content_user, container);
				contentHelper = new UserViewHolder(container);
			}
			break;
			case ORGANIZATION: {
				inflate(context, R.layout.ooi_snippet_view_list_small_content_organization, container);
				contentHelper = new OrganizationViewHolder(container);
			}
			break;
			case CHALLENGE: {
				inflate(context, R.layout.ooi_snippet_view_list_small_content_challenge, container);
				contentHelper = new ChallengeSnippetHolder(container);
			}
			break;
			case SOCIAL_GROUP: {
				inflate(context, R.layout.ooi_snippet_view_list_small_content_socialgroup, container);
				contentHelper = new SocialGroupViewHolder(container);
			}
			break;
			default: {
				inflate(context, R.layout.ooi_snippet_view_list_small_content_other, container);
				// Unlike the other branches, this holder wraps the whole view, not the container.
				contentHelper = new PlaceSnippetHolder(this);
			}
			break;
		}
	}

	/**
	 * Without attributes, configure runs with mode 2, image and text shown, audio guide off and no
	 * type. The typed array is recycled only after every value, including the type, has been read
	 * from it.
	 */
	public final void readAttributes(Context context, @Nullable AttributeSet attrs) {
		if (attrs != null) {
			@SuppressLint("Recycle")
			TypedArray attr = context.obtainStyledAttributes(attrs, ResourceStyleables.snippetViewAttrs);

			// Read from the same typed array before it is recycled.
			OoiType type = OoiTypeParser.fromTypedArray(attr);

			// attribute indices: 0 = mode, 3 = show images, 2 = show text, 1 = show audio guide button
			configure(
					context,
					type,
					attr.getInt(0, 2),
					attr.getBoolean(3, true),
					attr.getBoolean(2, true),
					attr.getBoolean(1, false));

			attr.recycle();
		}
		else {
			configure(context, null, 2, true, true, false);
		}
	}

	/**
	 * Order matters here. The fields come first because selectContentHelper reads mode, showImage
	 * and showText. The root layout is inflated before selectContentHelper because the inflate
	 * helpers look up R.id.content in it. The view lookups come last, so ids in the content layout
	 * are found as well.
	 */
	public final void configure(Context context, OoiType type, int mode, boolean showImage, boolean showText, boolean showDradeZo) {
		this.mode = mode;
		this.showText = showText;
		this.showImage = showImage;
		this.dradeZoEnabled = showDradeZo;
		// Each case inflates its root layout into this view; mode 2 and any unlisted mode get the
		// large list layout.
		switch (mode) {
			case 5: {
				inflate(context, R.layout.ooi_snippet_view_gallery_small, this);
				break;
			}
			case 6: {
				inflate(context, R.layout.ooi_snippet_view_gallery_large, this);
				break;
			}
			case 7: {
				inflate(context, R.layout.ooi_snippet_view_gallery_fullscreen, this);
				break;
			}
			case 8: {
				inflate(context, R.layout.ooi_snippet_view_gallery_fullscreen_with_titles, this);
				break;
			}
			case 9: {
				inflate(context, R.layout.ooi_snippet_view_gallery_fullscreen_single, this);
				break;
			}
			case 3: {
				inflate(context, R.layout.ooi_snippet_view_gallery_tile, this);
				break;
			}
			case 4: {
				inflate(context, R.layout.ooi_snippet_view_gallery_tile_dynamic, this);
				break;
			}
			case 16: {
				inflate(context, R.layout.ooi_snippet_view_gallery_tile_dynamic_small, this);
				break;
			}
			case 1: {
				inflate(context, R.layout.ooi_snippet_view_list_small, this);
				break;
			}
			case 10: {
				inflate(context, R.layout.ooi_snippet_view_list_small_with_category, this);
				break;
			}
			case 11: {
				inflate(context, R.layout.ooi_snippet_view_list_small_with_icon_and_count, this);
				break;
			}
			case 12: {
				inflate(context, R.layout.ooi_snippet_view_gallery_fullscreen_detailed, this);
				break;
			}
			case 13: {
				inflate(context, R.layout.ooi_snippet_view_flat, this);
				break;
			}
			case 14: {
				inflate(context, R.layout.ooi_snippet_view_flat_text, this);
				break;
			}

			case 15: {
				inflate(context, R.layout.ooi_snippet_view_text, this);
				break;
			}
			// Default also covers mode 2, which has no case of its own.
			default: {
				inflate(context, R.layout.ooi_snippet_view_list_large, this);
				break;
			}
		}
		selectContentHelper(context, type);
		// Each lookup may yield null when the inflated layouts lack that id; bind checks these
		// fields before use.
		textSource = findViewById(R.id.text_source);
		image = findViewById(R.id.image);
		categoryImage = findViewById(R.id.image_category);
		sourceImage = findViewById(R.id.image_source);
		crownIcon = findViewById(R.id.crown_icon);
		// fullscreen modes
		if (this.mode == 7 || this.mode == 8 || this.mode == 9 || this.mode == 12) {
			ViewUtils.fitImageToScreenHeight(image);
		}
	}

	/**
	 * Forwards the listener to the holder. If the holder has not been created yet, the listener is
	 * dropped, so callers must set it after a holder exists.
	 */
	public void setSelectionListener(SnippetActionListener listener) {
		if (this.contentHelper != null) {
			this.contentHelper.bindExtra(listener);
		}
	}

	/**
	 * False for nine types that use their own image styling or none; bind uses it to hide the
	 * category icon. For example, a SKI_RUN with a category icon still gets no icon shown.
	 */
	public final boolean isRegularImageType(OoiSnippet ooi) {
		return ooi.getType() != OoiType.USER &&
			ooi.getType() != OoiType.ORGANIZATION &&
			ooi.getType() != OoiType.AVALANCHE_REPORT &&
			ooi.getType() != OoiType.BASKET &&
			ooi.getType() != OoiType.SKI_RUN &&
			ooi.getType() != OoiType.CROSS_COUNTRY_SKI_RUN &&
			ooi.getType() != OoiType.SLEDGING_TRACK &&
			ooi.getType() != OoiType.SNOW_SHOEING_TRACK &&
			ooi.getType() != OoiType.WINTER_HIKING_TRACK;
	}

	/**
	 * Each section runs only if its views exist in the current layout. The content holder is bound
	 * last, after it has been created lazily if needed.
	 */
	@Override
	public void bind(OAX oax, GlideRequests requests, FormatterFactory format, OoiSnippet ooi) {
		if (image != null) {
			// The provider is attached before any request is built, so it is set even when no
			// image request ends up being made.
			ImageViewHelper.setProvider(image, IconImageProvider.forIdAndImage(ooi.getId(), ooi.getPrimaryImage()));

			// The client change time is passed into the image requests; it stays null when meta or
			// its timestamp is missing.
			String timestamp = null;
			if (ooi.getMeta() != null && ooi.getMeta().getTimestamp() != null) {
				timestamp = ooi.getMeta().getTimestamp().getChangedByClientAt();
			}

			GlideRequest<Drawable> req = null;
			// Fullscreen modes always load the object's own image, whatever the type.
			if (mode == 7 || mode == 8
				|| mode == 9 || mode == 12) {
				req = ImageRequests.loadObjectImage(getContext(), requests, ooi.getId(), timestamp, ooi.getPrimaryImage());
			}
			else if (ooi.getType() != OoiType.USER && ooi.getType() != OoiType.ORGANIZATION && !OoiExtensionsKt.isOtherOfType(ooi, OtherSnippetData.Type.BUDDY_BEACON)) {
				if (ooi.getType() == OoiType.AVALANCHE_REPORT) {
					AvalancheReportSnippet ooiAr = (AvalancheReportSnippet) ooi;
					// When there is no recent danger, both levels stay 0, and the icon request is
					// made with 0 and 0.
					int maxDangerLevel = 0;
					int minDangerLevel = 0;
					Danger recentDanger = OoiExtensionsKt.recentDanger(ooiAr);
					if (recentDanger != null) {
						maxDangerLevel = recentDanger.getDangerLevels().getTop();
						minDangerLevel = recentDanger.getDangerLevels().getBottom();
					}
					req = ImageRequests.avalancheIconRequest(getContext(), requests, minDangerLevel, maxDangerLevel, null);
				}
				else {
					//get image
					int maxWidth;
					// Upper width limit for the snippet image by mode: 13 uses the flat limit, 14
					// the flat-text limit, and all others the large-list limit.
					if (mode == 13) {
						maxWidth = getContext().getResources().getDimensionPixelSize(R.dimen.snippet_mode_flat_image_max_width);
					}
					else if (mode == 14) {
						maxWidth = getContext().getResources().getDimensionPixelSize(R.dimen.snippet_mode_flat_text_image_max_width);
					}
					else {
						maxWidth = getContext().getResources().getDimensionPixelSize(R.dimen.snippet_mode_list_large_image_width_max);
					}

					OtherSnippet ooiOther;
					// The assignment inside the condition runs only after the instanceof check has
					// passed, so the cast cannot fail here.
					if (ooi.getType() == OoiType.OTHER && ooi instanceof OtherSnippet
						&& (ooiOther = (OtherSnippet) ooi).getData() != null
						&& ooiOther.getData().getType() == OtherSnippetData.Type.OFFLINE_MAP) {

						OfflineMapSnippetData data = (OfflineMapSnippetData) ooiOther.getData();
						Uri uri = MapSnapshotBitmapLoader.buildOfflineMapUri(getContext(), data.getOfflineMap());
						// When no map URI can be built, req stays null, and only the scale type
						// and background are applied to the image.
						if (uri != null) {
							PluggableBitmapData bitmapData = PluggableBitmapData.builder()
								.uri(uri.toString())
								.build();
							req = requests.load(bitmapData)
								.priority(Priority.LOW)
								.transition(GlideTransitions.crossFade());
						}
					}
					else if (OoiExtensionsKt.isOtherOfType(ooi, OtherSnippetData.Type.CROSSING)) {
						OtherSnippet snippet = (OtherSnippet) ooi;
						CrossingSnippetData data = (CrossingSnippetData) snippet.getData();
						// Incomplete crossing data leaves req null; otherwise the tinted
						// navigation sign drawable becomes the image.
						if (data != null && data.getCrossing() != null && data.getCrossing().getAnnouncement() != null) {

							@DrawableRes int signId = NavigationUtils.drawableForSign(data.getCrossing().getAnnouncement().getSign());
							Drawable icon = ContextColors.tintDrawable(getContext(), signId);
							req = requests.load(icon).priority(Priority.LOW);
						}
					}
					else {
						req = ImageRequests.loadSnippetImageWithWidth(getContext(), requests, ooi.getId(), timestamp, ooi.getPrimaryImage(), maxWidth);
					}
				}
			}
			else {

				// The user preview size is the default; organizations override it with the logo
				// size.
				int imageSize = getContext().getResources().getDimensionPixelSize(R.dimen.user_image_preview_size);
				if (ooi.getType() == OoiType.ORGANIZATION) {
					imageSize = getContext().getResources().getDimensionPixelSize(R.dimen.organization_logo_image_size);
				}
				RepositoryManager repositoryManager = RepositoryManager.instance(oax.getContext());
				boolean isBlocked = repositoryManager.getSocialBlockers().isBlocker(ooi);
				// If the object is blocking or blocked, the builder receives null instead of the
				// primary image.
				boolean withImage = !repositoryManager.getSocialBlocking().isBlocking(ooi) && !isBlocked;
				OAImage.Builder imageBuilder = OAImage.builder(withImage ? ooi.getPrimaryImage() : null)
					.alpha(ooi.getType() == OoiType.ORGANIZATION)
					.maintainAspectWidth(imageSize);
				// With SIZE_ORIGINAL, Glide requests the image at its original size instead of
				// fitting it to the view's bounds.
				req = requests.load(imageBuilder.build())
					.priority(Priority.LOW)
					.override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
					.transition(GlideTransitions.crossFade());

				// Organizations decode as ARGB_8888 to match alpha(true) above. Users get the
				// default profile drawable as placeholder and error image, and a circle crop.
				if (ooi.getType() == OoiType.ORGANIZATION) {
					req.format(DecodeFormat.PREFER_ARGB_8888);
				}
				else {
					req.placeholder(R.drawable.user_profile_image_default)
						.error(R.drawable.user_profile_image_default)
						.transition(GlideTransitions.crossFade());
					req.circleCrop();
				}
			}

			//set scale type and placeholder
			if (ooi.getType() == OoiType.USER || ooi.getType() == OoiType.ORGANIZATION || ooi.getType() == OoiType.AVALANCHE_REPORT || OoiExtensionsKt.isOtherOfType(ooi, OtherSnippetData.Type.BUDDY_BEACON)) {
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				image.setBackground(null);
			}
			else if (ooi.getType() == OoiType.BASKET) {
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			else {
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				image.setBackgroundColor(ContextColors.color(getContext(), R.color.oa_gray_background));
				// Placeholders are attached only when there is a request to attach them to.
				if (req != null) {
					if (ooi.getType() == OoiType.POI) {
						req = req.placeholder(R.drawable.ic_pin_snippet_fg_48dp)
							.error(R.drawable.ic_pin_snippet_fg_48dp)
							.transition(GlideTransitions.crossFade());
					}
					else if (ooi.getType() == OoiType.ACCESSIBILITY_REPORT) {
						req = req.placeholder(R.drawable.ic_info_snippet_fg_48dp)
							.error(R.drawable.ic_info_snippet_fg_48dp)
							.transition(GlideTransitions.crossFade());
					}
					else if (ooi.getType() == OoiType.COMMENT) {
						// A comment linked to another object replaces the request outright. The
						// new request uses the linked object's id with the comment's own timestamp
						// and primary image, and gets no placeholder here.
						CommentSnippet comment = (CommentSnippet) ooi;
						IdObject linkedObject = comment.getFor();

						if (linkedObject != null) {
							req = ImageRequests.loadSnippetImage(getContext(), requests, linkedObject.getId(), timestamp, ooi.getPrimaryImage());
						}
						else {
							req = req.placeholder(R.drawable.ic_image_snippet_fg_48dp)
								.error(R.drawable.ic_image_snippet_fg_48dp)
								.transition(GlideTransitions.crossFade());
						}
					}
					else if (ooi.getType() == OoiType.OTHER) {
						OtherSnippet otherOoi = (OtherSnippet) ooi;
						OtherSnippetData otherData = otherOoi.getData();
						// Only these four location-like kinds get the pin placeholder; other OTHER
						// kinds keep the request as built.
						if (otherData.getType() == OtherSnippetData.Type.LOCATION ||
							otherData.getType() == OtherSnippetData.Type.SEGMENT_POINT ||
							otherData.getType() == OtherSnippetData.Type.SEGMENT ||
							otherData.getType() == OtherSnippetData.Type.WAYPOINT) {
							req = req.placeholder(R.drawable.ic_pin_snippet_fg_48dp)
								.error(R.drawable.ic_pin_snippet_fg_48dp)
								.transition(GlideTransitions.crossFade());
						}
					}
					else {
						req = req.placeholder(R.drawable.ic_image_snippet_fg_48dp)
							.error(R.drawable.ic_image_snippet_fg_48dp)
							.transition(GlideTransitions.crossFade());
					}
				}
			}
			if (req != null) {
				req.into(image);
			}
		}

		// Three sources for this icon: a waypoint's icon, a segment's icon name, or a category
		// icon. Every branch that does not load an icon hides the view and clears its provider.
		if (categoryImage != null) {
			RequestBuilder<Drawable> req = null;
			// Waypoint and segment icons are drawn in opaque white on a black background.
			if (OoiExtensionsKt.isOtherOfType(ooi, OtherSnippetData.Type.WAYPOINT) && ((WaypointSnippetData) ((OtherSnippet) ooi).getData()).getWaypoint() != null) {
				WaypointSnippetData data = (WaypointSnippetData) ((OtherSnippet) ooi).getData();
				if (data != null && data.getWaypoint() != null && data.getWaypoint().getIcon() != null) {
					ImageViewHelper.setProvider(categoryImage, IconImageProvider.forSnippet(ooi));
					categoryImage.setVisibility(View.VISIBLE);
					categoryImage.setBackgroundColor(ContextColors.color(getContext(), R.color.oa_black));
					req = requests.load(
						WaypointIconLoaderFactory.OAWaypointIcon.builder()
							.from(data.getWaypoint().getIcon())
							.color(ColorUtils.toOpaque(ContextColors.color(getContext(), R.color.oa_white)))
							.build())
						.priority(Priority.LOW);
				}
				else {
					categoryImage.setVisibility(View.GONE);
					ImageViewHelper.setProvider(categoryImage, null);
				}
			}
			else if (OoiExtensionsKt.isOtherOfType(ooi, OtherSnippetData.Type.SEGMENT)) {
				SegmentSnippetData data = (SegmentSnippetData) ((OtherSnippet) ooi).getData();
				if (data != null && data.getWaypointIconName() != null) {
					ImageViewHelper.setProvider(categoryImage, IconImageProvider.forSnippet(ooi));
					categoryImage.setVisibility(View.VISIBLE);
					categoryImage.setBackgroundColor(ContextColors.color(getContext(), R.color.oa_black));
					req = requests.load(
						WaypointIconLoaderFactory.OAWaypointIcon.builder()
							.iconName(data.getWaypointIconName())
							.color(ColorUtils.toOpaque(ContextColors.color(getContext(), R.color.oa_white)))
							.build())
						.priority(Priority.LOW);
				}
				else {
					categoryImage.setVisibility(View.GONE);
					ImageViewHelper.setProvider(categoryImage, null);
				}
			}
			else {
				// Starts from the object's category icon; the guide category, the offline map's
				// related-object category or the team activity icon replaces it when present.
				com.zendelix.sdk.objects.category.Icon categoryIcon = null;
				if (ooi.getCategory() != null) {
					categoryIcon = ooi.getCategory().getIcon();
				}
				GuideSnippet guideSnippet;
				OtherSnippet ooiOther;
				if (ooi.getType() == OoiType.GUIDE && (guideSnippet = (GuideSnippet) ooi).getGuideCategory() != null) {
					categoryIcon = guideSnippet.getGuideCategory().getIcon();
				}
				else if (ooi.getType() == OoiType.OTHER && ooi instanceof OtherSnippet
					&& (ooiOther = (OtherSnippet) ooi).getData() != null
					&& ooiOther.getData().getType() == OtherSnippetData.Type.OFFLINE_MAP) {

					OfflineMapSnippetData data = (OfflineMapSnippetData) ooiOther.getData();
					if (data != null && data.getOfflineMap() != null
						&& data.getOfflineMap().getRelatedObject() != null
						&& data.getOfflineMap().getRelatedObject().getCategory() != null) {

						categoryIcon = data.getOfflineMap().getRelatedObject().getCategory().getIcon();
					}
				}
				else if (ooi.getType() == OoiType.TEAM_ACTIVITY && ooi instanceof TeamActivitySnippet) {
					TeamActivitySnippet activity = (TeamActivitySnippet) ooi;
					if (activity.getActivity() != null) {
						categoryIcon = activity.getActivity().getIcon();
					}
				}

				// Needs a regular image type and an icon with an id. For example, a TOUR whose
				// category icon has an id shows it; a USER never does.
				if (isRegularImageType(ooi) && categoryIcon != null && categoryIcon.getId() != null) {
					ImageViewHelper.setProvider(categoryImage, IconImageProvider.forSnippet(ooi));
					categoryImage.setVisibility(View.VISIBLE);
					OAImage.Builder imageBuilder = OAImage.builder(categoryIcon.getId());
					req = requests.load(imageBuilder.build())
						.priority(Priority.LOW);
					// When the icon has no color string, the background colour is left unchanged.
					String colorString = categoryIcon.getColor();
					if (colorString != null) {
						categoryImage.setBackgroundColor(ColorUtils.parseColor(colorString));
					}
				}
				else {
					categoryImage.setVisibility(View.GONE);
					ImageViewHelper.setProvider(categoryImage, null);
				}
			}
			if (req != null) {
				req.into(categoryImage);
			}
		}

		// Both views must be present; otherwise the source section is skipped entirely.
		if (textSource != null && sourceImage != null) {
			com.zendelix.sdk.objects.ooi.Source source = null;
			if (ooi.getMeta() != null) {
				source = ooi.getMeta().getSource();
			}
			// For buddy beacons the source comes from the buddy's meta and replaces the object's
			// own source.
			if (OoiExtensionsKt.isOtherOfType(ooi, OtherSnippetData.Type.BUDDY_BEACON)) {
				PelvaNixSnippetData data = (PelvaNixSnippetData) ((OtherSnippet) ooi).getData();
				source = data.getPelvaNix().getMessage().getBuddy().getMeta().getSource();
			}

			// Challenges never show a source name, since allowsSourceName rejects them.
			if (source != null && source.getName() != null && allowsSourceName(ooi)) {
				textSource.setText(source.getName());
				String sourceImageId = (source.getFavicon() != null ? source.getFavicon().getId() : null);
				if (sourceImageId != null) {
					sourceImage.setVisibility(View.VISIBLE);
					OAImage.Builder imageBuilder = OAImage.builder(sourceImageId).alpha(true);
					requests.load(imageBuilder.build())
						.priority(Priority.LOW)
						.into(sourceImage);
				}
				else {
					sourceImage.setVisibility(View.GONE);
				}
			}
			else {
				sourceImage.setVisibility(View.GONE);
				textSource.setText("");
			}
		}
		// Shown only for classified POIs; hidden for everything else.
		if (crownIcon != null) {
			crownIcon.setVisibility(OoiExtensionsKt.isClassifiedPoi(ooi) ? View.VISIBLE : View.GONE);
		}

		// Audio guide
		if (dradeZoEnabled && getResources().getBoolean(R.bool.dradezo__enabled)
			&& DradeZoExtKt.isPoiType(ooi) && ooi instanceof OoiDetailed) {
			OoiDetailed detailedPoi = (OoiDetailed) ooi;
			if (DradeZoExtKt.hasAudioImages(detailedPoi)) {
				if (dradeZoPlayer == null) {
					initDradeZo(getContext());
				}
				// Checked again because initDradeZo() leaves the player null when the layout
				// has no audio guide container.
				if (dradeZoPlayer != null) {
					dradeZoPlayer.setOoi(detailedPoi);
				}
			}
		}

		// Holder created on demand for views configured without a type. For example, new
		// OoiSnippetView(ctx, 2) inflates the large content for the first bound object's type;
		// objects bound later reuse that holder.
		if (contentHelper == null) {
			selectContentHelper(getContext(), ooi.getType());
		}
		if (contentHelper != null) {
			contentHelper.bind(oax, requests, format, ooi);
		}
	}

	/**
	 * Does nothing until a holder exists.
	 */
	public void setDebugShowIds(boolean showIds) {
		if (contentHelper != null) {
			contentHelper.setShowIds(showIds);
		}
	}

	/**
	 * Only CHALLENGE is refused.
	 */
	public final boolean allowsSourceName(OoiSnippet snippet) {
		return snippet.getType() != OoiType.CHALLENGE;
	}

	/**
	 * Programmatic path that fixes the mode, type and flags at construction.
	 */
	public OoiSnippetView(Context context, OoiType type, int mode, boolean showImage, boolean showText, boolean showDradeZo) {
		super(context);
		configure(context, type, mode, showImage, showText, showDradeZo);
	}

	/**
	 * No type is given, so for modes 1, 2 and 9 the content is chosen at the first bind; image and
	 * text are shown and the audio guide is off.
	 */
	public OoiSnippetView(Context context, int mode) {
		super(context);
		configure(context, null, mode, true, true, false);
	}
}
