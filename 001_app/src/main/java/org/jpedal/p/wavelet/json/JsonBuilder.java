/*
 * Builds one flat JSON object as text: the constructor opens it, each put call appends a
 * comma-separated key and value, and toString closes it.
 */
package org.jpedal.p.wavelet.json;

public final class JsonBuilder {

    private final StringBuilder json = new StringBuilder();
    private boolean closed;

    public JsonBuilder() {
        this.json.append('{');
    }

    private void appendKey(String name) {
        // A length above 1 means an entry already follows the opening brace, so a separator is
        // needed.
        if (this.json.length() > 1) {
            this.json.append(',');
        }
        this.json.append('\"').append(name).append('\"').append(':');
    }

    public final JsonBuilder putString(String key, String value) {
        this.appendKey(key);
        // A null value is written as the escaped form of an empty string.
        this.json.append(JsonEscaper.escape(value != null ? value : ""));
        return this;
    }

    public final JsonBuilder putInt(String key, int value) {
        this.appendKey(key);
        this.json.append(value);
        return this;
    }

    public final JsonBuilder putBoolean(String key, boolean value) {
        this.appendKey(key);
        this.json.append(value);
        return this;
    }

    @Override
    public final String toString() {
        // The closing brace is added only on the first call, so later calls do not add another.
        if (!this.closed) {
            this.json.append('}');
            this.closed = true;
        }
        return this.json.toString();
    }
}
