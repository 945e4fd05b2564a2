/*
 * Plain JUnit checks, without Robolectric, of the phone and email validators, MD5 encoding,
 * two-decimal formatting, random strings and the KWTimer countdown.
 */
package cn.com.ralmetec.psycassessment.util;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the account and payment screens rest on. */
public class UtilTest {

    @Test
    public void phoneAndEmailRules() {
        // A phone number must be exactly 11 digits starting with 1. Null gives false instead of
        // throwing.
        assertTrue(Validator.isPhone("13912345678"));
        assertFalse(Validator.isPhone("23912345678"));
        assertFalse(Validator.isPhone("1391234567"));
        assertFalse(Validator.isPhone("139123456789"));
        assertFalse(Validator.isPhone(null));
        assertTrue(Validator.isEmail("a.b@example.com"));
        // An address is refused when its domain has no dot or when it has no local part.
        assertFalse(Validator.isEmail("a.b@example"));
        assertFalse(Validator.isEmail("@example.com"));
    }

    @Test
    public void passwordsAreSentAsLowerCaseMd5AndFeesKeepTwoDecimals() {
        assertEquals("e10adc3949ba59abbe56e057f20f883e", MD5.encode("123456"));
        assertEquals("9.90", StringUtil.getStringFromFloatKeep2(9.9));
        // 9.999 becomes 10.00, so the value is rounded rather than cut off.
        assertEquals("10.00", StringUtil.getStringFromFloatKeep2(9.999));
        assertTrue(StringUtil.randomChar(5).matches("[A-Za-z0-9]{5}"));
    }

    /**
     * KWTimer(2) reports 2 and then 1, never 0, and then calls onStop. The latch waits up to 5
     * seconds, so a timer that never stops fails the test instead of hanging it.
     */
    @Test
    public void timerCountsDownToOneThenStops() throws Exception {
        final List<Integer> ticks = new ArrayList<>();
        final CountDownLatch stopped = new CountDownLatch(1);
        KWTimer timer = new KWTimer(2);
        timer.setTimerListener(new KWTimer.TimerListener() {
            @Override
            public void onStop() {
                stopped.countDown();
            }

            @Override
            public void onRunning(int currentSeconds) {
                ticks.add(currentSeconds);
            }
        });
        timer.start();
        assertTrue(stopped.await(5, TimeUnit.SECONDS));
        assertEquals(List.of(2, 1), ticks);
    }
}
