/*
 * Detailed task model built through its nested Builder, which Jackson also uses to deserialize it.
 * Beyond the snippet fields it carries only images and texts. The overridden coordinates and
 * isWinter setters exist on the builder but discard their arguments and print a message to
 * standard error. Accordingly, getCoordinates() always returns null and isWinter() always returns
 * false. newBuilder() seeds a builder from an existing task, and asSnippet() converts it to the
 * snippet type.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Detailed OOI of a task
 */
@JsonDeserialize(builder = Task.Builder.class)
public class Task
        extends TaskSnippet
        implements OoiDetailed
{

    /**
     * Holds only images and texts; there is no field for coordinates or the winter flag, whose
     * getters return constants.
     */
    private final List<Image> mImages;

    private final Texts mTexts;

    private Task(Builder builder)
    {
        super(builder);
        // The image list goes through CollectionUtils.safeCopy, while texts are stored as given.
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
    }

    @Override
    public TaskSnippet asSnippet()
    {
        // Goes through the snippet builder's constructor that takes an existing object, so the
        // result has the TaskSnippet type.
        return new TaskSnippet.Builder(this).build();
    }

    /**
     * Returns a builder initialized with this object's values.
     */
    @Override
    public OoiDetailedBuilder newDetailedBuilder()
    {
        // Same builder as newBuilder(), returned as the generic detailed-builder interface.
        return newBuilder();
    }

    /**
     * Returns a builder initialized with this object's values.
     */
    @Override
    public Builder newBuilder()
    {
        return new Builder(this);
    }

    /**
     * Returns a new empty builder.
     */
    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Basic builder to create a {@link Task}.
     */
    public static final class Builder
        extends TaskBaseBuilder<Builder, Task>
        implements OoiDetailedBuilder<Builder, Task>
    {
        private List<Image> mImages;
        private Texts mTexts;

        /**
         * Instantiates a new builder.
         */
        public Builder()
        {
            type(OoiType.TASK);
            // A fresh builder always has the task type and an empty, non-null image list ready for
            // addImage.
            mImages = new ArrayList<>();
        }

        public Builder(Task other)
        {
            super(other);
            // Seeds only images and texts; the rest comes from the base builder through super.
            mImages = CollectionUtils.safeCopy(other.mImages);
            mTexts = other.mTexts;
        }

        @Override
        public Builder self()
        {
            return this;
        }

        @Override
        public Builder addImage(Image image)
        {
            // Delegates with the flag set to true; OoiUtils.addImage interprets it.
            return addImage(image, true);
        }

        @Override
        public Builder addImage(Image image, boolean isWebPropertyCaptchaSafe)
        {
            OoiUtils.addImage(mImages, image, isWebPropertyCaptchaSafe);

            return this;
        }

        /**
         * Instantiates a new {@link Task} object with all the values
         * set in this builder.
         *
         * @return the final object
         */
        @Override
        public Task build()
        {
            return new Task(this);
        }

        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(List<CoordinatesItem> coordinates)
        {
            // The list is discarded and a message is written to standard error, so JSON with a
            // coordinates field still deserializes without an exception.
            System.err.println("This type does not support the coordinates property");
            return this;
        }

        @Override
        @JsonProperty("images")
        public Builder images(List<Image> images)
        {
            mImages = images;
            return this;
        }

        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter)
        {
            // Ignored in the same way as coordinates; the built task reports false from isWinter()
            // whatever is passed here.
            System.err.println("This type does not support the isWinter property");
            return this;
        }

        @Override
        public Builder removeImage(Image image)
        {
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        @Override
        @JsonProperty("texts")
        public Builder texts(Texts texts)
        {
            mTexts = texts;
            return this;
        }

    }

    //<editor-fold desc="Model (generated)">
    // **************************************** Model ****************************************

    @Override
    public void apply(OoiDetailedAction action)
    {
        // Passes this with its concrete static type, so overload resolution in the action picks
        // the task handler.
        action.handle(this);
    }

    /**
     * Route points
     */
    @Override
    public List<CoordinatesItem> getCoordinates()
    {
        // Constant null for every task, because the builder never stores coordinates.
        return null;
    }

    /**
     * Images
     */
    @Override
    public List<Image> getImages()
    {
        return mImages;
    }

    /**
     * Texts
     */
    @Override
    public Texts getTexts()
    {
        return mTexts;
    }

    /**
     * Convenience get method for the winter flag
     */
    @JsonProperty("isWinter")
    @Override
    public boolean isWinter()
    {
        // Constant false; @JsonProperty makes the flag appear when the object is serialized.
        return false;
    }
    //</editor-fold>
}
