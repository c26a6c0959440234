/*
 * Renders opening hours for POIs, huts, lodgings and gastronomy entries in the detail container.
 * Each handle override uses the structured open times only when they contain a weekday list; POIs
 * and gastronomy otherwise fall back to a free business-hours text, and a divider follows either
 * way. addOpenTimes writes a header, one row per parsable time slot of open days, a text row for
 * closed days, optional extra info, and a special-hours section limited to specials that have not
 * ended.
 */
package ooi.detail

import android.os.Bundle
import android.text.format.DateUtils
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.TextView
import app.extensions.openTimes
import app.format.FormattedText
import app.log.ViewHelpers
import com.zendelix.sdk.objects.ooi.OpenTimes
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.Poi
import de.geomobile.tourinfo.R
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class OpeningTimesFragment : OoiDetailFragment() {
  override fun handle(poi: Poi) {
    // Requires a weekday list, so open times holding only specials or extra info are not shown
    // here.
    if (poi.openTimes != null && poi.openTimes!!.weekdays != null) {
      addOpenTimes(poi.openTimes!!)
      ViewHelpers.addDivider(requireContext(), container)
    } else if (poi.texts != null && poi.texts!!.businessHours != null) {
      ViewHelpers.addHeaderDescriptionOnly(
        requireContext(),
        container,
        R.string.businessHours,
        poi.texts!!.businessHours,
        false
      )
      ViewHelpers.addDivider(requireContext(), container)
    }
  }

  fun addOpenTimes(openTimes: OpenTimes) {
    ViewHelpers.addHeaderResource(requireContext(), container, R.string.businessHours, topSeparator = true)
    // An English locale keeps the parsing of the "HH:mm" strings independent of device locale
    // settings.
    val form = SimpleDateFormat("HH:mm", Locale.ENGLISH)
    if (openTimes.weekdays != null) {
      for (weekday in openTimes.weekdays!!) {
        if (weekday.isOpen) {
          var titleShown = false
          for (time in weekday.times) {
            try {
              // A slot missing its start or end is skipped by continue, and a parse failure lands
              // in the catch, which skips that slot too.
              val startDate = time.from?.let { form.parse(it) } ?: continue
              val endDate = time.to?.let { form.parse(it) } ?: continue
              // The lenient parser rolls "24:00" over to 00:00 of the next day, so formatting
              // endDate would print midnight; the raw text is shown instead.
              val open24Hours = "24:00" == time.to
              val row = layoutInflater.inflate(R.layout.view_opening_hours_row, null)
              val tvDay = row.findViewById<TextView>(R.id.open_times_day_text)
              val tvTime = row.findViewById<TextView>(R.id.open_times_hours)
              // Only the first shown time slot of a day shows the day's title
              tvDay.text = if (!titleShown && weekday.title != null) weekday.title else ""
              // Set even when the day has no title, so later slots of that day still get an empty
              // day cell and line up under the first.
              titleShown = true
              // DateUtils formats the parsed times in the user's 12- or 24-hour style, e.g.
              // "09:30" may show as "9:30 AM".
              tvTime.text = FormattedText.createFromResource(requireContext(), R.string.eventTime_format_periodFromTo)
                .setFirst(DateUtils.formatDateTime(context, startDate.time, DateUtils.FORMAT_SHOW_TIME))
                .setSecondValue(if (open24Hours) "24:00" else DateUtils.formatDateTime(context, endDate.time, DateUtils.FORMAT_SHOW_TIME))
                .build()
              container?.addView(row, MATCH_PARENT, WRAP_CONTENT)
            } catch (exc: ParseException) {
              exc.printStackTrace()
            }
          }
        } else if (weekday.title != null || weekday.formattedText != null) {
          val row = layoutInflater.inflate(R.layout.view_opening_hours_row, null)
          val tvDay = row.findViewById<TextView>(R.id.open_times_day_text)
          val tvTime = row.findViewById<TextView>(R.id.open_times_hours)
          tvDay.text = weekday.title
          tvTime.text = weekday.formattedText
          container?.addView(row, MATCH_PARENT, WRAP_CONTENT)
        }
      }
    }
    if (openTimes.additionalInfo != null) {
      ViewHelpers.addHeaderDescriptionOnly(requireContext(), container, 0, openTimes.additionalInfo!!, false)
    }
    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
    // Yesterday keeps the current time of day while parsed end dates fall at midnight. At 10:00 on
    // the 15th the cutoff is 10:00 on the 14th, so a special ending on the 15th is kept and one
    // ending on the 14th is dropped.
    val cal = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }
    val yesterday = cal.time
    val specials = openTimes.specials
    if (specials != null) {
      // Specials without dates are always kept; otherwise the end of the first date must not be in the past
      val newerEntries = specials.filter { special ->
        val dates = special.dates
        if (dates.isEmpty()) return@filter true
        // Only the end of the first date entry decides; later entries of the same special are not
        // checked, and a null end drops the special.
        val firstDate = dates.first()
        try {
          val date = firstDate.to?.let { dateFormat.parse(it) } ?: return@filter false
          date >= yesterday
        } catch (exc: ParseException) {
          exc.printStackTrace()
          false
        }
      }
      var i = 0
      for (special in newerEntries) {
        // The special-hours header is added once before the first kept special, and not at all
        // when none remain.
        if (i++ == 0) {
          ViewHelpers.addHeaderResource(requireContext(), container, R.string.businessHours_specialHours, topSeparator = false)
        }
        ViewHelpers.addHeaderDescriptionOnly(requireContext(), container, 0, special.formattedText, false)
      }
    }
  }

  /**
   * Unlike POIs and gastronomy, huts and lodgings have no text fallback, so nothing is added
   * without a weekday list.
   */
  override fun handle(hut: Hut) {
    if (hut.openTimes != null && hut.openTimes!!.weekdays != null) {
      addOpenTimes(hut.openTimes!!)
      ViewHelpers.addDivider(requireContext(), container)
    }
  }

  override fun handle(lodging: Lodging) {
    if (lodging.openTimes != null && lodging.openTimes!!.weekdays != null) {
      addOpenTimes(lodging.openTimes!!)
      ViewHelpers.addDivider(requireContext(), container)
    }
  }

  override fun handle(gastronomy: Gastronomy) {
    if (gastronomy.openTimes != null && gastronomy.openTimes!!.weekdays != null) {
      addOpenTimes(gastronomy.openTimes!!)
      ViewHelpers.addDivider(requireContext(), container)
    } else if (gastronomy.texts != null && gastronomy.texts!!.businessHours != null) {
      ViewHelpers.addHeaderDescriptionOnly(
        requireContext(),
        container,
        R.string.businessHours,
        gastronomy.texts!!.businessHours,
        false
      )
      ViewHelpers.addDivider(requireContext(), container)
    }
  }

  companion object {
    @JvmStatic
    fun create(): OpeningTimesFragment {
      val args = Bundle()
      // Same argument key as the getting-there module, here carrying the business-hours title.
      args.putInt("module_title_id", R.string.businessHours)
      val fragment = OpeningTimesFragment()
      fragment.arguments = args
      return fragment
    }
  }
}
