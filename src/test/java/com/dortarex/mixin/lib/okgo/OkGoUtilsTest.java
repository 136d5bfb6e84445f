/*
 * Runs UserModelImpl and DownloadManager against a MockWebServer that starts before each test and
 * stops after. setUp points every stored server host at it and checks that the base URL resolves
 * to it both ways, so no request can reach a real host. The tests cover how a POST body is
 * encoded, the User-Agent header, and the session id carried from one reply into the next request.
 * They also check that a 500 reply and a refused connection reach onError, and that a download
 * writes its file while a 404 ends in an error.
 */
package com.dortarex.mixin.lib.okgo;

import android.os.Looper;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.app.user.model.UserModelImpl;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.lib.okserver.download.DownloadInfo;
import com.dortarex.mixin.lib.okserver.download.DownloadManager;
import com.dortarex.mixin.lib.okserver.download.DownloadService;
import com.dortarex.mixin.lib.okserver.listener.DownloadListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import rx.observers.TestSubscriber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's HTTP library (OkGoUtils, PostRequest, StringConvert, RxAdapter, DownloadManager) as
 * the model classes and presenters use it, against a local server the stored hosts point at.
 */
@RunWith(RobolectricTestRunner.class)
public class OkGoUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        // The URL ends in "/", and the request paths below are resolved against it.
        String base = server.url("/").toString();
        // What Urls.saveServerHosts writes, into this test's application: the Urls singleton keeps
        // the application of the first test that built it.
        AppContext app = AppContext.getInstance();
        SPConfig.saveServerConfig(app, SPConfig.oneWayHostKey, base);
        SPConfig.saveServerConfig(app, SPConfig.twoWayHostKey, base);
        // The push host is stored as host and port, while the other host has no port.
        SPConfig.saveServerConfig(app, SPConfig.pushHostKey, "127.0.0.1:" + server.getPort());
        SPConfig.saveServerConfig(app, SPConfig.tpnHostKey, "127.0.0.1");
        // Never fall through to the built-in hosts.
        assertEquals(base, Urls.getInstance().getBaseUrl(false));
        // Both the false and true variants must resolve to the local server.
        assertEquals(base, Urls.getInstance().getBaseUrl(true));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void postDeliversParsedReplyAndLaterCallsCarryTheSession() throws Exception {
        server.enqueue(new MockResponse().setBody(
                "{\"errCode\":\"0\",\"errMessage\":\"\",\"data\":{\"scert\":\"CERT\",\"sessionid\":\"S-1\"}}"));
        server.enqueue(new MockResponse().setBody("{\"errCode\":\"0\",\"data\":\"free\"}"));
        UserModelImpl model = new UserModelImpl();

        // toBlocking().single() waits for exactly one item and rethrows the error if the call
        // fails.
        UserBean user = model.getSCert("alice", "a+b/c=").toBlocking().single();
        assertEquals("0", user.getErrorCode());
        assertEquals("CERT", user.getScert());
        RecordedRequest first = server.takeRequest();
        assertEquals("POST", first.getMethod());
        assertEquals("/v1/user/getSCert", first.getPath());
        // The body is form encoded: in the csr, + becomes %2B, / becomes %2F and = becomes %3D.
        assertEquals("username=alice&strCsr=a%2Bb%2Fc%3D", first.getBody().readUtf8());
        // Only the prefix is checked, since the rest of the agent string varies.
        assertTrue(first.getHeader("User-Agent").startsWith("SecEMS;"));

        // Answered by the second queued reply, whose data "free" becomes the result value.
        Result result = model.validName(AppContext.getInstance(), "bob").toBlocking().single();
        assertEquals("free", result.getValue());
        // The session id from the first reply is sent as a header on the later call.
        assertEquals("S-1", server.takeRequest().getHeader("sessionid"));
    }

    @Test
    public void errorReplyAndRefusedConnectionReachOnError() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500).setBody("oops"));
        UserModelImpl model = new UserModelImpl();

        TestSubscriber<UserBean> httpError = new TestSubscriber<>();
        model.getSCert("alice", "csr").subscribe(httpError);
        // Waits up to 10 seconds for completion or error before asserting, since the request runs
        // off the test thread.
        httpError.awaitTerminalEvent(10, TimeUnit.SECONDS);
        httpError.assertNoValues();
        httpError.assertError(IOException.class);
        // The error message contains the status code 500.
        assertTrue(httpError.getOnErrorEvents().get(0).getMessage().contains("500"));

        // With the server stopped, the next connection to its port is refused.
        server.shutdown();
        TestSubscriber<UserBean> refused = new TestSubscriber<>();
        model.getSCert("alice", "csr").subscribe(refused);
        refused.awaitTerminalEvent(10, TimeUnit.SECONDS);
        refused.assertNoValues();
        // A refused connection surfaces as ConnectException, not as an HTTP error.
        assertTrue(refused.getOnErrorEvents().get(0) instanceof ConnectException);
    }

    @Test
    public void downloadReachesFinishWithFileWrittenAndMissingFileErrors() throws Exception {
        byte[] content = new byte[50000];
        // Seed 3 makes the 50000 random bytes the same on every run.
        new Random(3).nextBytes(content);
        server.enqueue(new MockResponse().setBody(new Buffer().write(content)));
        // The second reply, a 404, answers the second task.
        server.enqueue(new MockResponse().setResponseCode(404));
        String folder = tmp.getRoot().getPath();
        DownloadManager manager = DownloadService.getDownloadManager();
        RecordingListener done = new RecordingListener();
        RecordingListener missing = new RecordingListener();

        String url = server.url("/files/report.pdf").toString();
        // The task is looked up by its URL, which awaitEnd uses as the key.
        manager.addTask("report.pdf", url, folder, null, OkGoUtils.get(url), done);
        DownloadInfo info = awaitEnd(manager, url);
        assertEquals(DownloadManager.FINISH, info.getState());
        assertEquals(info, done.finished);
        assertEquals(content.length, info.getTotalLength());
        assertArrayEquals(content, Files.readAllBytes(new File(folder, "report.pdf").toPath()));
        // The first request asks for the whole file with range "bytes=0-".
        assertEquals("bytes=0-", server.takeRequest().getHeader("Range"));

        String goneUrl = server.url("/files/gone.pdf").toString();
        // This call has no file name argument, and the task is still found by its URL.
        manager.addTask(goneUrl, folder, null, OkGoUtils.get(goneUrl), missing);
        assertEquals(DownloadManager.ERROR, awaitEnd(manager, goneUrl).getState());
        assertTrue(missing.error.contains("404"));
    }

    /**
     * Polls the task state every 20 ms for up to 10 seconds until FINISH or ERROR, then idles the
     * main looper so listener callbacks posted there have run. It returns the info whatever the
     * state, and the caller asserts on it.
     */
    private static DownloadInfo awaitEnd(DownloadManager manager, String key) throws InterruptedException {
        DownloadInfo info = manager.getDownloadInfo(key);
        long deadline = System.currentTimeMillis() + 10000;
        while (info.getState() != DownloadManager.FINISH && info.getState() != DownloadManager.ERROR
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return info;
    }

    /**
     * Keeps the last finished info and the last error message so the test can check which callback
     * ran; progress is ignored.
     */
    private static class RecordingListener extends DownloadListener {
        DownloadInfo finished;
        String error;

        @Override
        public void onProgress(DownloadInfo downloadInfo) {
        }

        @Override
        public void onFinish(DownloadInfo downloadInfo) {
            finished = downloadInfo;
        }

        @Override
        public void onError(DownloadInfo downloadInfo, String errorMsg, Exception e) {
            error = errorMsg;
        }
    }
}
