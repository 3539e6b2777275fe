/*
 * Runs a theme download for each start request flagged "startDownload", saving fileUrl to
 * SDPATH/dirName/fileSubUrl on a new thread. Progress goes out as an "updateUI" broadcast after
 * every chunk written. A failed request is only logged and sends no broadcast.
 */
package com.selnotro.chameleon.downTheme;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/** Downloads a theme off the main thread and broadcasts "updateUI" as its bytes arrive. */
public class DownLoadService extends Service {

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent or any other flag starts nothing.
        if (intent != null && "startDownload".equals(intent.getStringExtra("flag"))) {
            final String fileUrl = intent.getStringExtra("fileUrl");
            final File file = new File(Config.NetworkConstant.SDPATH + intent.getStringExtra("dirName")
                    + "/" + intent.getStringExtra("fileSubUrl"));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        download(fileUrl, file);
                    } catch (IOException e) {
                        Log.e("DownLoadService", "download of " + fileUrl + " failed", e);
                    }
                }
            }).start();
        }
        // Not sticky: if the process is killed, the system does not restart the service just to
        // deliver a null intent.
        return START_NOT_STICKY;
    }

    private void download(String fileUrl, File file) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new java.net.URL(fileUrl).openConnection();
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + conn.getResponseCode());
        }
        // Content length from the response headers, -1 when the server sends none; it goes out
        // unchanged in every broadcast.
        int fileSize = conn.getContentLength();
        file.getParentFile().mkdirs();
        InputStream in = conn.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int completeSize = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                // completeSize is cumulative: a 20000-byte body read as 8192, 8192 and 3616 bytes
                // broadcasts 8192, 16384 and then 20000.
                completeSize += n;
                Intent update = new Intent("updateUI");
                update.putExtra("url", fileUrl);
                update.putExtra("completeSize", completeSize);
                update.putExtra("fileSize", fileSize);
                sendBroadcast(update);
            }
        } finally {
            // Both streams close even when a read or write throws, and the output closes first.
            out.close();
            in.close();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
