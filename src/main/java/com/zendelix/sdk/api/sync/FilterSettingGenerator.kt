/*
 * Builds the filter settings offered for a repository query: one for sort order and one for
 * workflow state. The options shown depend on the repository type, whether the repository holds
 * own content, and whether publishing applies. Both builders consult allowsPublishing, which asks
 * RepositoryManager whether the type is own content and then checks a boolean resource for POIs
 * and the forbidden labels for tours. Sort options carry strings made of a field plus a suffix,
 * like "title asc", and extractTimestampMatchingSortedByValue reads that same parameter back to
 * pick the matching timestamp from a snippet. Workflow states travel as string codes, converted
 * both ways by a pair of lookup tables.
 */
package com.zendelix.sdk.api.sync

import android.content.Context

import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.sync.query.RepositoryQuery
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.objects.filter.Filter
import com.zendelix.sdk.objects.filter.FilterSetting
import com.zendelix.sdk.objects.filter.FilterUI
import com.zendelix.sdk.objects.filter.FilterUIGroup
import com.zendelix.sdk.objects.filter.FilterValue
import com.zendelix.sdk.objects.filter.Parameter
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Meta.WorkflowState
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.utils.UriBuilder

import de.geomobile.tourinfo.R

/**
 * Takes a query and returns a list of [FilterSettings][FilterSetting] that
 * fits the query, using the [Context] for translation lookups.
 */
object FilterSettingGenerator {

    /**
     * Name given to the setting built by createWorkflowStatesFilterSetting.
     */
    const val FILTER_SETTING_NAME_WORKFLOW_STATES = "states"

    /**
     * Used both as the name of the sort setting and as the key
     * extractTimestampMatchingSortedByValue looks up in a query's parameters, so changing it
     * affects both.
     */
    const val FILTER_SETTING_NAME_SORTED_BY = "sortedBy"
    /**
     * Field names that are combined with one of the suffixes below to form each sort option value.
     */
    const val SORTED_BY_VALUE_RANKING = "ranking"
    const val SORTED_BY_VALUE_RATING = "rating"
    const val SORTED_BY_VALUE_BBOX_CENTER = "bboxcenter"
    const val SORTED_BY_VALUE_NEARBY = "nearby"
    const val SORTED_BY_VALUE_LENGTH = "length"
    const val SORTED_BY_VALUE_ASCENT = "ascent"
    const val SORTED_BY_VALUE_TITLE = "title"
    const val SORTED_BY_VALUE_FIRST_PUBLISHED_AT = "firstPublishedAt"
    const val SORTED_BY_VALUE_LAST_MODIFIED_AT = "lastModifiedAt"
    const val SORTED_BY_VALUE_CREATED_AT = "createdAt"

    /**
     * The suffixes start with a space, so a complete value reads like "ranking desc", and
     * comparisons in this object match that whole combined string.
     */
    const val SORTED_BY_SUFFIX_ASCENDING = " asc"
    const val SORTED_BY_SUFFIX_DESCENDING = " desc"

    /**
     * UI group names, kept apart from the setting names even though the sort group uses the same
     * text.
     */
    private const val UI_GROUP_NAME_SORTED_BY = "sortedBy"
    private const val UI_GROUP_NAME_WORKFLOW = "workflow"

    /**
     * Returns the snippet timestamp that matches the query's sortedBy parameter. Either
     * firstPublishedAt value gives firstPublishedAt and either createdAt value gives createdAt.
     * Anything else, including a null query, a missing parameter or "title asc", falls back to
     * lastModifiedAt. A null anywhere along the meta chain yields null.
     */
    @JvmStatic
    fun extractTimestampMatchingSortedByValue(snippet: OoiSnippet, filterQuery: FilterQueryX?) = when (filterQuery?.parameters?.get(FILTER_SETTING_NAME_SORTED_BY)) {
        SORTED_BY_VALUE_FIRST_PUBLISHED_AT + SORTED_BY_SUFFIX_DESCENDING,
        SORTED_BY_VALUE_FIRST_PUBLISHED_AT + SORTED_BY_SUFFIX_ASCENDING -> snippet.meta?.timestamp?.firstPublishedAt
        SORTED_BY_VALUE_CREATED_AT + SORTED_BY_SUFFIX_DESCENDING,
        SORTED_BY_VALUE_CREATED_AT + SORTED_BY_SUFFIX_ASCENDING -> snippet.meta?.timestamp?.createdAt
        else -> snippet.meta?.timestamp?.lastModifiedAt
    }

    /**
     * Decides whether publishing-related options apply. It starts from whether RepositoryManager
     * treats the query type as own content, then narrows that result for POIs and tours. Other
     * own-content types keep true, and every non-own type stays false.
     */
    private fun allowsPublishing(context: Context, query: RepositoryQuery): Boolean {
        var ownContent = RepositoryManager.instance(context)
            .utils().isOwnContentRepositoryType(query.type)
        // Own POI repositories lose publishing when the sync_allows_poi_publishing resource is
        // false.
        if (ownContent && query.type == Repository.Type.POIS &&
            !context.resources.getBoolean(R.bool.sync_allows_poi_publishing)
        ) {
            ownContent = false
        } else if (ownContent && query.type == Repository.Type.TOURS) {
            val toursRepositoryQuery = query as ToursRepositoryQuery
            ownContent = toursRepositoryQuery.forbiddenLabels.contains(Label.PLAN)
        }

        return ownContent
    }

    /**
     * Maps a state to the string code used in the backend filter value; null and any state not
     * listed here become "0". Every state in WorkflowState.values() passes through this table when
     * the non-published option is built, so an enum constant missing from the table lands in that
     * list as "0".
     */
    private fun convertWorkflowStateToBackendFilterValue(workflowState: WorkflowState?): String {
        return when (workflowState) {
            WorkflowState.PUBLISHED -> "1"
            WorkflowState.COMPLETED -> "2"
            WorkflowState.APPROVED -> "5"
            WorkflowState.INCOMPLETE -> "6"
            WorkflowState.DELETED -> "3"
            WorkflowState.WASTE -> "4"
            WorkflowState.REJECTED -> "7"
            else -> "0"
        }
    }

    /**
     * Reverses the table above for the seven listed codes. Null, "0" and any unknown string all
     * give NEW, so a state mapped to "0" comes back as NEW.
     */
    @JvmStatic
    fun convertWorkflowStateFromBackendFilterValue(stringValue: String?): WorkflowState = when (stringValue) {
        "1" -> WorkflowState.PUBLISHED
        "2" -> WorkflowState.COMPLETED
        "5" -> WorkflowState.APPROVED
        "6" -> WorkflowState.INCOMPLETE
        "3" -> WorkflowState.DELETED
        "4" -> WorkflowState.WASTE
        "7" -> WorkflowState.REJECTED
        else -> WorkflowState.NEW
    }

    /**
     * Returns the workflow setting first and the sort setting second. The first entry is null when
     * allowsPublishing is false, so callers always get a list of two nullable settings.
     */
    @JvmStatic
    fun createFilterSettings(context: Context, query: RepositoryQuery) = listOf(
        createWorkflowStatesFilterSetting(context, query),
        createSortFilterSetting(context, query)
    )

    /**
     * Builds the single-value sort setting, appending options in a fixed order that the UI values
     * list keeps. Title, nearby and bounding-box-centre options are always present; the rest
     * depend on type, own content and publishing. Example: an own POI repository with the POI
     * publishing resource false gets title asc/desc, nearby and bbox centre, then last-modified
     * and created-at options, but no first-published, ranking or rating options.
     */
    private fun createSortFilterSetting(context: Context, query: RepositoryQuery): FilterSetting {
        // Computed separately from isAllowedPublishing because the two can differ for POIs and
        // tours, where own content may still have publishing disallowed.
        val isOwnContent = RepositoryManager.instance(context)
            .utils().isOwnContentRepositoryType(query.type)
        val isAllowedPublishing = allowsPublishing(context, query)

        val sortedUiValues = mutableListOf<FilterValue>()
        sortedUiValues.add(
            FilterValue.builder()
                .title(context.getString(R.string.sync_filter_title_asc))
                .value(SORTED_BY_VALUE_TITLE + SORTED_BY_SUFFIX_ASCENDING)
                .build()
        )
        sortedUiValues.add(
            FilterValue.builder()
                .title(context.getString(R.string.sync_filter_title_desc))
                .value(SORTED_BY_VALUE_TITLE + SORTED_BY_SUFFIX_DESCENDING)
                .build()
        )
        sortedUiValues.add(
            FilterValue.builder()
                .title(context.getString(R.string.sync_filter_nearby_asc))
                .value(SORTED_BY_VALUE_NEARBY + SORTED_BY_SUFFIX_ASCENDING)
                .build()
        )
        sortedUiValues.add(
            FilterValue.builder()
                .title(context.getString(R.string.sync_filter_bboxcenter_asc))
                .value(SORTED_BY_VALUE_BBOX_CENTER + SORTED_BY_SUFFIX_ASCENDING)
                .build()
        )
        // Ascent and length sorting are offered only for tour and track types, local or foreign.
        if (query.type == Repository.Type.TOURS ||
            query.type == Repository.Type.FOREIGN_TOURS ||
            query.type == Repository.Type.TRACKS ||
            query.type == Repository.Type.FOREIGN_TRACKS
        ) {
            sortedUiValues.add(
                FilterValue.builder()
                    .title(context.getString(R.string.sync_filter_ascent_desc))
                    .value(SORTED_BY_VALUE_ASCENT + SORTED_BY_SUFFIX_DESCENDING)
                    .build()
            )
            sortedUiValues.add(
                FilterValue.builder()
                    .title(context.getString(R.string.sync_filter_ascent_asc))
                    .value(SORTED_BY_VALUE_ASCENT + SORTED_BY_SUFFIX_ASCENDING)
                    .build()
            )
            sortedUiValues.add(
                FilterValue.builder()
                    .title(context.getString(R.string.sync_filter_length_desc))
                    .value(SORTED_BY_VALUE_LENGTH + SORTED_BY_SUFFIX_DESCENDING)
                    .build()
            )
            sortedUiValues.add(
                FilterValue.builder()
                    .title(context.getString(R.string.sync_filter_length_asc))
                    .value(SORTED_BY_VALUE_LENGTH + SORTED_BY_SUFFIX_ASCENDING)
                    .build()
            )
        }

        // First-published sorting follows allowsPublishing, not plain own content.
        if (isAllowedPublishing) {
            sortedUiValues.add(
                FilterValue.builder()
                    .title(context.getString(R.string.sync_filter_first_published_at_desc))
                    .value(SORTED_BY_VALUE_FIRST_PUBLISHED_AT + SORTED_BY_SUFFIX_DESCENDING)
                    .build()
            )
            sortedUiValues.add(
                FilterValue.builder()
                    .title(context.getString(R.string.sync_filter_first_published_at_asc))
                    .value(SORTED_BY_VALUE_FIRST_PUBLISHED_AT + SORTED_BY_SUFFIX_ASCENDING)
                    .build()
            )
        }

        // Only own content gets modification and creation sorting. The lastModifiedAt descending
        // entry is the only sort option flagged as default, so for other repositories no option is
        // the default.
        if (isOwnContent) {
            sortedUiValues.add(
                FilterValue.builder()
                    .title(context.getString(R.string.sync_filter_last_modified_at_desc))
                    .value(SORTED_BY_VALUE_LAST_MODIFIED_AT + SORTED_BY_SUFFIX_DESCENDING)
                    .isDefault(true)
                    .build()
            )
            sortedUiValues.add(
                FilterValue.builder()
                    .title(context.getString(R.string.sync_filter_last_modified_at_asc))
                    .value(SORTED_BY_VALUE_LAST_MODIFIED_AT + SORTED_BY_SUFFIX_ASCENDING)
                    .build()
            )
            sortedUiValues.add(
                FilterValue.builder()
                    .title(context.getString(R.string.sync_filter_created_at_desc))
                    .value(SORTED_BY_VALUE_CREATED_AT + SORTED_BY_SUFFIX_DESCENDING)
                    .build()
            )
            sortedUiValues.add(
                FilterValue.builder()
                    .title(context.getString(R.string.sync_filter_created_at_asc))
                    .value(SORTED_BY_VALUE_CREATED_AT + SORTED_BY_SUFFIX_ASCENDING)
                    .build()
            )
        }

        // Ranking and rating are excluded for tracks, images and conditions. Any other type needs
        // publishing to be allowed, except PURCHASES and MY_MAP, which get them regardless.
        if (query.type != Repository.Type.TRACKS &&
            query.type != Repository.Type.FOREIGN_TRACKS &&
            query.type != Repository.Type.IMAGES &&
            query.type != Repository.Type.CONDITIONS &&
            query.type != Repository.Type.FOREIGN_CONDITIONS &&
            (isAllowedPublishing || query.type == Repository.Type.PURCHASES || query.type == Repository.Type.MY_MAP)
        ) {
            sortedUiValues.add(
                FilterValue.builder()
                    .title(context.getString(R.string.sync_filter_ranking_desc))
                    .value(SORTED_BY_VALUE_RANKING + SORTED_BY_SUFFIX_DESCENDING)
                    .build()
            )
            sortedUiValues.add(
                FilterValue.builder()
                    .title(context.getString(R.string.sync_filter_ranking_asc))
                    .value(SORTED_BY_VALUE_RANKING + SORTED_BY_SUFFIX_ASCENDING)
                    .build()
            )
            sortedUiValues.add(
                FilterValue.builder()
                    .title(context.getString(R.string.sync_filter_rating_desc))
                    .value(SORTED_BY_VALUE_RATING + SORTED_BY_SUFFIX_DESCENDING)
                    .build()
            )
            sortedUiValues.add(
                FilterValue.builder()
                    .title(context.getString(R.string.sync_filter_rating_asc))
                    .value(SORTED_BY_VALUE_RATING + SORTED_BY_SUFFIX_ASCENDING)
                    .build()
            )
        }

        // A SINGLE_VALUE filter under a single-select group, so one sort value is chosen at a
        // time.
        return FilterSetting.builder()
            .name(FILTER_SETTING_NAME_SORTED_BY)
            .filter(
                Filter.builder()
                    .type(Parameter.Type.SINGLE_VALUE)
                    .build()
            )
            .ui(
                FilterUI.builder()
                    .values(sortedUiValues)
                    .type(FilterUI.Type.SELECT)
                    .group(
                        FilterUIGroup.builder()
                            .title(context.getString(R.string.sync_filter_sorted_by_group_title))
                            .name(UI_GROUP_NAME_SORTED_BY)
                            .type(FilterUIGroup.Type.SINGLE_SELECT)
                            .build()
                    )
                    .build()
            )
            .build()
    }

    /**
     * Builds the workflow filter with three options: all states (the default), published only, and
     * every other state at once. Returns null when allowsPublishing is false, and
     * createFilterSettings passes that null through unchanged.
     */
    @JvmStatic
    fun createWorkflowStatesFilterSetting(
        context: Context,
        query: RepositoryQuery
    ): FilterSetting? {
        if (!allowsPublishing(context, query)) {
            return null
        }

        // Codes come out in enum declaration order, and each state not in the table adds a "0".
        val allPossibleWorkflowStates = WorkflowState.values().map { workflowState ->
            convertWorkflowStateToBackendFilterValue(workflowState)
        }
        // Drops only PUBLISHED's code "1". For example, with the seven listed states plus NEW, the
        // remaining codes are "2", "5", "6", "3", "4", "7" and "0", in declaration order.
        val nonPublishedWorkflowStates = allPossibleWorkflowStates
            .filterNot { workflowStateBackendFilterValue ->
                workflowStateBackendFilterValue == convertWorkflowStateToBackendFilterValue(
                    WorkflowState.PUBLISHED
                )
            }

        val workflowUiValues = mutableListOf<FilterValue>()
        workflowUiValues.add(
            FilterValue.builder()
                .title(context.getString(R.string.sync_filter_all_states))
                .isDefault(true)
                .value("")
                .build()
        )
        workflowUiValues.add(
            FilterValue.builder()
                .title(context.getString(R.string.sync_filter_published_state))
                .value(
                    convertWorkflowStateToBackendFilterValue(WorkflowState.PUBLISHED)
                )
                .build()
        )
        // Comma-joins the remaining codes into one option value, which is why the filter is
        // MULTI_VALUE even though the group lets the user pick a single option.
        workflowUiValues.add(
            FilterValue.builder()
                .title(context.getString(R.string.sync_filter_non_published_states))
                .value(UriBuilder.joinTokens(",", nonPublishedWorkflowStates))
                .build()
        )

        return FilterSetting.builder()
            .name(FILTER_SETTING_NAME_WORKFLOW_STATES)
            .filter(
                Filter.builder()
                    .type(Parameter.Type.MULTI_VALUE)
                    .build()
            )
            .ui(
                FilterUI.builder()
                    .values(workflowUiValues)
                    .type(FilterUI.Type.SELECT)
                    .group(
                        FilterUIGroup.builder()
                            .title(context.getString(R.string.sync_filter_workflow_group_title))
                            .name(UI_GROUP_NAME_WORKFLOW)
                            .type(FilterUIGroup.Type.SINGLE_SELECT)
                            .build()
                    )
                    .build()
            )
            .build()
    }
}
