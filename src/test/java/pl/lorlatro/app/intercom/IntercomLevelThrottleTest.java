/*
 * Checks the timing rule of IntercomLevelThrottle.shouldEmit, including reset and an interval
 * below 1 ms.
 */
package pl.lorlatro.app.intercom;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntercomLevelThrottleTest {
    @Test
    public void levelsPassAtMostOncePerIntervalCountedFromTheLastOneLetThrough() {
        IntercomLevelThrottle throttle = new IntercomLevelThrottle(80L);
        // Trace with 80 ms: 1000 passes, 1050 is 50 ms on (blocked), 1080 is 80 ms on (passes),
        // 1159 is 79 ms after 1080 (blocked), 1160 passes.
        assertEquals("YnYnY", passed(throttle, 1_000, 1_050, 1_080, 1_159, 1_160));
        throttle.reset();
        // After reset, 1161 passes although it is only 1 ms after the last level let through.
        assertEquals("Y", passed(throttle, 1_161));
        // An interval below 1 ms still lets only one level through per millisecond.
        assertEquals("YnY", passed(new IntercomLevelThrottle(0L), 5, 5, 6));
    }

    private static String passed(IntercomLevelThrottle throttle, long... times) {
        StringBuilder passed = new StringBuilder();
        for (long now : times) passed.append(throttle.shouldEmit(now) ? 'Y' : 'n');
        return passed.toString();
    }
}
