/*
 * Pulls related ids, images, a booking link, a homepage, a notification distance and two yes/no
 * flags out of detailed content objects by visiting them with small collector classes. Each static
 * helper builds a new collector, hands it to the object's apply method, and then reads the field
 * that the collector's handle overloads filled in. Every collector extends a base whose handle
 * overloads do nothing. A collector therefore reacts only to the types it overrides, and for any
 * other type its field keeps its default: an empty list, false, null or 0.0. Lists grow by addAll,
 * while flags, distances and strings are overwritten, so each helper creates a fresh collector per
 * call instead of reusing one.
 */
package app.action;

import android.net.Uri;

import androidx.core.util.Pair;

import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.Booking;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.RelatedPoi;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport;
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.objects.ooi.verbose.CrossCountrySkiRun;
import com.zendelix.sdk.objects.ooi.verbose.CustomPage;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Guide;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage;
import com.zendelix.sdk.objects.ooi.verbose.LandingPage;
import com.zendelix.sdk.objects.ooi.verbose.Literature;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.MountainLift;
import com.zendelix.sdk.objects.ooi.verbose.Offer;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.sdk.objects.ooi.verbose.SkiRun;
import com.zendelix.sdk.objects.ooi.verbose.SledgingTrack;
import com.zendelix.sdk.objects.ooi.verbose.SnowShoeingTrack;
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup;
import com.zendelix.sdk.objects.ooi.verbose.Story;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.ooi.verbose.Webcam;
import com.zendelix.sdk.objects.ooi.verbose.WinterHikingTrack;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.UrlUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * All members are static and the class keeps no state of its own. The nested collectors are
 * public, but several of their getters are private, so only code in this class can read those
 * results.
 */
public class OoiDetailedExtractors
{

  /**
   * Only huts are read here, so any other type yields an empty list. The list returned is the
   * collector's own field, and the caller holds the only reference to it once the collector goes
   * out of scope.
   */
  public static List<String> accessTourIds(OoiDetailed ooi)
  {
    AccessTourIdCollector r = new AccessTourIdCollector();
    ooi.apply(r);
    return r.getAccessTourIds();
  }

  /**
   * Reports are gathered for points of interest, gastronomy, tours, lodgings, ski resorts and
   * huts. Every other type gives an empty list.
   */
  public static List<String> accessibilityReportIds(OoiDetailed ooi)
  {
    AccessibilityReportIdCollector r = new AccessibilityReportIdCollector();
    ooi.apply(r);
    return r.getAccessibilityReportIds();
  }

  /**
   * Only tours contribute. Their stages are flattened across every stage tour info entry; see
   * StageIdCollector for the order.
   */
  public static List<String> stageIds(OoiDetailed ooi)
  {
    StageIdCollector r = new StageIdCollector();
    ooi.apply(r);
    return r.getStageIds();
  }

  /**
   * An image object counts as its own gallery and comes back as a one-element list, without its
   * images being inspected. For any other type, only images carrying IS_GALLERY are kept, in the
   * order getImages returns them. A null ooi throws NullPointerException at getType, since there
   * is no null check here.
   */
  public static List<Image> galleryImages(OoiDetailed ooi)
  {
    List<Image> result = new ArrayList<>();
    if (ooi.getType() == OoiType.IMAGE) {
      // The cast assumes that the IMAGE type tag means the object is an Image; any other class
      // would throw ClassCastException.
      result.add((Image) ooi);
    } else {
      for (Image image : ooi.getImages()) {
        if (image.hasRelation(ImageSnippet.Relation.IS_GALLERY)) {
          result.add(image);
        }
      }
    }
    return result;
  }

  /**
   * Tours and regions supply literature references; other types give an empty list.
   */
  public static List<String> literatureIds(OoiDetailed ooi)
  {
    LiteratureIdCollector r = new LiteratureIdCollector();
    ooi.apply(r);
    return r.getLiteratureIds();
  }

  /**
   * Only ski resorts list lodgings, so this is empty for every other type.
   */
  public static List<String> lodgingIds(OoiDetailed ooi)
  {
    LodgingIdCollector r = new LodgingIdCollector();
    ooi.apply(r);
    return r.getLodgingIds();
  }

  /**
   * Tours and regions are read; anything else yields an empty list.
   */
  public static List<String> mapIds(OoiDetailed ooi)
  {
    MapIdCollector r = new MapIdCollector();
    ooi.apply(r);
    return r.getMapIds();
  }

  /**
   * Linked object ids are read from conditions, events, literature, offers, ski resorts and
   * stories.
   */
  public static List<String> ooiIds(OoiDetailed ooi)
  {
    OoiIdCollector r = new OoiIdCollector();
    ooi.apply(r);
    return r.getOoiIds();
  }

  /**
   * Huts, points of interest, facilities, lodgings and gastronomy are read; a null recommendations
   * list adds nothing instead of failing.
   */
  public static List<String> recommendationIds(OoiDetailed ooi)
  {
    RecommendationIdCollector r = new RecommendationIdCollector();
    ooi.apply(r);
    return r.getRecommendationIds();
  }

  /**
   * A null ooi gives an empty list instead of an exception. Order follows getImages.
   */
  public static List<Image> profileImages(OoiDetailed ooi)
  {
    List<Image> result = new ArrayList<>();
    if (ooi != null) {
      for (Image image : ooi.getImages()) {
        if (image.hasRelation(ImageSnippet.Relation.IS_PROFILE)) {
          result.add(image);
        }
        // This is a separate if, not an else. An image flagged both IS_PROFILE and IS_BACKGROUND
        // is therefore added twice, once for each flag, at adjacent positions.
        if (image.hasRelation(ImageSnippet.Relation.IS_BACKGROUND)) {
          result.add(image);
        }
      }
    }
    return result;
  }

  /**
   * Only regions typed PROTECTEDAREA are kept, taken from tours, tracks, huts and ski resorts.
   */
  public static List<String> protectedAreaIds(OoiDetailed ooi)
  {
    ProtectedAreaIdCollector r = new ProtectedAreaIdCollector();
    ooi.apply(r);
    return r.getProtectedAreaIds();
  }

  /**
   * Tours filter their points of interest by rest-stop relation, while ski resorts hand over their
   * rest-stop list as it is.
   */
  public static List<String> restStopIds(OoiDetailed ooi)
  {
    RestStopIdCollector r = new RestStopIdCollector();
    ooi.apply(r);
    return r.getRestStopIds();
  }

  /**
   * Only tours contribute; each id comes from the tour's own stage tours list.
   */
  public static List<String> stageTourIds(OoiDetailed ooi)
  {
    StageTourIdCollector r = new StageTourIdCollector();
    ooi.apply(r);
    return r.getStageTourIds();
  }

  /**
   * One parent is read per stage tour info entry of a tour; other types give an empty list.
   */
  public static List<String> partOfIds(OoiDetailed ooi)
  {
    PartOfIdCollector r = new PartOfIdCollector();
    ooi.apply(r);
    return r.getPartOfIds();
  }

  /**
   * Points of interest, gastronomy and huts supply tour recommendations; other types yield an
   * empty list.
   */
  public static List<String> tourRecommendationIds(OoiDetailed ooi)
  {
    TourRecommendationIdCollector r = new TourRecommendationIdCollector();
    ooi.apply(r);
    return r.getTourRecommendationIds();
  }

  /**
   * Only huts carry transit tours, so other types give an empty list.
   */
  public static List<String> transitTourIds(OoiDetailed ooi)
  {
    TransitTourIdCollector r = new TransitTourIdCollector();
    ooi.apply(r);
    return r.getTransitTourIds();
  }

  /**
   * Returns null when no non-empty url was found. Otherwise the first element is the url after
   * UrlUtils.ensureHttpUrl and the second is the title, which may be null, for example for offers,
   * which never set one.
   */
  public static Pair<String, String> bookingUrlAndTitle(OoiDetailed ooi)
  {
    BookingUrlExtractor r = new BookingUrlExtractor();
    ooi.apply(r);
    return r.toPair();
  }

  /**
   * Types without an override, tours for example, leave the field unset, so the result is 0.0.
   */
  public static double notificationDistance(OoiDetailed ooi)
  {
    NotificationDistanceReader r = new NotificationDistanceReader();
    ooi.apply(r);
    return r.getDistance();
  }

  /**
   * Only events set a homepage, so every other type returns null, whatever onlyHost is.
   */
  public static String homepage(OoiDetailed ooi, boolean onlyHost)
  {
    HomepageExtractor r = new HomepageExtractor();
    ooi.apply(r);
    String result = r.resolveHomepage();

    // With onlyHost, the result is cut down to the host that Uri.parse finds. If getHost returns
    // null, for instance for a string without a scheme, the full string is returned unchanged
    // rather than null.
    if (onlyHost) {
      if ((result != null) && !result.isEmpty()) {
        String host = Uri.parse(result).getHost();
        if (host != null) {
          result = host;
        }
      }
    }
    return result;
  }

  /**
   * Only points of interest, webcams, gastronomy, lodgings, ski resorts and huts can turn this
   * true.
   */
  public static boolean hasContact(OoiDetailed ooi)
  {
    ContactChecker r = new ContactChecker();
    ooi.apply(r);
    return r.getHasContact();
  }

  /**
   * Tours and ski resorts always report true; the other handled types test specific fields, and
   * anything unhandled gives false.
   */
  public static boolean hasExtraInfo(OoiDetailed ooi)
  {
    ExtraInfoChecker r = new ExtraInfoChecker();
    ooi.apply(r);
    return r.getExtraInfo();
  }

  /**
   * Ignores every type; subclasses override only the types they read.
   */
  public static abstract class EmptyDetailedAction implements OoiDetailedAction
  {
    /**
     * Each empty body lets apply reach a collector for a type it does not read without touching
     * its state. The collector's initial value is then what the static helper returns.
     */
    @Override
    public void handle(Basket value)
    {

    }

    @Override
    public void handle(Challenge challenge)
    {

    }

    @Override
    public void handle(Comment comment)
    {

    }

    @Override
    public void handle(Guide value)
    {

    }

    @Override
    public void handle(KnowledgePage value)
    {

    }

    @Override
    public void handle(SkiResort value)
    {

    }

    @Override
    public void handle(SkiRun skiRun)
    {
    }

    @Override
    public void handle(CrossCountrySkiRun crossCountrySkiRun)
    {
    }

    @Override
    public void handle(SnowShoeingTrack snowShoeingTrack)
    {
    }

    @Override
    public void handle(WinterHikingTrack winterHikingTrack)
    {
    }

    @Override
    public void handle(SledgingTrack sledgingTrack)
    {
    }

    @Override
    public void handle(MountainLift mountainLift)
    {
    }

    @Override
    public void handle(Document value)
    {

    }

    @Override
    public void handle(Event value)
    {

    }

    @Override
    public void handle(Facility value)
    {

    }

    @Override
    public void handle(Gastronomy value)
    {

    }

    @Override
    public void handle(Hut value)
    {

    }

    @Override
    public void handle(Image value)
    {

    }

    @Override
    public void handle(Literature value)
    {

    }

    @Override
    public void handle(Lodging value)
    {

    }

    @Override
    public void handle(Offer value)
    {

    }

    @Override
    public void handle(Organization value)
    {

    }

    @Override
    public void handle(Poi value)
    {

    }

    @Override
    public void handle(Region value)
    {

    }

    @Override
    public void handle(Story value)
    {

    }

    @Override
    public void handle(Task value)
    {

    }

    @Override
    public void handle(Track value)
    {

    }

    @Override
    public void handle(Tour value)
    {

    }

    @Override
    public void handle(User value)
    {

    }

    @Override
    public void handle(Webcam value)
    {

    }

    @Override
    public void handle(TeamActivity teamActivity)
    {

    }

    @Override
    public void handle(SocialGroup socialGroup)
    {

    }

    @Override
    public void handle(CustomPage customPage)
    {

    }

    @Override
    public void handle(LandingPage landingPage)
    {

    }

    @Override
    public void handle(AccessibilityReport accessibilityReport)
    {

    }

    @Override
    public void handle(AvalancheReport avalancheReport)
    {

    }
    
    @Override
    public void handle(Condition condition)
    {

    }
  }

  /**
   * Collects the ids of a hut's access tours; its list starts empty and only grows.
   */
  public static class AccessTourIdCollector extends EmptyDetailedAction
  {
    private final List<String> accessTourIds = new ArrayList<>();

    @Override
    public void handle(Hut hut)
    {
      accessTourIds.addAll(CollectionUtils.asIdList(hut.getAccessTours()));
    }

    private List<String> getAccessTourIds()
    {
      return accessTourIds;
    }
  }

  public static class TransitTourIdCollector extends EmptyDetailedAction
  {
    private final List<String> transitTourIds = new ArrayList<>();

    @Override
    public void handle(Hut hut)
    {
      transitTourIds.addAll(CollectionUtils.asIdList(hut.getTransitTours()));
    }

    private List<String> getTransitTourIds()
    {
      return transitTourIds;
    }
  }

  /**
   * Gathers recommendation ids from five types through one shared null-checking helper.
   */
  public static class RecommendationIdCollector extends EmptyDetailedAction
  {
    private final List<String> recommendationIds = new ArrayList<>();

    @Override
    public void handle(Hut hut)
    {
      collectIds(hut.getRecommendations());
    }

    @Override
    public void handle(Poi poi)
    {
      collectIds(poi.getRecommendations());
    }

    @Override
    public void handle(Facility facility)
    {
      collectIds(facility.getRecommendations());
    }

    @Override
    public void handle(Lodging lodging)
    {
      collectIds(lodging.getRecommendations());
    }

    @Override
    public void handle(Gastronomy gastronomy)
    {
      collectIds(gastronomy.getRecommendations());
    }

    private List<String> getRecommendationIds()
    {
      return recommendationIds;
    }

    /**
     * A null list is skipped, so a type without recommendations leaves the result empty instead of
     * throwing.
     */
    private void collectIds(List<IdObject> idObjects)
    {
      if (idObjects != null) {
        recommendationIds.addAll(CollectionUtils.asIdList(idObjects));
      }
    }
  }

  /**
   * Only points of interest, gastronomy and huts contribute. Unlike RecommendationIdCollector,
   * there is no null check before asIdList.
   */
  public static class TourRecommendationIdCollector extends EmptyDetailedAction
  {
    private final List<String> tourRecommendationIds = new ArrayList<>();

    @Override
    public void handle(Poi poi)
    {
      tourRecommendationIds.addAll(CollectionUtils.asIdList(poi.getTourRecommendations()));
    }

    @Override
    public void handle(Gastronomy gastronomy)
    {
      tourRecommendationIds.addAll(CollectionUtils.asIdList(gastronomy.getTourRecommendations()));
    }

    @Override
    public void handle(Hut hut)
    {
      tourRecommendationIds.addAll(CollectionUtils.asIdList(hut.getTourRecommendations()));
    }

    public List<String> getTourRecommendationIds()
    {
      return tourRecommendationIds;
    }
  }

  /**
   * The flag starts false and each handle assigns it rather than OR-ing, so the last handled call
   * decides the value.
   */
  public static class ContactChecker extends EmptyDetailedAction
  {
    private boolean hasContact;

    /**
     * True when a contact exists and at least one of six fields is non-null. Empty strings count
     * as present. For example, a contact holding only an email gives true, while a contact with
     * all six fields null gives false.
     */
    private boolean hasContactInfo(Contact contact)
    {
      return (contact != null) &&
          ((contact.getAddress() != null) ||
              (contact.getCellPhone() != null) ||
              (contact.getEmail() != null) ||
              (contact.getFax() != null) ||
              (contact.getHomepage() != null) ||
              (contact.getPhone() != null));
    }

    @Override
    public void handle(Poi poi)
    {
      hasContact = hasContactInfo(poi.getContact());
    }

    @Override
    public void handle(Webcam webcam)
    {
      hasContact = hasContactInfo(webcam.getContact());
    }

    @Override
    public void handle(Gastronomy gastronomy)
    {
      hasContact = hasContactInfo(gastronomy.getContact());
    }

    @Override
    public void handle(Lodging lodging)
    {
      hasContact = hasContactInfo(lodging.getContact());
    }

    @Override
    public void handle(SkiResort skiResort)
    {
      hasContact = hasContactInfo(skiResort.getContact());
    }

    @Override
    public void handle(Hut hut)
    {
      // Landlord info alone is enough for a hut, even when its contact is null.
      hasContact = hasContactInfo(hut.getContact()) || (hut.getLandlordInfo() != null);
    }

    public boolean getHasContact()
    {
      return hasContact;
    }
  }

  /**
   * Decides per type whether there is data beyond the main description. The flag is assigned, not
   * accumulated, and false is kept for every unhandled type.
   */
  public static class ExtraInfoChecker extends EmptyDetailedAction
  {
    private boolean hasExtraInfo;

    @Override
    public void handle(Tour tour)
    {
      // Tours count as having extra info unconditionally, with no field checked.
      hasExtraInfo = true;
    }

    @Override
    public void handle(Poi poi)
    {
      // A point of interest qualifies through a fee text or at least one property; other text
      // fields are ignored.
      hasExtraInfo = ((poi.getTexts() != null) && (poi.getTexts().getFee() != null)) ||
          ((poi.getProperties() != null) && (poi.getProperties().size() > 0));
    }

    @Override
    public void handle(Webcam webcam)
    {
      // Webcams ignore properties and qualify only through a fee or business hours text, so null
      // texts means false.
      hasExtraInfo = (webcam.getTexts() != null) && (webcam.getTexts().getFee() != null ||
          webcam.getTexts().getBusinessHours() != null);
    }

    @Override
    public void handle(Gastronomy gastronomy)
    {
      hasExtraInfo = ((gastronomy.getTexts() != null) && (gastronomy.getTexts().getFee() != null)) ||
          ((gastronomy.getProperties() != null) && (gastronomy.getProperties().size() > 0));
    }

    @Override
    public void handle(Lodging lodging)
    {
      // Lodgings qualify through any of three text fields, a non-empty property list or a
      // non-empty seal list. For example, texts null but one seal present gives true.
      hasExtraInfo = ((lodging.getTexts() != null) &&
          ((lodging.getTexts().getFee() != null) ||
              (lodging.getTexts().getLocationDescription() != null) ||
              (lodging.getTexts().getServices() != null))) ||
          ((lodging.getProperties() != null) && (lodging.getProperties().size() > 0)) ||
          ((lodging.getSeals() != null) && (lodging.getSeals().size() > 0));
    }

    @Override
    public void handle(SkiResort skiResort)
    {
      hasExtraInfo = true;
    }

    @Override
    public void handle(Hut hut)
    {
      // Any one of nine sources is enough for a hut. These are key description text, price info,
      // bed count info, classification label, non-empty hut info, classifications, properties or
      // seals, and a season.
      hasExtraInfo = ((hut.getTexts() != null) && (hut.getTexts().getKeyDesc() != null)) ||
          (hut.getPriceInfo() != null) ||
          (hut.getBedCountInfo() != null) ||
          (hut.getClassificationLabel() != null) ||
          ((hut.getHutInfo() != null) && (hut.getHutInfo().size() > 0)) ||
          ((hut.getClassifications() != null) && (hut.getClassifications().size() > 0)) ||
          ((hut.getProperties() != null) && (hut.getProperties().size() > 0)) ||
          ((hut.getSeals() != null) && (hut.getSeals().size() > 0)) ||
          (hut.getSeason() != null);
    }

    @Override
    public void handle(Event event)
    {
      // Events qualify only through a fee, location description or pricing text; null texts gives
      // false.
      hasExtraInfo = ((event.getTexts() != null) &&
          ((event.getTexts().getFee() != null) ||
              (event.getTexts().getLocationDescription() != null) ||
              (event.getTexts().getPricing() != null)));
    }

    @Override
    public void handle(Offer offer)
    {
      // Offers qualify through terms or business hours text only.
      hasExtraInfo = ((offer.getTexts() != null) &&
          ((offer.getTexts().getTerms() != null) ||
              (offer.getTexts().getBusinessHours() != null)));
    }

    @Override
    public void handle(Challenge challenge)
    {
      // Challenges qualify through any of four text fields, a non-empty activity list, or a
      // primary region, even when texts is null.
      hasExtraInfo = (challenge.getTexts() != null &&
          (challenge.getTexts().getShort() != null ||
              challenge.getTexts().getLong() != null ||
              challenge.getTexts().getPrizes() != null ||
              challenge.getTexts().getRules() != null)) ||
          (challenge.getActivities() != null && !challenge.getActivities().isEmpty()) ||
          challenge.getPrimaryRegion() != null;
    }

    private boolean getExtraInfo()
    {
      return hasExtraInfo;
    }
  }

  /**
   * Only events provide a homepage. The string stays null until handle(Event) finds a non-empty
   * value.
   */
  public static class HomepageExtractor extends EmptyDetailedAction
  {
    private String homepage;

    @Override
    public void handle(Event event)
    {
      // An empty homepage string is skipped, so the field stays null and resolveHomepage returns
      // null.
      if ((event.getHomepage() != null) && !event.getHomepage().isEmpty()) {
        homepage = event.getHomepage();
      }
    }

    public String resolveHomepage()
    {
      if ((homepage != null) && !homepage.isEmpty()) {
        // The normalised value is written back to the field, so a second call passes the
        // already-normalised string through ensureHttpUrl again.
        homepage = UrlUtils.ensureHttpUrl(homepage);
        return homepage;
      }

      return null;
    }

    /**
     * These three overrides have empty bodies, like the inherited ones, so offers, huts and
     * lodgings never produce a homepage.
     */
    @Override
    public void handle(Offer offer)
    {

    }

    @Override
    public void handle(Hut hut)
    {

    }

    @Override
    public void handle(Lodging lodging)
    {

    }
  }

  /**
   * Keeps at most one url and title. The url comes from an offer's booking url or from the first
   * booking of a hut or lodging.
   */
  public static class BookingUrlExtractor extends EmptyDetailedAction
  {
    private String url;
    private String title;

    public Pair<String, String> toPair()
    {
      // A null or empty url makes the whole result null, even when a title was read.
      if ((url != null) && !url.isEmpty()) {
        url = UrlUtils.ensureHttpUrl(url);
        return new Pair<>(url, title);
      }

      return null;
    }

    /**
     * The url is always overwritten with the booking's href, which may be null. The title is taken
     * only when it is non-empty; otherwise it keeps its previous value, null on a fresh collector.
     */
    private void readBooking(Booking booking)
    {
      url = booking.getHref();
      if ((booking.getTitle() != null) && !booking.getTitle().isEmpty()) {
        title = booking.getTitle();
      }
    }

    @Override
    public void handle(Offer offer)
    {
      // Offers set only the url; an empty booking url is ignored and the title is never set.
      if ((offer.getBookingUrl() != null) && !offer.getBookingUrl().isEmpty()) {
        url = offer.getBookingUrl();
      }
    }

    @Override
    public void handle(Hut hut)
    {
      if ((hut.getBookings() != null) && (hut.getBookings().size() > 0)) {
        // Only the first booking is used; later bookings in the list are ignored.
        readBooking(hut.getBookings().get(0));
      }
    }

    @Override
    public void handle(Lodging lodging)
    {
      if ((lodging.getBookings() != null) && (lodging.getBookings().size() > 0)) {
        readBooking(lodging.getBookings().get(0));
      }
    }
  }

  /**
   * Reads the distance from the snippet form of five types. The field keeps its 0.0 default for
   * all others.
   */
  public static class NotificationDistanceReader extends EmptyDetailedAction
  {
    private double notificationDistance;

    @Override
    public void handle(Poi poi)
    {
      notificationDistance = poi.asSnippet().getNotificationDistance();
    }

    @Override
    public void handle(Gastronomy gastronomy)
    {
      notificationDistance = gastronomy.asSnippet().getNotificationDistance();
    }

    @Override
    public void handle(Lodging lodging)
    {
      notificationDistance = lodging.asSnippet().getNotificationDistance();
    }

    @Override
    public void handle(Facility facility)
    {
      notificationDistance = facility.asSnippet().getNotificationDistance();
    }

    @Override
    public void handle(Hut hut)
    {
      notificationDistance = hut.asSnippet().getNotificationDistance();
    }

    public double getDistance()
    {
      return notificationDistance;
    }
  }

  public static class AccessibilityReportIdCollector extends EmptyDetailedAction
  {
    private final List<String> accessibilityReportIds = new ArrayList<>();

    @Override
    public void handle(Poi poi)
    {
      accessibilityReportIds.addAll(CollectionUtils.asIdList(poi.getAccessibilityReports()));
    }

    @Override
    public void handle(Gastronomy gastronomy)
    {
      accessibilityReportIds.addAll(CollectionUtils.asIdList(gastronomy.getAccessibilityReports()));
    }

    @Override
    public void handle(Tour tour)
    {
      accessibilityReportIds.addAll(CollectionUtils.asIdList(tour.getAccessibilityReports()));
    }

    @Override
    public void handle(Lodging lodging)
    {
      accessibilityReportIds.addAll(CollectionUtils.asIdList(lodging.getAccessibilityReports()));
    }

    @Override
    public void handle(SkiResort skiResort)
    {
      accessibilityReportIds.addAll(CollectionUtils.asIdList(skiResort.getAccessibilityReports()));
    }

    @Override
    public void handle(Hut hut)
    {
      accessibilityReportIds.addAll(CollectionUtils.asIdList(hut.getAccessibilityReports()));
    }

    private List<String> getAccessibilityReportIds()
    {
      return accessibilityReportIds;
    }
  }

  /**
   * Tours and ski resorts take different paths: tours filter their related points of interest,
   * while ski resorts pass their rest stops as they are.
   */
  public static class RestStopIdCollector extends EmptyDetailedAction
  {
    private final List<String> restStopIds = new ArrayList<>();

    @Override
    public void handle(Tour tour)
    {
      // Only points of interest carrying IS_REST_STOP are kept, in tour order. For example, a tour
      // with four related points of which two are rest stops contributes two ids.
      List<RelatedPoi> restStops = new ArrayList<>();

      for (RelatedPoi poi : tour.getPois()) {
        if (poi.hasRelation(RelatedPoi.Relation.IS_REST_STOP)) {
          restStops.add(poi);
        }
      }

      restStopIds.addAll(CollectionUtils.asIdList(restStops));
    }

    @Override
    public void handle(SkiResort skiResort)
    {
      restStopIds.addAll(CollectionUtils.asIdList(skiResort.getRestStops()));
    }

    private List<String> getRestStopIds()
    {
      return restStopIds;
    }
  }

  public static class OoiIdCollector extends EmptyDetailedAction
  {
    private final List<String> ooiIds = new ArrayList<>();

    @Override
    public void handle(Condition condition)
    {
      ooiIds.addAll(CollectionUtils.asIdList(condition.getOois()));
    }

    @Override
    public void handle(Event event)
    {
      ooiIds.addAll(CollectionUtils.asIdList(event.getOois()));
    }

    @Override
    public void handle(Literature literature)
    {
      ooiIds.addAll(CollectionUtils.asIdList(literature.getOois()));
    }

    @Override
    public void handle(Offer offer)
    {
      ooiIds.addAll(CollectionUtils.asIdList(offer.getOois()));
    }

    @Override
    public void handle(SkiResort skiResort)
    {
      ooiIds.addAll(CollectionUtils.asIdList(skiResort.getOois()));
    }

    @Override
    public void handle(Story story)
    {
      ooiIds.addAll(CollectionUtils.asIdList(story.getOois()));
    }

    private List<String> getOoiIds()
    {
      return ooiIds;
    }
  }

  public static class ProtectedAreaIdCollector extends EmptyDetailedAction
  {
    private final List<String> protectedAreaIds = new ArrayList<>();

    /**
     * Regions of any other type are skipped. The id is added directly from getId, without going
     * through CollectionUtils.asIdList.
     */
    private void collectProtectedAreaIds(List<RelatedRegion> relatedRegions)
    {
      for (RelatedRegion relatedRegion : relatedRegions) {
        if (relatedRegion.getType() == RelatedRegion.Type.PROTECTEDAREA) {
          protectedAreaIds.add(relatedRegion.getId());
        }
      }
    }

    @Override
    public void handle(Tour tour)
    {
      collectProtectedAreaIds(tour.getRegions());
    }

    @Override
    public void handle(Track track)
    {
      collectProtectedAreaIds(track.getRegions());
    }

    @Override
    public void handle(Hut hut)
    {
      collectProtectedAreaIds(hut.getRegions());
    }

    @Override
    public void handle(SkiResort skiResort)
    {
      collectProtectedAreaIds(skiResort.getRegions());
    }

    public List<String> getProtectedAreaIds()
    {
      return protectedAreaIds;
    }
  }

  public static class StageIdCollector extends EmptyDetailedAction
  {
    private final List<String> stageIds = new ArrayList<>();

    @Override
    public void handle(Tour tour)
    {
      // Stages are flattened in order. For example, two stage tour infos holding three and two
      // stages give five entries, with the first info's three stages first.
      List<IdObject> allStages = new ArrayList<>();

      for (int i = 0; i < tour.getStageTourInfo().size(); i++) {
        allStages.addAll(tour.getStageTourInfo().get(i).getAllStages());
      }

      stageIds.addAll(CollectionUtils.asIdList(allStages));
    }

    public List<String> getStageIds()
    {
      return stageIds;
    }
  }

  public static class PartOfIdCollector extends EmptyDetailedAction
  {
    private final List<String> partOfIds = new ArrayList<>();

    @Override
    public void handle(Tour tour)
    {
      // Exactly one parent is added per stage tour info, so two infos that name the same parent
      // put it into allParents twice.
      List<IdObject> allParents = new ArrayList<>();

      for (int i = 0; i < tour.getStageTourInfo().size(); i++) {
        allParents.add(tour.getStageTourInfo().get(i).partOf());
      }

      partOfIds.addAll(CollectionUtils.asIdList(allParents));
    }

    public List<String> getPartOfIds()
    {
      return partOfIds;
    }
  }

  public static class StageTourIdCollector extends EmptyDetailedAction
  {
    private final List<String> stageTourIds = new ArrayList<>();

    @Override
    public void handle(Tour tour)
    {
      // Ids come from the tour's own stage tours, not from the stage tour info entries used by the
      // two collectors above.
      stageTourIds.addAll(CollectionUtils.asIdList(tour.getStageTours()));
    }

    private List<String> getStageTourIds()
    {
      return stageTourIds;
    }
  }

  public static class MapIdCollector extends EmptyDetailedAction
  {
    private final List<String> mapIds = new ArrayList<>();

    @Override
    public void handle(Tour tour)
    {
      // Tours and regions each add their map references.
      mapIds.addAll(CollectionUtils.asIdList(tour.getMaps()));
    }

    @Override
    public void handle(Region region)
    {
      mapIds.addAll(CollectionUtils.asIdList(region.getMaps()));
    }

    private List<String> getMapIds()
    {
      return mapIds;
    }
  }

  public static class LiteratureIdCollector extends EmptyDetailedAction
  {
    private final List<String> literatureIds = new ArrayList<>();

    @Override
    public void handle(Tour tour)
    {
      // Literature references are appended in the order each tour or region lists them.
      literatureIds.addAll(CollectionUtils.asIdList(tour.getLiterature()));
    }

    @Override
    public void handle(Region region)
    {
      literatureIds.addAll(CollectionUtils.asIdList(region.getLiterature()));
    }

    private List<String> getLiteratureIds()
    {
      return literatureIds;
    }
  }

  public static class LodgingIdCollector extends EmptyDetailedAction
  {
    private final List<String> lodgingIds = new ArrayList<>();

    @Override
    public void handle(SkiResort skiResort)
    {
      // Only ski resorts add lodgings, so lodging ids stay empty for any other type.
      lodgingIds.addAll(CollectionUtils.asIdList(skiResort.getLodgings()));
    }

    private List<String> getLodgingIds()
    {
      return lodgingIds;
    }
  }
}
