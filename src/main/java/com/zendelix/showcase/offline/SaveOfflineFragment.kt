/*
 * Builds a full-screen dialog entirely in code: a MapSavingView fills the frame, with a name field
 * at the top and a Save button at the bottom. On Save, the host's map interaction turns the framed
 * rectangle into map bounds. An OfflineMap is then created in the repository with those bounds and
 * with the base map, style, overlays and zoom range of the current map config. Only when that
 * create call returns is SaveOfflineService started with the bounds and the new id, and the dialog
 * closed. onCreateView sets the two view fields and save reads them, so save does nothing until
 * the view exists.
 */
package com.zendelix.showcase.offline

import android.content.Intent
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatDialogFragment
import app.dialog2.BaseDialogFragment
import app.extensions.toBoundingBox
import com.google.android.material.button.MaterialButton
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Timestamp
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.offlinemap.OfflineMapConfig
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.map.MapBoxFragment
import de.geomobile.tourinfo.R

/**
 * Lets the user frame an area of the map ([MapSavingView]) and name it; saving stores the offline
 * map in the repository and starts [SaveOfflineService] to download the area's tiles.
 */
class SaveOfflineFragment : BaseDialogFragment() {

    private var savingView: MapSavingView? = null
    private var nameField: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(AppCompatDialogFragment.STYLE_NORMAL, R.style.AppTheme_Dialog_FullscreenTransparent)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // 16 dp converted to pixels, e.g. 32 px at density 2.0. It is used for every margin and
        // for the field's padding.
        val margin = (16 * context.resources.displayMetrics.density).toInt()
        return FrameLayout(context).apply {
            // -1 is MATCH_PARENT, so the saving view fills the frame. It is added first, so the
            // field and the button are drawn above it.
            savingView = MapSavingView(context, null).also { addView(it, FrameLayout.LayoutParams(-1, -1)) }
            nameField = EditText(context).apply {
                setHint(R.string.offline_maps)
                setBackgroundColor(0xFFFFFFFF.toInt())
                setPadding(margin, margin, margin, margin)
            }.also { addView(it, FrameLayout.LayoutParams(-1, -2, Gravity.TOP).apply { setMargins(margin, margin, margin, 0) }) }
            // The themed wrapper context gives the button its look from R.style.AppTheme instead
            // of the dialog's style.
            val saveButton = MaterialButton(ContextThemeWrapper(context, R.style.AppTheme)).apply {
                setText(R.string.save_offline)
                setOnClickListener { save() }
            }.also { addView(it, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply { setMargins(margin, 0, margin, margin) }) }
            // The frame and its handles lie between the name field and the Save button, so a finger on a handle reaches the frame.
            nameField?.measure(0, 0); saveButton.measure(0, 0)
            // measure(0, 0) uses unspecified specs, so these are the views' wanted heights before
            // layout. Top padding is the field's height plus its margin; a 48 px field with a 32
            // px margin gives 80 px.
            savingView?.setPadding(0, margin + (nameField?.measuredHeight ?: 0), 0, saveButton.measuredHeight + margin)
        }
    }

    private fun save() {
        // With no framed rectangle, nothing is saved and the dialog stays open.
        val rect = savingView?.absoluteSavingRect ?: return
        // A blank name falls back to the same string that serves as the field's hint.
        val title = nameField?.text?.toString()?.takeIf { it.isNotBlank() } ?: getString(R.string.offline_maps)
        // The save runs inside the listener, which receives the map's interaction. When mainHost
        // is null, nothing happens.
        mainHost?.addInteractionListener { interaction: MapBoxFragment.MapInteraction? ->
            val context = context ?: return@addInteractionListener
            // The interaction maps the view rectangle to geographic bounds. If there are no
            // bounds, the save is dropped without a message.
            val bounds = interaction?.getBoundsForRect(rect) ?: return@addInteractionListener
            val config = interaction.mapConfig
            // A missing config, or one not available for offline use, only shows a toast, and the
            // dialog stays open.
            if (config == null || !config.isAvailableForOffline2) {
                Toast.makeText(context, R.string.alert_offline_download_zoom, Toast.LENGTH_LONG).show()
                return@addInteractionListener
            }
            val offlineMap = OfflineMap.builder()
                .title(title)
                .boundingBoxes(listOf(bounds.toBoundingBox()))
                .mapConfig(OfflineMapConfig.builder().name(config.baseMap.name).style(config.styleName).type(config.baseMap.mapType)
                    .overlayNames(config.overlayNames).build())
                .minZoom(config.minZoom)
                .maxZoom(config.maxZoom)
                .meta(Meta.builder().timestamp(Timestamp.builder().lastModifiedAt(TimestampUtils.iso8601Timestamp(true)).build()).build())
                .build()
            // The service starts only in the create callback, so it gets the repository's id. A
            // null result passes a null id as the extra.
            RepositoryManager.instance(context).offlineMaps.create(offlineMap).async { created ->
                context.startService(
                    Intent(context, SaveOfflineService::class.java)
                        .putExtra("lat_lng_bounds", bounds)
                        .putExtra("offline_map_id", created?.id)
                )
                // The dialog closes only after the create call has returned.
                dismiss()
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = SaveOfflineFragment()
    }
}
