/*
 * Packs files and folders into one zip archive, or unpacks an archive into a folder, with every
 * job run on one shared background thread and every callback posted to the main looper. zip and
 * unzip both post onStart, sum the bytes they will move, and stream each file through copy, whose
 * Progress posts each new whole percent below 100. finish then posts 100 and onFinish. An
 * IOException anywhere ends the job with onFinish(false). Jobs queue behind each other in call
 * order because the executor has a single thread.
 */
package com.lornevel.lib.zip.leo618;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zips files into one archive and unzips an archive into a folder with java.util.zip, on a
 * background thread. The callback runs on the main thread.
 */
public class ZipManager {

    /**
     * Single thread for all jobs, so two calls never write at the same time and run one after
     * another in call order.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private ZipManager() {
    }

    /**
     * Writes the files to zipPath, each under its own name at the top of the archive. A folder is
     * stored with its contents under the folder's name; a missing file is left out.
     */
    public static void zip(ArrayList<File> files, String zipPath, IZipCallback callback) {
        // onStart is posted rather than called, so it runs on the main thread whatever thread zip
        // is called from, and it is queued ahead of any progress the job posts.
        new Handler(Looper.getMainLooper()).post(callback::onStart);
        EXECUTOR.execute(() -> {
            boolean success;
            try {
                long total = 0;
                // A missing file counts as 0 bytes (File.length) and a folder counts as the sum of
                // its contents, so the total covers file bytes only.
                for (File file : files) total += size(file);
                Progress progress = new Progress(total, callback);
                ArrayList<File> present = new ArrayList<>();
                for (File file : files) if (file.exists()) present.add(file);
                // ZipOutputStream throws ZipException when it is closed with no entries, so an
                // empty or all-missing list goes to writeEmptyArchive instead.
                if (present.isEmpty()) {
                    writeEmptyArchive(zipPath);
                } else {
                    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
                        // Each top-level item is stored under its bare name. Two files with the
                        // same name, such as /a/x.txt and /b/x.txt, make putNextEntry throw
                        // ZipException (an IOException), and the job ends with onFinish(false).
                        for (File file : present) add(out, file, file.getName(), progress);
                    }
                }
                success = true;
            } catch (IOException e) {
                success = false;
            }
            // Runs after try-with-resources has closed the stream, so onFinish(true) is reported
            // only once the archive is fully written.
            finish(callback, success);
        });
    }

    /** Unpacks zipPath into destDir, keeping the entries' folders. */
    public static void unzip(String zipPath, String destDir, IZipCallback callback) {
        new Handler(Looper.getMainLooper()).post(callback::onStart);
        EXECUTOR.execute(() -> {
            boolean success;
            try (ZipFile zip = new ZipFile(zipPath)) {
                long total = 0;
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                    // getSize is -1 when the archive records no size, so such entries count as 0.
                    // The bytes done can then pass the total, but Progress never posts percents of
                    // 100 or more.
                    total += Math.max(0, e.nextElement().getSize());
                }
                Progress progress = new Progress(total, callback);
                // The trailing separator makes the prefix test exact. With destDir /data/out, a
                // name that resolves to /data/out2/x does not start with /data/out/.
                String base = new File(destDir).getCanonicalPath() + File.separator;
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                    ZipEntry entry = e.nextElement();
                    File target = new File(destDir, entry.getName());
                    // A name such as ../x that resolves outside destDir stops the whole job with
                    // onFinish(false). Entries unpacked before it stay on disk.
                    if (!target.getCanonicalPath().startsWith(base)) throw new IOException("Entry outside folder: " + entry.getName());
                    if (entry.isDirectory()) {
                        // A folder entry only creates the folder and adds no progress.
                        target.mkdirs();
                        continue;
                    }
                    File parent = target.getParentFile();
                    // Also covers archives that list a file before its folder entry, or that have
                    // no folder entries at all.
                    if (parent != null) parent.mkdirs();
                    // FileOutputStream truncates an existing file at target, so unpacking
                    // overwrites files of the same name.
                    try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                        copy(in, out, progress);
                    }
                }
                success = true;
            } catch (IOException e) {
                success = false;
            }
            finish(callback, success);
        });
    }

    /**
     * Recursive. A folder named trip holding a.jpg yields the entries "trip/" and "trip/a.jpg", so
     * an empty folder still appears as its own entry.
     */
    private static void add(ZipOutputStream out, File file, String name, Progress progress) throws IOException {
        if (file.isDirectory()) {
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            File[] children = file.listFiles();
            // listFiles returns null for a folder it cannot read. That folder keeps its own entry
            // but gets no children.
            if (children == null) return;
            for (File child : children) add(out, child, name + "/" + child.getName(), progress);
            return;
        }
        out.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            copy(in, out, progress);
        }
        out.closeEntry();
    }

    /**
     * Recursive total in bytes; a folder whose listFiles returns null adds 0.
     */
    private static long size(File file) {
        if (!file.isDirectory()) return file.length();
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) total += size(child);
        return total;
    }

    private static void copy(InputStream in, OutputStream out, Progress progress) throws IOException {
        // Progress advances once per read, so by at most 8192 bytes per step.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            progress.add(n);
        }
    }

    /** An archive with no entries: only the end-of-central-directory record. */
    private static void writeEmptyArchive(String zipPath) throws IOException {
        byte[] record = new byte[22];
        record[0] = 0x50;
        record[1] = 0x4b;
        record[2] = 0x05;
        record[3] = 0x06;
        try (OutputStream out = new FileOutputStream(zipPath)) {
            out.write(record);
        }
    }

    private static void finish(IZipCallback callback, boolean success) {
        // Both calls share one post, so onProgress(100) lands right before onFinish and after
        // every earlier progress post. A failed job gets no 100.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (success) callback.onProgress(100);
            callback.onFinish(success);
        });
    }

    /** Reports whole percents of the bytes done, each only once. */
    private static class Progress {
        private final long total;
        private final IZipCallback callback;
        private long done;
        /**
         * Starts at -1, so the first add always posts, even when it computes 0 percent.
         */
        private int percent = -1;

        Progress(long total, IZipCallback callback) {
            this.total = total;
            this.callback = callback;
        }

        void add(long bytes) {
            done += bytes;
            // With a total of 20000, reads of 8192, 8192 and 3616 bytes give 40, 81 and then 100.
            // Integer division rounds down. A total of 0 gives 100 straight away.
            int p = total <= 0 ? 100 : (int) (done * 100 / total);
            // Keeping 100 out leaves it to finish, which reports it only on success. Repeated
            // equal percents are posted once.
            if (p != percent && p < 100) {
                percent = p;
                new Handler(Looper.getMainLooper()).post(() -> callback.onProgress(p));
            }
        }
    }
}
