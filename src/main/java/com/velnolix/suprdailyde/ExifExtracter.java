/*
 * Exposes an image's EXIF metadata to the web layer through a Capacitor plugin call. getExifInfo
 * parses the "imageFileUri" string from the call, opens it through the content resolver, and on
 * API level 24 or later reads it with ExifInterface. A fixed set of tags is copied into a JSObject
 * under upper-case names. It then resolves with whatever was collected, so an unreadable file, an
 * I/O error or an older OS gives an empty object rather than a rejection.
 */
package com.velnolix.suprdailyde;

import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.io.IOException;
import java.io.InputStream;

@NativePlugin
public class ExifExtracter extends Plugin {

    /**
     * Called from the web side; the only input read is the "imageFileUri" string.
     */
    @PluginMethod
    public void getExifInfo(PluginCall call) {

        Uri imageFileUri = Uri.parse(call.getString("imageFileUri"));
        InputStream inputStream = null;

        JSObject exifs = new JSObject();

        try {
            // A content resolver is used so both file and content URIs can be opened.
            inputStream = getContext().getContentResolver().openInputStream(imageFileUri);

            // The ExifInterface constructor that takes an InputStream exists only from API 24, so
            // older devices skip straight to resolving an empty object.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ExifInterface exif = new ExifInterface(inputStream);
                // only pull attributes from the list of "standard" attributes that we can use

                exifs.put("APERTURE_VALUE", exif.getAttribute(ExifInterface.TAG_APERTURE_VALUE));
                // getAttribute returns null for a tag the image lacks, so a key can be present
                // with a null value.
                exifs.put("ARTIST", exif.getAttribute(ExifInterface.TAG_ARTIST));
                exifs.put("BITS_PER_SAMPLE", exif.getAttribute(ExifInterface.TAG_BITS_PER_SAMPLE));
                exifs.put("CFA_PATTERN", exif.getAttribute(ExifInterface.TAG_CFA_PATTERN));
                exifs.put("COLOR_SPACE", exif.getAttribute(ExifInterface.TAG_COLOR_SPACE));
                exifs.put("COMPONENTS_CONFIGURATION", exif.getAttribute(ExifInterface.TAG_COMPONENTS_CONFIGURATION));
                exifs.put("COMPRESSED_BITS_PER_PIXEL", exif.getAttribute(ExifInterface.TAG_COMPRESSED_BITS_PER_PIXEL));
                exifs.put("COMPRESSION", exif.getAttribute(ExifInterface.TAG_COMPRESSION));
                exifs.put("CONTRAST", exif.getAttribute(ExifInterface.TAG_CONTRAST));
                exifs.put("COPYRIGHT", exif.getAttribute(ExifInterface.TAG_COPYRIGHT));
                exifs.put("CUSTOM_RENDERED", exif.getAttribute(ExifInterface.TAG_CUSTOM_RENDERED));
                exifs.put("DATETIME", exif.getAttribute(ExifInterface.TAG_DATETIME));
                exifs.put("DATETIME_DIGITIZED", exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED));
                exifs.put("DATETIME_ORIGINAL", exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
                exifs.put("DEVICE_SETTING_DESCRIPTION", exif.getAttribute(ExifInterface.TAG_DEVICE_SETTING_DESCRIPTION));
                exifs.put("DIGITAL_ZOOM_RATIO", exif.getAttribute(ExifInterface.TAG_DIGITAL_ZOOM_RATIO));
                exifs.put("DEFAULT_CROP_SIZE", exif.getAttribute(ExifInterface.TAG_DEFAULT_CROP_SIZE));
                exifs.put("EXIF_VERSION", exif.getAttribute(ExifInterface.TAG_EXIF_VERSION));
                exifs.put("EXPOSURE_BIAS_VALUE", exif.getAttribute(ExifInterface.TAG_EXPOSURE_BIAS_VALUE));
                exifs.put("EXPOSURE_INDEX", exif.getAttribute(ExifInterface.TAG_EXPOSURE_INDEX));
                exifs.put("EXPOSURE_MODE", exif.getAttribute(ExifInterface.TAG_EXPOSURE_MODE));
                exifs.put("EXPOSURE_PROGRAM", exif.getAttribute(ExifInterface.TAG_EXPOSURE_PROGRAM));
                exifs.put("EXPOSURE_TIME", exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
                exifs.put("FILE_SOURCE", exif.getAttribute(ExifInterface.TAG_FILE_SOURCE));
                exifs.put("FLASH", exif.getAttribute(ExifInterface.TAG_FLASH));
                exifs.put("FLASHPIX_VERSION", exif.getAttribute(ExifInterface.TAG_FLASHPIX_VERSION));
                exifs.put("FOCAL_LENGTH", exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
                exifs.put("F_NUMBER", exif.getAttribute(ExifInterface.TAG_F_NUMBER));
                exifs.put("GPS_ALTITUDE", exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
                exifs.put("GPS_DATESTAMP", exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
                exifs.put("GPS_DEST_BEARING_REF", exif.getAttribute(ExifInterface.TAG_GPS_DEST_BEARING_REF));
                exifs.put("GPS_DEST_LATITUDE", exif.getAttribute(ExifInterface.TAG_GPS_DEST_LATITUDE));
                exifs.put("GPS_DEST_LONGITUDE", exif.getAttribute(ExifInterface.TAG_GPS_DEST_LONGITUDE));
                exifs.put("GPS_IMG_DIRECTION", exif.getAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION));
                exifs.put("GPS_MEASURE_MODE", exif.getAttribute(ExifInterface.TAG_GPS_MEASURE_MODE));
                exifs.put("GPS_STATUS", exif.getAttribute(ExifInterface.TAG_GPS_STATUS));
                exifs.put("ISO_SPEED_RATINGS", exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
                exifs.put("LIGHT_SOURCE", exif.getAttribute(ExifInterface.TAG_LIGHT_SOURCE));
                exifs.put("MAX_APERTURE_VALUE", exif.getAttribute(ExifInterface.TAG_MAX_APERTURE_VALUE));
                exifs.put("ORIENTATION", exif.getAttribute(ExifInterface.TAG_ORIENTATION));
                exifs.put("PHOTOMETRIC_INTERPRETATION", exif.getAttribute(ExifInterface.TAG_PHOTOMETRIC_INTERPRETATION));
                exifs.put("SHUTTER_SPEED_VALUE", exif.getAttribute(ExifInterface.TAG_SHUTTER_SPEED_VALUE));
                exifs.put("FOCAL_LENGTH", exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
            }

        } catch (IOException e) {
            // Do nothing
        } finally {
            // Closed in finally so the stream is released on success and after an IOException; a
            // failure while closing is dropped.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // ignored, we tried
                }
            }
        }

        // Runs after the try block, so an IOException still resolves, with the tags read before
        // the failure.
        call.resolve(exifs);
    }
}
