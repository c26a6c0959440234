package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.HashMap;
import java.util.Map;

/**
 * A wrapper that allows access to the 'id' property of an serialized object.
 *
 */
@JsonDeserialize(builder = IdObject.Builder.class)
public class IdObject implements Identifiable, Validatable {

    /**
     * READ_ONLY means the id is written out on serialisation, while incoming id values reach the
     * object through the builder's id setter.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY, value = "id")
    private final String mId;
    private final Map<String, Object> mAdditionalFields;

    public IdObject(BaseBuilder<?, ? extends IdObject> builder) {
        mId = builder.mId;

        // An empty map is stored as null, so getAdditionalFields answers with a fresh map.
        if (builder.mAdditionalFields == null || builder.mAdditionalFields.isEmpty()) {
            mAdditionalFields = null;
        } else {
            mAdditionalFields = new HashMap<>(builder.mAdditionalFields);
        }
    }

    @Override
    @JsonIgnore
    public String getId() {
        // A String under localId among the extra fields overrides the raw id. A localId value of
        // any other type is ignored.
        Object localId = get("localId");
        if (localId instanceof String) {
            return (String) localId;
        }

        return mId;
    }

    @Override
    public boolean isValid() {
        return getId() != null;
    }

    /**
     * Returns an object from the underlying (raw) json structure. The given key is used as-is, no conversion will be done.
     * The same properties can be accessed by using corresponding getXXX methods (e.g. {@link #getId()}).
     *
     * @param key The <em>json</em> key of the object to retrieve (before deserialisation - case sensitive)
     * @return the object, or {@code null} if no such key exists.
     */
    public Object get(String key) {
        // The key id returns the raw id, bypassing the localId override that getId applies.
        if (key != null && key.equals("id")) {
            return mId;
        }

        return getAdditionalFields().get(key);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        IdObject other = (IdObject) obj;

        String thisId = getId();
        String otherId = other.getId();

        // Example: A has id 5; B has id 5 and localId x. A.equals(B) matches on B's raw id.
        // B.equals(A) matches B's raw id against A's effective id. Both are true.
        if (thisId != null) {
            if (thisId.equals(mId)) {
                return thisId.equals(otherId) || thisId.equals(other.mId);
            }
            return thisId.equals(otherId) || (mId != null && mId.equals(otherId));
        } else {
            return otherId == null;
        }
    }

    @Override
    public int hashCode() {
        // equals can match a raw id against an effective id, and chains of such matches can join
        // any two ids, so every object with an id hashes alike.
        String id = getId();
        return id != null ? 1 : 0;
    }

    public static BaseBuilder<?, ? extends IdObject> builder() {
        return new Builder();
    }

    public BaseBuilder<?, ? extends IdObject> newBuilder() {
        return new Builder(this);
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalFields() {
        // With no stored fields, each call returns a new empty map and writes to it are lost.
        // Otherwise the object's own map is returned, and writes to it change the object.
        return mAdditionalFields == null ? new HashMap<>() : mAdditionalFields;
    }

    public abstract static class BaseBuilder<T extends BaseBuilder<T, V>, V> {

        public String mId;
        public Map<String, Object> mAdditionalFields;

        public BaseBuilder() {
            // Empty constructor
        }

        public BaseBuilder(IdObject object) {
            mId = object.mId;

            if (object.mAdditionalFields == null || object.mAdditionalFields.isEmpty()) {
                mAdditionalFields = null;
            } else {
                mAdditionalFields = new HashMap<>(object.mAdditionalFields);
            }
        }

        public abstract V build();

        @JsonProperty("id")
        public T id(String id) {
            mId = id;
            return self();
        }

        @JsonAnySetter
        public T set(String key, Object value) {
            if (mAdditionalFields == null) {
                mAdditionalFields = new HashMap<>();
            }

            // A null value removes the key instead of storing null. An emptied map becomes null on
            // build.
            if (value == null) {
                mAdditionalFields.remove(key);
            } else {
                mAdditionalFields.put(
                    key,
                    value);
            }

            return self();
        }

        /**
         * Subclasses return this, so inherited setters keep returning the subclass builder type.
         */
        public abstract T self();

    }

    public static class Builder extends BaseBuilder<Builder, IdObject> {

        public Builder() {
            super();
        }

        public Builder(IdObject object) {
            super(object);
        }

        @Override
        public IdObject build() {
            return new IdObject(this);
        }

        @Override
        public Builder self() {
            return this;
        }

    }
}
