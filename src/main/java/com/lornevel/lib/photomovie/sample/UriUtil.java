/*
 * Resolves a Uri to a filesystem path, returning null whenever none can be derived. File uris give
 * their path directly, and any other non-content scheme gives null. Content document uris are
 * handled according to their provider authority. Everything else falls back to querying the DATA
 * column of the uri itself.
 */
package com.lornevel.lib.photomovie.sample;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lornevel.lib.photomovie.util.MLog;

/**
 * Turns a file or content uri into a file path that MediaExtractor can open.
 */
public class UriUtil {

    /**
     * Returns the file path of the uri, or null when the provider gives none.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                // Limit 2 keeps any further colons in the path part. For example,
                // "primary:Movies/a.mp4" gives the external storage directory plus
                // "/Movies/a.mp4". Ids of any other volume return null.
                String[] split = docId.split(":", 2);
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                return null;
            }
            if ("com.android.providers.downloads.documents".equals(authority)) {
                // Ids with the four-character "raw:" prefix carry the path itself:
                // "raw:/storage/x.mp4" gives "/storage/x.mp4".
                if (docId.startsWith("raw:")) {
                    return docId.substring(4);
                }
                try {
                    // Otherwise the id must be numeric; it is appended to the public downloads uri
                    // and queried. A non-numeric id returns null.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            if ("com.android.providers.media.documents".equals(authority)) {
                String[] split = docId.split(":", 2);
                // The part before the colon picks the MediaStore table, and any type other than
                // image or video uses the audio table. For example, "video:42" queries the video
                // table for _id 42.
                Uri contentUri = "image".equals(split[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                return split.length > 1 ? getDataColumn(context, contentUri, "_id=?", new String[]{split[1]}) : null;
            }
        }
        // Reached for document uris of other authorities and for plain content uris.
        return getDataColumn(context, uri, null, null);
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] args) {
        // Try-with-resources closes the cursor. Only the first row is read, an empty path counts
        // as none, and any query failure is logged and gives null.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, args, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                return TextUtils.isEmpty(path) ? null : path;
            }
        } catch (Exception e) {
            MLog.e("UriUtil", "no path for " + uri + ": " + e);
        }
        return null;
    }
}
