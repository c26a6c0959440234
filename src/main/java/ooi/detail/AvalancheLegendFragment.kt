/*
 * Builds a sheet dialog that explains avalanche danger levels. onCreateView inflates the layout
 * and keeps the root view and two LinearLayout containers in fields. onViewCreated runs afterwards
 * and fills those containers: six AvalancheLevelRow views go into the levels container, five
 * exposition directions are marked on the ExpositionView, and seven text rows go into the content
 * container through addTextRow. All content comes from string resources, so the only argument is
 * the title.
 */
package ooi.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.dialog2.SheetDialogFragment
import app.log.LabelTextViews
import app.util.DimensionUtils
import app.view.inflate.LayoutHolder
import app.widget.AvalancheLevelRow
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.showcase.framework.views.ExpositionView
import de.geomobile.tourinfo.R

class AvalancheLegendFragment : SheetDialogFragment() {

    /**
     * Root of the inflated layout; it is null until onCreateView has run, so later lookups go
     * through safe calls.
     */
    private var rootView: View? = null

    /**
     * Receives the text rows built by addTextRow, appended in the order the calls are made.
     */
    private var contentContainer: LinearLayout? = null
    /**
     * Receives one AvalancheLevelRow per danger level, in order from 1 to 6.
     */
    private var levelsContainer: LinearLayout? = null

    companion object {
        @JvmStatic
        fun newInstance(): AvalancheLegendFragment {
            // Only the title string resource is passed, under the same "module_title_id" key that
            // the other fragments in this package use.
            val args = Bundle().apply {
                putInt("module_title_id", R.string.legend)
            }
            return AvalancheLegendFragment().apply {
                arguments = args
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_avalanche_legend_module, inflater, container)
        rootView = holder.root

        // Both containers are looked up once here so onViewCreated can add to them; if an ID is
        // missing, the field stays null and the later addView calls are skipped without error.
        rootView?.apply {
            contentContainer = findViewById(R.id.avalanche_legend_content_container)
            levelsContainer = findViewById(R.id.avalanche_legend_levels_container)
        }

        return holder.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Levels 1 to 5 each get five text resources with the footer hidden; level 6 gets the
        // unknown message instead, and its footer setting is left untouched.
        for (level in 1..6) {
            val itemView = AvalancheLevelRow(requireContext()).apply {
                setLevel(level)
            }
            when (level) {
                // also runs after setTexts returns, so the footer is hidden only once the texts
                // are in place.
                1 -> itemView.setTexts(R.string.avalanche_dangerLevel_1, R.string.avalanche_snowpackStability_1, R.string.avalanche_triggeringProbability_1, R.string.avalanche_consequencesForPersons_1, R.string.avalanche_frequencyAndFatalities_1)
                    .also { itemView.setShowFooter(false) }
                2 -> itemView.setTexts(R.string.avalanche_dangerLevel_2, R.string.avalanche_snowpackStability_2, R.string.avalanche_triggeringProbability_2, R.string.avalanche_consequencesForPersons_2, R.string.avalanche_frequencyAndFatalities_2)
                    .also { itemView.setShowFooter(false) }
                3 -> itemView.setTexts(R.string.avalanche_dangerLevel_3, R.string.avalanche_snowpackStability_3, R.string.avalanche_triggeringProbability_3, R.string.avalanche_consequencesForPersons_3, R.string.avalanche_frequencyAndFatalities_3)
                    .also { itemView.setShowFooter(false) }
                4 -> itemView.setTexts(R.string.avalanche_dangerLevel_4, R.string.avalanche_snowpackStability_4, R.string.avalanche_triggeringProbability_4, R.string.avalanche_consequencesForPersons_4, R.string.avalanche_frequencyAndFatalities_4)
                    .also { itemView.setShowFooter(false) }
                5 -> itemView.setTexts(R.string.avalanche_dangerLevel_5, R.string.avalanche_snowpackStability_5, R.string.avalanche_triggeringProbability_5, R.string.avalanche_consequencesForPersons_5, R.string.avalanche_frequencyAndFatalities_5)
                    .also { itemView.setShowFooter(false) }
                6 -> itemView.setMessage(R.string.unknown, true)
            }

            levelsContainer?.addView(itemView)
        }

        // Marks north, north-west, north-east, east and south-east as shown; the lookup is
        // null-safe, so a layout without this view skips the call.
        rootView?.findViewById<ExpositionView>(R.id.avalanche_legend_exposition)
            ?.setExpositionsVisible(setOf(Exposition.NORTH, Exposition.NORTH_WEST, Exposition.NORTH_EAST, Exposition.EAST, Exposition.SOUTH_EAST),true)

        // Rows appear in the order of these calls: the two table annotations first, then the five
        // info texts.
        addTextRow(R.string.avalanche_legend_table_annotation_1)
        addTextRow(R.string.avalanche_legend_table_annotation_2)
        addTextRow(R.string.avalanche_legend_table_info_1)
        addTextRow(R.string.avalanche_legend_table_info_2)
        addTextRow(R.string.avalanche_legend_table_info_3)
        addTextRow(R.string.avalanche_legend_table_info_4)
        addTextRow(R.string.avalanche_legend_table_info_5)

    }

    /**
     * Resolves the string, passes it to LabelTextViews.setHtmlText on a new TextView, pads it 16
     * dp left and right and 22 dp below, and appends it to contentContainer; when there is no
     * container, the view is built but never shown.
     */
    private fun addTextRow(stringResId: Int) {
        val textView = TextView(context).apply {
                LabelTextViews.setHtmlText(this, this@AvalancheLegendFragment.context?.resources?.getString(stringResId))
                setPadding(
                    DimensionUtils.dpToPx(requireContext(), 16f),
                    0,
                    DimensionUtils.dpToPx(requireContext(), 16f),
                    DimensionUtils.dpToPx(requireContext(), 22f)
                )
            }
        contentContainer?.addView(textView)
    }

}
