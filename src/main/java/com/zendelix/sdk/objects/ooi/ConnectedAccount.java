/*
 * Describes an external account entry shown to the user: a title, a description, a primary image,
 * a connection flag, a button URL, a consent attribute name and a help key, layered on IdObject.
 * Builder extends BaseBuilder, and both the copy constructor and the private constructor call
 * super first, so IdObject's part travels with the fields declared here. Jackson deserializes
 * through Builder. newBuilder() overrides the base one so it returns this concrete Builder, and
 * build() is overridden the same way to produce a ConnectedAccount.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

@JsonDeserialize(builder = ConnectedAccount.Builder.class)
public class ConnectedAccount extends IdObject {

    /**
     * The type parameters tie BaseBuilder to this builder class and to ConnectedAccount as its
     * product.
     */
    public static final class Builder extends BaseBuilder<ConnectedAccount.Builder, ConnectedAccount> {
        private String mTitle;
        private String mDescription;
        private IdObject mPrimaryImage;
        /**
         * Primitive, defaulting to false when isConnected() is never called or the JSON omits the
         * property.
         */
        private boolean mIsConnected;
        private String mButtonUrl;
        private String mConsentAttributesName;
        private String mHelpKey;

        public Builder() {}

        public Builder(ConnectedAccount connectedAccount) {
            // Java requires the super call first; it gives the source instance to BaseBuilder
            // before this class copies its own fields.
            super(connectedAccount);
            this.mTitle = connectedAccount.mTitle;
            this.mDescription = connectedAccount.mDescription;
            // The image object is shared by reference between the source instance and this
            // builder, not rebuilt.
            this.mPrimaryImage = connectedAccount.mPrimaryImage;
            this.mIsConnected = connectedAccount.mIsConnected;
            this.mButtonUrl = connectedAccount.mButtonUrl;
            this.mConsentAttributesName = connectedAccount.mConsentAttributesName;
            this.mHelpKey = connectedAccount.mHelpKey;
        }

        @Override
        public ConnectedAccount build() {
            return new ConnectedAccount(this);
        }

        @JsonProperty("buttonUrl")
        public ConnectedAccount.Builder buttonUrl(String buttonUrl) {
            this.mButtonUrl = buttonUrl;
            return this;
        }

        @JsonProperty("consentAttributesName")
        public ConnectedAccount.Builder consentAttributesName(String consentAttributesName) {
            this.mConsentAttributesName = consentAttributesName;
            return this;
        }

        @JsonProperty("description")
        public ConnectedAccount.Builder description(String description) {
            this.mDescription = description;
            return this;
        }

        @JsonProperty("helpKey")
        public ConnectedAccount.Builder helpKey(String helpKey) {
            this.mHelpKey = helpKey;
            return this;
        }

        /**
         * Takes a Boolean but stores into a primitive. A null argument, such as a JSON null,
         * is stored as false.
         */
        @JsonProperty("isConnected")
        public ConnectedAccount.Builder isConnected(Boolean isConnected) {
            this.mIsConnected = Boolean.TRUE.equals(isConnected);
            return this;
        }

        @JsonProperty("primaryImage")
        public ConnectedAccount.Builder primaryImage(IdObject primaryImage) {
            this.mPrimaryImage = primaryImage;
            return this;
        }

        @Override
        public ConnectedAccount.Builder self() {
            return this;
        }

        @JsonProperty("title")
        public ConnectedAccount.Builder title(String title) {
            this.mTitle = title;
            return this;
        }
    }

    private final String mTitle;
    private final String mDescription;
    private final IdObject mPrimaryImage;
    private final boolean mIsConnected;
    private final String mButtonUrl;
    private final String mConsentAttributesName;
    private final String mHelpKey;

    private ConnectedAccount(ConnectedAccount.Builder builder) {
        // Passes the builder to IdObject's constructor before the fields declared here are set.
        super(builder);
        this.mTitle = builder.mTitle;
        this.mDescription = builder.mDescription;
        this.mPrimaryImage = builder.mPrimaryImage;
        this.mIsConnected = builder.mIsConnected;
        this.mButtonUrl = builder.mButtonUrl;
        this.mConsentAttributesName = builder.mConsentAttributesName;
        this.mHelpKey = builder.mHelpKey;
    }

    @Override
    public ConnectedAccount.Builder newBuilder() {
        return new ConnectedAccount.Builder(this);
    }

    /**
     * Gives an empty builder. Every field is null or false until set.
     */
    public static ConnectedAccount.Builder builder() {
        return new ConnectedAccount.Builder();
    }

    public String getButtonUrl() {
        return mButtonUrl;
    }

    public String getConsentAttributesName() {
        return mConsentAttributesName;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getHelpKey() {
        return mHelpKey;
    }

    /**
     * Jackson turns getIsConnected into the property "isConnected", the same key the Builder
     * setter reads, so output round-trips. A boolean getter named isConnected() would instead be
     * written as "connected".
     */
    public boolean getIsConnected() {
        return mIsConnected;
    }

    public IdObject getPrimaryImage() {
        return mPrimaryImage;
    }

    public String getTitle() {
        return mTitle;
    }

}
