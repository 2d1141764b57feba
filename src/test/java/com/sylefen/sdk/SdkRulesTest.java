/*
 * Pins two SDK rules: how the server offset is computed and that Base64 output is padded.
 */
package com.sylefen.sdk;

import static org.junit.Assert.*;

import com.sylefen.sdk.json.ConfigurationHelper;
import com.sylefen.sdk.util.Base64Encoder;

import java.util.Base64;

import org.junit.Test;

public class SdkRulesTest {

    @Test
    public void theServerOffsetIsWhatTurnsLocalSecondsIntoTheServersClock() {
        // The numbers fit the first argument minus the second divided by 1000, remainder dropped:
        // 1100 − 1000 = 100 and 900 − 1000 = −100.
        assertEquals("100", new ConfigurationHelper().getOffsetAsString(1100, 1000999));
        assertEquals("-100", new ConfigurationHelper().getOffsetAsString(900, 1000999));
    }

    @Test
    public void base64IsPaddedToWholeQuads() {
        // Lengths 0 to 4 cover empty input and each remainder modulo 3, compared against
        // java.util.Base64.
        for (String text : new String[] {"", "a", "ab", "abc", "abcd"}) {
            assertEquals(Base64.getEncoder().encodeToString(text.getBytes()), new String(Base64Encoder.encode(text.getBytes())));
        }
    }
}
