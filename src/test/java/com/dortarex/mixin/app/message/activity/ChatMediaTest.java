/*
 * Drives whole chat-media flows under Robolectric against the server held by the StandIn rule. One
 * account sends, then the test logs in as the other account and checks what its chat shows,
 * decrypts or opens. Each test takes the server's message count before acting and waits on it, so
 * a send shows up as the first record past the old size. Screens are built from the intent the
 * previous screen started, and pickers are skipped by feeding their result straight to the chat
 * with receiveResult. Failed sends are proved by an unchanged count, a toast or an error icon.
 */
package com.dortarex.mixin.app.message.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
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
import com.dortarex.mixin.app.user.activity.TXTReaderActivity;
import com.dortarex.mixin.app.user.activity.WebViewActivity;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.message.bean.ForwardMessage;
import com.dortarex.mixin.app.message.model.MessageModelImpl;
import com.dortarex.mixin.base.album.ImageSelectActivity2;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.base.openfile.ui.VoiceDetailActivity;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.device.Gps;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.lib.okgo.model.HttpParams;
import com.dortarex.mixin.server.MixinServer;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Media in a chat against the server stand-in: alice01 sends bruno01 a picture and a location,
 * writes to the assistant and shares a cloud file; bruno gets each through the app's own receiving,
 * decrypting and viewing classes.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {

    /**
     * Gives each test its own server and app state; the store it exposes is what the assertions
     * read.
     */
    @Rule
    public StandIn standIn = new StandIn();

    private AppContext app;

    /**
     * friends() leaves the two accounts as friends with the sender logged in, and every test
     * starts from there.
     */
    @Before
    public void friends() throws Exception {
        app = MessagesTest.friends(standIn);
    }

    /**
     * Both values are process-wide: the location property would feed a later test's location
     * screen, and a sync flag left set would carry into the next test.
     */
    @After
    public void noPosition() {
        System.clearProperty(Gps.LOCATION);
        ContractService.messageSyncing = false;
    }

    /**
     * Ids come from the server by account name, so they match whatever it assigned at
     * registration.
     */
    private long id(String name) {
        return standIn.server.store().byName(name).userID;
    }

    /** Waits for the next message alice sends to reach the server. */
    private MessageRecord sent(int before) throws Exception {
        // Records are read by index, so the one at index before is the first sent after the count
        // was taken; with before = 4 the wait ends once a fifth record exists and index 4 is
        // returned.
        StandIn.waitFor(() -> standIn.server.store().messages().size() > before);
        return standIn.server.store().messages().get(before);
    }

    /** Where the album finds a picture, on the phone's storage (where a received file goes too). */
    private static File albumPicture(String name) {
        // Mounting storage first makes getExternalStorageDirectory usable, and mkdirs covers a run
        // where DCIM/Camera does not exist yet.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
        picture.getParentFile().mkdirs();
        return picture;
    }

    /** alice picks the picture in the album from the extend panel of her chat with bruno. */
    private MessageDetail sendFromAlbum(File picture) {
        // The album is launched from the chat so the chat is the screen that receives its answer.
        MessageDetail chat = MessagesTest.openChat(app, id("bruno01"));
        ImageSelectActivity2.launchSingle(chat, false, 9, true);
        ArrayList<String> picked = new ArrayList<>();
        picked.add(picture.getPath());
        // The album screen is never built: the chat gets RESULT_OK with an outputList holding the
        // one path, in the form the album would return.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("outputList", picked));
        return chat;
    }

    @Test
    public void aPictureFromTheAlbumReachesTheFriendByteForByte() throws Exception {
        File picture = albumPicture("beach.png");
        // A real image from start/media is used so the receiver's copy can be compared byte for
        // byte.
        Files.copy(Paths.get("start/media/beach.png"), picture.toPath());
        int before = standIn.server.store().messages().size();
        sendFromAlbum(picture);
        MessageRecord message = sent(before);
        assertEquals(EnumType.MessageType.PICTURE.code, message.msgType);

        // The receiver logs in and the chat is opened only after the message is in the local
        // database, so the chat lists it.
        standIn.logIn("bruno01");
        StandIn.waitFor(() -> MessageService.getInstance(app).messageExists(message.msgID));
        MessagesTest.openChat(app, id("alice01"));
        // decrypted for the chat (among the files earlier tests left for an account of that name)
        File decrypted = new File(PathConfig.getDecryptDir(app));
        byte[] sent = Files.readAllBytes(picture.toPath());
        // Decryption runs in the background, and the copy is found by content rather than by name
        // because the folder can hold other tests' files.
        StandIn.waitFor(() -> decryptedCopy(decrypted, sent));
        // The check is repeated so the test fails here when the wait ended without a match.
        assertTrue(decryptedCopy(decrypted, sent));
    }

    @Test
    public void aPictureOverTheSizeLimitFailsWithoutReachingTheServer() throws Exception {
        File picture = albumPicture("huge.png");
        // 11 * 1024 * 1024 = 11534336 zero bytes, a size the app turns down before any upload.
        Files.write(picture.toPath(), new byte[11 * 1024 * 1024]);
        int before = standIn.server.store().messages().size();
        sendFromAlbum(picture);
        String tooBig = app.getString(R.string.send_picture_size_too_big);
        // The refusal shows only as a toast; the unchanged count then shows no message reached the
        // server.
        StandIn.waitFor(() -> tooBig.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, standIn.server.store().messages().size());
    }

    @Test
    public void aBlockTheServerRefusesFailsTheSendWithNoLaterBlock() throws Exception {
        // the server takes the picture's first block and refuses the second
        List<String> ends = new ArrayList<>();
        standIn.server.route("/v1/upload/message", false, call -> {
            // The second block is the one starting at offset 131072; with 300000 bytes a further
            // block follows it, and that last block would carry isEnd 1.
            if ("131072".equals(call.param("startHand"))) throw new MixinServer.ApiError("1001", "The block was not stored");
            // Collects the offset of each final block; the test expects none, since the upload
            // must stop at the refused block.
            if ("1".equals(call.param("isEnd"))) ends.add(call.param("startHand"));
            Map<String, Object> reply = new HashMap<>();
            reply.put("fileID", "f1");
            reply.put("fileUrl", "/file?id=f1");
            return reply;
        });
        File picture = albumPicture("wide.png");
        Files.write(picture.toPath(), new byte[300000]);
        int before = standIn.server.store().messages().size();
        MessageDetail chat = sendFromAlbum(picture);
        // The error icon on the chat row is the sign in the chat that the upload failed.
        StandIn.waitFor(() -> MessagesTest.shownView(chat, R.id.iv_uploading_error) != null);
        assertTrue(ends.isEmpty());
        assertEquals(before, standIn.server.store().messages().size());
    }

    @Test
    public void aLocationMessageCarriesThePositionToTheViewer() throws Exception {
        // The position is given as latitude,longitude, a space and the address; noPosition clears
        // it after the test.
        System.setProperty(Gps.LOCATION, "39.9087,116.3975 1 Main Street, Springfield");
        MessageDetail chat = MessagesTest.openChat(app, id("bruno01"));
        int before = standIn.server.store().messages().size();
        // 3232 is only the request code; the started intent is kept so the result can be matched
        // to it.
        ShareLocationActivity.start(chat, 3232);
        Intent picking = shadowOf(chat).getNextStartedActivity();
        ShareLocationActivity share = Robolectric.buildActivity(ShareLocationActivity.class, picking).setup().get();
        // Idling lets the share screen take in the position before send is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        share.findViewById(R.id.share_location_send).performClick();
        // The share screen's own result code and intent go back to the chat, as the framework
        // would deliver them.
        shadowOf(chat).receiveResult(picking, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
        assertEquals(EnumType.MessageType.LOCATION.code, sent(before).msgType);

        standIn.logIn("bruno01");
        MessageDetail theirs = MessagesTest.openChat(app, id("alice01"));
        // The receiver's bubble shows the address after a (Location) prefix.
        MessagesTest.waitShown(theirs, R.id.tv_message_location, "(Location)1 Main Street, Springfield");
        clickShown(theirs, R.id.tv_message_location);
        Intent viewer = shadowOf(theirs).getNextStartedActivity();
        assertEquals(ShowAddressActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(39.9087, viewer.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(116.3975, viewer.getDoubleExtra("longitude", 0), 1e-9);

        // Registering two map packages makes the viewer's dialog offer both choices tapped below.
        shadowOf(app.getPackageManager()).installPackage(installed("com.autonavi.minimap"));
        shadowOf(app.getPackageManager()).installPackage(installed("com.baidu.BaiduMap"));
        ShowAddressActivity map = Robolectric.buildActivity(ShowAddressActivity.class, viewer).setup().get();
        map.findViewById(R.id.gps_iv_share_location).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.gps_gaode).performClick();
        // The two choices put the coordinates in opposite orders: the first as lon then lat query
        // parameters, the second as a lat,lon pair.
        assertTrue(shadowOf(map).getNextStartedActivity().getDataString().contains("&lon=116.3975&lat=39.9087"));
        map.findViewById(R.id.gps_iv_share_location).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.gps_baidu).performClick();
        assertTrue(shadowOf(map).getNextStartedActivity().getDataString().contains("latlng:39.9087,116.3975"));
    }

    /**
     * A PackageInfo carrying only the package name is enough to register that package with the
     * shadow package manager.
     */
    private static android.content.pm.PackageInfo installed(String packageName) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        return info;
    }

    @Test
    public void theAssistantsReplyShowsInItsChat() throws Exception {
        // Chat id -2 is the assistant's chat, titled with the assistant's display string.
        MessageDetail chat = MessagesTest.openChat(app, -2);
        assertEquals(app.getString(R.string.contact_assistant_ni_cheng), chat.getTitle().toString());
        ((EditText) chat.findViewById(R.id.et_message_input)).setText("How do I share a file?");
        chat.findViewById(R.id.btn_message_input_send).performClick();
        // The send is checked in customer.json under the rule's root; kept returns an empty string
        // while the file is missing, so the wait just retries.
        File kept = new File(standIn.getRoot(), "customer.json");
        StandIn.waitFor(() -> kept(kept).contains("\"toID\":-2"));
        assertTrue(kept(kept).contains("\"toID\":-2"));

        // The console command makes the assistant answer the account, and its reply confirms
        // delivery before the chat is polled.
        assertEquals("assistant to alice01: delivered", standIn.server.console("assistant alice01 Tap + and pick File."));
        StandIn.waitFor(() -> leftTexts(chat).contains("Tap + and pick File."));
        assertTrue(leftTexts(chat).contains("Tap + and pick File."));
    }

    @Test
    public void anAcceptedCloudFileLandsInTheReceiversDriveAndCantBeRefusedAfter() throws Exception {
        // alice's cloud file, uploaded in one chunk as UploadService sends it
        HttpParams upload = new HttpParams();
        // "quarterly numbers" is 17 characters, the size set below; one block from offset 0 with
        // isEnd 1 uploads the whole file in one call.
        upload.put("content", Base64.getEncoder().encodeToString("quarterly numbers".getBytes()));
        upload.put("startHand", 0);
        upload.put("isEnd", 1);
        upload.put("fileName", "report.txt");
        upload.put("key", "wrapped-key");
        // The reply is a JSON array whose first entry carries the fileID the shared entry needs.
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
        // Forwarding with an empty text to the receiver's id sends the cloud-file message.
        forward.forwardToPerson(id("bruno01"), "");
        MessageRecord message = sent(before);
        assertEquals(EnumType.MessageType.CLOUD_FILE.code, message.msgType);

        standIn.logIn("bruno01");
        MessageDetail chat = MessagesTest.openChat(app, id("alice01"));
        StandIn.waitFor(() -> MessagesTest.shown(chat, R.id.tv_message_cloud_file_name) != null);
        // Tapping the bubble opens a menu, and pick chooses the receive entry by its label.
        clickShown(chat, R.id.rl_message_left_bg);
        MessagesTest.pick(app.getString(R.string.message_cloud_receive));
        StandIn.waitFor(() -> app.getString(R.string.message_cloud_has_accept).equals(MessagesTest.shown(chat, R.id.tv_message_cloud_file_progress)));
        boolean listed = false;
        // listed turns true if any entry of cloud.json is a report.txt owned by the receiver.
        for (JsonElement each : JsonParser.parseString(new String(Files.readAllBytes(new File(standIn.getRoot(), "cloud.json").toPath())))
                .getAsJsonObject().getAsJsonArray("entries")) {
            JsonObject kept = each.getAsJsonObject();
            listed |= kept.get("owner").getAsLong() == id("bruno01") && kept.get("fileName").getAsString().equals("report.txt");
        }
        assertTrue(listed);
        // a file already taken can't be refused
        Result refused = new MessageModelImpl().moveCloudFile(app, message.msgID, EnumType.CloudAcceptType.REFUSE.code)
                .toBlocking().first();
        // A file already accepted is answered with error 1002 when refused afterwards.
        assertEquals("1002", refused.getErrorCode());
    }

    @Test
    public void filesSentByOneOpenOnTheOtherSideInTheViewersTheirKindsPick() throws Exception {
        // sending files is for VIP users, as the server's settings tell the app at a login
        standIn.server.makeVip("alice01");
        standIn.logIn("alice01");
        StandIn.waitFor(app::isLargeCacheEnabled);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "Download");
        dir.mkdirs();
        File voice = new File(dir, "chirp.wav");
        Files.copy(Paths.get("start/media/chirp.wav"), voice.toPath());
        File text = new File(dir, "notes.txt");
        Files.write(text.toPath(), "Agenda: the files".getBytes());
        File document = new File(dir, "plan.pdf");
        Files.write(document.toPath(), "%PDF-1.4 plan".getBytes());
        ArrayList<String> picked = new ArrayList<>();
        picked.add(voice.getPath());
        picked.add(text.getPath());
        picked.add(document.getPath());
        MessageDetail chat = MessagesTest.openChat(app, id("bruno01"));
        int before = standIn.server.store().messages().size();
        // the file entry of the extend panel, and the file picker's answer
        LocalFileExplorerActivity.start(chat);
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("outputList", picked));
        // Three picked files mean exactly three new records; the first of them must be a
        // local-file message.
        StandIn.waitFor(() -> standIn.server.store().messages().size() == before + 3);
        assertEquals(EnumType.MessageType.LOCAL_FILE.code, standIn.server.store().messages().get(before).msgType);

        standIn.logIn("bruno01");
        MessageDetail theirs = MessagesTest.openChat(app, id("alice01"));
        // FileFormatToOpen picks the voice viewer for a sound file, the chat opens a text file in its reader
        Intent player = openFile(theirs, "chirp.wav");
        assertEquals(VoiceDetailActivity.class.getName(), player.getComponent().getClassName());
        // The viewer's path extra points at the downloaded copy, compared byte for byte with the
        // file sent.
        assertArrayEquals(Files.readAllBytes(voice.toPath()), Files.readAllBytes(Paths.get(player.getStringExtra("path"))));
        Intent reader = openFile(theirs, "notes.txt");
        assertEquals(TXTReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("Agenda: the files", new String(Files.readAllBytes(Paths.get(reader.getStringExtra("filenamePath")))));
        // and a document in the server's page for the message
        Intent page = openFile(theirs, "plan.pdf");
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The document's record is found by file name to build the expected page address from its
        // msgID.
        MessageRecord sentDocument = standIn.server.store().messages().stream().filter(m -> m.fileName.equals("plan.pdf")).findFirst().get();
        assertEquals(Urls.getInstance().getFileUrl(sentDocument.msgID), page.getStringExtra("webUrl"));
    }

    /** Downloads the received file with this name, taps "Open file" and returns the viewer it starts. */
    private Intent openFile(MessageDetail chat, String name) throws Exception {
        // Waits for the row to be laid out, then the first tap starts the download.
        StandIn.waitFor(() -> fileRow(chat, name) != null);
        assertTrue(fileRow(chat, name).findViewById(R.id.rl_message_left_bg).performClick());
        // the phone is on mobile data: the download is confirmed
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The progress text changes to the not-read label once the download ends.
        String downloaded = app.getString(R.string.message_local_not_read);
        StandIn.waitFor(() -> downloaded.contentEquals(((TextView) fileRow(chat, name).findViewById(R.id.tv_message_local_file_progress)).getText()));
        // Draining every screen started so far leaves the viewer as the only one the later
        // getNextStartedActivity returns.
        while (shadowOf(chat).getNextStartedActivity() != null) {
            // the screens started before
        }
        assertTrue(fileRow(chat, name).findViewById(R.id.rl_message_left_bg).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        MessagesTest.pick("打开文件");
        // peek waits without consuming, so the return below still gets the viewer.
        StandIn.waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
        return shadowOf(chat).getNextStartedActivity();
    }

    /** The shown row of the received file with this name. */
    private static View fileRow(MessageDetail chat, String name) {
        RecyclerView list = chat.findViewById(R.id.recyc_msglist);
        // Only rows whose name view is shown count; contentEquals compares with the CharSequence
        // as it is, and null means the row is not laid out yet.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView file = list.getChildAt(i).findViewById(R.id.tv_message_local_file_name);
            if (file != null && file.isShown() && name.contentEquals(file.getText())) return list.getChildAt(i);
        }
        return null;
    }

    private static boolean decryptedCopy(File folder, byte[] content) {
        // listFiles gives null while the folder is missing; the empty array then returns false and
        // the wait keeps polling.
        for (File each : folder.listFiles() == null ? new File[0] : folder.listFiles()) {
            try {
                // A file that cannot be read yet is skipped and tried again on the next poll.
                if (Arrays.equals(content, Files.readAllBytes(each.toPath()))) return true;
            } catch (java.io.IOException e) {
                // still being written
            }
        }
        return false;
    }

    private static String kept(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
        } catch (java.io.IOException e) {
            // Any read failure of an existing file ends the test.
            throw new IllegalStateException(e);
        }
    }

    private static List<String> leftTexts(MessageDetail chat) {
        List<String> texts = new ArrayList<>();
        RecyclerView list = chat.findViewById(R.id.recyc_msglist);
        // Collects only views that are shown, so the list grows as new rows are laid out.
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(R.id.tv_message_content_left);
            if (view != null && view.isShown()) texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    private static void clickShown(MessageDetail chat, int id) {
        // Fails loudly when no shown view has the id, rather than tapping nothing.
        View view = MessagesTest.shownView(chat, id);
        if (view == null) throw new AssertionError("nothing to click");
        assertTrue(view.performClick());
        // Idling runs what the click posted, such as a dialog or a started screen, before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
