/*
 * Tests the gesture passwords end to end for a logged-in user. setGesture draws a pattern twice on
 * the set screen and shuts the screen down. The verify screen then receives patterns through
 * onPatternComplete. A super gesture must lock the app on return from the background, reject a
 * wrong pattern with a count of remaining tries, and unlock only on its own pattern. A visitor
 * gesture must unlock into disguise mode, which hides the cloud tab and super gesture setting, and
 * must differ from the super one.
 */
package com.dortarex.mixin.app.setting.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.main.MainActivity;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.SPConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.dortarex.mixin.app.user.activity.UnlockActivityTest.backgroundAndBack;
import static com.dortarex.mixin.app.user.activity.UnlockActivityTest.lockNow;
import static com.dortarex.mixin.app.user.activity.UnlockActivityTest.loggedIn;
import static com.dortarex.mixin.app.user.activity.UnlockActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GestureTest {

    private AppContext app;

    @Before
    public void setUp() throws Exception {
        app = loggedIn("secret1");
    }

    /** Draws the pattern twice on the set screen, as the user confirms it. */
    private void setGesture(int type, String pattern) throws Exception {
        // GESTURE_TYPE chooses which gesture, super or visitor, the screen sets.
        Intent intent = new Intent(app, SetGesturePwdActivity.class).putExtra("GESTURE_TYPE", type);
        ActivityController<SetGesturePwdActivity> controller = Robolectric.buildActivity(SetGesturePwdActivity.class, intent).setup();
        SetGesturePwdActivity set = controller.get();
        set.onPatternComplete(pattern);
        set.onPatternComplete(pattern);
        waitUntil(set::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        // The screen is taken through its whole lifecycle so it does not stay alive while later
        // screens are built.
        controller.pause().stop().destroy();
    }

    private VerifyGestureActivity verifyScreen(Intent intent) {
        return Robolectric.buildActivity(VerifyGestureActivity.class, intent).setup().get();
    }

    @Test
    public void superGestureLocksAndOnlyItUnlocks() throws Exception {
        lockNow();
        setGesture(EnumType.GestureType.GESTURE_SUPER.code, "12369");
        assertTrue(app.isGesturePasswordSet());

        ActivityController<AboutUsActivity> screen = Robolectric.buildActivity(AboutUsActivity.class).setup();
        // backgroundAndBack returns the intent started on return to the foreground; with a super
        // gesture set this must be the verify screen.
        Intent lock = backgroundAndBack(screen, app);
        assertEquals(VerifyGestureActivity.class.getName(), lock.getComponent().getClassName());

        VerifyGestureActivity verify = verifyScreen(lock);
        TextView prompt = verify.findViewById(R.id.tv_prompt);
        // After one wrong pattern the prompt is expected to show 4 tries left.
        String wrong = app.getString(R.string.verify_gesture_pwd_wrong_pwd_left_times, 4);
        verify.onPatternComplete("14789");
        waitUntil(() -> wrong.contentEquals(prompt.getText()));
        assertEquals(wrong, prompt.getText().toString());
        assertFalse(verify.isFinishing());

        verify.onPatternComplete("12369");
        waitUntil(verify::isFinishing);
        assertTrue(verify.isFinishing());
        // Unlocking with the super gesture must not switch into disguise mode.
        assertFalse(app.isDisguisePassword());
    }

    @Test
    public void visitorGestureUnlocksIntoGuestMode() throws Exception {
        setGesture(EnumType.GestureType.GESTURE_SUPER.code, "12369");
        setGesture(EnumType.GestureType.GESTURE_VISITOR.code, "7415");
        assertTrue(app.isPinSet());

        VerifyGestureActivity verify = verifyScreen(new Intent(app, VerifyGestureActivity.class));
        // Clears earlier started activities so the next one read is the one the verify screen
        // opens.
        shadowOf(app).clearNextStartedActivities();
        verify.onPatternComplete("7415");
        waitUntil(verify::isFinishing);
        assertTrue(app.isDisguisePassword());
        // The visitor gesture stores the disguise password type as the login type.
        assertEquals(EnumType.PasswordType.DISGUISE_PASSWORD.code, SPConfig.getLoginPasswordType(app));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // a guest sees neither the cloud nor the lock settings
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.tv_main_tab_cloud).getVisibility());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.rl_super_gesture).getVisibility());
    }

    @Test
    public void visitorGestureMustDifferFromTheSuperOne() throws Exception {
        setGesture(EnumType.GestureType.GESTURE_SUPER.code, "12369");
        Intent intent = new Intent(app, SetGesturePwdActivity.class)
                .putExtra("GESTURE_TYPE", EnumType.GestureType.GESTURE_VISITOR.code);
        SetGesturePwdActivity set = Robolectric.buildActivity(SetGesturePwdActivity.class, intent).setup().get();
        // Drawing the super pattern as the visitor gesture must be rejected at once, with the
        // prompt explaining why.
        set.onPatternComplete("12369");
        assertEquals(app.getString(R.string.visitor_gesture_pwd_same_to_super_gesture_pwd),
                ((TextView) set.findViewById(R.id.tv_prompt)).getText().toString());
    }
}
