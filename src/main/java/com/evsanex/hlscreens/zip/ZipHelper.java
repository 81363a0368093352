/*
 * One shared instance, and at most one zip runs from zipFiles at a time. zipFiles sets the zipping
 * flag and starts a thread, which collects the files and writes them to books.zip.part. That file
 * is renamed to books.zip only when every file went in with no cancel and no IOException.
 * Listeners are called on that background thread: with progress after each file, then onFinish
 * once at the end whatever the outcome. cancel only sets a flag the loop checks between files.
 */
package com.evsanex.hlscreens.zip;

import android.util.Log;

import com.evsanex.download.ModulesProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the downloaded books (the files under ModulesProvider's root folder, with their paths
 * below it) into one zip next to that folder, books.zip, on a background thread. The books stay
 * where they are. A cancelled or failed run leaves no zip of its own.
 */
public class ZipHelper {
    private static final String TAG = "ZipHelper";
    private static final ZipHelper instance = new ZipHelper();

    /**
     * Copy-on-write, so the worker thread can iterate while other threads add or remove listeners.
     */
    private final List<ZipListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile, because the flags are written on one thread and read on another.
     */
    private volatile boolean zipping;
    private volatile boolean cancelled;

    public static ZipHelper get() {
        return instance;
    }

    public void zipFiles() {
        // A call while a zip is running is ignored.
        if (zipping)
            return;
        zipping = true;
        // Reset so a cancel from an earlier run does not stop this one.
        cancelled = false;
        new Thread(this::zip).start();
    }

    private void zip() {
        File rootDir = ModulesProvider.get().getRootDir();
        File zipFile = new File(rootDir.getParentFile(), "books.zip");
        // The archive is built under this name, so books.zip only ever appears through the rename
        // of a complete run.
        File temp = new File(zipFile.getPath() + ".part");
        List<File> files = new ArrayList<>();
        collect(rootDir, files);
        boolean complete = false;
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(temp))) {
            byte[] buffer = new byte[32 * 1024];
            // Cancel is checked before each file; a file already started is finished first.
            for (int i = 0; i < files.size() && !cancelled; i++) {
                File file = files.get(i);
                // The entry name is the path relative to rootDir. For example, rootDir /a/books
                // and file /a/books/x/y.epub give x/y.epub.
                zip.putNextEntry(new ZipEntry(file.getPath().substring(rootDir.getPath().length() + 1)));
                try (InputStream in = new FileInputStream(file)) {
                    int read;
                    // Copies until read returns -1 at end of file.
                    while ((read = in.read(buffer)) > 0)
                        zip.write(buffer, 0, read);
                }
                zip.closeEntry();
                for (ZipListener listener : listeners)
                    listener.onProgress(i + 1, files.size());
            }
            // A cancel that lands after the last file still counts as incomplete.
            complete = !cancelled;
        } catch (IOException e) {
            Log.e(TAG, "zip failed", e);
            complete = false;
        }
        // The rename is only tried for a complete run. If renameTo returns false, the temp file is
        // deleted as well.
        if (!complete || !temp.renameTo(zipFile))
            temp.delete();
        // Cleared before onFinish, so a listener can start a new zip from it.
        zipping = false;
        for (ZipListener listener : listeners)
            listener.onFinish();
    }

    /**
     * Every file under the folder except downloads still in progress (".part").
     */
    private static void collect(File folder, List<File> files) {
        // listFiles returns null when the path is not a directory or cannot be read. That folder
        // is then skipped.
        File[] children = folder.listFiles();
        if (children == null)
            return;
        for (File child : children) {
            if (child.isDirectory())
                collect(child, files);
            else if (!child.getName().endsWith(".part"))
                files.add(child);
        }
    }

    public boolean isZipping() {
        return zipping;
    }

    public void cancel() {
        cancelled = true;
    }

    public void addListener(ZipListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ZipListener listener) {
        listeners.remove(listener);
    }

    public interface ZipListener {
        void onProgress(int zipped, int total);

        void onFinish();
    }
}
