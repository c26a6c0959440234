/*
 * Reads a response body into a list of values of one element type, which Jackson supplies through
 * the contextual deserializer. createContextual records the first type argument of the target
 * type, and deserialize converts each JSON element to that type. The values are stored through
 * CollectionUtils.safeCopy and returned by get.
 */
package com.zendelix.sdk.objects;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;
import com.zendelix.sdk.api.ApiResponse;
import com.zendelix.sdk.utils.CollectionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A response body holding values of type {@code T}: an answer type ({@link ApiResponse}) is read
 * from the whole body; other values from the body's "contents" when it has them, else from the
 * body itself, one value or an array.
 */
@JsonDeserialize(using = Response.Deserializer.class)
public class Response<T> implements ApiResponse<T> {

    private final List<T> mItems;

    public Response(List<T> items) {
        mItems = CollectionUtils.safeCopy(items);
    }

    @Override
    public List<T> get() {
        return mItems;
    }

    static class Deserializer extends JsonDeserializer<Response<?>> implements ContextualDeserializer {

        private final JavaType mValueType;

        /**
         * deserialize reads mValueType, so deserializing is done by the instance createContextual
         * returns, not by this one.
         */
        Deserializer() {
            this(null);
        }

        private Deserializer(JavaType valueType) {
            mValueType = valueType;
        }

        @Override
        public JsonDeserializer<?> createContextual(DeserializationContext context, BeanProperty property) {
            // For a target such as Response<Foo>, containedTypeOrUnknown(0) yields Foo, or an
            // unknown type when there is no argument.
            JavaType type = context.getContextualType() != null ? context.getContextualType() : property.getType();
            return new Deserializer(type.containedTypeOrUnknown(0));
        }

        @Override
        public Response<?> deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            JsonNode node = parser.readValueAsTree();
            // Answer types such as AuthenticateResponse read the full body, so "contents" is
            // unwrapped only for other types and only when it is an array.
            if (!ApiResponse.class.isAssignableFrom(mValueType.getRawClass()) && node.path("contents").isArray()) {
                node = node.get("contents");
            }
            List<Object> items = new ArrayList<>();
            // A single value is wrapped so that one loop covers both shapes; values that convert
            // to null are dropped.
            for (JsonNode value : node.isArray() ? node : List.of(node)) {
                Object item = context.readTreeAsValue(value, mValueType);
                if (item != null) {
                    items.add(item);
                }
            }
            return new Response<>(items);
        }
    }
}
