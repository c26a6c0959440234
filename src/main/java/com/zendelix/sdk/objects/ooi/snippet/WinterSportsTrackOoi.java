/*
 * Provides the abstract base for winter sports track snippets, holding an open state, length,
 * number and bounding box. Concrete subclasses supply newBuilder and builders that extend
 * WintersportsTrackOoiBaseBuilder, whose fields this constructor reads. That base builder sets no
 * type, so the type must come from a subclass builder.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.OpenState;

abstract public class WinterSportsTrackOoi extends Ooi implements WinterSportsTrackOoiSnippet {

    private final OpenState mOpenState;
    private final int mLength;
    private final String mNumber;
    private final BoundingBox mBbox;

    public WinterSportsTrackOoi(WintersportsTrackOoiBaseBuilder<?, ? extends WinterSportsTrackOoi> builder) {
        super(builder);

        // A null open state is replaced with OpenState.UNKNOWN, so getOpenState never returns
        // null.
        mOpenState = builder.mOpenState != null ? builder.mOpenState : OpenState.UNKNOWN;
        // An int length that was never set stays 0, which getLength documents as meaning unknown.
        mLength = builder.mLength;
        mNumber = builder.mNumber;
        mBbox = builder.mBbox;
    }

    @Override
    abstract public WintersportsTrackOoiBaseBuilder<?, ? extends WinterSportsTrackOoi> newBuilder();

    @Override
    public BoundingBox getBbox() {
        return mBbox;
    }

    /**
     * @return The length or 0 if unknown
     */
    @Override
    public int getLength() {
        return mLength;
    }

    /**
     * @return The number
     */
    @Override
    public String getNumber() {
        return mNumber;
    }

    @Override
    public OpenState getOpenState() {
        return mOpenState;
    }

    /**
     * @see OoiSnippet#isValid()
     */
    @Override
    public boolean isValid() {
        return getId() != null && getTitle() != null && getType() != null;
    }

    /**
     * @see OoiSnippet#apply(OoiSnippetAction)
     */
    @Override
    public void apply(OoiSnippetAction action) {
        // The action receives this typed as WinterSportsTrackOoi, so a subclass that needs its own
        // handle overload overrides apply.
        action.handle(this);
    }

    public abstract static class WintersportsTrackOoiBaseBuilder<T extends WintersportsTrackOoiBaseBuilder<T, V>, V extends WinterSportsTrackOoi>
            extends OoiBaseBuilder<T, V> {

        private OpenState mOpenState;
        private int mLength;
        private String mNumber;
        private BoundingBox mBbox;

        /**
         * No type is assigned here. The subclass builder constructors call type(...) for that.
         */
        public WintersportsTrackOoiBaseBuilder() {}

        public WintersportsTrackOoiBaseBuilder(WinterSportsTrackOoi object) {
            super(object);

            // Copies the already resolved open state, so it is UNKNOWN rather than null when none
            // was given originally.
            mOpenState = object.mOpenState;
            mLength = object.mLength;
            mNumber = object.mNumber;
            mBbox = object.mBbox;
        }

        /**
         * @see WinterSportsTrackOoi#getBbox()
         */
        @JsonProperty("bbox")
        public T bbox(BoundingBox bbox) {
            mBbox = bbox;
            return self();
        }

        /**
         * @see WinterSportsTrackOoi#getLength()
         */
        @JsonProperty("length")
        public T length(int length) {
            // Any int is accepted without a range check. Passing 0 marks the length as unknown.
            mLength = length;
            return self();
        }

        /**
         * @see WinterSportsTrackOoi#getNumber()
         */
        @JsonProperty("number")
        public T number(String number) {
            mNumber = number;
            return self();
        }

        /**
         * @see WinterSportsTrackOoi#getOpenState()
         */
        @JsonProperty("openState")
        public T openState(OpenState openState) {
            mOpenState = openState;
            return self();
        }
    }
}
