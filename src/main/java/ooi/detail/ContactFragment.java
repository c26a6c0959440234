/*
 * Renders the contact section of a detail screen. Each handle overload picks the title, contact
 * and, for huts, landlord and holder data from the object passed to it, then funnels it into
 * addContactInfo. addContactInfo builds an optional HTML address block followed by one labelled,
 * auto-linked row per contact field. All views are appended to the container in call order, so the
 * order of the calls inside a handle method is the order on screen. isApplicable decides up front
 * whether the section is shown at all.
 */
package ooi.detail;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.zendelix.sdk.objects.ooi.Address;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.HolderInfo;
import com.zendelix.sdk.objects.ooi.LandlordInfo;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;

import de.geomobile.tourinfo.R;

import app.log.ViewHelpers;

import app.extensions.OoiExtensionsKt;
import app.extensions.ViewUtils;

import app.action.OoiDetailedExtractors;

public class ContactFragment extends OoiDetailFragment
{

	public static ContactFragment newInstance()
	{
		Bundle arguments = new Bundle();
		// The only argument is the title resource; no content is passed here, and every row is
		// built later by a handle overload.
		arguments.putInt("module_title_id", R.string.contact);

		ContactFragment fragment = new ContactFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void handle(@NonNull Poi poi)
	{
		addContact(poi.getTitle(), poi.getContact());
	}

	@Override
	public void handle(@NonNull Gastronomy gastronomy)
	{
		addContact(gastronomy.getTitle(), gastronomy.getContact());
	}

	@Override
	public void handle(@NonNull Hut hut)
	{
		// Huts are the only case that passes landlord info, which puts a bold name above the
		// address. They also get a holder section appended after the contact rows.
		addContactInfo(hut.getTitle(), hut.getContact(), hut.getLandlordInfo());
		addHolderInfo(hut.getHolderInfo());
	}

	@Override
	public void handle(@NonNull Lodging lodging)
	{
		addContact(lodging.getTitle(), lodging.getContact());
	}

	@Override
	public void handle(@NonNull SkiResort skiResort)
	{
		addContact(skiResort.getTitle(), skiResort.getContact());
	}

	public final void addContact(@Nullable String title, @Nullable Contact contact)
	{
		// Passing null landlord info means the address block starts directly with the address
		// lines.
		addContactInfo(title, contact, null);
	}

	public final void addHolderInfo(@Nullable HolderInfo holderInfo)
	{
		// A null holder adds nothing, not even an empty header.
		if (holderInfo == null) {
			return;
		}

		// Builds HTML with one line per present part, club first and then section. A part with URL
		// "u" and name "n" becomes "<a href='u'>n</a><br>", and without a URL it becomes "n<br>".
		String buffer = "";

		if (holderInfo.getAlpineClub() != null) {
			String holderName = holderInfo.getAlpineClub().getName();
			if (holderInfo.getAlpineClub().getUrl() != null) {
				buffer = buffer.concat("<a href='").concat(holderInfo.getAlpineClub().getUrl()).concat("'>")
					.concat(holderName).concat("</a><br>");
			}
			else {
				buffer = buffer.concat(holderName).concat("<br>");
			}

		}

		if (holderInfo.getSection() != null) {
			String sectionName = holderInfo.getSection().getName();

			if (holderInfo.getSection().getUrl() != null) {
				buffer = buffer.concat("<a href='").concat(holderInfo.getSection().getUrl()).concat("'>")
					.concat(sectionName).concat("</a><br>");
			}
			else {
				buffer = buffer.concat(sectionName).concat("<br>");
			}

		}

		// The header is added whenever holderInfo is non-null, so if both club and section are
		// null it shows with an empty description.
		ViewHelpers.addHeaderDescriptionBackground(requireContext(), getContainer(), R.string.holder, buffer, R.color.oa_gray_e7);
	}

	public final void addContactInfo(@Nullable String title, @Nullable Contact contact, @Nullable LandlordInfo landlordInfo)
	{
		// Without a contact nothing is added, even when a title or landlord info is given.
		if (contact == null) {
			return;
		}

		Address address = contact.getAddress();

		// The address block needs both a title and an address. If either is missing, the phone,
		// email and other rows below are still added.
		if (title != null && address != null) {

			String addressString = "";

			if (landlordInfo != null && landlordInfo.getName() != null) {
				addressString = addressString.concat("<strong>").concat(landlordInfo.getName()).concat("</strong><br>");
			}

			// The address lines are joined with "<br>", matching the line breaks used for the
			// landlord name.
			addressString = addressString.concat(OoiExtensionsKt.formatAddressSimple(address, "<br>"));

			ViewHelpers.addTextHeaderSection(requireContext(), getContainer(), title, addressString, false);

		}

		String phone = contact.getPhone();
		String cellPhone = contact.getCellPhone();
		String fax = contact.getFax();
		String email = contact.getEmail();
		String url = contact.getHomepage();

		// Rows appear in a fixed order: phone, cell phone, fax, email, homepage. Only null skips a
		// row, so an empty string still yields a row with a label and no value.
		if (phone != null) {
			addContactRow(R.string.poi_telefone_nr, phone);
		}

		if (cellPhone != null) {
			addContactRow(R.string.cell_phone, cellPhone);
		}

		if (fax != null) {
			addContactRow(R.string.fax_nr, fax);
		}

		if (email != null) {
			addContactRow(R.string.email, email);
		}

		if (url != null) {
			addContactRow(R.string.poi_webAddress, url);
		}

	}


	/**
	 * Builds one horizontal row. The label has a fixed width taken from a dimension resource, so
	 * the values of successive rows line up in a column. The value is tinted with the link color
	 * and made clickable by Linkify.
	 */
	public final void addLinkRow(String key, String value)
	{
		final LinearLayout layoutRow;
		layoutRow = new LinearLayout(getContext());
		layoutRow.setOrientation(LinearLayout.HORIZONTAL);
		layoutRow.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

		int paddingHorizontal = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
		int paddingVertical = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin_small);

		layoutRow.setPaddingRelative(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);

		TextView descriptionLabel = new TextView(getContext());
		ViewUtils.styleAsLabel(descriptionLabel);
		descriptionLabel.setTextAlignment(LinearLayout.TEXT_ALIGNMENT_VIEW_START);
		descriptionLabel.setGravity(Gravity.START);
		descriptionLabel.setText(key);

		// A fixed label width, rather than wrap content, is what keeps the value column aligned
		// across rows.
		layoutRow.addView(descriptionLabel, requireContext().getResources().getDimensionPixelSize(R.dimen.ooi_contact_table_width),
			LinearLayout.LayoutParams.WRAP_CONTENT);

		TextView descriptionText = new TextView(getContext());
		descriptionText.setTextColor(getResources().getColor(R.color.customer_colors__link));
		descriptionText.setText(value);
		layoutRow.addView(descriptionText, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// Linkify scans the value text and turns any recognised web URL, email address, phone
		// number or postal address into a clickable span. Text it doesn't recognise stays plain.
		int autolinkMask = Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES;
		Linkify.addLinks(descriptionText, autolinkMask);

		addViewToContainer(layoutRow, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

	}


	public final void addContactRow(@StringRes int stringResourceId, @NonNull String text)
	{
		// Resolves the label resource into text so that callers pass only a resource id.
		addLinkRow(getString(stringResourceId), text);
	}

	public static boolean isApplicable(@NonNull OoiDetailed ooiDetailed)
	{
		// Requires contact data and excludes unclassified POIs, even when those have contact data.
		return OoiDetailedExtractors.hasContact(ooiDetailed) && !OoiExtensionsKt.isUnclassifiedPoi(ooiDetailed);
	}
}
