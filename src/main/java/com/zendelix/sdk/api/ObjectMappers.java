/*
 * Builds two mappers once, when the class loads, and every caller shares them. The plain one also
 * reads unknown enum names as null; the validating one is a copy of it carrying a module with
 * ValidatingModifier. While Jackson builds its deserializers, the modifier wraps each one for a
 * Validatable bean, and each collection deserializer whose element type is Validatable, in a
 * ValidatingDeserializer. At read time that wrapper lets the original deserializer do the work and
 * then filters its result.
 */
package com.zendelix.sdk.api;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.deser.std.DelegatingDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.zendelix.sdk.objects.Validatable;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

/**
 * The SDK's shared Jackson mappers. Unknown properties are not an error. The validating mapper
 * reads a {@link Validatable} that fails isValid() as null and leaves such elements out of
 * collections.
 */
public final class ObjectMappers {

    private static final ObjectMapper sSharedMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);
    /**
     * copy() is taken before the module is registered, so the plain mapper stays without
     * validation; registerModule on the shared mapper itself would change it for every caller.
     */
    private static final ObjectMapper sSharedValidatingMapper = sSharedMapper.copy()
            .registerModule(new SimpleModule("validating").setDeserializerModifier(new ValidatingModifier()));

    private ObjectMappers() {
    }

    public static ObjectMapper getSharedMapper() {
        return sSharedMapper;
    }

    public static ObjectMapper getSharedValidatingMapper() {
        return sSharedValidatingMapper;
    }

    private static class ValidatingModifier extends BeanDeserializerModifier {

        @Override
        public JsonDeserializer<?> modifyDeserializer(DeserializationConfig config, BeanDescription beanDesc, JsonDeserializer<?> deserializer) {
            return Validatable.class.isAssignableFrom(beanDesc.getBeanClass()) ? new ValidatingDeserializer(deserializer) : deserializer;
        }

        @Override
        public JsonDeserializer<?> modifyCollectionDeserializer(DeserializationConfig config, CollectionType type, BeanDescription beanDesc, JsonDeserializer<?> deserializer) {
            // This chooses by element type, so after such a collection is built, its null elements
            // are removed, including those the element wrapper produced for invalid items.
            return Validatable.class.isAssignableFrom(type.getContentType().getRawClass()) ? new ValidatingDeserializer(deserializer) : deserializer;
        }
    }

    private static class ValidatingDeserializer extends DelegatingDeserializer {

        ValidatingDeserializer(JsonDeserializer<?> delegate) {
            super(delegate);
        }

        /**
         * Jackson calls this when it replaces the delegate with a contextual one; returning a
         * ValidatingDeserializer keeps the validation on that copy instead of falling back to the
         * bare delegate.
         */
        @Override
        protected JsonDeserializer<?> newDelegatingInstance(JsonDeserializer<?> newDelegatee) {
            return new ValidatingDeserializer(newDelegatee);
        }

        @Override
        public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            return validated(super.deserialize(p, ctxt));
        }

        @Override
        public Object deserializeWithType(JsonParser p, DeserializationContext ctxt, TypeDeserializer typeDeserializer) throws IOException {
            return validated(super.deserializeWithType(p, ctxt, typeDeserializer));
        }

        private static Object validated(Object value) {
            if (value instanceof Validatable && !((Validatable) value).isValid()) {
                return null;
            }
            // removeAll with a singleton null deletes every null element, e.g. [a, null, b]
            // becomes [a, b].
            if (value instanceof Collection) {
                ((Collection<?>) value).removeAll(Collections.singleton(null));
            }
            return value;
        }
    }
}
