/*
 * Schedules, runs and tracks file downloads for the whole process. The public methods are
 * synchronized and change each DownloadInfo's state and the runningTasks list. startTask queues a
 * DownloadTask on the pool; on a worker thread it sends a ranged GET with the info's request,
 * writes the body to the target file and reports through mainHandler. Stopping sets the task's
 * stopped flag and cancels its Call, so a stopped worker exits without reporting. State moves from
 * NONE, PAUSE or ERROR to WAITING, then to DOWNLOADING, and ends in FINISH, ERROR or PAUSE.
 */
package com.dortarex.mixin.lib.okserver.download;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dortarex.mixin.lib.okgo.request.GetRequest;
import com.dortarex.mixin.lib.okserver.listener.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Process-wide download queue. Tasks are keyed by taskKey and run on a thread pool whose core
 * size limits how many download at once (3 unless a caller sets it). A paused task resumes
 * where its file ends. Listeners are called on the main thread.
 */
public class DownloadManager {
    /**
     * State codes kept in DownloadInfo.state, for listeners to compare against.
     */
    public static final int NONE = 0;
    public static final int WAITING = 1;
    public static final int DOWNLOADING = 2;
    public static final int PAUSE = 3;
    public static final int FINISH = 4;
    public static final int ERROR = 5;

    /**
     * Progress reaches listeners at most this often, in milliseconds.
     */
    private static final long NOTIFY_INTERVAL = 300;

    /**
     * Created lazily by getInstance, which is synchronized so two threads cannot create two
     * managers.
     */
    private static DownloadManager instance;

    /**
     * Copy-on-write lists let pool threads and callers iterate while others add or remove, without
     * locking.
     */
    private final List<DownloadInfo> taskList = new CopyOnWriteArrayList<>();
    /**
     * Holds tasks that are queued or running; stopTask finds them here, and each task removes
     * itself when run ends.
     */
    private final List<DownloadTask> runningTasks = new CopyOnWriteArrayList<>();
    private final ThreadPoolExecutor threadPool;
    /**
     * Posts every listener call to the main thread's looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private DownloadManager() {
        // The queue never fills, so no thread beyond the core size is made.
        threadPool = new ThreadPoolExecutor(3, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public ThreadPoolExecutor getThreadPool() {
        return threadPool;
    }

    /**
     * Returns a snapshot copy, so callers cannot add or remove tasks through it.
     */
    public List<DownloadInfo> getAllTask() {
        return new ArrayList<>(taskList);
    }

    public DownloadInfo getDownloadInfo(String taskKey) {
        for (DownloadInfo info : taskList) {
            // Linear search comparing keys with equals; the first match is returned.
            if (info.getTaskKey().equals(taskKey)) {
                return info;
            }
        }
        return null;
    }

    /**
     * The file is named from the response, or from the url.
     */
    public void addTask(String taskKey, String targetFolder, Serializable data, GetRequest request,
                        DownloadListener listener) {
        addTask(null, taskKey, targetFolder, data, request, listener);
    }

    /**
     * Saves into targetFolder under fileName. A task already under this key takes the new
     * request, data and listener; it starts again unless it is waiting or downloading.
     */
    public synchronized void addTask(String fileName, String taskKey, String targetFolder, Serializable data,
                                     GetRequest request, DownloadListener listener) {
        // An existing key keeps its DownloadInfo, so the url, file name and folder from the first
        // addTask stay.
        DownloadInfo info = getDownloadInfo(taskKey);
        if (info == null) {
            // request must not be null here, since its url is read.
            info = new DownloadInfo(taskKey, request.getUrl(), fileName, targetFolder);
            taskList.add(info);
        }
        info.setData(data);
        startTask(info, request, listener);
    }

    /**
     * Starts a known task again with this request and listener, e.g. a paused one, which goes
     * on from where it stopped.
     */
    public synchronized void addTask(String taskKey, GetRequest request, DownloadListener listener) {
        DownloadInfo info = getDownloadInfo(taskKey);
        // An unknown key does nothing and creates no info.
        if (info != null) {
            startTask(info, request, listener);
        }
    }

    private void startTask(DownloadInfo info, GetRequest request, DownloadListener listener) {
        // A task still waiting will use the new request; one already downloading keeps the Call it
        // made, but later events go to the new listener.
        info.setRequest(request);
        info.setListener(listener);
        int state = info.getState();
        if (state == WAITING || state == DOWNLOADING) {
            return;
        }
        // A finished task starts over with its file deleted and counters cleared, while a paused
        // or failed one keeps them and resumes.
        if (state == FINISH) {
            resetProgress(info);
        }
        // State is set before the task is queued, so a second startTask in the meantime returns
        // early instead of queueing twice.
        info.setState(WAITING);
        info.setNetworkSpeed(0);
        DownloadTask task = new DownloadTask(info);
        // Listed before execute, so stopTask can find and remove the task even before a worker
        // picks it up.
        runningTasks.add(task);
        postProgress(info);
        threadPool.execute(task);
    }

    public synchronized void pauseTask(String taskKey) {
        DownloadInfo info = getDownloadInfo(taskKey);
        // Only a task that was queued or running becomes PAUSE; an unknown key or an idle task is
        // left as it is.
        if (info != null && stopTask(info)) {
            info.setState(PAUSE);
            info.setNetworkSpeed(0);
            postProgress(info);
        }
    }

    /**
     * Pauses every task that is waiting or downloading.
     */
    public void pauseAllTask() {
        // Iterates a snapshot of the list, so tasks added during the loop are not paused.
        for (DownloadInfo info : taskList) {
            pauseTask(info.getTaskKey());
        }
    }

    /**
     * Stops the task and forgets it; the file it wrote stays.
     */
    public synchronized void removeTask(String taskKey) {
        DownloadInfo info = getDownloadInfo(taskKey);
        if (info != null) {
            stopTask(info);
            info.setState(NONE);
            // No event is posted to the listener on removal.
            taskList.remove(info);
        }
    }

    /**
     * Downloads the task's file again from the start, with the request and listener it has.
     */
    public synchronized void restartTask(String taskKey) {
        DownloadInfo info = getDownloadInfo(taskKey);
        if (info == null) {
            return;
        }
        // Stopping first and setting NONE makes startTask queue a fresh task; otherwise a WAITING
        // or DOWNLOADING state would make it return early.
        stopTask(info);
        info.setState(NONE);
        resetProgress(info);
        startTask(info, info.getRequest(), info.getListener());
    }

    private void resetProgress(DownloadInfo info) {
        // targetPath is null until a response has been received, so a task that never got one has
        // nothing to delete.
        if (info.getTargetPath() != null) {
            new File(info.getTargetPath()).delete();
        }
        // With the file gone and downloadLength at 0, the next run sends Range bytes=0-.
        info.setDownloadLength(0);
        info.setTotalLength(0);
        info.setProgress(0);
    }

    /**
     * True when a waiting or running task of this info was stopped.
     */
    private boolean stopTask(DownloadInfo info) {
        boolean stopped = false;
        // Every listed task of this info is stopped, in case more than one is present.
        for (DownloadTask task : runningTasks) {
            if (task.info == info) {
                // stop() cancels a running call, and remove() drops a task still in the pool's
                // queue so it never runs.
                task.stop();
                threadPool.remove(task);
                runningTasks.remove(task);
                stopped = true;
            }
        }
        return stopped;
    }

    private void postProgress(final DownloadInfo info) {
        // The info is read when the runnable runs, not when it is posted, so the current listener
        // sees the latest values.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DownloadListener listener = info.getListener();
                if (listener != null) listener.onProgress(info);
            }
        });
    }

    private static String fileNameOf(Response response, String url) {
        String disposition = response.header("Content-Disposition");
        if (disposition != null) {
            // Matching is case-insensitive; e.g. attachment; filename="a%20b.zip" gives a%20b.zip
            // once the quotes are dropped, then "a b.zip" after decoding.
            int index = disposition.toLowerCase().indexOf("filename=");
            if (index >= 0) {
                String name = disposition.substring(index + "filename=".length()).replace("\"", "").trim();
                int end = name.indexOf(';');
                if (end >= 0) name = name.substring(0, end).trim();
                try {
                    // A malformed escape leaves the name undecoded rather than failing the
                    // download.
                    name = URLDecoder.decode(name, "UTF-8");
                } catch (Exception ignored) {
                }
                // getName keeps only the last path part, e.g. dir/x.bin becomes x.bin, so the file
                // is placed directly in the target folder.
                if (!TextUtils.isEmpty(name)) return new File(name).getName();
            }
        }
        // Urls such as file?id=7 share their last segment, so the query tells them apart.
        HttpUrl httpUrl = HttpUrl.parse(url);
        String name = "";
        if (httpUrl != null) {
            List<String> segments = httpUrl.pathSegments();
            name = segments.isEmpty() ? "" : segments.get(segments.size() - 1);
            if (httpUrl.encodedQuery() != null) {
                // e.g. /files/get?id=7 names the file get_ followed by the hex hash of id=7.
                name = name + "_" + Integer.toHexString(httpUrl.encodedQuery().hashCode());
            }
        }
        // When no path segment is usable, the hex hash of the whole url serves as the name.
        return TextUtils.isEmpty(name) ? Integer.toHexString(url.hashCode()) : name;
    }

    /**
     * One queued run of a download; every start makes a new instance, so a stopped task is never
     * reused.
     */
    private class DownloadTask implements Runnable {
        final DownloadInfo info;
        /**
         * Written by stop() on the caller's thread and read by the worker, hence volatile.
         */
        private volatile boolean stopped;
        /**
         * Set once the Call exists, so stop() can cancel a call that is already running.
         */
        private volatile Call call;

        DownloadTask(DownloadInfo info) {
            this.info = info;
        }

        void stop() {
            stopped = true;
            Call running = call;
            if (running != null) running.cancel();
        }

        @Override
        public void run() {
            try {
                download();
            } catch (final Exception e) {
                // A stop cancels the call, which makes execute or read throw; the flag keeps that
                // expected exception from being reported as an error.
                if (!stopped) {
                    fail(e.getMessage(), e);
                }
            } finally {
                // Runs on every exit (success, failure or stop), so runningTasks holds only queued
                // and running tasks.
                runningTasks.remove(this);
            }
        }

        private void download() throws IOException {
            // A stop that arrives between queueing and the start of this worker ends here, before
            // anything is sent.
            if (stopped) return;
            info.setState(DOWNLOADING);
            postProgress(info);

            long start = 0;
            if (info.getTargetPath() != null) {
                File partial = new File(info.getTargetPath());
                // Resume only if the file on disk holds exactly the bytes counted so far; e.g.
                // 4096 counted and a 4096-byte file send Range bytes=4096-, while any mismatch
                // sends bytes=0-.
                if (partial.exists() && partial.length() == info.getDownloadLength()) {
                    start = info.getDownloadLength();
                }
            }
            GetRequest request = info.getRequest();
            // header replaces any Range left from an earlier run, since the same request object is
            // reused.
            request.header("Range", "bytes=" + start + "-");
            call = request.getCall();
            // Checked again after the Call exists, because a stop that came before call was set
            // could not cancel it.
            if (stopped) {
                call.cancel();
                return;
            }
            Response response = call.execute();
            try {
                // 206 means the server honoured the Range, and 200 means it sent the whole file.
                if (response.code() != 200 && response.code() != 206) {
                    fail("HTTP " + response.code(), new IOException("HTTP " + response.code() + " " + info.getUrl()));
                    return;
                }
                if (response.code() == 200) {
                    // The whole file is coming, so start goes back to 0 and the file is
                    // overwritten instead of appended.
                    start = 0;
                }
                if (info.getFileName() == null) {
                    info.setFileName(fileNameOf(response, info.getUrl()));
                }
                File folder = new File(info.getTargetFolder());
                // mkdirs creates missing parent folders; its result is not checked, so a failure
                // surfaces when the file is opened.
                folder.mkdirs();
                File file = new File(folder, info.getFileName());
                info.setTargetPath(file.getAbsolutePath());
                ResponseBody body = response.body();
                long contentLength = body.contentLength();
                // The content length counts only the bytes after start; e.g. resuming at 1000 with
                // 500 left gives a total of 1500, and an unknown length (-1) gives 0.
                info.setTotalLength(contentLength >= 0 ? start + contentLength : 0);
                info.setDownloadLength(start);
                writeBody(body.byteStream(), file, start > 0);
            } finally {
                response.close();
            }
            // A stop during writing ends the loop early; the task then keeps the state its stopper
            // set and reports nothing.
            if (stopped) return;
            info.setNetworkSpeed(0);
            info.setProgress(1f);
            // When the length was never known, the bytes written become the total.
            if (info.getTotalLength() <= 0) info.setTotalLength(info.getDownloadLength());
            info.setState(FINISH);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    DownloadListener listener = info.getListener();
                    if (listener != null) listener.onFinish(info);
                }
            });
        }

        private void writeBody(InputStream in, File file, boolean append) throws IOException {
            byte[] buffer = new byte[8192];
            long lastNotify = System.currentTimeMillis();
            long bytesSinceNotify = 0;
            try (FileOutputStream out = new FileOutputStream(file, append)) {
                int read;
                // stopped is checked before each read, so a pause takes effect within one
                // 8192-byte buffer, or when cancel breaks a blocked read.
                while (!stopped && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    long downloaded = info.getDownloadLength() + read;
                    info.setDownloadLength(downloaded);
                    bytesSinceNotify += read;
                    long total = info.getTotalLength();
                    // e.g. 750 of 1000 bytes gives 0.75; with a total of 0, progress stays 0.
                    info.setProgress(total > 0 ? (float) downloaded / total : 0f);
                    long now = System.currentTimeMillis();
                    if (now - lastNotify >= NOTIFY_INTERVAL) {
                        // Bytes per second over the interval; e.g. 65536 bytes in 320 ms gives
                        // 204800.
                        info.setNetworkSpeed(bytesSinceNotify * 1000 / (now - lastNotify));
                        lastNotify = now;
                        bytesSinceNotify = 0;
                        postProgress(info);
                    }
                }
            }
        }

        private void fail(final String message, final Exception e) {
            // Reached both for responses other than 200 or 206 and for exceptions from a task that
            // was not stopped.
            info.setState(ERROR);
            info.setNetworkSpeed(0);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    DownloadListener listener = info.getListener();
                    if (listener != null) listener.onError(info, message, e);
                }
            });
        }
    }
}
