package com.dortarex.mixin.app.message.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalsanor.gpslib.ShareLocationActivity;
import com.dalsanor.gpslib.ShowAddressActivity;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.StandIn;
import com.dortarex.mixin.app.cloud.bean.CloudBaseInfo;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.message.bean.ForwardMessage;
import com.dortarex.mixin.app.message.model.MessageModelImpl;
import com.dortarex.mixin.base.album.ImageSelectActivity2;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.device.Gps;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.lib.okgo.model.HttpParams;
import com.dortarex.mixin.server.ServerStore.MessageRecord;
import com.dortarex.mixin.service.ContractService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 22, 23, 28 and 29 against the server stand-in: alice01 sends bruno01 a picture and a location,
 * writes to the assistant and shares a cloud file; bruno gets each through the app's own receiving,
 * decrypting and viewing classes.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {

    @Rule
    public StandIn standIn = new StandIn();

    private AppContext app;

    @Before
    public void friends() throws Exception {
        app = MessagesTest.friends(standIn);
    }

    @After
    public void noPosition() {
        System.clearProperty(Gps.LOCATION);
        ContractService.messageSyncing = false;
    }

    private long id(String name) {
        return standIn.server.store().byName(name).userID;
    }

    /** Waits for the next message alice sends to reach the server. */
    private MessageRecord sent(int before) throws Exception {
        StandIn.waitFor(() -> standIn.server.store().messages().size() > before);
        return standIn.server.store().messages().get(before);
    }

    @Test
    public void aPictureFromTheAlbumReachesTheFriendByteForByte() throws Exception {
        // the phone's storage, where the picture is and the received file goes
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/beach.png");
        picture.getParentFile().mkdirs();
        Files.copy(Paths.get("start/media/beach.png"), picture.toPath());
        MessageDetail chat = MessagesTest.openChat(app, id("bruno01"));
        int before = standIn.server.store().messages().size();
        // the album entry of the extend panel, and the album's answer
        ImageSelectActivity2.launchSingle(chat, false, 9, true);
        ArrayList<String> picked = new ArrayList<>();
        picked.add(picture.getPath());
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("outputList", picked));
        MessageRecord message = sent(before);
        assertEquals(EnumType.MessageType.PICTURE.code, message.msgType);

        standIn.logIn("bruno01");
        StandIn.waitFor(() -> MessageService.getInstance(app).messageExists(message.msgID));
        MessagesTest.openChat(app, id("alice01"));
        File decrypted = new File(PathConfig.getDecryptDir(app));
        StandIn.waitFor(() -> decrypted.list() != null && decrypted.list().length > 0);
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(decrypted.listFiles()[0].toPath()));
    }

    @Test
    public void aLocationMessageCarriesThePositionToTheViewer() throws Exception {
        System.setProperty(Gps.LOCATION, "39.9087,116.3975 1 Main Street, Springfield");
        MessageDetail chat = MessagesTest.openChat(app, id("bruno01"));
        int before = standIn.server.store().messages().size();
        ShareLocationActivity.start(chat, 3232);
        Intent picking = shadowOf(chat).getNextStartedActivity();
        ShareLocationActivity share = Robolectric.buildActivity(ShareLocationActivity.class, picking).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        share.findViewById(R.id.share_location_send).performClick();
        shadowOf(chat).receiveResult(picking, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
        assertEquals(EnumType.MessageType.LOCATION.code, sent(before).msgType);

        standIn.logIn("bruno01");
        MessageDetail theirs = MessagesTest.openChat(app, id("alice01"));
        StandIn.waitFor(() -> MessagesTest.shown(theirs, R.id.tv_message_location) != null);
        assertEquals("(Location)1 Main Street, Springfield", MessagesTest.shown(theirs, R.id.tv_message_location));
        clickShown(theirs, R.id.tv_message_location);
        Intent viewer = shadowOf(theirs).getNextStartedActivity();
        assertEquals(ShowAddressActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(39.9087, viewer.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(116.3975, viewer.getDoubleExtra("longitude", 0), 1e-9);
    }

    @Test
    public void theAssistantsReplyShowsInItsChat() throws Exception {
        MessageDetail chat = MessagesTest.openChat(app, -2);
        ((EditText) chat.findViewById(R.id.et_message_input)).setText("How do I share a file?");
        chat.findViewById(R.id.btn_message_input_send).performClick();
        File kept = new File(standIn.getRoot(), "customer.json");
        StandIn.waitFor(() -> kept(kept).contains("\"toID\":-2"));
        assertTrue(kept(kept).contains("\"toID\":-2"));

        assertEquals("assistant to alice01: delivered", standIn.server.console("assistant alice01 Tap + and pick File."));
        StandIn.waitFor(() -> leftTexts(chat).contains("Tap + and pick File."));
        assertTrue(leftTexts(chat).contains("Tap + and pick File."));
    }

    @Test
    public void anAcceptedCloudFileLandsInTheReceiversDriveAndCantBeRefusedAfter() throws Exception {
        // alice's cloud file, uploaded in one chunk as UploadService sends it
        HttpParams upload = new HttpParams();
        upload.put("content", Base64.getEncoder().encodeToString("quarterly numbers".getBytes()));
        upload.put("startHand", 0);
        upload.put("isEnd", 1);
        upload.put("fileName", "report.txt");
        upload.put("key", "wrapped-key");
        JsonElement entry = JsonParser.parseString(OkGoUtils.postRequestSync(Urls.getInstance().getCloudFileUploadUrl(), upload, false))
                .getAsJsonArray().get(0);
        CloudBaseInfo file = new CloudBaseInfo();
        file.setFileId(entry.getAsJsonObject().get("fileID").getAsLong());
        file.setFileName("report.txt");
        file.setFileSize(17);
        ArrayList<ForwardMessage> shared = new ArrayList<>();
        shared.add(file);
        int before = standIn.server.store().messages().size();
        // the cloud's share, as CloudFragment starts it
        Activity cloud = Robolectric.buildActivity(Activity.class).setup().get();
        ForwardActivity.forwardRestricted(cloud, shared);
        ForwardActivity forward = Robolectric.buildActivity(ForwardActivity.class, shadowOf(cloud).getNextStartedActivity()).setup().get();
        forward.forwardToPerson(id("bruno01"), "");
        MessageRecord message = sent(before);
        assertEquals(EnumType.MessageType.CLOUD_FILE.code, message.msgType);

        standIn.logIn("bruno01");
        MessageDetail chat = MessagesTest.openChat(app, id("alice01"));
        StandIn.waitFor(() -> MessagesTest.shown(chat, R.id.tv_message_cloud_file_name) != null);
        clickShown(chat, R.id.rl_message_left_bg);
        MessagesTest.pick(app.getString(R.string.message_cloud_receive));
        StandIn.waitFor(() -> app.getString(R.string.message_cloud_has_accept).equals(MessagesTest.shown(chat, R.id.tv_message_cloud_file_progress)));
        boolean listed = false;
        for (JsonElement each : JsonParser.parseString(new String(Files.readAllBytes(new File(standIn.getRoot(), "cloud.json").toPath())))
                .getAsJsonObject().getAsJsonArray("entries")) {
            JsonObject kept = each.getAsJsonObject();
            listed |= kept.get("owner").getAsLong() == id("bruno01") && kept.get("fileName").getAsString().equals("report.txt");
        }
        assertTrue(listed);
        // a file already taken can't be refused
        Result refused = new MessageModelImpl().moveCloudFile(app, message.msgID, EnumType.CloudAcceptType.REFUSE.code)
                .toBlocking().first();
        assertEquals("1002", refused.getErrorCode());
    }

    private static String kept(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> leftTexts(MessageDetail chat) {
        List<String> texts = new ArrayList<>();
        RecyclerView list = chat.findViewById(R.id.recyc_msglist);
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(R.id.tv_message_content_left);
            if (view != null && view.isShown()) texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    private static void clickShown(MessageDetail chat, int id) {
        RecyclerView list = chat.findViewById(R.id.recyc_msglist);
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view != null && view.isShown()) {
                assertTrue(view.performClick());
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("nothing to click");
    }
}
