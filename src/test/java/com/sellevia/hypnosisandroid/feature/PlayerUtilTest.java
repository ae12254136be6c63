/*
 * Checks PlayerUtil's conversions at their boundaries. Milliseconds become a timer string that
 * drops partial seconds and shows hours only after 59:59. A position becomes a truncated
 * percentage, and a percentage becomes milliseconds of whole seconds. A volume becomes bar
 * progress, and the percentage at which a fade-out starts is computed.
 */
package com.sellevia.hypnosisandroid.feature;

import static org.junit.Assert.assertEquals;

import com.sellevia.hypnosisandroid.feature.utils.PlayerUtil;

import org.junit.Test;

public class PlayerUtilTest extends AppTestBase {

    @Test
    public void conversionsAtTheirEdges() {
        assertEquals("0:00", PlayerUtil.milliSecondsToTimer(999));
        assertEquals("59:59", PlayerUtil.milliSecondsToTimer(3599999));
        assertEquals("1:00:05", PlayerUtil.milliSecondsToTimer(3605000));

        assertEquals(0, PlayerUtil.getProgressPercentage(3999, 400000));
        assertEquals(1, PlayerUtil.getProgressPercentage(4000, 400000));
        assertEquals(100, PlayerUtil.getProgressPercentage(400000, 400000));
        assertEquals(0, PlayerUtil.progressToTimer(0, 400000));
        // 400999 ms counts as 400 whole seconds, and 50 % of that is 200000 ms.
        assertEquals(200000, PlayerUtil.progressToTimer(50, 400999));

        assertEquals(29, PlayerUtil.getVolProgressSeekbar(0.29f));
        // 15 s before the end of 400 s is 385 s, or 96.25 %, truncated to 96. With no fade-out the
        // start is at 100.
        assertEquals(96, PlayerUtil.getFadeOutStartingProgressPercentage(15, 400000));
        assertEquals(100, PlayerUtil.getFadeOutStartingProgressPercentage(0, 400000));
    }
}
