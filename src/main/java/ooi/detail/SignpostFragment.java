/*
 * Shows the signpost details of a facility as simple label and value rows. The rows cover pole
 * type, mounting type, diameter, length and footing type, followed by reachability, each only when
 * present. isApplicable limits the fragment to facilities that carry signpost info.
 */
package ooi.detail;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.zendelix.sdk.objects.ooi.SignpostInfo;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

import de.geomobile.tourinfo.R;

import app.format2.DistanceFormatter;
import app.format2.FormatterFactory;

import app.log.ViewHelpers;

public class SignpostFragment extends OoiDetailFragment
{

	@NonNull
	public static SignpostFragment newInstance(@NonNull OoiDetailed ooiDetailed)
	{
		Bundle arguments = new Bundle();
		arguments.putInt("module_title_id", R.string.signpost);
		// The id of the detailed object is stored next to the title resource.
		arguments.putString("ooi_id", ooiDetailed.getId());

		SignpostFragment fragment = new SignpostFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void handle(@NonNull Facility facility)
	{
		SignpostInfo signpostInfo = facility.getSignpostInfo();

		// Nothing is shown without both signpost info and a pole. That includes reachability, even
		// though it belongs to the signpost rather than the pole.
		if (signpostInfo != null && signpostInfo.getPole() != null) {

			// A single formatter built from the context serves both the diameter and the length
			// rows.
			DistanceFormatter distanceFormatter = FormatterFactory.fromContext(requireContext()).createDistanceFormatter();

			if (signpostInfo.getPole().getPoleType() != null) {
				ViewHelpers.addValueButtonSimple(requireContext(), getContainer(), R.string.pole_type, signpostInfo.getPole().getPoleType().getTitle());

			}

			if (signpostInfo.getPole().getMountingType() != null) {
				ViewHelpers.addValueButtonSimple(requireContext(), getContainer(), R.string.mounting_type, signpostInfo.getPole().getMountingType().getTitle());
			}

			// A zero diameter or length counts as absent and adds no row. Non-zero values go
			// through the distance formatter rather than being shown raw.
			if (signpostInfo.getPole().getDiameter() != 0) {
				ViewHelpers.addValueButtonSimple(requireContext(), getContainer(), R.string.diameter,
					distanceFormatter.formatRainfallDepth(signpostInfo.getPole().getDiameter()));
			}

			if (signpostInfo.getPole().getLength() != 0) {
				ViewHelpers.addValueButtonSimple(requireContext(), getContainer(), R.string.polelength,
					distanceFormatter.formatRainfallDepth(signpostInfo.getPole().getLength()));
			}

			if (signpostInfo.getPole().getFootingType() != null) {
				ViewHelpers.addValueButtonSimple(requireContext(), getContainer(), R.string.footing_type, signpostInfo.getPole().getFootingType().getTitle());
			}

			if (signpostInfo.getReachabilityType() != null) {
				ViewHelpers.addValueButtonSimple(requireContext(), getContainer(), R.string.reachability, signpostInfo.getReachabilityType().getTitle());
			}

		}

	}

	public static boolean isApplicable(@NonNull OoiDetailed ooiDetailed)
	{
		// The type is checked first so that the cast to Facility can only happen on a facility.
		return ooiDetailed.getType() == OoiType.FACILITY && ((Facility) ooiDetailed).getSignpostInfo() != null;
	}

}
