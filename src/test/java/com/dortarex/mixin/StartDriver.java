/*
 * Drives the app through a text script under Robolectric, acting as a user would, and keeps its
 * own back stack of activity controllers. run() points the stored server settings at a
 * MixinServer, either started here or joined from a parent JVM, then prepares storage, media,
 * speaker and permissions and opens the launcher activity. For each script line it expands
 * {captcha:..} and {id:..}, runs step, and lets follow() carry out what the app asked for:
 * activities started or finished, and services started. A step that throws is counted and printed,
 * and the script goes on. Several phones coordinate through empty files in a shared marks folder.
 */
package com.dortarex.mixin;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.device.MediaStoreProvider;
import com.dortarex.mixin.device.Microphone;
import com.dortarex.mixin.device.Speaker;
import com.dortarex.mixin.server.MixinServer;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the manifest's launcher activity under Robolectric (this app's host here) and acts as
 * the user would, from the script named by -Dstart.script, one action a line (README, "Start").
 * Not part of the ordinary test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StartDriver.Delivering.class)
public class StartDriver {

    /**
     * Back stack with the top at its head (push, peek and pop); iteration runs from the top down,
     * and open, close and follow keep it in step with the controllers' lifecycle.
     */
    private final Deque<Shown> stack = new ArrayDeque<>();
    /**
     * screens numbers the saved PNGs, failures counts failed lines, toasts is how many toasts
     * screen() has already reported, and starts supplies a new start id for each service start.
     */
    private int screens;
    private int failures;
    private int toasts;
    private int starts;
    private MixinServer server;
    /**
     * One controller per service class, so a second start reaches the instance already running
     * instead of building another.
     */
    private final java.util.Map<Class<?>, ServiceController<? extends Service>> services = new java.util.HashMap<>();
    /** The stand-in's one-way, two-way, push, TPN and call addresses; the folder of the marks phones wait for. */
    private String[] hosts;
    private File marks;
    /**
     * Child JVMs started by phone; at the end, run waits up to five minutes for each one.
     */
    private final List<Process> phones = new java.util.ArrayList<>();

    @Test
    public void run() throws Exception {
        // The script path is relative to the working directory, and screen() derives its output
        // folder from the same property.
        String script = System.getProperty("start.script", "start/demo.txt");
        // TestAppContext has pointed the stored settings "server_config" at this machine (ports 4429, 4430)
        if (System.getProperty("start.join") != null) {
            // a second phone (action phone): the first phone's stand-in
            hosts = System.getProperty("start.join").split("\\|");
            // A joining phone has hosts and marks from its parent but no server, so {captcha},
            // {id}, server and phone lines fail in it.
            marks = new File(System.getProperty("start.marks"));
        } else if (System.getProperty("start.server") != null) {
            // the server stand-in (HTTPS, long connection, TPN, calls) in this process, on free ports, keeping its data in the folder given
            server = MixinServer.start(new File(System.getProperty("start.server")), "127.0.0.1", 0, 0);
            // The order of hosts is fixed by the indexes used below: 0 one-way, 1 two-way, 2 push,
            // 3 TPN, 4 calls; phone() passes this same order to a child as a list joined with '|'.
            hosts = new String[]{server.oneWayUrl(), server.twoWayUrl(), server.pushHost(), server.tpnHost(), server.webrtcHost()};
            marks = new File(System.getProperty("start.server"), "marks");
        }
        // Without either property, hosts stays null and the stored settings are left as the
        // application already had them.
        if (hosts != null) {
            SPConfig.saveServerConfig(RuntimeEnvironment.getApplication(), SPConfig.oneWayHostKey, hosts[0]);
            SPConfig.saveServerConfig(RuntimeEnvironment.getApplication(), SPConfig.twoWayHostKey, hosts[1]);
            // The taian setting reuses the one-way address.
            SPConfig.saveServerConfig(RuntimeEnvironment.getApplication(), SPConfig.taianHostKey, hosts[0]);
            SPConfig.saveServerConfig(RuntimeEnvironment.getApplication(), SPConfig.pushHostKey, hosts[2]);
            SPConfig.saveServerConfig(RuntimeEnvironment.getApplication(), SPConfig.tpnHostKey, hosts[3]);
            SPConfig.saveServerConfig(RuntimeEnvironment.getApplication(), SPConfig.webrtcHostKey, hosts[4]);
        }
        // the device's storage is there with 8 GB of 16 GB free, its media store lists what is on it,
        // its speaker plays, and the user allows what the app asks for
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // StatFs counts blocks: 4 << 20 = 4,194,304 total and 2 << 20 = 2,097,152 free and
        // available, which with Robolectric's 4096-byte blocks is 16 GB and 8 GB.
        ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 4 << 20, 2 << 20, 2 << 20);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Speaker.install();
        // Every permission the manifest requests is granted at once, so no permission dialog
        // interrupts the script.
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(info.requestedPermissions);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher activity has no caller, so no result goes anywhere when it closes.
        open(launch, null);
        for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped without being echoed.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                // Placeholders are expanded before the line is split, so step only sees literal
                // ids and codes.
                step(captchas(line));
            } catch (Throwable e) {
                // Catching Throwable means a failed check, a missing view or an assertion error is
                // reported as this line's failure and the next line still runs.
                failures++;
                System.out.println("FAILED: " + line + ": " + e);
            }
            // follow runs after every line, failed or not, so starts and finishes the app
            // requested before a failure are still carried out.
            follow();
        }
        System.out.println("start: " + failures + " step(s) failed");
        // A timed waitFor returns after five minutes without killing the child, and the server
        // stops only after every phone has had that time.
        for (Process phone : phones) phone.waitFor(5, java.util.concurrent.TimeUnit.MINUTES);
        if (server != null) server.stop();
    }

    /**
     * Another phone: this start in a second JVM with its own app, running the script against this
     * start's stand-in; its lines print with the script's name before them.
     */
    private void phone(String script) throws Exception {
        check(server != null, "phone needs -Dstart.server");
        marks.mkdirs();
        // The child runs this same test class through JUnitCore, using the parent's java binary
        // and classpath and receiving the hosts and the marks folder, so it takes the start.join
        // branch of run and shares this server.
        Process phone = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Drobolectric.usePreinstrumentedJars=false",
                "--add-opens", "java.base/java.io=ALL-UNNAMED", "-Dstart.script=" + script,
                "-Dstart.join=" + String.join("|", hosts), "-Dstart.marks=" + marks.getAbsolutePath(),
                "org.junit.runner.JUnitCore", StartDriver.class.getName()).redirectErrorStream(true).start();
        phones.add(phone);
        // The script's file name without .txt labels every line the child prints.
        String name = new File(script).getName().replaceFirst("\\.txt$", "");
        // A daemon thread copies the child's merged stdout and stderr, so its lines interleave
        // with this JVM's output and the thread never keeps this JVM alive.
        Thread lines = new Thread(() -> {
            try (java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(phone.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) System.out.println("[" + name + "] " + line);
            } catch (java.io.IOException ignored) {
                // the phone's JVM ended
            }
        });
        lines.setDaemon(true);
        lines.start();
    }

    /**
     * A push as the vendor's service hands it to the app: huawei and xiaomi pass the payload to the
     * app's receiver; xiaomi-tap is the user tapping the vendor's own notification of it.
     */
    private void push(String vendor, String payload) throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Each vendor word builds its receiver directly: one receiver gets the payload wrapped as
        // the UTF-8 JSON {"content": payload}, and the other two cases get it inside a push
        // message object, as a pass-through message or as a tap.
        if (vendor.equals("huawei")) {
            byte[] message = new org.json.JSONObject().put("content", payload).toString().getBytes(StandardCharsets.UTF_8);
            new com.dortarex.mixin.broadcast.HuaWeiPushReceiver().onPushMsg(app, message, "");
        } else if (vendor.equals("xiaomi")) {
            new com.dortarex.mixin.broadcast.XiaomiPushReceiver().onReceivePassThroughMessage(app, new com.xiaomi.mipush.sdk.MiPushMessage(payload, null, null));
        } else if (vendor.equals("xiaomi-tap")) {
            new com.dortarex.mixin.broadcast.XiaomiPushReceiver().onNotificationMessageClicked(app, new com.xiaomi.mipush.sdk.MiPushMessage(payload, null, null));
        } else {
            // Any other vendor word fails the step.
            throw new IllegalArgumentException("no vendor " + vendor);
        }
    }

    /** Taps the notification posted last: it goes (when it cancels itself) and what it names opens. */
    private void tapNotification() throws Exception {
        android.app.NotificationManager manager = (android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        android.service.notification.StatusBarNotification last = null;
        // The newest notification wins, and >= lets a later entry in the list win a tie in post
        // time.
        for (android.service.notification.StatusBarNotification each : manager.getActiveNotifications()) {
            if (last == null || each.getPostTime() >= last.getPostTime()) last = each;
        }
        check(last != null, "no notification");
        // Only a notification with FLAG_AUTO_CANCEL is removed, as a tap removes it on a phone;
        // any other stays listed.
        if ((last.getNotification().flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0) manager.cancel(last.getTag(), last.getId());
        android.app.PendingIntent tap = last.getNotification().contentIntent;
        // An activity intent is opened straight onto this driver's stack; any other pending intent
        // is sent as it is.
        if (shadowOf(tap).isActivityIntent()) {
            open(shadowOf(tap).getSavedIntent(), null);
        } else {
            tap.send();
        }
    }

    /** Runs this phone until another phone (or this one) has reached the mark. */
    private void await(String mark) throws Exception {
        File file = new File(marks, mark);
        // Polls every 200 ms, running this phone's looper and follow in between, for up to 300,000
        // ms (five minutes) before the step fails.
        for (long end = System.currentTimeMillis() + 300_000; !file.exists(); ) {
            check(System.currentTimeMillis() < end, "no phone reached " + mark);
            waitFor(200);
        }
    }

    /**
     * {captcha:TARGET} stands for the captcha the in-process server last sent to TARGET (a mobile or
     * e-mail), {id:ACCOUNT} for the account's user id.
     */
    private String captchas(String line) {
        // Group 1 is the kind and group 2 everything up to the closing brace, so "{id:user1}"
        // becomes user1's numeric user id.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{(captcha|id):([^}]*)}").matcher(line);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            // The server is checked per match, so a line without placeholders works in a joining
            // phone.
            if (server == null) throw new IllegalStateException("{" + m.group(1) + ":..} needs -Dstart.server");
            // id looks the account up by its login, and captcha asks the server for the last code
            // it sent to that mobile or e-mail.
            m.appendReplacement(out, m.group(1).equals("id") ? String.valueOf(server.store().byLogin(m.group(2)).userID)
                    : String.valueOf(server.lastCaptcha(m.group(2))));
        }
        // appendTail copies the text after the last match, and the whole line when nothing
        // matched.
        return m.appendTail(out).toString();
    }

    private void step(String line) throws Exception {
        // Splits into at most three words: the action, the first argument, and the rest of the
        // line unsplit, so type and push keep spaces in their last argument; actions that need
        // more parts split the line again themselves.
        String[] words = line.split("\\s+", 3);
        String action = words[0];
        switch (action) {
            case "tap":
                find(words[1]).performClick();
                break;
            case "taptext":
                // The text is everything after the action word, inner spaces included.
                tapText(line.substring("taptext".length()).trim());
                break;
            case "tapin": {
                // Format: tapin listId position childId. It taps the view with that id inside the
                // row shown at that position, and the step fails if the click is not handled.
                String[] row = line.split("\\s+");
                check(row(find(row[1]), Integer.parseInt(row[2])).findViewById(id(row[3])).performClick(), "click not handled");
                break;
            }
            case "put": {
                // Format: put hostFile path. It copies a file from this machine onto the emulated
                // external storage, creating folders and replacing any file already there.
                File into = new File(android.os.Environment.getExternalStorageDirectory(), words[2]);
                into.getParentFile().mkdirs();
                Files.copy(Paths.get(words[1]), into.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                break;
            }
            case "microphone":
                // The rest of the line, with its leading space, goes to Microphone.hear.
                Microphone.hear(line.substring("microphone".length()));
                break;
            case "longtap":
                check(find(words[1]).performLongClick(), "long click not handled");
                break;
            case "type":
                // "text in quotes" keeps its leading and trailing spaces
                ((EditText) find(words[1])).setText(words.length > 2 ? words[2].replaceAll("^\"(.*)\"$", "$1") : "");
                break;
            case "item":
            case "longitem":
                // item and longitem share item(), and the action word alone chooses the long
                // press.
                item(find(words[1]), Integer.parseInt(words[2]), action.equals("longitem"));
                break;
            case "back":
                // Only the current activity is told; if it finishes, follow removes it after the
                // step.
                current().onBackPressed();
                break;
            case "swipe": {
                View view = find(words[1]);
                // Format: swipe view x,y x,y and so on. The first point is ACTION_DOWN and each
                // further point a MOVE with event time t + index, then an UP repeats the last
                // point, so a single point gives DOWN then UP; coordinates are in the view's own
                // space.
                String[] pts = line.split("\\s+");
                long t = android.os.SystemClock.uptimeMillis();
                for (int i = 2; i < pts.length; i++) {
                    String[] xy = pts[i].split(",");
                    int act = i == 2 ? android.view.MotionEvent.ACTION_DOWN : android.view.MotionEvent.ACTION_MOVE;
                    view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i, act, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0));
                }
                String[] last = pts[pts.length - 1].split(",");
                view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + pts.length, android.view.MotionEvent.ACTION_UP, Float.parseFloat(last[0]), Float.parseFloat(last[1]), 0));
                break;
            }
            case "hold": {
                // a finger on the view's middle for that long, then lifted
                View view = find(words[1]);
                long t = android.os.SystemClock.uptimeMillis();
                // The middle of the view in its own coordinates.
                float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
                view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
                // The hold runs the looper and follow in the meantime, so long-press handlers
                // timed on the looper fire as they would on a phone.
                waitFor(Long.parseLong(words[2]));
                view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y, 0));
                break;
            }
            // Closes every activity from the top down, each through close so waiting callers get
            // results, then opens the launcher as a fresh start.
            case "relaunch":
                while (!stack.isEmpty()) close(stack.pop());
                open(RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()), null);
                break;
            case "home":
                // Only the top activity is paused and stopped; it stays on the stack so that
                // reopen can bring it back.
                stack.peek().controller.pause().stop();
                // as Android tells the apps when Home is pressed
                RuntimeEnvironment.getApplication().sendBroadcast(
                        new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
                break;
            case "reopen":
                // Expects home to have stopped the top activity first; restart().resume() brings
                // it back to the foreground.
                stack.peek().controller.restart().resume();
                break;
            case "menu":
                // Clicks the options menu item with this id through the shadow activity; false
                // means no item handled it.
                check(shadowOf(current()).clickMenuItem(id(words[1])), "no such menu item");
                break;
            case "dialog":
                dialog(line.substring("dialog".length()).trim());
                break;
            case "wait":
                waitFor(Long.parseLong(words[1]));
                break;
            case "screen":
                screen();
                break;
            case "location":
                // The rest of the line is stored under Gps.LOCATION for the device classes to
                // read.
                System.setProperty(com.dortarex.mixin.device.Gps.LOCATION, line.substring("location".length()).trim());
                break;
            case "region":
                // Adds a locale qualifier on top of the current ones, so "region US" gives
                // "+en-rUS".
                RuntimeEnvironment.setQualifiers("+en-r" + words[1]);
                break;
            case "camera":
                // The image path is stored under ShadowFrameCamera.IMAGE, and the camera shadow
                // reads it from there.
                System.setProperty(com.dortarex.mixin.device.ShadowFrameCamera.IMAGE, words[1]);
                break;
            case "link": {
                TextView text = (TextView) find(words[1]);
                // The view's text must be Spanned, and only the first ClickableSpan is clicked.
                android.text.style.ClickableSpan[] links = ((android.text.Spanned) text.getText())
                        .getSpans(0, text.length(), android.text.style.ClickableSpan.class);
                check(links.length > 0, "no link");
                links[0].onClick(text);
                break;
            }
            case "js": {
                // what the page's script does: calls a method of the bridge the app registered on the web view
                String[] call = words[2].split("\\.");
                Object bridge = shadowOf((android.webkit.WebView) find(words[1])).getJavascriptInterface(call[0]);
                check(bridge != null, "no bridge " + call[0]);
                System.out.println("  returns " + bridge.getClass().getMethod(call[1]).invoke(bridge));
                break;
            }
            case "phone":
                phone(words[1]);
                break;
            case "mark":
                marks.mkdirs();
                // Creates an empty file that await in any phone sharing the folder will see; an
                // existing mark is left as it is.
                new File(marks, words[1]).createNewFile();
                break;
            case "await":
                await(words[1]);
                break;
            case "push":
                push(words[1], words[2]);
                break;
            case "notification":
                tapNotification();
                break;
            case "server":
                if (server == null) throw new IllegalStateException("server needs -Dstart.server");
                // The rest of the line goes to the server's console, and its reply is printed.
                System.out.println(server.console(line.substring("server".length())));
                break;
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
        // After every action the main looper runs, and the current screen's camera surfaces and
        // videos are set up.
        idle();
    }

    private static void check(boolean ok, String why) {
        // Throwing here makes run count the line as failed and print the reason.
        if (!ok) throw new IllegalStateException(why);
    }

    private Activity current() {
        if (stack.isEmpty()) throw new IllegalStateException("no activity is showing");
        // The head of the deque is the screen in front.
        return stack.peek().controller.get();
    }

    /** An activity the app started: its controller, the intent, and the activity that asked for its result. */
    private static class Shown {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        /**
         * Null for a plain start; otherwise close() delivers the finished activity's result to it.
         */
        final Activity caller;

        Shown(ActivityController<? extends Activity> controller, Intent intent, Activity caller) {
            this.controller = controller;
            this.intent = intent;
            this.caller = caller;
        }
    }

    /**
     * Puts an activity on the driver's stack following Android's task rules for the flags used.
     * CLEAR_TASK with NEW_TASK empties the stack. CLEAR_TOP either hands the intent to an existing
     * instance (with SINGLE_TOP) or removes that instance and everything above it so a new one is
     * built. Otherwise the new activity goes on top. The screen below is paused before the new one
     * is set up and stopped after it, and cleared screens are closed last, as Android orders these
     * callbacks.
     */
    private void open(Intent intent, Activity caller) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        int flags = intent.getFlags();
        java.util.List<Shown> cleared = new java.util.ArrayList<>();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            while (!stack.isEmpty()) cleared.add(stack.pop());
            // Only the old top was resumed, so only it is paused; all of them are closed at the
            // end as already paused.
            if (!cleared.isEmpty()) cleared.get(0).controller.pause();
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // Iteration runs from the top down, so the instance nearest the top is the one
            // matched.
            for (Shown shown : stack) {
                if (shown.controller.get().getClass() == type) {
                    // The old top is paused before the screens above the match are popped, since
                    // it is the only resumed one.
                    if (stack.peek() != shown) stack.peek().controller.pause();
                    while (stack.peek() != shown) cleared.add(stack.pop());
                    // Without SINGLE_TOP the matched instance is removed too and a fresh one is
                    // built; it needs pausing only when it was itself the top.
                    if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0) {
                        if (cleared.isEmpty()) stack.peek().controller.pause();
                        cleared.add(stack.pop());
                        break;
                    }
                    // With SINGLE_TOP the existing instance gets onNewIntent and comes back to the
                    // front, and the screens above it are closed without a second pause.
                    shown.controller.newIntent(intent).restart().resume();
                    for (Shown c : cleared) close(c, true);
                    return;
                }
            }
        }
        // A finishing top is neither paused nor stopped again; the new screen simply goes over it,
        // and follow removes it later.
        Shown below = stack.isEmpty() || current().isFinishing() ? null : stack.peek();
        if (below != null) below.controller.pause();
        stack.push(new Shown(Robolectric.buildActivity(type, intent).setup(), intent, caller));
        if (below != null) below.controller.stop();
        for (Shown c : cleared) close(c, true);
        // Lines starting with "= " mark each screen change in the output.
        System.out.println("= " + type.getName());
    }

    /**
     * Starts activities as Android does: the intent's extras go through a parcel, so the started activity
     * gets copies, and the starting one may change its own objects afterwards.
     */
    @Implements(android.app.Instrumentation.class)
    public static class Delivering extends ShadowInstrumentation {
        @Implementation
        @Override
        protected android.app.Instrumentation.ActivityResult execStartActivity(android.content.Context who, android.os.IBinder thread,
                android.os.IBinder token, Activity target, Intent intent, int requestCode, android.os.Bundle options) {
            // The extras go through a Parcel round trip, so the started activity gets copies of
            // Parcelable and Serializable values instead of the caller's objects.
            if (intent.getExtras() != null) {
                android.os.Parcel parcel = android.os.Parcel.obtain();
                try {
                    parcel.writeBundle(intent.getExtras());
                    parcel.setDataPosition(0);
                    // The test's class loader is passed so that the app's own Parcelable classes
                    // can be read back.
                    android.os.Bundle copy = parcel.readBundle(StartDriver.class.getClassLoader());
                    // size() makes the bundle unparcel now, while the parcel is still alive,
                    // because readBundle keeps the data unread until first use and the parcel is
                    // recycled below.
                    copy.size();
                    intent.replaceExtras(copy);
                } finally {
                    parcel.recycle();
                }
            }
            return super.execStartActivity(who, thread, token, target, intent, requestCode, options);
        }
    }

    private void close(Shown shown) {
        close(shown, false);
    }

    /**
     * paused is true when the caller has already paused this screen. The lifecycle stage is read
     * from the androidx monitor before any call, so a screen already stopped (below the top, or
     * after home) is not stopped again. The screen is then destroyed, and if it was started for a
     * result and its caller is still alive, the caller receives the result code and data the
     * screen set.
     */
    private void close(Shown shown, boolean paused) {
        // an activity below the top is already paused and stopped: Android does not pause or stop it twice
        Stage stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(shown.controller.get());
        if (!paused && stage == Stage.RESUMED) shown.controller.pause();
        if (stage != Stage.STOPPED) shown.controller.stop();
        shown.controller.destroy();
        Activity done = shown.controller.get();
        if (shown.caller != null && !shown.caller.isDestroyed()) {
            try {
                // shown.intent tells the caller which of its requests this result answers.
                shadowOf(shown.caller).receiveResult(shown.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            } catch (RuntimeException notForResult) {
                // started with startActivity: no result goes back
            }
        }
    }

    /** Follows what the app did: activities started or finished, services started. */
    private void follow() throws Exception {
        // Up to 20 rounds, and each round handles one thing in this order of preference: a new
        // activity start, else a finishing activity, else one started service. It returns as soon
        // as a round finds nothing, and it idles the looper after each round so effects can chain.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 20; i++) {
            Shown finished = null;
            // The last match in iteration order is the finishing activity nearest the bottom of
            // the stack.
            for (Shown shown : stack) if (shown.controller.get().isFinishing()) finished = shown;
            // With an empty stack there is no activity to ask, so only the application's list of
            // starts is read.
            Intent next = stack.isEmpty() ? app.getNextStartedActivity() : null;
            Activity caller = null;
            if (!stack.isEmpty()) {
                ShadowActivity.IntentForResult started = shadowOf(current()).getNextStartedActivityForResult();
                if (started != null) {
                    // Draining it here keeps the empty-stack branch from opening the same start a
                    // second time later.
                    app.getNextStartedActivity(); // the same start, kept in the application's list too
                    next = started.intent;
                    // A negative request code means a plain startActivity, so no caller waits for
                    // a result.
                    caller = started.requestCode >= 0 ? current() : null;
                }
            }
            if (next != null) {
                // Only components of this package open here; anything else, such as a share
                // chooser or a browser, is only printed with its title.
                if (next.getComponent() != null && next.getComponent().getPackageName()
                        .equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    open(next, caller);
                } else {
                    CharSequence title = next.getCharSequenceExtra(Intent.EXTRA_TITLE);
                    System.out.println("= outside the app: " + next + (title == null ? "" : " \"" + title + "\""));
                }
            } else if (finished != null) {
                // the services asked for start first, in order, as a phone starts them before it pauses a closing screen
                for (Intent service; (service = app.getNextStartedService()) != null; ) startService(service);
                // A finishing top brings the screen below back: the finishing one is paused, the
                // new top is restarted and resumed, and then the old one is closed without a
                // second pause; a finishing screen lower down is simply closed.
                boolean top = finished == stack.peek();
                stack.remove(finished);
                if (top && !stack.isEmpty()) {
                    finished.controller.pause();
                    stack.peek().controller.restart().resume();
                    close(finished, true);
                    System.out.println("= " + current().getClass().getName());
                } else {
                    close(finished);
                }
            } else {
                Intent service = app.getNextStartedService();
                if (service == null) return;
                startService(service);
            }
            idle();
        }
    }

    private void startService(Intent intent) {
        // An implicit intent with no component is ignored.
        if (intent.getComponent() == null) return;
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // a service already running gets the new start, as Android hands it on
            ServiceController<? extends Service> service = services.get(type);
            if (service == null) services.put(type, service = Robolectric.buildService(type, intent).create());
            // starts grows across all services, so every startCommand gets a new start id.
            service.withIntent(intent).startCommand(0, ++starts);
        } catch (Throwable e) {
            // A failing service is printed, and the script goes on.
            System.out.println("service " + intent.getComponent().getShortClassName() + " failed: " + e);
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        if (stack.isEmpty()) return;
        // Camera surfaces and videos are set up again after each idle, since the screen may have
        // added views.
        com.dortarex.mixin.device.ShadowFrameCamera.createSurfaces(current().getWindow().getDecorView());
        prepareVideos(current().getWindow().getDecorView());
    }

    /** Video views told once that their file is ready, as the phone's player tells them (Robolectric's never does). */
    private final java.util.Set<android.media.MediaPlayer.OnPreparedListener> prepared =
            java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    private void prepareVideos(View view) {
        // Hidden views and their subtrees are skipped.
        if (!view.isShown()) return;
        if (view instanceof android.widget.VideoView) {
            android.media.MediaPlayer.OnPreparedListener listener = shadowOf((android.widget.VideoView) view).getOnPreparedListener();
            // prepared.add is false for a listener already told, so each onPrepared runs once, and
            // only once a file is set; the weak keys let listeners of discarded views be dropped.
            if (listener != null && videoFile((android.widget.VideoView) view) != null && prepared.add(listener)) listener.onPrepared(null);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) prepareVideos(((ViewGroup) view).getChildAt(i));
        }
    }

    private void waitFor(long ms) throws Exception {
        // Real time: each round runs 50 ms of looper time, sleeps 50 ms and follows the app, so
        // 1000 ms gives about ten rounds.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            follow();
        }
    }

    /** The latest toast's text, or the texts its own view shows. */
    private static String toastText() {
        // Called only after a toast has been shown, because getLatestToast is used without a
        // check.
        String text = ShadowToast.getTextOfLatestToast();
        View view = ShadowToast.getLatestToast().getView();
        // A toast given text reports it; one with its own view has no text, so the texts of its
        // TextViews are joined breadth-first.
        if (text != null || view == null) return text;
        StringBuilder shown = new StringBuilder();
        java.util.List<View> views = new java.util.ArrayList<>();
        views.add(view);
        while (!views.isEmpty()) {
            View each = views.remove(0);
            if (each instanceof TextView) shown.append(((TextView) each).getText());
            if (each instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) each).getChildCount(); i++) views.add(((ViewGroup) each).getChildAt(i));
        }
        return shown.toString();
    }

    private int id(String name) {
        // The name is looked up among the app's ids first, then among the framework's android ids
        // such as button1, and the step fails if neither has it.
        int id = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
        if (id == 0) id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "android");
        if (id == 0) throw new IllegalArgumentException("unknown id " + name);
        return id;
    }

    private View find(String name) {
        // Search order: the showing dialog of this screen, then a showing pop-up, then the current
        // screen, where a visible view with the id is preferred.
        int id = id(name);
        Dialog dialog = shownDialog();
        View view = null;
        if (dialog != null) view = dialog.getWindow().getDecorView().findViewById(id);
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (view == null && popup != null && popup.isShowing()) view = popup.getContentView().findViewById(id);
        if (view == null) view = shownFirst(current().getWindow().getDecorView(), id);
        if (view == null) throw new IllegalArgumentException("no view " + name + " on this screen");
        return view;
    }

    /** The row at this position of a ListView, GridView or RecyclerView, as shown. */
    private static View row(View list, int position) {
        View row = null;
        if (list instanceof AdapterView) {
            // An AdapterView's children are only its visible rows, so the position is made
            // relative to the first visible one; a row off screen gives null and fails.
            row = ((AdapterView<?>) list).getChildAt(position - ((AdapterView<?>) list).getFirstVisiblePosition());
        } else if (list instanceof RecyclerView) {
            // A RecyclerView row that is not laid out has no holder and fails.
            RecyclerView.ViewHolder holder = ((RecyclerView) list).findViewHolderForAdapterPosition(position);
            row = holder != null ? holder.itemView : null;
        } else {
            throw new IllegalArgumentException("not a list");
        }
        if (row == null) throw new IllegalArgumentException("no row " + position);
        return row;
    }

    /** The first view with the id that shows (as a user sees it; list rows reuse ids), else the first one. */
    private static View shownFirst(View root, int id) {
        java.util.List<View> found = new java.util.ArrayList<>();
        collect(root, id, found);
        for (View each : found) if (each.isShown()) return each;
        return found.isEmpty() ? null : found.get(0);
    }

    private static void collect(View view, int id, java.util.List<View> found) {
        // Depth-first with the parent before its children, so found keeps layout order.
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    private void item(View list, int position, boolean longPress) {
        // a pager of lists (the emoji panel): the list on the page it shows
        if (list instanceof android.support.v4.view.ViewPager) {
            ViewGroup pager = (ViewGroup) list;
            for (int i = 0; i < pager.getChildCount(); i++) {
                // The page whose left edge equals the pager's scroll position is the one showing.
                if (pager.getChildAt(i).getLeft() == pager.getScrollX()) list = pager.getChildAt(i);
            }
        }
        if (list instanceof AdapterView) {
            AdapterView<?> adapterView = (AdapterView<?>) list;
            View row = adapterView.getChildAt(position - adapterView.getFirstVisiblePosition());
            long id = adapterView.getItemIdAtPosition(position);
            // A long press needs a long-click listener that returns true; a short one uses
            // performItemClick, which is false without an item click listener.
            check(longPress ? adapterView.getOnItemLongClickListener() != null
                            && adapterView.getOnItemLongClickListener().onItemLongClick(adapterView, row, position, id)
                            : adapterView.performItemClick(row, position, id), "item click not handled");
        } else if (list instanceof RecyclerView) {
            RecyclerView.ViewHolder holder = ((RecyclerView) list).findViewHolderForAdapterPosition(position);
            if (holder == null) throw new IllegalArgumentException("no row " + position);
            // a row whose content, not the row itself, takes the touch: the first part of it that does
            View target = longPress ? holder.itemView : handler(holder.itemView);
            // When no child has a click listener, the row itself is clicked.
            check(longPress ? target.performLongClick() : (target != null ? target : holder.itemView).performClick(), "item click not handled");
        } else {
            View row = row(list, position);
            check(longPress ? row.performLongClick() : row.performClick(), "item click not handled");
        }
    }

    /**
     * Taps the shown view with this text (in the showing dialog or pop-up first): the view itself if it
     * takes clicks, else the list row or the clickable view that holds it; or turns a picker wheel
     * (NumberPicker) by one to the value shown next to its current one, as a tap there does.
     */
    private void tapText(String text) throws Exception {
        // Roots are searched in the order dialog, pop-up, screen, and the first root that shows
        // the text decides the outcome.
        List<View> roots = new java.util.ArrayList<>();
        Dialog dialog = shownDialog();
        if (dialog != null) roots.add(dialog.getWindow().getDecorView());
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) roots.add(popup.getContentView());
        roots.add(current().getWindow().getDecorView());
        for (View root : roots) {
            View view = withText(root, text);
            if (view == null) view = wheelWith(root, text);
            if (view == null) continue;
            // A matching wheel has already been turned inside wheelWith, so nothing more is
            // clicked for it.
            if (view instanceof android.widget.NumberPicker) return;
            // Walks up from the text view: a row of an AdapterView is clicked as a list item,
            // otherwise the first clickable view on the way up, the text view itself included.
            for (View at = view; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
                if (at.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) at.getParent();
                    int position = list.getPositionForView(at);
                    check(list.performItemClick(at, position, list.getItemIdAtPosition(position)), "item click not handled");
                    return;
                }
                if (at.isClickable()) {
                    at.performClick();
                    return;
                }
            }
            // The text was found but nothing around it takes a click, and other roots are not
            // tried.
            throw new IllegalStateException("nothing takes a click at " + text);
        }
        throw new IllegalArgumentException("no view shows " + text);
    }

    /** A shown picker wheel whose value just above or below the current one reads text, turned to it. */
    private static View wheelWith(View view, String text) throws Exception {
        if (!view.isShown()) return null;
        if (view instanceof android.widget.NumberPicker) {
            android.widget.NumberPicker wheel = (android.widget.NumberPicker) view;
            // The value below the current one is checked first, then the one above, so at value 5
            // in the range 0..9 the text is compared with 4 and then 6.
            for (int step = -1; step <= 1; step += 2) {
                int value = wheel.getValue() + step;
                if (value < wheel.getMinValue() || value > wheel.getMaxValue()) continue;
                String[] shown = wheel.getDisplayedValues();
                // Displayed values are indexed from minValue: with min 1 and value 3 the label is
                // shown[2]; without labels the number itself is compared.
                if (text.equals(shown != null ? shown[value - wheel.getMinValue()] : String.valueOf(value))) {
                    // The private method is called by reflection with notify set to true, so the
                    // wheel's value-change listener fires as it does on a tap.
                    java.lang.reflect.Method turn = android.widget.NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
                    turn.setAccessible(true);
                    turn.invoke(wheel, value, true);
                    return wheel;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = wheelWith(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View handler(View view) {
        // Depth-first, the root included: the first view that has a click listener.
        if (view.hasOnClickListeners()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = handler(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The dialog showing on the current screen (one of a closed screen went with its window). */
    private Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        android.content.Context owner = dialog.getContext();
        // Unwraps ContextWrapper layers, such as a theme wrapper, down to the activity that owns
        // the dialog.
        while (owner instanceof android.content.ContextWrapper && !(owner instanceof Activity)) {
            owner = ((android.content.ContextWrapper) owner).getBaseContext();
        }
        // A dialog whose context is no activity, or that shows while the stack is empty, is kept;
        // a dialog owned by another activity counts as not showing.
        return !(owner instanceof Activity) || stack.isEmpty() || owner == current() ? dialog : null;
    }

    private void dialog(String text) {
        Dialog dialog = shownDialog();
        if (dialog == null) throw new IllegalStateException("no dialog is showing");
        // Clicks the first shown TextView, buttons included, whose text equals the given text.
        View button = withText(dialog.getWindow().getDecorView(), text);
        if (button == null) throw new IllegalArgumentException("no button " + text);
        check(button.performClick(), "click not handled");
    }

    private static View withText(View view, String text) {
        // contentEquals compares characters, so styled text matches its plain string; only shown
        // views are considered, searched depth-first.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void screen() throws Exception {
        Activity activity = current();
        System.out.println("screen: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        print(root, "  ");
        // A toast line appears only when more toasts have been shown since the last screen, and
        // the count is updated after the notifications.
        if (ShadowToast.shownToastCount() > toasts) System.out.println("  toast: " + toastText());
        for (android.service.notification.StatusBarNotification each : ((android.app.NotificationManager) activity
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            android.os.Bundle extras = each.getNotification().extras;
            System.out.println("  notification: " + extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + ": "
                    + extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
        }
        toasts = ShadowToast.shownToastCount();
        Dialog dialog = shownDialog();
        boolean showing = dialog != null;
        if (showing) {
            System.out.println("  dialog:");
            print(dialog.getWindow().getDecorView(), "    ");
        }
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View popupView = popup != null && popup.isShowing() ? popup.getContentView() : null;
        if (popupView != null) {
            System.out.println("  pop-up:");
            print(popupView, "    ");
        }
        // a screen with a dialog's theme floats, dimmed, over the screen under it (the phone's home screen, left white, when none)
        boolean floating = activity.getWindow().isFloating();
        // A floating screen is drawn over the activity one below it on the stack; with nothing
        // below it, only the white fill is behind it.
        View base = !floating ? root : stack.size() > 1 ? ((Shown) stack.toArray()[1]).controller.get().getWindow().getDecorView() : null;
        android.util.DisplayMetrics display = activity.getResources().getDisplayMetrics();
        // A floating screen gets a bitmap the size of the display, so the dim and the centred
        // window fit; otherwise the root's size is used, at least 1x1 because createBitmap rejects
        // 0.
        Bitmap bitmap = Bitmap.createBitmap(floating ? display.widthPixels : Math.max(root.getWidth(), 1),
                floating ? display.heightPixels : Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // as a phone draws frame after frame: the first frame starts the drawables' transitions
        // (a picture fading in over its placeholder), which are done by a later frame
        for (int frame = 0; frame < 2; frame++) {
            // The second frame comes after 500 ms of looper time, so transitions started by the
            // first draw have ended.
            if (frame == 1) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            canvas.drawColor(Color.WHITE);
            if (base != null) base.draw(canvas);
            if (floating) {
                // Black at alpha 0x66 (about 40%), dimming the screen beneath.
                canvas.drawColor(0x66000000);
                canvas.save();
                canvas.translate((bitmap.getWidth() - root.getWidth()) / 2f, (bitmap.getHeight() - root.getHeight()) / 2f);
                root.draw(canvas);
                canvas.restore();
            }
        }
        // Video frames are drawn only on a non-floating screen, at their positions in the window.
        if (!floating) drawVideos(root, canvas);
        if (showing) {
            View decor = dialog.getWindow().getDecorView();
            canvas.drawColor(0x66000000);
            // The dialog's decor is centred, and the canvas keeps this translation, which is why
            // the pop-up below resets the matrix first.
            canvas.translate((bitmap.getWidth() - decor.getWidth()) / 2f, (bitmap.getHeight() - decor.getHeight()) / 2f);
            decor.draw(canvas);
        }
        if (popupView != null) {
            View window = popupView.getRootView();
            int[] at = new int[2];
            window.getLocationOnScreen(at);
            // Resetting to the identity matrix places the pop-up by its screen location alone.
            canvas.setMatrix(null);
            canvas.translate(at[0], at[1]);
            window.draw(canvas);
        }
        String script = new File(System.getProperty("start.script", "start/demo.txt")).getName().replaceFirst("\\.txt$", "");
        // Files go to target/screens/<script name>/NN-<Activity>.png, so the third screenshot,
        // taken on MainActivity while running demo.txt, is
        // target/screens/demo/03-MainActivity.png.
        File file = new File("target/screens/" + script, String.format("%02d-%s.png", ++screens, activity.getClass().getSimpleName()));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file.getPath());
    }

    /** Draws a shown video view's first frame in its place, as the phone's decoder gives it (VideoView draws none here). */
    private static void drawVideos(View view, Canvas canvas) {
        if (!view.isShown()) return;
        if (view instanceof android.widget.VideoView) {
            android.media.MediaMetadataRetriever decoder = new android.media.MediaMetadataRetriever();
            try {
                // The parsed URI's path is used, so a plain file path without a scheme works as
                // well.
                decoder.setDataSource(android.net.Uri.parse(videoFile((android.widget.VideoView) view)).getPath());
                Bitmap frame = decoder.getFrameAtTime(0);
                int[] at = new int[2];
                view.getLocationInWindow(at);
                // The frame is scaled to fit inside the view and keeps its aspect: a 1920x1080
                // frame in a 960x960 view gets fit 0.5, is drawn at 960x540, and sits (960 - 540)
                // / 2 = 210 below the view's top.
                float fit = Math.min((float) view.getWidth() / frame.getWidth(), (float) view.getHeight() / frame.getHeight());
                float left = at[0] + (view.getWidth() - frame.getWidth() * fit) / 2, top = at[1] + (view.getHeight() - frame.getHeight() * fit) / 2;
                canvas.drawBitmap(frame, null, new android.graphics.RectF(left, top, left + frame.getWidth() * fit, top + frame.getHeight() * fit), null);
            } catch (RuntimeException noFrame) {
                // a video the decoder can't read shows nothing
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) drawVideos(((ViewGroup) view).getChildAt(i), canvas);
        }
    }

    /** The file a video view plays, as it was given: a path (setVideoPath) or a URI (setVideoURI). */
    private static String videoFile(android.widget.VideoView view) {
        String path = shadowOf(view).getVideoPath();
        return path != null ? path : shadowOf(view).getVideoURIString();
    }

    /** A web view's address, and for a page of the stand-in on this machine its text (nothing renders pages here). */
    private static String page(String url) {
        if (url == null || !url.startsWith("https://127.0.0.1:")) return url;
        try {
            String html = com.dortarex.mixin.lib.okgo.OkGoUtils.postRequestSync(url, new com.dortarex.mixin.lib.okgo.model.HttpParams(), false);
            // script and title elements are removed along with their content, every other tag
            // becomes a space, and whitespace is collapsed, so "<p>Hi <b>there</b></p>" prints "Hi
            // there".
            return url + ": " + html.replaceAll("(?s)<(script|title).*?</\\1>|<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        } catch (Exception e) {
            return url + ": " + e;
        }
    }

    private static void print(View view, String indent) {
        // A hidden view and its subtree are skipped; a shown view prints only with an id name or
        // non-empty text, but its children are visited either way.
        if (!view.isShown()) return;
        String name = null;
        if (view.getId() != View.NO_ID) {
            try {
                name = view.getResources().getResourceEntryName(view.getId());
            } catch (Exception ignored) {
                // an id made at run time has no name
            }
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        // A web view prints its last loaded address, and for a local page also that page's text,
        // in place of any text.
        if (view instanceof android.webkit.WebView) text = page(shadowOf((android.webkit.WebView) view).getLastLoadedUrl());
        // a video view: the file it plays (nothing draws video here)
        if (view instanceof android.widget.VideoView) {
            text = "video " + videoFile((android.widget.VideoView) view) + (((android.widget.VideoView) view).isPlaying() ? ", playing" : "");
        }
        if (name != null || (text != null && text.length() > 0)) {
            System.out.println(indent + view.getClass().getSimpleName() + (name != null ? " " + name : "")
                    + (text != null ? " \"" + text + "\"" : ""));
        }
        if (view instanceof ViewGroup) {
            List<View> children = new java.util.ArrayList<>();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) children.add(((ViewGroup) view).getChildAt(i));
            for (View child : children) print(child, indent);
        }
    }
}
