/*
 * Models a task snippet: an open or closed task attached to related content, with assignees, due
 * and inspection dates, and closing details. It has no own category, location or fallback title;
 * it takes them from the first element of forContentList, and it reports no community info or
 * primary region. Values are collected in a self-typed builder preset to TASK that Jackson also
 * deserializes into, and build() passes that builder to the constructor. newBuilder() reloads a
 * builder from a snippet, passing both lists through CollectionUtils.safeCopy just as the
 * constructor does.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * An Ooi Snippet subtype with all relevant meta data.
 */
@SuppressWarnings("ALL")
@JsonDeserialize(builder = TaskSnippet.Builder.class)
public class TaskSnippet extends Ooi {

    private final List<RelatedOoi> mForContentList;
    private final String mTeaserText;
    private final boolean mIsOpen;
    /**
     * Date values are kept as the raw strings given to the builder; nothing here parses or checks
     * them.
     */
    private final String mDateOfInspection;
    private final String mDueAt;
    private final List<UserSnippet> mAssignees;
    private final String mClosedAt;
    private final UserSnippet mClosedBy;

    public TaskSnippet(TaskBaseBuilder<?, ? extends TaskSnippet> builder) {
        super(builder);

        // Both lists pass through safeCopy, while the remaining fields are assigned from the
        // builder as-is.
        this.mForContentList = CollectionUtils.safeCopy(builder.mForContentList);
        this.mTeaserText = builder.mTeaserText;
        this.mIsOpen = builder.mIsOpen;
        this.mDateOfInspection = builder.mDateOfInspection;
        this.mDueAt = builder.mDueAt;
        this.mAssignees = CollectionUtils.safeCopy(builder.mAssignees);
        this.mClosedAt = builder.mClosedAt;
        this.mClosedBy = builder.mClosedBy;
    }

    //region Interface implementations

    @JsonIgnore
    @Override
    public Category getCategory() {
        RelatedOoi related = mForContentList != null && !mForContentList.isEmpty() ? mForContentList.get(0) : null;
        return related != null ? related.getCategory() : null;
    }

    @JsonIgnore
    @Override
    public ApiLocation getPoint() {
        RelatedOoi related = mForContentList != null && !mForContentList.isEmpty() ? mForContentList.get(0) : null;
        return related != null ? related.getPoint() : null;
    }

    @Override
    public String getTitle() {
        // A title set on the task itself wins. Only when it is null does the first related item's
        // title take its place; for example, with no own title and forContentList [r1], r1's title
        // is returned.
        String title = super.getTitle();
        if (title == null) {
            RelatedOoi related = mForContentList != null && !mForContentList.isEmpty() ? mForContentList.get(0) : null;
            if (related != null) {
                title = related.getTitle();
            }
        }

        return title;
    }

    @Override
    public boolean isValid() {
        // Each emptiness check comes before get(0), so a null or empty list yields false rather
        // than an exception. getTitle() here includes the fallback, so a task with no own title
        // passes when its first related item has one.
        return getId() != null &&
                getType() != null &&
                mForContentList != null &&
                !mForContentList.isEmpty() &&
                mForContentList.get(0) != null &&
                getTitle() != null;
    }

    //endregion Interface implementations

    //region Builder

    public static TaskBaseBuilder<?, ? extends TaskSnippet> builder() {
        return new Builder();
    }

    @Override
    public TaskBaseBuilder<?, ? extends TaskSnippet> newBuilder() {
        return new Builder(this);
    }

    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    public List<UserSnippet> getAssignees() {
        return mAssignees;
    }

    public String getClosedAt() {
        return mClosedAt;
    }

    public UserSnippet getClosedBy() {
        return mClosedBy;
    }

    @Override
    public CommunityInfo getCommunityInfo() {

        // Always null for tasks, whatever the base Ooi would supply.
        return null;
    }

    public String getDateOfInspection() {
        return mDateOfInspection;
    }

    public String getDueAt() {
        return mDueAt;
    }

    public List<RelatedOoi> getForContentList() {
        return mForContentList;
    }

    @Override
    public RelatedRegion getPrimaryRegion() {

        // Always null, so a task reports no primary region.
        return null;
    }

    public String getTeaserText() {
        return mTeaserText;
    }

    /**
     * Naming the property explicitly makes Jackson use the key isOpen; without it, an is-prefixed
     * getter would map to open.
     */
    @JsonProperty("isOpen")
    public boolean isOpen() {
        return mIsOpen;
    }

    public abstract static class TaskBaseBuilder<T extends TaskBaseBuilder<T, V>, V extends TaskSnippet> extends Ooi.OoiBaseBuilder<T, V> {

        private List<RelatedOoi> mForContentList;
        private String mTeaserText;
        /**
         * A primitive, so when the JSON has no isOpen key the task is built as not open (false).
         */
        private boolean mIsOpen;
        private String mDateOfInspection;
        private String mDueAt;
        private List<UserSnippet> mAssignees;
        private String mClosedAt;
        private UserSnippet mClosedBy;

        public TaskBaseBuilder() {
            // Builders from builder() and from Jackson both start typed as TASK.
            type(OoiType.TASK);
        }

        @JsonProperty("assignees")
        public T assignees(List<UserSnippet> assignees) {
            this.mAssignees = assignees;
            return self();
        }

        @JsonProperty("closedAt")
        public T closedAt(String closedAt) {
            this.mClosedAt = closedAt;
            return self();
        }

        @JsonProperty("closedBy")
        public T closedBy(UserSnippet closedBy) {
            this.mClosedBy = closedBy;
            return self();
        }

        @JsonProperty("dateOfInspection")
        public T dateOfInspection(String dateOfInspection) {
            this.mDateOfInspection = dateOfInspection;
            return self();
        }

        @JsonProperty("dueAt")
        public T dueAt(String dueAt) {
            this.mDueAt = dueAt;
            return self();
        }

        @JsonProperty("forContentList")
        public T forContentList(List<RelatedOoi> forContentList) {
            // Stores the reference as given; its first element later drives the task's category,
            // point, fallback title and validity.
            this.mForContentList = forContentList;
            return self();
        }

        @JsonProperty("isOpen")
        public T isOpen(boolean isOpen) {
            this.mIsOpen = isOpen;
            return self();
        }

        @JsonProperty("teaserText")
        public T teaserText(String teaserText) {
            this.mTeaserText = teaserText;
            return self();
        }

        public TaskBaseBuilder(TaskSnippet task) {
            super(task);

            // Both lists pass through safeCopy, matching the constructor, while the dates, flags,
            // text and closedBy user are carried over by plain assignment.
            this.mForContentList = CollectionUtils.safeCopy(task.mForContentList);
            this.mTeaserText = task.mTeaserText;
            this.mIsOpen = task.mIsOpen;
            this.mDateOfInspection = task.mDateOfInspection;
            this.mDueAt = task.mDueAt;
            this.mAssignees = CollectionUtils.safeCopy(task.mAssignees);
            this.mClosedAt = task.mClosedAt;
            this.mClosedBy = task.mClosedBy;
        }

    }

    public static final class Builder extends TaskBaseBuilder<Builder, TaskSnippet> {

        public Builder() {
        }

        public Builder(TaskSnippet task) {
            super(task);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public TaskSnippet build() {
            return new TaskSnippet(this);
        }

    }

    //endregion Builder

}
