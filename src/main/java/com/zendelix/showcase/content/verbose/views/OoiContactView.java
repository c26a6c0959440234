/*
 * Builds a contact block in code for organizations, made of address lines followed by labelled
 * rows such as phone and email. bind passes this view to ooi.apply, which calls back the handle
 * overload for the object's concrete type. Only the Organization overload does any work; every
 * other handle leaves the view untouched and therefore hidden. bindContact adds child views one by
 * one. Rows that carry an action send taps to the listener set by setListener.
 */
package com.zendelix.showcase.content.verbose.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.Address;
import com.zendelix.sdk.objects.ooi.Contact;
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

import de.geomobile.tourinfo.R;

import app.format2.FormatterFactory;

import app.action.OoiAction;
import app.action.VerboseActionListener;

import app.detail.OoiDetailView;

import app.extensions.ViewUtils;

public class OoiContactView extends LinearLayout
        implements OoiDetailView, OoiDetailedAction {

    /**
     * Stays null until setListener is called; taps on action rows before then are ignored.
     */
    @Nullable
    public VerboseActionListener listener;

    public OoiContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    /**
     * Nothing is inflated here; all children come from bindContact. The view starts GONE and
     * becomes visible only once bindContact gets a non-null contact.
     */
    public final void initView(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setVisibility(View.GONE);
    }

    /**
     * Only ooi is used. apply picks the handle method that matches the runtime type, for example
     * Organization, which fills the rows.
     */
    @Override
    public void bind(@NonNull OAX api, @NonNull GlideRequests imageRequests, @NonNull FormatterFactory formats, @NonNull OoiDetailed ooi) {
        ooi.apply(this);
    }

    /**
     * This overload and every other empty one below add no rows and leave the visibility
     * unchanged.
     */
    @Override
    public void handle(final AccessibilityReport accessibilityReport) {
    }

    @Override
    public void handle(final AvalancheReport avalancheReport) {
    }

    @Override
    public void handle(final Basket basket) {
    }

    @Override
    public void handle(final Challenge challenge) {
    }

    @Override
    public void handle(final Comment comment) {
    }

    @Override
    public void handle(final Condition condition) {
    }

    @Override
    public void handle(final CrossCountrySkiRun crossCountrySkiRun) {
    }

    @Override
    public void handle(final CustomPage customPage) {
    }

    @Override
    public void handle(final Document document) {
    }

    @Override
    public void handle(final Event event) {
    }

    @Override
    public void handle(final Facility facility) {
    }

    @Override
    public void handle(final Gastronomy gastronomy) {
    }

    @Override
    public void handle(final Guide guide) {
    }

    @Override
    public void handle(final Hut hut) {
    }

    @Override
    public void handle(final Image image) {
    }

    @Override
    public void handle(final KnowledgePage knowledgePage) {
    }

    @Override
    public void handle(final LandingPage landingPage) {
    }

    @Override
    public void handle(final Literature literature) {
    }

    @Override
    public void handle(final Lodging lodging) {
    }

    @Override
    public void handle(final MountainLift mountainLift) {
    }

    @Override
    public void handle(final Offer offer) {
    }

    /**
     * Clearing the old children first means a repeated bind replaces the rows instead of adding a
     * second copy.
     */
    @Override
    public void handle(final Organization organization) {
        removeAllViews();
        bindContact(organization.getTitle(), organization.getContact());
    }

    @Override
    public void handle(final Poi poi) {
    }

    @Override
    public void handle(final Region region) {
    }

    @Override
    public void handle(final SkiResort skiResort) {
    }

    @Override
    public void handle(final SkiRun skiRun) {
    }

    @Override
    public void handle(final SledgingTrack sledgingTrack) {
    }

    @Override
    public void handle(final SnowShoeingTrack snowShoeingTrack) {
    }

    @Override
    public void handle(final SocialGroup socialGroup) {
    }

    @Override
    public void handle(final Story story) {
    }

    @Override
    public void handle(final TeamActivity teamActivity) {
    }

    @Override
    public void handle(final Tour tour) {
    }

    @Override
    public void handle(final Track track) {
    }

    @Override
    public void handle(final User user) {
    }

    @Override
    public void handle(final Webcam webcam) {
    }

    @Override
    public void handle(final Task task) {
    }

    @Override
    public void handle(final WinterHikingTrack winterHikingTrack) {
    }

    /**
     * A null contact returns before anything is shown. Address lines are added only when both the
     * title and the address are non-null; the title's text is never displayed. For example, zip
     * "12345" with town "Springfield" gives the line "12345 Springfield", while a zip with no town
     * adds no line at all.
     */
    public final void bindContact(@Nullable final String title, @Nullable final Contact contact) {
        if (contact == null) {
            return;
        }
        setVisibility(View.VISIBLE);

        Address address = contact.getAddress();
        if (title != null && address != null) {
            final String town = address.getTown();
            final String zipCode = address.getZipcode();
            final String streetAddress = address.getStreetAddress();

            if (streetAddress != null) {
                addTextLine(streetAddress);
            }
            if (town != null) {
                if (zipCode != null) {
                    addTextLine(zipCode + " " + town);
                } else {
                    addTextLine(town);
                }
            }
        }

        // Rows are added in a fixed order: phone, cell phone, fax, email, homepage, and null
        // values are skipped. A contact with no address and none of these values becomes visible
        // but stays empty.
        final String phone = contact.getPhone();
        final String cellPhone = contact.getCellPhone();
        final String fax = contact.getFax();
        final String email = contact.getEmail();
        final String homepage = contact.getHomepage();

        if (phone != null) {
            addResourceRow(R.string.poi_telefone_nr, phone, OoiAction.CALL_PHONE);
        }
        if (cellPhone != null) {
            addResourceRow(R.string.cell_phone, cellPhone, OoiAction.CALL_CELL_PHONE);
        }
        // The fax row gets no action, so it has no click handler, although it still uses the link
        // colour.
        if (fax != null) {
            addResourceRow(R.string.fax_nr, fax, null);
        }
        if (email != null) {
            addResourceRow(R.string.email, email, OoiAction.EMAIL);
        }
        if (homepage != null) {
            addResourceRow(R.string.poi_webAddress, homepage, OoiAction.OPEN_HOMEPAGE);
        }
    }

    /**
     * Looks up the label in the current locale and passes it to addRow as the key column.
     */
    public final void addResourceRow(@StringRes int resId, String value, @Nullable OoiAction action) {
        addRow(getContext().getString(resId), value, action);
    }

    /**
     * Each line gets its own horizontal wrapper with a bottom padding of view_vertical_margin, so
     * the lines match the spacing of the rows from addRow.
     */
    public final void addTextLine(String line) {
        LinearLayout lineLayout = new LinearLayout(getContext());
        lineLayout.setOrientation(LinearLayout.HORIZONTAL);
        lineLayout.setGravity(Gravity.CENTER_VERTICAL);
        lineLayout.setPaddingRelative(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.view_vertical_margin));

        TextView textView = new TextView(getContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView.setText(line);
        lineLayout.addView(textView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        addView(lineLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Builds one row: a styled label with a fixed width of ooi_contact_table_width, so every value
     * starts at the same x position, then the value in the link colour. The row is appended after
     * the existing children.
     */
    public final void addRow(String key, String value, @Nullable OoiAction action) {
        LinearLayout rowLayout = new LinearLayout(getContext());
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setGravity(Gravity.CENTER_VERTICAL);
        rowLayout.setPaddingRelative(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.view_vertical_margin));

        TextView keyView = new TextView(getContext());
        keyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        ViewUtils.applyTextStyle(keyView);
        keyView.setText(key);
        rowLayout.addView(keyView, getContext().getResources().getDimensionPixelSize(R.dimen.ooi_contact_table_width), LayoutParams.WRAP_CONTENT);

        TextView valueView = new TextView(getContext());
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        valueView.setTextColor(getResources().getColor(R.color.customer_colors__link));
        valueView.setText(value);
        if (action != null) {
            // The lambda captures this row's action, so each value view reports its own action
            // when tapped.
            valueView.setOnClickListener(view -> onActionClick(action, view));
        }
        rowLayout.addView(valueView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        addView(rowLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Forwards the action only when a listener is set; the tapped view is not used.
     */
    private void onActionClick(@NonNull OoiAction action, View view) {
        if (listener != null) listener.onAction(action);
    }

    /**
     * Replaces any earlier listener; onActionClick reads this field at tap time, so rows built
     * earlier also use the new listener.
     */
    @Override
    public void setListener(@NonNull VerboseActionListener listener) {
        this.listener = listener;
    }
}
