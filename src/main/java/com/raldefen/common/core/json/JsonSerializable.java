package com.raldefen.common.core.json;

/**
 * Marks a class whose instances are written to and read from JSON with {@link JsonMapper}.
 */
public interface JsonSerializable {
}
