/*
 * Extracts every entry of a zip into a target folder on a background thread, after deleting that
 * folder first when replaceAll is set, then reports on the main thread. doInBackground returns any
 * IOException instead of throwing it. onPostExecute then routes null to doPostExecute with the
 * folder path and an exception to doHttpFail; subclasses can override both hooks.
 */
package com.selnotro.chameleon.downTheme;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Unzips a file into a folder off the main thread, then reports on the main thread. */
public class ZipExtractorTask extends AsyncTask<Void, Void, Exception> {

    private final File in;

    private final File out;

    private final boolean replaceAll;

    public ZipExtractorTask(String in, String out, Context context, boolean replaceAll) {
        this.in = new File(in);
        this.out = new File(out);
        this.replaceAll = replaceAll;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        try {
            // With replaceAll the old content goes first, so files absent from the new zip do not
            // stay behind.
            if (replaceAll) {
                delete(out);
            }
            ZipFile zip = new ZipFile(in);
            try {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    // Entry names are paths relative to out, so "a/b.css" lands in out/a/b.css.
                    File target = new File(out, entry.getName());
                    if (entry.isDirectory()) {
                        target.mkdirs();
                        continue;
                    }
                    // A zip may list a file before its folder entry, or without one, so parents
                    // are created for each file.
                    target.getParentFile().mkdirs();
                    InputStream is = zip.getInputStream(entry);
                    OutputStream os = new FileOutputStream(target);
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = is.read(buffer)) != -1) {
                        os.write(buffer, 0, n);
                    }
                    os.close();
                    is.close();
                }
            } finally {
                zip.close();
            }
            return null;
        } catch (IOException e) {
            return e;
        }
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Children go first because a directory can be deleted only when empty; failed deletes are
        // ignored.
        file.delete();
    }

    @Override
    protected void onPostExecute(Exception e) {
        if (e == null) {
            doPostExecute(out.getPath());
        } else {
            doHttpFail(e);
        }
    }

    /** Called on the main thread with the folder the zip was extracted into. */
    protected void doPostExecute(String result) {
    }

    /** Called on the main thread when the zip could not be extracted. */
    public void doHttpFail(Exception e) {
        Log.e("ZipExtractorTask", "cannot extract " + in, e);
    }
}
