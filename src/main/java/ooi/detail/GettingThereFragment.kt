/*
 * Builds the getting-there section of a detail screen from an OoiDetailed: public transit,
 * getting-there and parking texts, a public-transport-friendly badge for tagged tours, and a
 * coordinates block with a show-on-map button. Local flags record which text blocks were added so
 * each later block knows whether something sits above it. The coordinates block is added inside a
 * user observer, and pro users get titles formatted from the point. When a point exists, the
 * action button shows a planner chooser or starts navigation directly; the chooser's answer
 * returns through onButtonClick to handleOption.
 */
package ooi.detail

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import app.coordinates.CoordinateTitleFormatter
import app.dialog2.AlertDialogFragment
import app.extensions.toApiLocation
import app.extensions.toCoordinateItems
import app.location.LocationHelper
import app.log.SnippetFactory
import app.log.ViewHelpers
import app.menu.OoiNavigation
import app.log.hasText
import app.membership.MembershipGuards
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.AppNavigation
import com.zendelix.showcase.content.verbose.views.CoordinatesView
import com.zendelix.showcase.framework.MapModuleFragment
import de.geomobile.tourinfo.R

class GettingThereFragment : OoiDetailFragment(), AlertDialogFragment.ButtonClickListener {
  override fun showDetailed(detailed: OoiDetailed) {
    // Returns before any view work while the fragment is detached or its state is already saved,
    // because requireContext and view changes are not usable then.
    if (isDetached || isStateSaved) return
    var hasPublicTransit = false
    var hasGettingThere = false
    var hasParking = false
    detailed.texts?.let { texts ->
      texts.publicTransit?.let {
        ViewHelpers.addHeaderDescriptionOnly(requireContext(), container, R.string.publicTransit, it, false)
        hasPublicTransit = true
      }
      // The cast to Tour is only reached after the type check, since && short-circuits for every
      // other type.
      if (detailed.type == OoiType.TOUR && (detailed as Tour).hasLabel(Label.PUBLIC_TRANSPORT_FRIENDLY)) {
        if (hasPublicTransit) {
          ViewHelpers.addDivider(requireContext(), container)
        }
        ViewHelpers.addIconButton(requireContext(), container, R.string.publicTransportFriendly, R.drawable.ic_bus)
      }
      texts.gettingThere?.let {
        // The last flag says whether a block was already added above this one; parking shown alone
        // gets false, parking after getting-there gets true.
        ViewHelpers.addHeaderDescriptionOnly(requireContext(), container, R.string.gettingThere, it, hasPublicTransit)
        hasGettingThere = true
      }
      texts.parking?.let {
        ViewHelpers.addHeaderDescriptionOnly(
          requireContext(),
          container,
          R.string.parking,
          it,
          hasPublicTransit || hasGettingThere
        )
        hasParking = true
      }
    }
    MembershipGuards.observeUser(this) { user ->
      var coordinates = detailed.coordinates
      // Falls back to items derived from the point when the object carries no coordinate list.
      if (coordinates == null) {
        coordinates = detailed.point?.toCoordinateItems(requireContext())
      }
      // The !! relies on the point check in this same condition; non-pro users keep the
      // unformatted items.
      if (user?.membership?.isProUser == true && detailed.point != null) {
        coordinates = CoordinateTitleFormatter.format(requireContext(), coordinates, detailed.point!!)
      }
      coordinates?.let { items ->
        val coordinatesView = CoordinatesView(requireContext())
        // Spacing above the coordinates is only needed when at least one text block precedes them.
        coordinatesView.setHeaderSpacing(hasPublicTransit || hasGettingThere || hasParking)
        container?.addView(coordinatesView)
        coordinatesView.setCoordinates(items, this)
        coordinatesView.addShowOnMapButton {
          openCoordinatesMap(detailed, items)
        }
      }
    }
    // Without a point there is no destination for the planner or navigation, so the button keeps
    // its current visibility.
    if (detailed.point != null) {
      actionButton?.visibility = View.VISIBLE
      actionButton?.setText(R.string.grp_planApproach)
      actionButton?.setOnClickListener {
        openGettingThereDialog(it)
      }
    }
  }

  private fun openGettingThereDialog(view: View) {
    // showPlannerChoice returns false when it showed no dialog, and navigation then starts right
    // away.
    if (!showPlannerChoice(this, GETTING_THERE_DIALOG_TAG)) {
      val detailed = ooiDetailed
      if (detailed != null) {
        openNavigation(this, detailed)
      }
    }
  }

  private fun openCoordinatesMap(detailed: OoiDetailed, coordinates: List<CoordinatesItem?>) {
    // Closes the current screen before starting the map activity for a snippet built from the
    // point and non-null coordinates.
    hostApi.closeScreen()
    val snippet: OoiSnippet = SnippetFactory.fromLocation(
      requireContext(),
      detailed.point,
      coordinates = coordinates.filterNotNull()
    )
    startActivity(AppNavigation.snippetIntent(requireContext(), snippet))
  }

  override fun onButtonClick(
    fragment: AlertDialogFragment,
    which: Int
  ) {
    // Clicks from any other dialog are ignored; this one is dismissed even when ooiDetailed is
    // null.
    if (GETTING_THERE_DIALOG_TAG == fragment.tag) {
      val detailed = ooiDetailed
      if (detailed != null) {
        handleOption(this, detailed, which)
      }
      dismissDialog(GETTING_THERE_DIALOG_TAG)
    }
  }

  companion object {
    @JvmStatic
    fun hasGettingThereInfo(detailed: OoiDetailed): Boolean {
      val coordinatesList = detailed.coordinates
      val hasCoordinates = !coordinatesList.isNullOrEmpty()
      return hasCoordinates
        || (detailed.texts != null
        && (hasText(detailed.texts!!.publicTransit)
        || hasText(detailed.texts!!.gettingThere)
        || hasText(detailed.texts!!.parking)))
    }

    @JvmStatic
    fun create(): GettingThereFragment {
      val args = Bundle()
      args.putInt("module_title_id", R.string.gettingThere)
      val fragment = GettingThereFragment()
      fragment.arguments = args
      return fragment
    }

    @JvmStatic
    fun showPlannerChoice(
      fragment: MapModuleFragment,
      tag: String
    ): Boolean {
      val items: MutableList<String> = ArrayList()
      // The chooser appears only if the planner is enabled; otherwise the list holds one item and
      // false is returned. The planner must stay first because handleOption reads option 0 as
      // planner and 1 as navigation.
      if (fragment.resources.getBoolean(R.bool.route_planner__enabled)) {
        items.add(fragment.getString(R.string.tourplanner))
      }
      items.add(fragment.getString(R.string.gettingThere))
      if (items.size > 1) {
        fragment.showDialog(
          AlertDialogFragment.builder()
            .setPositiveButton(fragment.getString(R.string.tourplanner_next))
            .setItems(items)
            .create(),
          tag
        )
        return true
      }
      return false
    }

    @JvmStatic
    fun openNavigation(fragment: Fragment, snippet: OoiSnippet) {
      val intent = AppNavigation.navigationIntent(fragment.requireContext(), snippet.point)
      fragment.startActivity(intent)
    }

    // Option 0 opens the route planner, option 1 starts navigation to the point.
    @JvmStatic
    fun handleOption(fragment: MapModuleFragment, snippet: OoiSnippet, option: Int) {
      when (option) {
        0 -> {
          // Uses the device location as the start when known; otherwise the point is passed as the
          // first argument with null as the second.
          val location = LocationHelper.getLocation(fragment.context)?.toApiLocation()
          if (location != null) {
            OoiNavigation.showRoutePlannerFromFragmentRoute(
              fragment,
              location,
              snippet.point
            )
          } else {
            OoiNavigation.showRoutePlannerFromFragmentRoute(fragment, snippet.point, null)
          }
        }
        1 -> {
          openNavigation(fragment, snippet)
        }
      }
    }

    /**
     * Matches the tag given to showPlannerChoice so onButtonClick can recognise the chooser
     * dialog.
     */
    const val GETTING_THERE_DIALOG_TAG = "getting_there_dialog_tag"
  }
}
