/*
 * Work runs on one worker thread, one intent at a time in arrival order, while cancel marks are
 * set on the main thread as intents arrive. The concurrent set cancelledKeys joins the two:
 * onStartCommand adds a key, each request and each chunk of the loop read it, and the CANCEL
 * intent removes it in its turn. Results go out only as local broadcasts, so receivers must
 * register through LocalBroadcastManager.
 */
package com.caldedex.jaipongdangdut;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) into the part file of TO_PATH, and moves it to TO_PATH once it
 * is whole. Requests run one at a time; each broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR with the extras of the request. A CANCEL request acts at once, in
 * onStartCommand, on the running or queued download of its FROM_URI.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA_PREFIX = "com.caldedex.jaipongdangdut.extra.";

    static final String ACTION_CANCEL = "com.caldedex.jaipongdangdut.FileDownloader.action.CANCEL";

    /**
     * Keys whose download is cancelled. The CANCEL request, queued behind those downloads, clears
     * its key, so a later request for it downloads again.
     */
    private final Set<String> cancelledKeys =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so the mark is seen while earlier
        // downloads of that key are still queued or streaming.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelledKeys.add(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // This intent is handled only after every request queued before it, so dropping the
            // key here ends the cancel; later requests for it download normally.
            cancelledKeys.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        File part = new File(toPath + ".part");
        // A request queued before the cancel ends here without opening a connection or touching
        // the part file.
        if (cancelledKeys.contains(fromUri)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Only 200 passes; for example a 404 becomes an IOException whose text is sent in the
            // ERROR broadcast.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException(getString(R.string.download_failed, code,
                        connection.getResponseMessage()));
            String type = connection.getContentType();
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut and case folded, so "Audio/MPEG; charset=x" is compared as
            // "audio/mpeg"; list entries match only if written in lowercase without parameters.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException(getString(R.string.unacceptable_content_type, type));

            // Is -1 when the server sends no length, and is passed on as TOTAL_BYTES unchanged.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked before each write, so a cancel takes effect within one 16384-byte
                    // chunk and the chunk just read is dropped.
                    if (cancelledKeys.contains(fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // One broadcast per chunk, with the running total of bytes written.
                    Intent progress = broadcastIntent(intent, "PROGRESS");
                    progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes);
                    progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            if (cancelled) {
                part.delete();
                broadcast(intent, "CANCELLED");
            } else if (part.renameTo(new File(toPath))) {
                broadcast(intent, "DOWNLOADED");
            } else {
                throw new IOException(getString(R.string.unable_to_move_file, toPath));
            }
        } catch (IOException e) {
            // Runs for every IOException, a failed rename included, so no part file is left
            // behind.
            part.delete();
            Intent error = broadcastIntent(intent, "ERROR");
            // String.valueOf turns a null message into the text "null".
            error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * A broadcast of the event that carries every extra of the request.
     */
    private static Intent broadcastIntent(Intent request, String event) {
        Intent intent = new Intent("com.caldedex.jaipongdangdut.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, so receivers can tell by FROM_URI or TO_PATH which request
        // the event belongs to.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String event) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(request, event));
    }
}
