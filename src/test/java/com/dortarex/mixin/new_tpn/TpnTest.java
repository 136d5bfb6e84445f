/*
 * Runs the TPN push path end to end under Robolectric, then checks the RSA handling the handshake
 * relies on. The first test has bruno01 send a chat message through the UI and logs alice01 in
 * again without the long connection. It then starts TpnClientServices with her session key and
 * waits until the message, and later a console notice, are stored locally, with a notification
 * that leads to bruno's chat. The second test encrypts under a public key rebuilt from RsaUtils'
 * modulus and exponent strings and checks RsaUtils.decrypt on one cipher block and on two. The
 * StandIn rule supplies the server and the accounts.
 */
package com.dortarex.mixin.new_tpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.StandIn;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.message.activity.MessageDetail;
import com.dortarex.mixin.app.message.bean.Chat;
import com.dortarex.mixin.app.user.activity.LoginActivity;
import com.dortarex.mixin.server.ServerStore.MessageRecord;
import com.dortarex.mixin.service.ContractService;
import com.example.tpnlibrary.utils.RsaUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.Map;

import javax.crypto.Cipher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The TPN client against the stand-in's TPN server, and the handshake's key rules.
 */
@RunWith(RobolectricTestRunner.class)
public class TpnTest {

    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Runs even when a test fails, so the next test never starts with a TPN connection left over
     * from this one.
     */
    @After
    public void tpnStops() {
        // the client's channel is static: a service stopped closes it, and the client's thread ends
        Robolectric.buildService(TpnClientServices.class).create().destroy();
    }

    @Test
    public void aMessageOrNoticeForAUserAwayComesByTpnIsFetched() throws Exception {
        AppContext app = StandIn.launchedAfresh();
        standIn.friends("alice01", "bruno01");
        standIn.logIn("alice01");
        standIn.logIn("bruno01");
        long aliceId = standIn.account("alice01").userID;
        long brunoId = standIn.account("bruno01").userID;
        ActivityController<MessageDetail> chat = Robolectric.buildActivity(MessageDetail.class, new Intent(app, MessageDetail.class)
                .putExtra("friendId", aliceId).putExtra("chatId", Chat.buildKey(brunoId, aliceId))).setup();
        ((EditText) chat.get().findViewById(R.id.et_message_input)).setText("Are you there?");
        chat.get().findViewById(R.id.btn_message_input_send).performClick();
        // The send reaches the server asynchronously, so the test polls until the server's store
        // holds the message before it takes the msgID.
        StandIn.waitFor(() -> !standIn.server.store().messages().isEmpty());
        MessageRecord sent = standIn.server.store().messages().get(0);
        chat.pause().stop();

        // alice logs in again and stays away from the screens: no long connection, no pull of her own
        app.shutdownServices();
        // The field is static, so it is held true only while this login runs and reset right
        // after, or it would carry into later code and tests.
        ContractService.messageSyncing = true;
        LoginActivity login = StandIn.tapLogin("alice01", "secret123");
        StandIn.waitFor(login::isFinishing);
        ContractService.messageSyncing = false;
        StandIn.home();
        // Started after the login, so the client runs with the session key that this login
        // produced.
        TpnClientServices.startTpnService(app, app.getSessionKey());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fetch happens off the test thread, so the test polls for the stored msgID.
        StandIn.waitFor(() -> MessageService.getInstance(app).messageExists(sent.msgID));

        assertTrue("fetched and stored", MessageService.getInstance(app).messageExists(sent.msgID));
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // The tap intent has to carry launch code 2 and the sender's id as friendId.
        assertEquals(2, tap.getIntExtra("launch", 0));
        assertEquals(brunoId, tap.getLongExtra("friendId", 0));

        // a system notice sent while she is away comes the same way and is stored for the notice chat
        standIn.server.console("notice The lift is serviced on Monday morning.");
        StandIn.waitFor(() -> !MessageService.getInstance(app).getSystemNotices(aliceId).isEmpty());
        // Exactly one notice shows that it was stored once, not twice.
        assertEquals(1, MessageService.getInstance(app).getSystemNotices(aliceId).size());
    }

    @Test
    public void aCommandEncryptedUnderTheKeyTheClientSendsDecryptsInOneBlockOrSeveral() throws Exception {
        // A fresh key pair. BigInteger(String) parses decimal, so RsaUtils must give the modulus
        // and exponent as decimal strings.
        Map<String, Object> keys = RsaUtils.generateKeyPair();
        // what the client sends as "pub,<modulus>:<exponent>", and a server encrypting to it
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(RsaUtils.getModulus(keys)), new BigInteger(RsaUtils.getPublicExponent(keys)))));
        // decrypt takes the ciphertext as hex text; this first block is written in lowercase.
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal("mixin,3".getBytes("UTF-8"))) hex.append(String.format("%02x", b));
        assertEquals("mixin,3", RsaUtils.decrypt(hex.toString(), RsaUtils.getPrivateKey(keys)));
        // The builder is not cleared, so the second hex string holds both blocks, the new one in
        // uppercase. decrypt has to split the hex into blocks, accept either case and join the
        // plaintexts, which gives the two strings back to back.
        for (byte b : cipher.doFinal("pub,sucess".getBytes("UTF-8"))) hex.append(String.format("%02X", b));
        assertEquals("mixin,3pub,sucess", RsaUtils.decrypt(hex.toString(), RsaUtils.getPrivateKey(keys)));
    }
}
