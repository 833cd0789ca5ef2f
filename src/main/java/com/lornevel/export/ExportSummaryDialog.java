/*
 * Exports memos from a dialog into a new timestamped directory under the export path and shows
 * progress while it runs. The mode field drives the dialog: 0 is the confirmation state, 1 a
 * message-only state whose button just dismisses, and 2 the running export. Pressing positive in
 * mode 0 starts a chain of steps. First, memos, folders and tags go into a JSON file, which
 * EncFileByKey encrypts to .jsn; then the referenced image, font and cover files are zipped, and
 * that zip is encrypted to .ase. Each encryption step deletes its plain input afterwards, and a
 * failed step shows a numbered error and stops the chain.
 */
package com.lornevel.export;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExportSummaryDialog extends Dialog {
    private Context context;
    private String exportPath;
    private ArrayList<Memo> memoArray;
    /**
     * time is set once per export in exportData and names the export directory, the JSON, the zip
     * and both encrypted files, so every step of the chain writes into the same folder.
     */
    private String time, period;
    /**
     * 0 = waiting for confirmation, 1 = message only (positive dismisses), 2 = export started
     * (positive dismisses once it is shown again).
     */
    private int mode;
    private TextView content, description, positive, negative, percent;
    private ProgressBar progressBar;
    private CircularZoom loading;

    public ExportSummaryDialog(Context context, ArrayList<Memo> array, String period, int mode) {
        super(context, R.style.Dialog);
        this.context = context;
        this.memoArray = array;
        this.period = period;
        this.mode = mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_export_summary_dialog);

        content = findViewById(R.id.export_content);
        description = findViewById(R.id.export_description);
        progressBar = findViewById(R.id.export_progressbar);
        percent = findViewById(R.id.export_percent);
        loading = findViewById(R.id.export_loading);
        positive = findViewById(R.id.positive);
        negative = findViewById(R.id.negative);

        description.setText(String.format(context.getString(R.string.setting_122), period));
        loading.setViewColor(ContextCompat.getColor(context, com.jaygoo.widget.R.color.colorPrimary));

        // Mode 0 with an empty memo list falls back to the message-only layout and mode 1, so
        // positive can only close the dialog.
        switch (mode) {
            case 0:
                int countMemo = memoArray.size();
                if (countMemo > 0) {
                    content.setText(String.format(context.getString(R.string.vivi_118), countMemo));
                    positive.setText(context.getString(R.string.dialog_21));
                } else {
                    content.setText(context.getString(R.string.setting_127));
                    progressBar.setVisibility(View.GONE);
                    negative.setVisibility(View.GONE);
                    mode = 1;
                }
                break;
            case 1:
                content.setText(context.getString(R.string.setting_121));
                progressBar.setVisibility(View.GONE);
                negative.setVisibility(View.GONE);
                break;
        }

        positive.setOnClickListener(mClickListener);
        negative.setOnClickListener(mClickListener);
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.positive:
                    switch (mode) {
                        case 0:
                            content.setText(context.getString(R.string.vivi_140));
                            percent.setVisibility(View.VISIBLE);
                            // INVISIBLE keeps the button's space in the layout, while negative is
                            // removed so the export cannot be cancelled from the dialog once it
                            // starts.
                            positive.setVisibility(View.INVISIBLE);
                            negative.setVisibility(View.GONE);
                            // mode becomes 2 before the export starts, so when positive reappears
                            // after success or an error it dismisses instead of starting another
                            // export.
                            mode = 2;
                            exportData();
                            break;
                        case 1:
                        case 2:
                            dismiss();
                            break;
                    }
                    break;
                case R.id.negative:
                    dismiss();
                    break;
            }
        }
    };

    private void exportData() {
        // The timestamp is taken once here and reused by zip() and EncFileByKey.onPostExecute,
        // which run later.
        time = Utils.getTime();
        exportPath = PathUtils.STORAGE_EXPORT + "vivi_" + time;
        PathUtils.createDirectory(exportPath);
        JSONObject jsonObject = toJSonObject();
        // A null object means building the JSON threw (error 401), and a false write result gives
        // 402. On success, zipping starts only from the encryption task's onPostExecute.
        if (jsonObject != null) {
            String path = exportPath + File.separator + time + ".json";
            boolean written = writeJSonToFile(jsonObject, path);
            if (written) {
                String encryptedPath = exportPath + File.separator + time + ".jsn";
                new EncFileByKey(path, encryptedPath, 1).execute();
            } else
                showErrorMessage(402);
        } else
            showErrorMessage(401);
    }

    /**
     * Each memo gets one database lookup for its folder name, while all folders and all tags are
     * exported in full, not just those used by the chosen memos. Any JSONException discards the
     * whole object and returns null.
     */
    public JSONObject toJSonObject() {
        try {
            JSONObject jsonMain = new JSONObject();
            jsonMain.put("app", "vivi");

            JSONArray jsonMemos = new JSONArray();
            for (Memo m : memoArray) {
                JSONObject jsonMemo = new JSONObject();
                jsonMemo.put("id", m.getId());
                jsonMemo.put("created", m.getCreated());
                jsonMemo.put("edited", m.getEdited());
                jsonMemo.put("title", m.getTitle());
                jsonMemo.put("html", m.getHtml());
                jsonMemo.put("note", m.getNote());
                jsonMemo.put("image", m.getImage());
                jsonMemo.put("tag", m.getTag());
                jsonMemo.put("color", m.getColor());
                jsonMemo.put("font", m.getFont());
                jsonMemo.put("favorite", m.getFavorite());
                jsonMemo.put("trashed", m.getTrashed());
                Folder folder = Utils.db.getMemoFolder(m.getId());
                // folder 1 is the default folder and is exported without a name
                String folderName = folder.getId() == 1 ? "" : folder.getName();
                jsonMemo.put("folderName", folderName);
                jsonMemos.put(jsonMemo);
            }
            jsonMain.put("memo", jsonMemos);

            ArrayList<Folder> allFolder = Utils.db.getAllFolderPos();
            JSONArray jsonFolders = new JSONArray();
            for (Folder d : allFolder) {
                JSONObject jsonFolder = new JSONObject();
                jsonFolder.put("id", d.getId());
                jsonFolder.put("name", d.getName());
                jsonFolder.put("color", d.getColor());
                jsonFolder.put("image", d.getImage());
                jsonFolder.put("position", d.getPosition());
                jsonFolders.put(jsonFolder);
            }
            jsonMain.put("folder", jsonFolders);

            ArrayList<Tag> allTag = Utils.db.getAllTagPos();
            JSONArray jsonTags = new JSONArray();
            for (Tag t : allTag) {
                JSONObject jsonTag = new JSONObject();
                jsonTag.put("id", t.getId());
                jsonTag.put("name", t.getName());
                jsonTag.put("color", t.getColor());
                jsonTag.put("image", t.getImage());
                jsonTag.put("position", t.getPosition());
                jsonTags.put(jsonTag);
            }
            jsonMain.put("tag", jsonTags);
            return jsonMain;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns false only when opening or writing throws; a failure while closing is printed and
     * still reports true.
     */
    private boolean writeJSonToFile(JSONObject jsonObj, String path) {
        File file = new File(path);
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(file);
            fileWriter.write(jsonObj.toString());
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (fileWriter != null)
                    fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Collects every referenced file that exists on disk: memo images, memo fonts, folder covers
     * and tag covers. Fonts are deduplicated through fontList, so three memos sharing one font add
     * it once; images are not deduplicated.
     */
    private void zipFiles(ArrayList<Memo> memoArray) {
        ArrayList<File> filesToAdd = new ArrayList<>();

        ArrayList<String> fontList = new ArrayList<>();
        for (Memo memo : memoArray) {
            // List of Image
            String[] image = memo.getImage().split("\u3014%\u3015");
            for (String s : image) {
                if (!TextUtils.isEmpty(s)) {
                    File imgFile = new File(PathUtils.DIRECTORY_PHOTO + s);
                    if (imgFile.exists()) {
                        filesToAdd.add(imgFile);
                    }
                }
            }
            // List of Font
            String font = memo.getFont();
            if (!TextUtils.isEmpty(font) && !fontList.contains(font)) {
                fontList.add(font);
                File fontFile = new File(PathUtils.DIRECTORY_FONT + font);
                if (fontFile.exists()) {
                    filesToAdd.add(fontFile);
                }
            }
        }

        ArrayList<Folder> listFolder = Utils.db.getAllFolderPos();
        for (Folder d : listFolder) {
            String img = d.getImage();
            // Folder images whose name starts with "album" are not looked up in the cover
            // directory and are left out of the archive.
            if (!TextUtils.isEmpty(img) && !img.startsWith("album")) {
                String path = PathUtils.DIRECTORY_COVER + d.getImage();
                if (PathUtils.fileExists(path)) {
                    filesToAdd.add(new File(path));
                }
            }
        }

        ArrayList<Tag> listTag = Utils.db.getAllTagPos();
        for (Tag t : listTag) {
            String img = t.getImage();
            if (!TextUtils.isEmpty(img)) {
                File imgFile = new File(PathUtils.DIRECTORY_COVER + img);
                if (imgFile.exists()) {
                    filesToAdd.add(imgFile);
                }
            }
        }

        // If nothing was collected, the database path is added so the zip is never built from an
        // empty list.
        if (filesToAdd.isEmpty()) {
            File dbFile = new File(PathUtils.DIRECTORY_DATABASE);
            filesToAdd.add(dbFile);
        }
        zip(filesToAdd);
    }

    public void zip(ArrayList<File> filesToAdd) {
        String zipPath = exportPath + File.separator + time + ".zip";
        ZipManager.zip(filesToAdd, zipPath, new IZipCallback() {
            @Override
            public void onStart() {
                content.setText(context.getString(R.string.vivi_133));
            }

            @Override
            public void onProgress(int percentDone) {
                progressUpdate(percentDone);
                percent.setText(percentDone + "%");
            }

            @Override
            public void onFinish(boolean success) {
                if (success) {
                    String encryptedPath = exportPath + File.separator + time + ".ase";
                    // Only a successful zip goes on to the second encryption, fileType 2, which
                    // turns the zip into the .ase file; a failed zip gives error 405.
                    new EncFileByKey(zipPath, encryptedPath, 2).execute();
                } else
                    showErrorMessage(405);
            }
        });
    }

    /**
     * Animates the bar from its current value to the new one over 100 ms, so jumps between
     * progress callbacks look smooth.
     */
    protected void progressUpdate(Integer amount) {
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", amount);
        animation.setDuration(100);
        animation.setInterpolator(new LinearInterpolator());
        animation.start();
    }

    // fileType 1 encrypts the JSON file, 2 encrypts the zip archive
    private class EncFileByKey extends AsyncTaskExecutorService<Void, Integer, Boolean> {
        /**
         * fileType 1 handles the JSON file and fileType 2 the zip; it decides the UI in
         * onPreExecute and the next step or error code in onPostExecute.
         */
        String inputPath, outputPath;
        int fileType;

        private EncFileByKey(String inputPath, String outputPath, int fileType) {
            this.inputPath = inputPath;
            this.outputPath = outputPath;
            this.fileType = fileType;
        }

        @Override
        protected void onPreExecute() {
            content.setText(context.getString(R.string.vivi_132));
            // Only the zip stage swaps the bar and percent text for the spinning loader, since
            // encryption reports no percentage.
            if (fileType == 2) {
                progressBar.setVisibility(View.INVISIBLE);
                percent.setVisibility(View.INVISIBLE);
                loading.setVisibility(View.VISIBLE);
                loading.startAnim(100);
            }
        }

        @Override
        protected Boolean doInBackground(Void params) {
            try (FileInputStream inputStream = new FileInputStream(inputPath);
                 FileOutputStream outputStream = new FileOutputStream(outputPath)) {
                Cipher encCipher = AES.encFileByKey("YOUR_FILE_KEY_16");
                CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, encCipher);
                byte[] block = new byte[1024];
                int i;
                while ((i = inputStream.read(block)) != -1) {
                    cipherOutputStream.write(block, 0, i);
                }
                cipherOutputStream.flush();
                cipherOutputStream.close();
                inputStream.close();
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                // Success with the JSON file starts zipping. Success with the zip shows the
                // finished state, with the export folder name as description and positive
                // relabelled to close.
                if (fileType == 1) {
                    zipFiles(memoArray);
                } else {
                    content.setText(context.getString(R.string.vivi_127));
                    description.setText("vivi_" + time);
                    progressBar.setVisibility(View.VISIBLE);
                    loading.stopAnim();
                    loading.setVisibility(View.INVISIBLE);
                    positive.setText(context.getString(R.string.dialog_03));
                    positive.setVisibility(View.VISIBLE);
                }
            } else {
                // A failed encryption gives 403 for the JSON stage and 404 for the zip stage.
                int errorCode = fileType == 1 ? 403 : 404;
                showErrorMessage(errorCode);
            }
            // The unencrypted input is deleted whether encryption succeeded or not, so only the
            // .jsn and .ase files remain after a full run.
            PathUtils.DeleteFile(inputPath);
        }
    }

    /**
     * Shows the error code in the content text and resets the progress display: the loader is
     * stopped if running, the bar is reset to zero and the percent text is hidden. Positive
     * becomes a close button, and with mode already 2 it dismisses the dialog. The temp directory
     * is then emptied.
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
        File dir = new File(PathUtils.DIRECTORY_TEMP);
        PathUtils.cleanDirectory(dir);
    }
}
