package org.jalrenor.common;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Reads, merges and compares documents with the given {@link ObjectMapper} (and so in its format).
 * Parsing failures are thrown as {@link JsonSensitiveDataException}, so no value of the document is exposed.
 */
public abstract class MapperUtilsBase {

    private final ObjectMapper objectMapper;

    protected MapperUtilsBase(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public <T> T readValue(String content, Class<T> type) {
        try {
            return objectMapper.readValue(content, type);
        } catch (JsonProcessingException e) {
            throw new JsonSensitiveDataException(e);
        }
    }

    /**
     * Lays the additional document over the original one: maps are merged key by key, any other value
     * (including a list) replaces the original one, and a key set to null is removed.
     *
     * @return the merged document
     */
    public String merge(String original, String additional) {
        try {
            return objectMapper.writeValueAsString(merge(readTree(original), readTree(additional)));
        } catch (JsonProcessingException e) {
            throw new JsonSensitiveDataException(e);
        }
    }

    /**
     * @return true when both documents hold the same content, regardless of the order of the keys.
     * A document which cannot be parsed is not equal to any other.
     */
    public boolean isEqual(String first, String second) {
        try {
            return readTree(first).equals(readTree(second));
        } catch (JsonSensitiveDataException e) {
            return false;
        }
    }

    private JsonNode readTree(String content) {
        try {
            return objectMapper.readTree(content);
        } catch (JsonProcessingException e) {
            throw new JsonSensitiveDataException(e);
        }
    }

    private static JsonNode merge(JsonNode original, JsonNode additional) {
        if (!(original instanceof ObjectNode merged) || !additional.isObject()) {
            return additional;
        }
        additional.fields().forEachRemaining(field -> {
            if (field.getValue().isNull()) {
                merged.remove(field.getKey());
            } else {
                merged.set(field.getKey(), merge(merged.get(field.getKey()), field.getValue()));
            }
        });
        return merged;
    }
}
