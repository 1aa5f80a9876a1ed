/*
 * Runs one download per intent on the IntentService worker thread, in arrival order. Every reply
 * is built by reply, which copies the three identifying extras, and goes out on
 * LocalBroadcastManager. DOWNLOADING comes first, then one PROGRESS per chunk, and a normal run
 * ends with DOWNLOADED, ERROR or CANCELLED. Receivers match replies to requests by those extras,
 * because apart from its destroyed flag the downloader keeps no state.
 */
package com.valbeto.kicik.sureler;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP or HTTPS into TO_PATH for AudioCacheService, and reports each step
 * on LocalBroadcastManager with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME as it received them.
 */
public class FileDownloader extends IntentService
{
    /**
     * Set in onDestroy; the copy loop checks it before every read, so a download stops within one
     * buffer.
     */
    private volatile boolean destroyed;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onDestroy()
    {
        destroyed = true;
        super.onDestroy();
    }

    /**
     * A null extra in the request stays null in the reply.
     */
    private Intent reply(final Intent request, final String action)
    {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.kicik.sureler.extra.FROM_URI", request.getStringExtra("com.exampledev.kicik.sureler.extra.FROM_URI"));
        intent.putExtra("com.exampledev.kicik.sureler.extra.TO_PATH", request.getStringExtra("com.exampledev.kicik.sureler.extra.TO_PATH"));
        intent.putExtra("com.exampledev.kicik.sureler.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.exampledev.kicik.sureler.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void send(final Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendError(final Intent request, final String message)
    {
        send(reply(request, "com.exampledev.kicik.sureler.FileDownloader.broadcast.ERROR")
            .putExtra("com.exampledev.kicik.sureler.extra.ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(final Intent request)
    {
        if (request == null)
            return;

        // Sent before any check, even when the file already exists and nothing is fetched.
        send(reply(request, "com.exampledev.kicik.sureler.FileDownloader.broadcast.DOWNLOADING"));

        // A missing TO_PATH makes the File constructor throw NullPointerException.
        final File file = new File(request.getStringExtra("com.exampledev.kicik.sureler.extra.TO_PATH"));
        // Without OVERWRITE a file already there is kept and counts as downloaded.
        if (request.getBooleanExtra("com.exampledev.kicik.sureler.extra.OVERWRITE", false) || !file.exists())
        {
            HttpURLConnection connection = null;
            try
            {
                // The cast takes only http and https connections; openConnection does not connect
                // yet, so headers can still be set.
                connection = (HttpURLConnection) new URL(request.getStringExtra("com.exampledev.kicik.sureler.extra.FROM_URI")).openConnection();
                final String accept = request.getStringExtra("com.exampledev.kicik.sureler.extra.ACCEPT_HEADER");
                if (accept != null)
                    connection.setRequestProperty("Accept", accept);

                // Sends the request. Only 2xx goes on; for example 404 sends ERROR with a message
                // such as "HTTP 404 Not Found" and leaves any existing file untouched.
                final int code = connection.getResponseCode();
                if (code < 200 || code >= 300)
                {
                    sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
                    return;
                }

                // "text/html; charset=utf-8" is compared as "text/html".
                final String type = connection.getContentType();
                final ArrayList<String> unacceptable = request.getStringArrayListExtra("com.exampledev.kicik.sureler.extra.UNACCEPTABLE_MIME_TYPES");
                // The listed types must be lower case, since only the response type is lowered
                // before contains.
                if (type != null && unacceptable != null &&
                    unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                {
                    sendError(request, "Unacceptable content type " + type);
                    return;
                }

                // getContentLength is -1 when the length is unknown or too large for an int;
                // receivers get that value as TOTAL_BYTES.
                final long total = connection.getContentLength();
                long bytes = 0;
                // FileOutputStream creates or truncates the target. If its folder does not exist,
                // the IOException ends as ERROR.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
                {
                    final byte[] buffer = new byte[8192];
                    // The loop ends at end of stream, when read returns -1, or after a destroy.
                    for (int count; !destroyed && (count = in.read(buffer)) >= 0; )
                    {
                        out.write(buffer, 0, count);
                        bytes += count;
                        // One broadcast per read: a 1 MiB body read in buffers of at most 8 KiB
                        // sends at least 128.
                        send(reply(request, "com.exampledev.kicik.sureler.FileDownloader.broadcast.PROGRESS")
                            .putExtra("com.exampledev.kicik.sureler.extra.PROGRESS_BYTES", bytes)
                            .putExtra("com.exampledev.kicik.sureler.extra.TOTAL_BYTES", total));
                    }
                }

                // Checked after both streams are closed, so the partial file is closed before it
                // is deleted.
                if (destroyed)
                {
                    file.delete();
                    send(reply(request, "com.exampledev.kicik.sureler.FileDownloader.broadcast.CANCELLED"));
                    return;
                }
            }
            catch (IOException e)
            {
                // Any I/O failure removes whatever is at TO_PATH before ERROR is sent.
                file.delete();
                sendError(request, e.toString());
                return;
            }
            finally
            {
                // Runs on every exit, the early ERROR returns included.
                if (connection != null)
                    connection.disconnect();
            }
        }

        // Reached after a full copy, or when an existing file was kept; only this reply carries
        // the autoplay extras.
        send(reply(request, "com.exampledev.kicik.sureler.FileDownloader.broadcast.DOWNLOADED")
            .putExtra("com.exampledev.kicik.sureler.extra.AUTOPLAY", request.getBooleanExtra("com.exampledev.kicik.sureler.extra.AUTOPLAY", false))
            .putExtra("com.exampledev.kicik.sureler.extra.AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra("com.exampledev.kicik.sureler.extra.AUTOPLAY_INTENT")));
    }
}
