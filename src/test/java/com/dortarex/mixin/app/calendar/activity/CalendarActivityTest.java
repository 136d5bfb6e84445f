/*
 * Before each test, an account is registered on the StandIn server and a real login is done
 * through LoginActivity. Each test then drives the calendar screens under Robolectric. Results are
 * checked in two places: the local ScheduleDb, and schedules.json in the StandIn root, which the
 * server reads and writes as its store. Because server calls finish only after the click that
 * started them, every step waits with waitFor before it asserts. The second test seeds
 * schedules.json directly and relies on the calendar screen to sync them into ScheduleDb.
 */
package com.dortarex.mixin.app.calendar.activity;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.StandIn;
import com.dortarex.mixin.app.user.activity.LoginActivity;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.dbhelper.ScheduleDb;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import static com.dortarex.mixin.app.setting.activity.SettingActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The calendar against the server stand-in after a real login: a schedule added on the
 * create screen reaches the server and shows on its day; cancel and delete change the server and
 * the lists; a schedule the user is invited to reaches the invitee's calendar.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {

    /**
     * The rule gives each test its own server and root folder.
     */
    @Rule
    public StandIn standIn = new StandIn();

    private AppContext app;
    private File stored;

    @Before
    public void logIn() throws Exception {
        app = StandIn.launched();
        // The account has to exist on the server before the login screen can succeed with it.
        StandIn.register(standIn.server, "dora01", "secret123");
        LoginActivity login = StandIn.tapLogin("dora01", "secret123");
        // A successful login finishes the login activity, so its finishing marks the moment the
        // stored login flag can be checked.
        waitFor(login::isFinishing);
        assertTrue(SPConfig.isLoggedIn(app));
        // The file is absent until the server writes its first schedule.
        stored = new File(standIn.getRoot(), "schedules.json");
    }

    private String serverSchedules() throws Exception {
        // An absent file reads as an empty string, so contains() checks fail normally instead of
        // throwing.
        return stored.exists() ? new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8) : "";
    }

    /**
     * This assumes the newest dialog is an AppCompat AlertDialog; any other kind would fail the
     * cast.
     */
    private static void confirmDialog() {
        shadowOf(Looper.getMainLooper()).idle(); // the OK button gets its listener when the dialog shows
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Only the children the RecyclerView has laid out are searched, not every adapter item. A row
     * that is off screen is therefore reported as missing with an AssertionError.
     */
    private static View row(RecyclerView rows, String title) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView titleView = (TextView) rows.getChildAt(i).findViewById(R.id.tv_schdule_title);
            if (titleView != null && title.contentEquals(titleView.getText())) return rows.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void addedScheduleReachesTheServerAndShowsOnItsDay() throws Exception {
        ScheduleCreateActivity create = Robolectric.buildActivity(ScheduleCreateActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.et_title)).setText("Standup");
        ((EditText) create.findViewById(R.id.et_content)).setText("Daily sync");
        create.findViewById(R.id.btn_toolbar).performClick();
        // The first save is refused because no start time has been picked, so the screen stays
        // open.
        assertFalse(create.isFinishing()); // no start time picked yet

        // What the two pickers leave behind: a start a minute after opening, an end a minute later.
        Date start = new Date(System.currentTimeMillis() / 60000 * 60000 + 60000);
        // The start is now floored to whole minutes plus one minute. For example, 10:30:45 gives a
        // start of 10:31:00 and an end of 10:32:00.
        Date end = new Date(start.getTime() + 60000);
        SimpleDateFormat minutes = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // The private fields are written directly, in both their Date form and their formatted
        // string form, because the activity keeps both.
        StandIn.setField(ScheduleCreateActivity.class, create, "startDate", start);
        StandIn.setField(ScheduleCreateActivity.class, create, "endDate", end);
        StandIn.setField(ScheduleCreateActivity.class, create, "startTimeValue", minutes.format(start));
        StandIn.setField(ScheduleCreateActivity.class, create, "endTimeValue", minutes.format(end));
        // This time the save passes validation, and the schedule is sent only after the
        // confirmation dialog's OK is pressed.
        create.findViewById(R.id.btn_toolbar).performClick();
        confirmDialog();
        waitFor(create::isFinishing);
        // The check expects compact JSON in the stored file, with no space after the colon.
        assertTrue(serverSchedules().contains("\"title\":\"Standup\""));

        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        RecyclerView day = (RecyclerView) calendar.findViewById(R.id.rv_schedule_day_list);
        // The day list fills only after the calendar has fetched the schedules from the server.
        waitFor(() -> day.getAdapter().getItemCount() == 1);
        assertEquals(1, day.getAdapter().getItemCount());
        Calendar when = Calendar.getInstance();
        when.setTime(start);
        // Calendar.MONTH is zero-based and is passed to hasScheduleOnDate unchanged.
        assertTrue(new ScheduleDb(app).hasScheduleOnDate(app.getUserId(),
                when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH)));
    }

    @Test
    public void cancelEndsTheScheduleAndDeleteRemovesItOrLeavesAnInvitation() throws Exception {
        long me = app.getUserId();
        // Tomorrow's date, formatted as yyyy-MM-dd, so both seeded schedules fall on the same
        // upcoming day.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L));
        // Schedule 1 is owned by the user and has no invitees. Schedule 2 is created by user 77
        // and invites the user through toIDs "77,<me>".
        Files.write(stored.toPath(), ("[{\"id\":1,\"level\":1,\"startTime\":\"" + day + " 09:00:00\",\"endTime\":\"" + day
                + " 10:00:00\",\"toIDs\":\"\",\"createUser\":" + me + ",\"title\":\"Own\",\"content\":\"c\",\"createTime\":1,\"updateTime\":1},"
                + "{\"id\":2,\"level\":2,\"startTime\":\"" + day + " 11:00:00\",\"endTime\":\"" + day
                + " 12:00:00\",\"toIDs\":\"77," + me + "\",\"createUser\":77,\"title\":\"Invited\",\"content\":\"c\",\"createTime\":2,\"updateTime\":2}]")
                .getBytes(StandardCharsets.UTF_8));
        ScheduleDb db = new ScheduleDb(app);
        // Opening the calendar pulls the server's schedules into ScheduleDb, which the wait below
        // observes.
        Robolectric.buildActivity(CalendarActivity.class).setup();
        waitFor(() -> db.getSchedule(me, 2).getTitle() != null); // a missing row reads as an empty Schedule
        assertEquals("Own", db.getSchedule(me, 1).getTitle());

        ScheduleExamine examine = Robolectric.buildActivity(ScheduleExamine.class,
                new Intent(app, ScheduleExamine.class).putExtra("scheduleId", 1L)).setup().get();
        // On the detail screen of the user's own schedule, the toolbar button cancels the schedule
        // once the dialog is confirmed.
        examine.findViewById(R.id.btn_toolbar).performClick();
        confirmDialog();
        waitFor(examine::isFinishing);
        // Cancelling rewrites the end time on the server, so the seeded 10:00:00 end no longer
        // appears.
        assertFalse(serverSchedules().contains(day + " 10:00:00"));

        ScheduleListActivity list = Robolectric.buildActivity(ScheduleListActivity.class).setup().get();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.rv_schedule_list);
        // Waiting until both rows are laid out matters because row() only sees children that are
        // laid out.
        waitFor(() -> rows.getChildCount() >= 2);
        // Deleting an invitation only takes the user out of toIDs on the server, turning "77,<me>"
        // into "77". The local row goes away, but the schedule stays on the server.
        row(rows, "Invited").performLongClick();
        confirmDialog();
        waitFor(() -> db.getSchedule(me, 2).getTitle() == null);
        assertNull(db.getSchedule(me, 2).getTitle());
        assertTrue(serverSchedules().contains("\"toIDs\":\"77\""));
        // Deleting a schedule the user created removes it from the server entirely.
        row(rows, "Own").performLongClick();
        confirmDialog();
        waitFor(() -> db.getSchedule(me, 1).getTitle() == null);
        assertNull(db.getSchedule(me, 1).getTitle());
        assertFalse(serverSchedules().contains("\"title\":\"Own\""));
    }
}
