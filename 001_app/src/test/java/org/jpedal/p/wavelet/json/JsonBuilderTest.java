package org.jpedal.p.wavelet.json;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class JsonBuilderTest {

    @Test
    void stringValuesAreQuotedAndEscaped() {
        final String json = new JsonBuilder().putString("text", "a\"b\\c\n\u0001").putInt("n", 3).putString("none", null).toString();
        assertEquals("{\"text\":\"a\\\"b\\\\c\\n\\u0001\",\"n\":3,\"none\":\"\"}", json);
    }
}
