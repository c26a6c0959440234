/*
 * Shows a table of profile facts for a user (home region, country, outdoor qualifications and
 * homepage), with each fact in its own row that appears only when its value is non-blank. The host
 * calls bindUser with a user. The whole table is reset to hidden and becomes visible only once at
 * least one row gets content. It stays hidden when either blocking check is true. Clicks on the
 * region and homepage go to the listener from setActionListener as actions; the click lambdas read
 * that field at click time, so the listener may be set before or after binding.
 */
package com.zendelix.showcase.community.userprofile.views

import userprofile.actions.UserProfileAction
import userprofile.actions.UserProfileActionHost
import userprofile.actions.UserProfileActionListener
import android.content.Context
import android.util.AttributeSet
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.Contact
import com.zendelix.sdk.objects.ooi.Country
import com.zendelix.sdk.objects.ooi.OutdoorQualification
import com.zendelix.sdk.objects.ooi.RelatedRegion
import com.zendelix.sdk.objects.ooi.verbose.User
import de.geomobile.tourinfo.R
import app.format2.FormatterFactory

class UserProfileInfoView(context: Context, attrs: AttributeSet?) : TableLayout(context, attrs),
    UserProfileActionHost {

    /**
     * Receives OPEN_HOMEBASE_REGION and OPEN_HOMEPAGE; while it is null, clicks on those rows do
     * nothing.
     */
    private var listener: UserProfileActionListener? = null

    private lateinit var tableRowHomebase: TableRow
    private lateinit var textHomebaseRegion: TextView

    private lateinit var tableRowCountry: TableRow
    private lateinit var textCountry: TextView

    private lateinit var tableRowQualifications: TableRow
    private lateinit var textOutdoorQualifications: TextView

    private lateinit var tableRowWebsite: TableRow
    private lateinit var textWebsite: TextView

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.user_profile_info_view, this)

        tableRowHomebase = findViewById(R.id.table_row_homebase)

        tableRowCountry = findViewById(R.id.table_row_country)

        tableRowQualifications = findViewById(R.id.table_row_qualifications)

        tableRowWebsite = findViewById(R.id.table_row_website)

        textHomebaseRegion = findViewById(R.id.text_homebase_region)

        textCountry = findViewById(R.id.text_country)

        textOutdoorQualifications = findViewById(R.id.text_outdoor_qualifications)

        textWebsite = findViewById(R.id.text_website)

        // Outside the layout editor the table starts hidden until bindUser finds a non-blank
        // value; in edit mode it stays visible so the layout can be previewed.
        if (!isInEditMode) {
            isVisible = false
        }
    }

    override fun bindUser(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, user: User?) {
        // With a null user both flags are false, so the branch below still runs, but every
        // null-safe read yields null, every row is hidden and the table stays invisible.
        val isBlocking = user != null && RepositoryManager.instance(context).socialBlocking.isBlocking(user)
        val isBlocker = user != null && RepositoryManager.instance(context).socialBlockers.isBlocker(user)

        if (!isBlocking && !isBlocker) {
            // Reset first so that a rebind with less data hides the table; each row below that has
            // content sets it back to true. Example: a user with only a country ends with the
            // table visible and just the country row shown.
            isVisible = false

            val primaryRegion: RelatedRegion? = user?.primaryRegion
            val text = primaryRegion?.title

            if (text.isNullOrBlank()) {
                tableRowHomebase.isVisible = false
            } else {
                isVisible = true
                tableRowHomebase.isVisible = true
                textHomebaseRegion.text = text

                // Region links are only clickable when the travel guide is enabled
                if (context.resources.getBoolean(R.bool.travel_guide__enabled)) {
                    textHomebaseRegion.setTextColor(ContextCompat.getColor(context, R.color.customer_colors__link))
                    textHomebaseRegion.setOnClickListener {
                        listener?.onAction(UserProfileAction.OPEN_HOMEBASE_REGION)
                    }
                }
            }

            val country: Country? = user?.country
            val countryName = country?.title
            if (countryName.isNullOrBlank()) {
                tableRowCountry.isVisible = false
            } else {
                isVisible = true
                tableRowCountry.isVisible = true
                textCountry.text = countryName
            }

            val qualifications: List<OutdoorQualification>? = user?.outdoorQualifications
            // A null list and an empty list both hide the row.
            if (qualifications == null || qualifications.isEmpty()) {
                tableRowQualifications.isVisible = false
            } else {
                isVisible = true
                tableRowQualifications.isVisible = true
                // Null titles are dropped and the rest are joined with the default ", " separator,
                // so the titles Alpine, null, Climbing become "Alpine, Climbing".
                textOutdoorQualifications.text = qualifications.mapNotNull { it.title }.joinToString()
            }

            val contact: Contact? = user?.contact
            val homepage = contact?.homepage

            if (homepage.isNullOrBlank()) {
                tableRowWebsite.isVisible = false
            } else {
                isVisible = true
                tableRowWebsite.isVisible = true
                textWebsite.text = homepage
                textWebsite.setTextColor(ContextCompat.getColor(context, R.color.customer_colors__link))
                textWebsite.setOnClickListener {
                    listener?.onAction(UserProfileAction.OPEN_HOMEPAGE)
                }
            }
        } else {
            // If either blocking check is true, the whole table is hidden; the rows keep whatever
            // text an earlier bind gave them, but none of it shows.
            isVisible = false
        }
    }

    override fun setActionListener(listener: UserProfileActionListener?) {
        this.listener = listener
    }
}
