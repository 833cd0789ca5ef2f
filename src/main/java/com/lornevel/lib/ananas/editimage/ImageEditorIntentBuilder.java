package com.lornevel.lib.ananas.editimage;

import android.content.Context;
import android.content.Intent;

import java.io.File;

/**
 * Builds the intent that starts EditImageActivity on a source image, naming the file the edited
 * image is written to.
 */
public class ImageEditorIntentBuilder {
    private final Context context;
    private final String sourcePath;
    private final String outputPath;
    private boolean forcePortrait;

    public ImageEditorIntentBuilder(Context context, String sourcePath, String outputPath) {
        this.context = context;
        this.sourcePath = sourcePath;
        this.outputPath = outputPath;
    }

    public ImageEditorIntentBuilder forcePortrait(boolean forcePortrait) {
        this.forcePortrait = forcePortrait;
        return this;
    }

    /** @throws Exception when the source image does not exist or no output path is given */
    public Intent build() throws Exception {
        if (sourcePath == null || !new File(sourcePath).isFile()) {
            throw new Exception("Source image not found: " + sourcePath);
        }
        if (outputPath == null || outputPath.isEmpty()) {
            throw new Exception("No output path");
        }
        Intent intent = new Intent(context, EditImageActivity.class);
        intent.putExtra(EditImageActivity.SOURCE_PATH, sourcePath);
        intent.putExtra(EditImageActivity.OUTPUT_PATH, outputPath);
        intent.putExtra(EditImageActivity.FORCE_PORTRAIT, forcePortrait);
        return intent;
    }
}
