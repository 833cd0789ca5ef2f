/*
 * Imports a backup folder, picked through the storage access framework, into the local database
 * and media directories. The folder must hold exactly two entries, one ending ".jsn" and one
 * ending ".ase". Its contents are copied into the temp directory. The ".jsn" file is then
 * decrypted to jsn.json and parsed into memos, folders and tags. Next the ".ase" file is decrypted
 * to ase.zip and unzipped, and the image, font and cover files named by the imported records are
 * copied out of temp. Each background step starts the next from its onPostExecute or callback, so
 * they run in that order; a failing step shows a numbered error and starts nothing further, while
 * the record lists and excluded count filled during parsing are read by the file-copy step and the
 * final summary.
 */
package com.lornevel.export;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.lornevel.lib.loadingview.CircularZoom;
import com.lornevel.lib.zip.leo618.IZipCallback;
import com.lornevel.lib.zip.leo618.ZipManager;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.sqlite.table.Tag;
import com.lornevel.utils.AsyncTaskExecutorService;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog that shows import status text and progress, and reveals the positive button, which only
 * dismisses it, when the import finishes or fails.
 */
public class ImportSummaryDialog extends Dialog {

    private Context context;
    private Uri uri;

    private TextView content;
    private ProgressBar progressBar;
    private TextView percent;
    private CircularZoom loading;
    private TextView positive;

    /**
     * Records of imported memos, plus the folder and tag records created for them;
     * ImportImagesAsync reads these to decide which media files to copy, and isImportSuccessful
     * checks the memo list.
     */
    ArrayList<JSONObject> jsonMemoObjects = new ArrayList<>();
    ArrayList<JSONObject> jsonFolderObjects = new ArrayList<>();
    ArrayList<JSONObject> jsonTagObjects = new ArrayList<>();

    /**
     * Memos skipped during parsing, either because a memo with the same "created" value already
     * exists or because CreateMemoAction rejected it; shown in the final summary.
     */
    int excludeCount = 0;

    public ImportSummaryDialog(Context context, Uri uri) {
        super(context, R.style.Dialog);
        this.context = context;
        this.uri = uri;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_import_summary_dialog);


        content = findViewById(R.id.import_content);
        progressBar = findViewById(R.id.import_progressbar);
        percent = findViewById(R.id.import_percent);
        loading = findViewById(R.id.import_loading);
        positive = findViewById(R.id.positive);

        loading.setViewColor(ContextCompat.getColor(context, com.jaygoo.widget.R.color.colorPrimary));

        positive.setOnClickListener(v -> dismiss());


        // The import starts as soon as the dialog is created, using the tree URI given to the
        // constructor.
        scopedStorage(uri);
    }

    /**
     * Validates the picked tree before any copying; three entries, or two with the same extension,
     * show the settings_054 message and the positive button instead of starting the copy.
     */
    private void scopedStorage(Uri uri) {

        DocumentFile folder = DocumentFile.fromTreeUri(context, uri);

        boolean checkJsn = false;
        boolean checkAse = false;

        if (folder != null) {
            DocumentFile listFile[] = folder.listFiles();
            // A null tree or any entry count other than two leaves both flags false.
            if (listFile.length == 2) {
                for (DocumentFile item : listFile) {
                    String ext = PathUtils.getExtension(item.getName());
                    if (".jsn".equals(ext)) {
                        checkJsn = true;
                    }
                    if (".ase".equals(ext)) {
                        checkAse = true;
                    }
                }
            }
        }

        if (checkJsn && checkAse) {
            new ScopedStorageAsync(folder).execute();
        } else {
            content.setText(context.getString(R.string.settings_054));
            positive.setVisibility(View.VISIBLE);
        }
    }

    /**
     * First background step: copies the picked tree into a freshly emptied temp directory, then
     * hands the copied ".jsn" file to DecFileByKey.
     */
    public class ScopedStorageAsync extends AsyncTaskExecutorService<Void, Integer, Boolean> {

        DocumentFile root;
        File tempDir;

        protected ScopedStorageAsync(DocumentFile root) {
            this.root = root;
        }

        @Override
        protected void onPreExecute() {
            content.setText(context.getString(R.string.vivi_128));
            // Emptying the temp directory first keeps files from an earlier import out of the
            // extension searches that follow.
            tempDir = PathUtils.createDirectory(PathUtils.DIRECTORY_TEMP);
            PathUtils.cleanDirectory(tempDir);
        }

        @Override
        protected Boolean doInBackground(Void unused) {
            return DirCopy(root, tempDir);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                File[] file = tempDir.listFiles();
                for (File item : file) {
                    String fileName = item.getName();
                    String fileType = PathUtils.getExtension(fileName);

                    // Only the first ".jsn" file found is decrypted; its plaintext goes to
                    // jsn.json in the same temp directory, and type 1 tells DecFileByKey to
                    // continue with JSON parsing.
                    if (".jsn".equals(fileType)) {
                        new DecFileByKey(tempDir + File.separator + fileName, tempDir + File.separator + "jsn.json", 1).execute();
                        break;
                    }
                }
            } else {
                // 411 marks a failed copy of the picked folder.
                showErrorMessage(411);
            }
        }
    }

    /**
     * Copies the files and subfolders of src into destDir. It returns false as soon as a file at
     * this level fails to open or copy. Files already copied stay in destDir.
     */
    public boolean DirCopy(DocumentFile src, File destDir) {
        DocumentFile[] lists = src.listFiles();
        for (DocumentFile list : lists) {
            String folderPath = destDir.getAbsolutePath();
            File destFile = new File(folderPath, list.getName());

            if (!list.isDirectory()) {
                try {
                    // Tree entries are content URIs, so each file is opened read-only through the
                    // content resolver and copied with one channel transfer of its whole size.
                    ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(list.getUri(), "r");
                    FileChannel inChannel = new FileInputStream(pfd.getFileDescriptor()).getChannel();
                    FileChannel outChannel = null;
                    try {
                        outChannel = new FileOutputStream(destFile).getChannel();
                        inChannel.transferTo(0, inChannel.size(), outChannel);
                    } catch (IOException e) {
                        // Returning here still runs the finally block, which closes both channels
                        // and the descriptor.
                        return false;
                    } finally {
                        try {
                            if (inChannel != null) inChannel.close();
                            if (outChannel != null) outChannel.close();
                            pfd.close();
                        } catch (IOException e) {
                        }
                    }
                } catch (Exception e) {
                    return false;
                }
            } else {
                // Subfolders are recreated under destDir and filled by a recursive call.
                File subDir = new File(destFile.getAbsolutePath());
                subDir.mkdir();
                DirCopy(list, subDir); // 폴더인경우 재귀복사
            }
        }
        return true;
    }

    /**
     * Reads the decrypted JSON from temp; an empty result, which getJsonString also gives on a
     * failed read, ends the import with 414.
     */
    private void importJSonFile(String fileName) {
        String json = getJsonString(fileName);
        if (!TextUtils.isEmpty(json)) {
            new JsonParsingAsync(json).execute();
        } else {
            showErrorMessage(414);
        }
    }

    /**
     * Parses the backup JSON and writes each new memo, with any folder and tag it needs, to the
     * database. "app" and "memo" must be present while "folder" and "tag" are optional; a missing
     * required key or malformed JSON fails the task with 415, and memos written before the failure
     * stay in the database.
     */
    private class JsonParsingAsync extends AsyncTaskExecutorService<Void, Integer, Boolean> {

        private String json;

        private JsonParsingAsync(String json) {
            this.json = json;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void unused) {
            JSONObject obj;
            try {
                obj = new JSONObject(json);

                // The "app" value selects how html, color and trashed fields are converted in
                // CreateMemoAction.
                String app = obj.getString("app");

                JSONArray folder = null;
                JSONArray tag = null;

                if (obj.has("folder")) {
                    folder = obj.getJSONArray("folder");
                }

                if (obj.has("tag")) {
                    tag = obj.getJSONArray("tag");
                }

                JSONArray memo = obj.getJSONArray("memo");

                for (int i = 0; i < memo.length(); i++) {
                    JSONObject item = memo.getJSONObject(i);
                    // A memo is imported only when Utils.db.getExistingMemos returns nothing for
                    // its "created" value; otherwise, like a memo CreateMemoAction rejects, it is
                    // only counted in excludeCount.
                    if (Utils.db.getExistingMemos(item.getString("created")).isEmpty()) {
                        if (CreateMemoAction(app, item, folder, tag)) {
                            jsonMemoObjects.add(item);
                        } else {
                            excludeCount++;
                        }
                    } else {
                        excludeCount++;
                    }
                }
            } catch (JSONException e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                // The copied ".ase" file is found in temp and decrypted to ase.zip, with type 2
                // routing DecFileByKey on to unzipping.
                File folder = new File(PathUtils.DIRECTORY_TEMP);
                File[] file = folder.listFiles();
                for (File item : file) {
                    String fileName = item.getName();
                    String fileType = PathUtils.getExtension(fileName);

                    if (".ase".equals(fileType)) {
                        new DecFileByKey(folder + File.separator + fileName, folder + File.separator + "ase.zip", 2).execute();
                        break;
                    }
                }
            } else {
                showErrorMessage(415);
            }
        }
    }

    /**
     * Final step: copies the media named by the imported records from the unzipped temp directory
     * into the photo, font and cover directories, reports progress per memo, and shows the
     * summary.
     */
    private class ImportImagesAsync extends AsyncTaskExecutorService<Void, Integer, Boolean> {

        int total = 0;

        @Override
        protected void onPreExecute() {
            content.setText(context.getString(R.string.vivi_131));
        }

        @Override
        protected Boolean doInBackground(Void unused) {

            try {
                if (!jsonMemoObjects.isEmpty()) {
                    total = jsonMemoObjects.size();
                    int progress = 0;
                    for (JSONObject jsonMemoObject : jsonMemoObjects) {
                        String imagePath = jsonMemoObject.getString("image");
                        // A memo's "image" field can name several files joined by "〔%〕"; each
                        // non-empty name is checked and copied separately.
                        String[] split = imagePath.split("〔%〕");
                        for (String images : split) {
                            // A name is copied only if it resolves inside both the temp and the
                            // photo directory and exists in temp, so a name like "../x" that
                            // climbs out of either directory is skipped.
                            if (!TextUtils.isEmpty(images)
                                    && isWithinDirectory(PathUtils.DIRECTORY_TEMP, images)
                                    && isWithinDirectory(PathUtils.DIRECTORY_PHOTO, images)
                                    && PathUtils.fileExists(PathUtils.DIRECTORY_TEMP + images)) {
                                PathUtils.CopyFile(new File(PathUtils.DIRECTORY_TEMP + images), new File(PathUtils.DIRECTORY_PHOTO + images));
                            }
                        }

                        String font = jsonMemoObject.getString("font");
                        if (!TextUtils.isEmpty(font)
                                && isWithinDirectory(PathUtils.DIRECTORY_TEMP, font)
                                && isWithinDirectory(PathUtils.DIRECTORY_FONT, font)
                                && PathUtils.fileExists(PathUtils.DIRECTORY_TEMP + font)) {
                            PathUtils.CopyFile(new File(PathUtils.DIRECTORY_TEMP + font), new File(PathUtils.DIRECTORY_FONT + font));
                        }
                        // Progress is the share of memos processed; with 3 memos it publishes 33,
                        // 66 and 100.
                        publishProgress((++progress * 100) / total);
                    }
                }

                // Folder and tag covers go to the cover directory and do not advance the progress
                // bar.
                if (!jsonFolderObjects.isEmpty()) {
                    for (JSONObject jsonFolderObject : jsonFolderObjects) {
                        String albumCover = jsonFolderObject.getString("image");
                        if (!TextUtils.isEmpty(albumCover)
                                && isWithinDirectory(PathUtils.DIRECTORY_TEMP, albumCover)
                                && isWithinDirectory(PathUtils.DIRECTORY_COVER, albumCover)
                                && PathUtils.fileExists(PathUtils.DIRECTORY_TEMP + albumCover)) {
                            PathUtils.CopyFile(new File(PathUtils.DIRECTORY_TEMP + albumCover), new File(PathUtils.DIRECTORY_COVER + albumCover));
                        }
                    }
                }

                if (!jsonTagObjects.isEmpty()) {
                    for (JSONObject jsonTagObject : jsonTagObjects) {
                        String tagCover = jsonTagObject.getString("image");
                        if (!TextUtils.isEmpty(tagCover)
                                && isWithinDirectory(PathUtils.DIRECTORY_TEMP, tagCover)
                                && isWithinDirectory(PathUtils.DIRECTORY_COVER, tagCover)
                                && PathUtils.fileExists(PathUtils.DIRECTORY_TEMP + tagCover)) {
                            PathUtils.CopyFile(new File(PathUtils.DIRECTORY_TEMP + tagCover), new File(PathUtils.DIRECTORY_COVER + tagCover));
                        }
                    }
                }

                return true;
            } catch (JSONException | IOException e) {
                // A record without the expected "image" or "font" key, or a failed copy, ends the
                // step with 417.
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer progress) {
            progressUpdate(progress);
            percent.setText(String.format(context.getString(R.string.vivi_141), Math.min(progress, 100)));
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                // total is the number of imported memos, shown beside excludeCount.
                content.setText(String.format(context.getString(R.string.vivi_125), total, excludeCount));
                percent.setVisibility(View.INVISIBLE);
                positive.setVisibility(View.VISIBLE);
            } else {
                showErrorMessage(417);
            }
            // Temp is emptied on both success and failure, removing the decrypted and unzipped
            // backup contents.
            PathUtils.cleanDirectory(new File(PathUtils.DIRECTORY_TEMP));
        }
    }

    /**
     * Checks that baseDir + name, once canonicalized, lies strictly under baseDir. The separator
     * is appended before comparing, so "/d/temp2/x" does not pass for base "/d/temp". With baseDir
     * "/d/temp/", the name "../photo/a.jpg" resolves to "/d/photo/a.jpg" and fails. An IOException
     * while canonicalizing counts as outside.
     */
    private static boolean isWithinDirectory(String baseDir, String name) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(baseDir + name).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Creates a database folder from a backup folder record, using the current folder count as its
     * position, and returns the id from Utils.db.CreateFolder.
     */
    private long CreateFolderAction(JSONObject item) throws JSONException {
        String image = item.getString("image");
        if (TextUtils.isEmpty(image)) {
            // A record with an empty "image" gets "album_01" as its cover.
            image = "album_01";
        }
        Folder folder = new Folder();
        folder.setName(item.getString("name"));
        folder.setColor(item.getString("color"));
        folder.setImage(image);
        folder.setPosition(Utils.db.getAllFolderCount());
        return Utils.db.CreateFolder(folder);
    }

    /**
     * Creates a database tag from a backup tag record, with the current tag count as its position.
     */
    private void CreateTagAction(JSONObject item) throws JSONException {
        Tag tag = new Tag();
        tag.setName(item.getString("name"));
        tag.setColor(item.getString("color"));
        tag.setImage(item.getString("image"));
        tag.setPosition(Utils.db.getAllTagCount());
        Utils.db.CreateTag(tag);
    }

    /**
     * Converts one backup memo record to a Memo and stores it, first resolving its folder and
     * creating any missing tags it names. Returns false and stores nothing when the converted html
     * is empty; keys missing from the record throw JSONException to the caller.
     */
    private boolean CreateMemoAction(String app, JSONObject item, JSONArray folder, JSONArray tag) throws JSONException {
        String created = item.getString("created");
        String html = importViviHtml(app, created, item.getString("html"));
        if (html.length() == 0) { // 내용 없는 메모는 제외
            return false;
        }
        String color = importViviColor(app, item.getString("color"));
        int trashed = importViviTrashed(app, item.getInt("trashed"));

        Memo memo = new Memo();
        memo.setCreated(created);
        memo.setEdited(item.getString("edited"));
        memo.setTitle(item.getString("title"));
        memo.setHtml(html);
        memo.setNote(item.getString("note"));
        memo.setImage(item.getString("image"));
        memo.setTag(item.getString("tag"));
        memo.setColor(color);
        memo.setFont(item.getString("font"));
        memo.setFavorite(item.getInt("favorite"));
        memo.setTrashed(trashed);

        // Folder id 1 is used when the backup has no folder list, the memo has no folder name, or
        // no folder record matches the name.
        long folderId = 1;
        if (folder != null) {
            String folderName = item.getString("folderName");
            if (!TextUtils.isEmpty(folderName)) {
                // An existing folder with the same name is reused; otherwise the first matching
                // backup folder record is created and remembered so its cover is copied later.
                Folder f = Utils.db.getFolder(folderName);
                if (f != null) {
                    folderId = f.getId();
                } else {
                    for (int i = 0; i < folder.length(); i++) {
                        JSONObject jsonObject = folder.getJSONObject(i);
                        if (folderName.equals(jsonObject.getString("name"))) {
                            folderId = CreateFolderAction(jsonObject);
                            jsonFolderObjects.add(jsonObject);
                            break;
                        }
                    }
                }
            }
        }

        if (tag != null) {
            String tagStr = item.getString("tag");
            if (!TextUtils.isEmpty(tagStr)) {
                // The tag field lists names joined by "―"; each name Utils.db.isExistingTags
                // reports missing is created from backup tag records with that name and remembered
                // for cover copying. The memo keeps its original tag string either way.
                String[] tags = tagStr.split("―");
                for (String tagName : tags) {
                    boolean isTagExists = Utils.db.isExistingTags(tagName);
                    if (!isTagExists) {
                        for (int i = 0; i < tag.length(); i++) {
                            JSONObject jsonObject = tag.getJSONObject(i);
                            if (tagName.equals(jsonObject.getString("name"))) {
                                CreateTagAction(jsonObject);
                                jsonTagObjects.add(jsonObject);
                            }
                        }
                    }
                }
            }
        }

        // The memo is stored last, once its folder id is known.
        Utils.db.CreateMemo(memo, folderId);
        return true;
    }

    /**
     * Decrypts one temp file into another with the Cipher from AES.decFileByKey, then continues by
     * type: 1 parses the result as JSON, any other value unzips it. Failure shows 412 for type 1
     * and 413 otherwise.
     */
    private class DecFileByKey extends AsyncTaskExecutorService<Void, Integer, Boolean> {

        String inputPath;
        String outputPath;
        int fileType;

        private DecFileByKey(String inputPath, String outputPath, int fileType) {
            this.inputPath = inputPath;
            this.outputPath = outputPath;
            this.fileType = fileType;
        }

        @Override
        protected void onPreExecute() {
            content.setText(context.getString(R.string.vivi_136));
            // The determinate bar is hidden and the spinning loading view shown, as this task
            // publishes no progress.
            progressBar.setVisibility(View.INVISIBLE);
            loading.setVisibility(View.VISIBLE);
            loading.startAnim(160);
        }

        @Override
        protected Boolean doInBackground(Void unused) {

            try (FileInputStream encryptedIn = new FileInputStream(inputPath);
                 FileOutputStream decryptedOut = new FileOutputStream(outputPath)) {

                Cipher cipher = AES.decFileByKey("SECRET_KEY_PLACEHOLDER");

                // Bytes are read through the cipher stream in 1024-byte chunks until end of
                // stream; any exception, including failing to open either file, fails the step.
                try (CipherInputStream cis = new CipherInputStream(encryptedIn, cipher)) {
                    byte[] b = new byte[1024];
                    int i = 0;
                    while ((i = cis.read(b)) != -1) {
                        decryptedOut.write(b, 0, i);
                    }
                    decryptedOut.flush();
                }
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean bool) {
            if (bool) {
                if (fileType == 1) {
                    importJSonFile("jsn.json");
                } else {
                    unZip("ase.zip");
                }
            } else {
                showErrorMessage(fileType == 1 ? 412 : 413);
            }
        }
    }


    /**
     * Unzips the decrypted archive into temp itself, switching from the spinner to the progress
     * bar on start, then starts ImportImagesAsync on success or shows 416.
     */
    public void unZip(String zipFile) {
        ZipManager.unzip(PathUtils.DIRECTORY_TEMP + zipFile, PathUtils.DIRECTORY_TEMP, new IZipCallback() {
            @Override
            public void onStart() {
                content.setText(context.getString(R.string.vivi_134));
                loading.stopAnim();
                loading.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                percent.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgress(int progress) {
                progressUpdate(progress);
                // Percentage text is capped at 100.
                percent.setText(String.format(context.getString(R.string.vivi_141), Math.min(progress, 100)));
            }

            @Override
            public void onFinish(boolean success) {
                if (success) {
                    new ImportImagesAsync().execute();
                } else {
                    showErrorMessage(416);
                }
            }
        });
    }

    /**
     * Animates the bar from its current value to progress over 100 ms, linearly, instead of
     * jumping.
     */
    protected void progressUpdate(Integer progress) {
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progress);
        animation.setDuration(100);
        animation.setInterpolator(new LinearInterpolator());
        animation.start();
    }

    /**
     * Converts memo html from the backup's app format into segments joined by "〔∵〕"; "vivi" html
     * is returned unchanged. For other apps each "〔img〕" segment gains "―1―null", and each "〔txt〕"
     * segment with visible text once tags are stripped becomes "〔txt〕" + created + "―" +
     * Utils.HEX_TRANSPARENT + "―" + its text. Blank text segments and other prefixes are dropped;
     * an empty result makes CreateMemoAction skip the memo.
     */
    public String importViviHtml(String app, String created, String html) {
        if (TextUtils.isEmpty(html)) return "";
        if ("vivi".equals(app)) return html;

        StringBuilder builder = new StringBuilder();
        String[] array = html.split("〔∵〕");

        if ("pop".equals(app)) {
            for (String item : array) {
                if (item.startsWith("〔img〕")) {
                    // The separator goes only before a segment that follows a kept one, so dropped
                    // segments leave no empty separators.
                    if (builder.length() > 0) {
                        builder.append("〔∵〕");
                    }
                    // For "pop", only the part before the first "〔%〕" is kept: "〔img〕a.jpg〔%〕b"
                    // becomes "〔img〕a.jpg―1―null".
                    String[] img = item.substring("〔img〕".length()).split("〔%〕");
                    builder.append("〔img〕");
                    builder.append(img[0]);
                    builder.append("―");
                    builder.append("1");
                    builder.append("―");
                    builder.append("null");
                } else if (item.startsWith("〔txt〕")) {
                    // Tags are stripped only to test for visible text; the kept text is taken
                    // again from the segment with its tags intact.
                    String txtViviStr = item.substring("〔txt〕".length()).replaceAll("<[^>]*>", ""); //html tag 제거
                    if (!TextUtils.isEmpty(txtViviStr.trim())) {
                        if (builder.length() > 0) {
                            builder.append("〔∵〕");
                        }
                        txtViviStr = item.substring("〔txt〕".length())
                                .replaceAll("color:#4A4A4A;", "color:#333333;"); // h color change
                        builder.append("〔txt〕");
                        builder.append(created);
                        builder.append("―");
                        builder.append(Utils.HEX_TRANSPARENT);
                        builder.append("―");
                        builder.append(txtViviStr);
                    }
                }
            }
        } else {
            // Other apps keep the whole image segment, so "〔img〕a.jpg" becomes
            // "〔img〕a.jpg―1―null".
            for (String item : array) {
                if (item.startsWith("〔img〕")) {
                    if (builder.length() > 0) {
                        builder.append("〔∵〕");
                    }
                    builder.append("〔img〕");
                    builder.append(item.substring("〔img〕".length()));
                    builder.append("―");
                    builder.append("1");
                    builder.append("―");
                    builder.append("null");
                } else if (item.startsWith("〔txt〕")) {
                    if (!TextUtils.isEmpty(item.substring("〔txt〕".length()).replaceAll("<[^>]*>", "").trim())) {
                        if (builder.length() > 0) {
                            builder.append("〔∵〕");
                        }
                        builder.append("〔txt〕");
                        builder.append(created);
                        builder.append("―");
                        builder.append(Utils.HEX_TRANSPARENT);
                        builder.append("―");
                        builder.append(item.substring("〔txt〕".length()));
                    }
                }
            }
        }
        return builder.toString();
    }

    /**
     * Maps a backup color by app: "vivi" values and unknown apps pass through, "pop" values go
     * through getPopColor, "deco" and "tagn" use the part before the first "―", and "memo" uses
     * the whole value, both via getDecoColor.
     */
    private String importViviColor(String app, String colorStr) {
        if ("vivi".equals(app)) return colorStr;
        if ("pop".equals(app)) return getPopColor(colorStr);
        if ("deco".equals(app) || "tagn".equals(app)) return getDecoColor(colorStr.split("―")[0]);
        if ("memo".equals(app)) return getDecoColor(colorStr);
        return colorStr;
    }

    /**
     * Looks up the app's string resource named color + "_10", so "red" reads the resource named
     * "red_10".
     */
    private String getPopColor(String color) {
        int resId = context.getResources().getIdentifier(color + "_10", "string", context.getPackageName());
        return context.getString(resId);
    }

    /**
     * Looks up the string resource whose name is the color value itself.
     */
    private String getDecoColor(String color) {
        int resId = context.getResources().getIdentifier(color, "string", context.getPackageName());
        return context.getString(resId);
    }

    /**
     * Only "memo" backups are remapped, and only a trashed value of 2, which becomes 0.
     */
    private int importViviTrashed(String app, int trashed) {
        if ("memo".equals(app) && trashed == 2) {
            return 0;
        }
        return trashed;
    }

    /**
     * Shows the numbered error, stops the spinner if showing, resets and shows the bar, hides the
     * percent text and shows the positive button with the dialog_03 text.
     */
    private void showErrorMessage(int errorCode) {
        content.setText(String.format(context.getString(R.string.vivi_129), errorCode));
        if (loading.getVisibility() == View.VISIBLE) {
            loading.stopAnim();
            loading.setVisibility(View.INVISIBLE);
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        percent.setVisibility(View.INVISIBLE);
        positive.setText(context.getString(R.string.dialog_03));
        positive.setVisibility(View.VISIBLE);
    }

    /**
     * True once parsing has imported at least one memo, even if a later media step fails.
     */
    public boolean isImportSuccessful() {
        return jsonMemoObjects.size() > 0;
    }

    /**
     * Reads the whole temp file into one buffer sized by available() and decodes it as UTF-8; an
     * IOException is printed and "" returned.
     */
    private String getJsonString(String name) {
        String jsonStr = "";
        try {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(PathUtils.DIRECTORY_TEMP + name));
            byte[] buffer;
            buffer = new byte[bis.available()];
            bis.read(buffer);
            bis.close();
            jsonStr = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return jsonStr;
    }
}
