/*
 * Pins the text rules of TimeFormatter and DateParser as plain unit tests under Robolectric.
 * formatTime takes milliseconds and formatDuration seconds; assertParsed compares DateParser's
 * result with an ISO instant in epoch milliseconds.
 */
package com.melrolio.HCSBBibleFreeApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.Instant;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules under the screens: TimeFormatter's times and DateParser's feed dates. */
@RunWith(RobolectricTestRunner.class)
public class FormattingTest {

    @Test
    public void formatTimeSwitchesToHoursAtOneHourAndDurationIsInSeconds() {
        // A negative time shows as 0:00; 3,599,999 ms is 1 ms short of an hour and stays m:ss,
        // 3,600,000 switches to h:mm:ss, and 3661 s is 1 h 1 min 1 s.
        assertEquals("0:00", TimeFormatter.formatTime(-5000));
        assertEquals("59:59", TimeFormatter.formatTime(3_599_999));
        assertEquals("1:00:00", TimeFormatter.formatTime(3_600_000));
        assertEquals("1:01:01", TimeFormatter.formatDuration(3661));
    }

    private static void assertParsed(String expectedUtc, String text) {
        assertEquals(text, Instant.parse(expectedUtc).toEpochMilli(), DateParser.parse(text).getTime());
    }

    @Test
    public void parsesRssDates() {
        assertParsed("2024-12-16T06:00:00Z", "Mon, 16 Dec 2024 06:00:00 +0000");
        assertParsed("2024-12-16T06:00:00Z", " Mon, 16 Dec 2024 06:00:00 GMT ");
        // Seconds may be left out and the offset is applied: 06:00 at -0500 is 11:00 UTC, and
        // 07:00 at +0100 with no weekday is 06:00 UTC; surrounding spaces are trimmed.
        assertParsed("2024-12-16T11:00:00Z", "Mon, 16 Dec 2024 06:00 -0500");
        assertParsed("2024-12-02T06:00:00Z", "2 Dec 2024 07:00:00 +0100");
    }

    @Test
    public void unparsableDatesGiveNull() {
        assertNull(DateParser.parse(null));
        assertNull(DateParser.parse("  "));
        assertNull(DateParser.parse("yesterday"));
        // Text after a valid date makes the whole string unparsable.
        assertNull(DateParser.parse("Mon, 16 Dec 2024 06:00:00 GMT and more"));
    }
}
