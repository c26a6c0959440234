/*
 * Carries a single country id for a user edit and maps it to and from the nested JSON path
 * contact, address, country. Both directions are custom. The Serializer writes the tree from
 * createData, and the Deserializer reads a tree and rebuilds the instance through fromData and the
 * builder. The builder accepts either a raw id or an IdObject whose id is taken, and isValid is
 * true only once an id is present.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;

import java.io.IOException;

/**
 * Data class for editing a user.
 */
@JsonDeserialize(using = UserClientEdit.Deserializer.class)
@JsonSerialize(using = UserClientEdit.Serializer.class)
public class UserClientEdit implements Validatable {

  private final String mCountryId;

  /**
   * @return The {@link UserClientEdit} builder
   */
  public static UserClientEdit.Builder builder() {
    return new Builder();
  }

  /**
   * Nests the id three levels deep, so a countryId "x" becomes
   * {"contact":{"address":{"country":"x"}}}, and a null id gives {}.
   */
  private ObjectNode createData() {
    ObjectNode data = ObjectMappers.getSharedMapper().createObjectNode();

    if (mCountryId != null) {
      data.putObject("contact")
          .putObject("address")
          .put("country", mCountryId);
    }

    return data;
  }

  /**
   * Returns null for a root that is not an object, such as an array or scalar. An object that
   * lacks the nested country still yields an instance, but its isValid is false.
   */
  private static UserClientEdit fromData(JsonNode rootNode) {
    if (rootNode.isObject()) {
      final Builder builder = builder();

      // path() yields a missing node rather than null at each level, so an absent contact or
      // address never throws here.
      final JsonNode countryIdNode = rootNode.path("contact").path("address").path("country");
      // Non-text values, for example a numeric country, are ignored and leave the id null.
      if (!countryIdNode.isMissingNode() && countryIdNode.isTextual()) {
        builder.countryId(countryIdNode.textValue());
      }

      return builder.build();
    }

    return null;
  }

  private UserClientEdit(Builder builder) {
    mCountryId = builder.mCountryId;
  }

  /**
   * This method returns {@code true} if the {@link UserClientEdit} instance
   * is valid (has any relevant data), otherwise {@code false}
   */
  @Override
  public boolean isValid() {
    return mCountryId != null;
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static class Deserializer extends StdDeserializer<UserClientEdit> {

    public Deserializer() {
      super(UserClientEdit.class);
    }

    @Override
    public UserClientEdit deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
        throws IOException {
      // Reads the whole value into a tree first so that fromData can walk it by path.
      final JsonNode rootNode = jsonParser.getCodec().readTree(jsonParser);
      return fromData(rootNode);
    }
  }

  public static class Serializer extends StdSerializer<UserClientEdit> {

    public Serializer() {
      super(UserClientEdit.class);
    }

    @Override
    public void serialize(UserClientEdit userEdit, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
        throws IOException {
      jsonGenerator.writeObject(userEdit.createData());
    }
  }

  @SuppressWarnings("UnusedDeclaration")
  public static final class Builder {

    private String mCountryId;

    public Builder() {
    }

    /**
     * Initializes the builder with the values of an existing instance.
     *
     * @param userEdit the container
     */
    public Builder(UserClientEdit userEdit) {
      mCountryId = userEdit.mCountryId;
    }

    public UserClientEdit build() {
      return new UserClientEdit(this);
    }

    public Builder country(IdObject country) {
      // A null country clears any id set earlier, in the same way countryId(null) does.
      mCountryId = country != null ? country.getId() : null;
      return this;
    }

    public Builder countryId(String countryId) {
      this.mCountryId = countryId;
      return this;
    }
  }
}
