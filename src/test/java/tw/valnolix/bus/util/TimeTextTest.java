/*
 * Checks the thresholds in TimeText.format(seconds, status, flag). With status 0 the text depends
 * on the seconds: under 60, 60 to 179, and minutes from 180 up, with the wording also depending on
 * the flag. Negative seconds and statuses 1 to 4 give status texts instead.
 */
package tw.valnolix.bus.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeTextTest {
    @Test
    public void estimatesByTimeAndStatus() {
        assertEquals("進站中", TimeText.format(59, 0, false));
        assertEquals("即將進站", TimeText.format(60, 0, false));
        assertEquals("將到站", TimeText.format(179, 0, true));
        assertEquals("約 3 分", TimeText.format(180, 0, false));
        // 725 s is 12 min 5 s and shows as 12, so minutes are rounded down.
        assertEquals("12分", TimeText.format(725, 0, true));
        assertEquals("尚未發車", TimeText.format(-1, 0, false));
        assertEquals("尚未發車", TimeText.format(300, 1, false));
        assertEquals("不停靠", TimeText.format(300, 2, true));
        assertEquals("末班車已過", TimeText.format(0, 3, false));
        assertEquals("今日未營運", TimeText.format(0, 4, false));
    }
}
