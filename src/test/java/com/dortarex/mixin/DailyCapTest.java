/*
 * Walks one user through AppContext.shouldShowLock using stored login info made of a user id, a
 * date and a use count. Starting from 49 uses today, the next call is allowed and the one after it
 * refused. With setLargeCacheEnabled(true) the call is allowed again. A stored date other than
 * today restarts the count, so the summary then reads "42:<today>:1".
 */
package com.dortarex.mixin;

import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.utils.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The non-VIP daily cap of the album, camera, video, location and forward: AppContext.shouldShowLock counts the uses. */
@RunWith(RobolectricTestRunner.class)
public class DailyCapTest {

    @Test
    public void fiftyUsesADayUnlessVipAndANewDayStartsAgain() {
        AppContext app = (AppContext) RuntimeEnvironment.getApplication();
        app.setUserId(42);
        String today = StringUtils.getCurrentDate();
        SPConfig.setLoginInfo(app, 42, today, 49);
        assertTrue("the 50th use", app.shouldShowLock());
        assertFalse("the 51st", app.shouldShowLock());
        app.setLargeCacheEnabled(true);
        try {
            assertTrue("VIP has no cap", app.shouldShowLock());
        } finally {
            // The flag is reset in finally, so a failing assertion does not leave it on for the
            // rest of this test's application.
            app.setLargeCacheEnabled(false);
        }
        // A past date with the count already at 50 still allows the call, because the count
        // belongs to a different day.
        SPConfig.setLoginInfo(app, 42, "2000-01-01", 50);
        assertTrue("a new day", app.shouldShowLock());
        assertEquals("42:" + today + ":1", SPConfig.getLoginInfoSummary(app));
    }
}
