/*
 * A user is logged in through UnlockActivityTest.loggedIn, and the Links host setting is replaced
 * before MainActivity is built. The Links tab's list is laid out by hand so a row can be tapped.
 * Each started intent is then followed by building its activity under Robolectric. The test plays
 * the page's script by calling the JsHelper methods directly, and checks that a page outside the
 * Links host gets no bridge.
 */
package com.dortarex.mixin.app.daian;

import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.main.MainActivity;
import com.dortarex.mixin.app.user.activity.WebViewActivity;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.utils.JsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static com.dortarex.mixin.app.user.activity.UnlockActivityTest.loggedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Links tab opens its pages at the host the stored setting names, and those pages
 * (and only those) reach the app through JsHelper, which opens the ID card screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TaianFragmentTest {

    @Test
    public void aLinkOpensItsPageAtTheConfiguredHostWithTheBridge() throws Exception {
        AppContext app = loggedIn("secret1");
        // The stored value carries its own path, and each link's path is appended after it, as the
        // expected "webUrl" below shows.
        SPConfig.saveServerConfig(app, SPConfig.taianHostKey, "https://127.0.0.1:4999/links");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tv_main_tab_taian).performClick();
        // Idling for 100 ms lets the tab's fragment post its list contents.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView links = main.findViewById(R.id.recyclerview);
        // Robolectric does not lay out views by itself, so without measure and layout the row's
        // view holder would stay null.
        links.measure(0, 0);
        links.layout(0, 0, 720, 1280);
        // Clearing earlier starts makes the next started activity the link's page.
        shadowOf(app).clearNextStartedActivities();
        links.findViewHolderForAdapterPosition(1).itemView.performClick();

        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("https://127.0.0.1:4999/links/police/unitregist/people", open.getStringExtra("webUrl"));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        WebView web = page.findViewById(R.id.integral_wv_show_web_view);
        // The page loads the "webUrl" extra exactly as given.
        assertEquals(open.getStringExtra("webUrl"), shadowOf(web).getLastLoadedUrl());

        // what the page's script calls
        JsHelper bridge = (JsHelper) shadowOf(web).getJavascriptInterface("JsHelper");
        // The bridge reports the logged-in user's id.
        assertEquals(app.getUserId(), bridge.getUserID());
        bridge.getIDCardInfo();
        Intent card = shadowOf(app).getNextStartedActivity();
        assertEquals(IDCardActivity.class.getName(), card.getComponent().getClassName());
        IDCardActivity reader = Robolectric.buildActivity(IDCardActivity.class, card).setup().get();
        // IDCardActivity asks for a picture from the media store for a result as soon as it is set
        // up.
        ShadowActivity.IntentForResult pick = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(201, pick.requestCode);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());

        // other pages get no bridge
        WebViewActivity other = Robolectric.buildActivity(WebViewActivity.class, new Intent()
                .putExtra("webUrl", "https://127.0.0.1:4999/helper/index")).setup().get();
        // A page at another path gets no interface registered under "JsHelper".
        assertNull(shadowOf((WebView) other.findViewById(R.id.integral_wv_show_web_view)).getJavascriptInterface("JsHelper"));
    }
}
