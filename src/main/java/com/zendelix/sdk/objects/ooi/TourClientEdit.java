/*
 * Holds an optional Metrics value for a tour edit and writes it as a hand-built JSON object.
 * Reading JSON goes through the builder's "metrics" property. Writing goes through the nested
 * Serializer, which emits the tree from createData rather than the getters' bean layout. isValid
 * reports only whether metrics is set, so a built instance with no metrics is treated as having
 * nothing to send.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.Validatable;

import java.io.IOException;

/**
 * Data class for editing a tour.
 */
@JsonDeserialize(builder = TourClientEdit.Builder.class)
@JsonSerialize(using = TourClientEdit.Serializer.class)
public class TourClientEdit implements Validatable {

  private final Metrics mMetrics;

  /**
   * @return The {@link TourClientEdit} builder
   */
  public static TourClientEdit.Builder builder() {
    return new Builder();
  }

  /**
   * Builds the outgoing tree from the shared mapper and writes nothing outside "metrics". With
   * null metrics the result is an empty object.
   */
  private ObjectNode createData() {
    ObjectNode data = ObjectMappers.getSharedMapper().createObjectNode();

    if (mMetrics != null) {
      ObjectNode metricsNode = data.putObject("metrics");

      // A length that is zero or negative is left out instead of being sent, so length 0 with
      // nothing else set gives "metrics": {}.
      if (mMetrics.getLength() > 0) {
        metricsNode.put("length", mMetrics.getLength());
      }

      // The duration object is created only when minimal is positive, so a null duration or a
      // minimal of 0 writes no "duration" key at all.
      if (mMetrics.getDuration() != null && mMetrics.getDuration().getMinimal() > 0) {
        metricsNode
            .putObject("duration")
            .put("minimal", mMetrics.getDuration().getMinimal());
      }

      if (mMetrics.getElevation() != null) {
        ObjectNode elevationNode = metricsNode.putObject("elevation");

        // Once elevation exists, max and min altitude are written even when they are zero, while
        // ascent and descent are written only when they are positive.
        elevationNode.put("maxAltitude", mMetrics.getElevation().getMaxAltitude());
        elevationNode.put("minAltitude", mMetrics.getElevation().getMinAltitude());

        if (mMetrics.getElevation().getAscent() > 0) {
          elevationNode.put("ascent", mMetrics.getElevation().getAscent());
        }
        if (mMetrics.getElevation().getDescent() > 0) {
          elevationNode.put("descent", mMetrics.getElevation().getDescent());
        }
      }
    }

    return data;
  }

  private TourClientEdit(Builder builder) {
    mMetrics = builder.mMetrics;
  }

  /**
   * Metrics of a tour
   */
  public Metrics getMetrics() {
    return mMetrics;
  }

  /**
   * This method returns {@code true} if the {@link TourClientEdit} instance
   * is valid (has any relevant data), otherwise {@code false}
   */
  @Override
  public boolean isValid() {
    return mMetrics != null;
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static class Serializer extends StdSerializer<TourClientEdit> {

    public Serializer() {
      super(TourClientEdit.class);
    }

    @Override
    public void serialize(TourClientEdit tourEdit, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
        throws IOException {
      // Delegates to createData, so the wire format is the filtered tree that method builds.
      jsonGenerator.writeObject(tourEdit.createData());
    }
  }

  @SuppressWarnings("UnusedDeclaration")
  public static final class Builder {

    private Metrics mMetrics;

    public Builder() {
    }

    /**
     * Initializes the builder with the values of an existing instance.
     *
     * @param tourEdit the container
     */
    public Builder(TourClientEdit tourEdit) {
      // Shares the same Metrics reference as the source instance.
      mMetrics = tourEdit.mMetrics;
    }

    public TourClientEdit build() {
      return new TourClientEdit(this);
    }

    /**
     * Metrics of a tour
     */
    @JsonProperty("metrics")
    public Builder metrics(Metrics metrics) {
      this.mMetrics = metrics;
      return this;
    }
  }
}
