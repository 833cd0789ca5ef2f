/*
 * Shows a full-screen dialog describing one photo file: its path, size and pixel dimensions, the
 * EXIF original date, camera make and model, and a street address for its GPS position. onCreate
 * inflates the layout and calls showImageInfo, which opens the EXIF data and fills the text views;
 * if reading fails only a toast appears. The address is resolved with Geocoder on a background
 * thread and posted back to the location view, which then either becomes a map link or hides the
 * map control.
 */
package com.lornevel.photo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.lornevel.utils.DateUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class PhotoPopupWindow extends Dialog {
    private TextView content_info;
    private TextView content_date;
    private TextView content_location;
    private TextView content_device;
    private Context context;

    /**
     * Path of the photo; used for the title, the EXIF reader and the file size.
     */
    private String photoPath;

    public PhotoPopupWindow(Context context, String path) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.context = context;
        this.photoPath = path;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Colour 0 is fully transparent, so only the inflated layout is visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setContentView(R.layout.popup_photo_info);
        getWindow().getAttributes().windowAnimations = R.style.DialogAnimationZoomOn;
        content_info   = findViewById(R.id.photo_popup_info);
        content_date     = findViewById(R.id.photo_popup_date);
        content_location = findViewById(R.id.photo_popup_location);
        content_device   = findViewById(R.id.photo_popup_device);
        TextView title = findViewById(R.id.photo_popup_title);
        // The title is the text after the last separator; a path without one is shown whole, since
        // lastIndexOf gives -1 and -1 + 1 is 0.
        title.setText(photoPath.substring(photoPath.lastIndexOf(File.separator) + 1));
        showImageInfo();
        // Tapping the background container or the OK button closes the dialog.
        findViewById(R.id.photo_popup_container).setOnClickListener(view -> dismiss());
        findViewById(R.id.photo_popup_ok).setOnClickListener(view -> dismiss());
    }

    private void showImageInfo() {
        ExifInterface exif;
        try {
            exif = new ExifInterface(photoPath);
            showExif(exif, photoPath);
        } catch (IOException e) {
            // When the EXIF reader cannot open the file, the fields stay unset and only a toast is
            // shown.
            Utils.ShowToast(context, context.getString(R.string.file_08));
        }
    }

    private void showExif(ExifInterface exif, String path) {
        // Three horizontal bars stand for any missing value; getAddress returns the same text, so
        // the later equals check can tell that no address was found.
        String noValue = "\u2015\u2015\u2015";
        String dash = context.getString(R.string.file_09) + " : " + path;
        File file = new File(path);
        long filesize = file.length();
        String size;
        // From one mebibyte up the size shows one decimal in MB after integer division: 2,621,440
        // bytes gives 26,214,400 / 1,048,576 = 25, shown as 2.5MB. Smaller files show whole kB, so
        // 5,000 bytes gives 4kB.
        if (filesize >= 1024*1024) {
            size = ( Math.round( filesize*10 / (1024*1024) ) / 10.0) +"MB";
        } else {
            size = Math.round(filesize/1024) +"kB";
        }
        size = context.getString(R.string.file_10) + " : " + size;
        String width = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
        String height = exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
        // Both EXIF dimensions must be present numeric strings, otherwise parseInt throws.
        int pixel = Integer.parseInt(width) * Integer.parseInt(height);
        String pixels = "";
        // From 100,000 pixels up the count is in megapixels with one decimal: 4000 x 3000 =
        // 12,000,000, times 10 and divided by 1,000,000 is 120, shown as 12.0MP. From 1,000 it is
        // whole kilopixels, below that raw pixels.
        if (pixel >= 100000) {
            pixels = (Math.round(pixel*10 / 1000000) / 10.0) +"MP";
        } else if (pixel >= 1000) {
            pixels = Math.round(pixel / 1000) +"kP";
        } else {
            pixels = pixel +"px";
        }
        String resolution = context.getString(R.string.file_11) + " : " + width + " x " + height + " (" + pixels + ")";
        String exifInfo = dash + "\n\n" + size + "\n\n" + resolution;

        // An absent or empty original date shows the no-value text; otherwise it is reformatted.
        String date = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
        if (TextUtils.isEmpty(date)) {
            date = noValue;
        } else {
            date = ConvertDateFormat(date);
        }
        content_info.setText(exifInfo);
        content_date.setText(date);
        // Null when the file has no GPS data; the background thread below reads it.
        double[] latLng = exif.getLatLong();
        // Without GPS data no address is looked up. The address is looked up off the UI thread,
        // and the map link is offered only when an address comes back.

        String device = exif.getAttribute(ExifInterface.TAG_MAKE);
        // Make and model are joined with a space; a model without a make is not shown.
        if (!TextUtils.isEmpty(device)) {
            String model = exif.getAttribute(ExifInterface.TAG_MODEL);
            if (!TextUtils.isEmpty(model)) {
                device += " " + model;
            }
        } else {
            device = noValue;
        }
        content_device.setText(device);
        // Geocoder lookup may block, so it runs on a new thread; post hands the result back to the
        // view's UI thread, where every view change is made.
        new Thread(() -> {
            String location = latLng == null ? noValue : getAddress(latLng[0], latLng[1]);
            content_location.post(() -> {
                content_location.setText(location);
                if (!location.equals(noValue)) {
                    findViewById(R.id.photo_popup_location_layout).setOnClickListener(view -> {
                        String uri = String.format(Locale.getDefault(), "http://maps.google.com/maps?q=loc:%f,%f", latLng[0], latLng[1]);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        // Requires a PhotoFullScreenActivity context.
                        Utils.animActivityForResult((PhotoFullScreenActivity) context, intent, Utils.RESULT_NONE);
                    });
                } else {
                    // Without an address the map control is hidden instead of made clickable.
                    findViewById(R.id.photo_popup_google_maps).setVisibility(View.GONE);
                }
            });
        }).start();
    }

    /**
     * Takes the first Geocoder result and joins country, admin area, locality, sub-locality and
     * thoroughfare, skipping null parts, each part but the last followed by a space. A failed
     * lookup or an empty result gives the no-value text. It is called from the background thread.
     */
    private String getAddress(double lat, double lon) {
        List<Address> addresses = null;
        Geocoder geocoder = new Geocoder(context);
        try {
            addresses = geocoder.getFromLocation(lat, lon, 1);
        } catch (IOException e) {
        }
        if (addresses != null && !addresses.isEmpty()) {
            String country = addresses.get(0).getCountryName();
            String province = addresses.get(0).getAdminArea();
            String city = addresses.get(0).getLocality();
            String town = addresses.get(0).getSubLocality();
            String address = addresses.get(0).getThoroughfare();
            StringBuilder result = new StringBuilder();
            if (country != null) {
                result.append(country).append(" ");
            }
            if (province != null) {
                result.append(province).append(" ");
            }
            if (city != null) {
                result.append(city).append(" ");
            }
            if (town != null) {
                result.append(town).append(" ");
            }
            if (address != null) {
                result.append(address);
            }
            return result.toString();
        }
        return "\u2015\u2015\u2015";
    }

    /**
     * Expects EXIF text "year:month:day hour:minute:second"; date and time are split on
     * whitespace, the month is passed minus one to DateUtils.format, so "07" becomes 6, and only
     * hours and minutes reach the 12-hour formatter. A value without a time part throws.
     */
    public String ConvertDateFormat(String exifDate) {
        String[] date = exifDate.split("\\s+");
        String[] YMD = date[0].split(":");
        String[] HM = date[1].split(":");
        return DateUtils.format(Integer.parseInt(YMD[0]), (Integer.parseInt(YMD[1]) - 1), Integer.parseInt(YMD[2]), ".", true, false) + "  " + DateUtils.format12hour(HM[0] + ":" + HM[1]);
    }
}
