/*
 * Static helpers the screens call: a network check, reading and writing private cache files and
 * finding their age, the storage permission request, building download requests and recording
 * their ids, opening downloaded files, fixing and shrinking images, and reading file bytes. The
 * image helpers decode the whole file into a Bitmap before rotating or scaling it. readAll is the
 * stream reader shared by readFile, getFileData and API.readResponse.
 */
package com.zalmelix.hitec_for_teachers;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;

/**
 * Helpers shared by the screens. Like the code around them they give their empty value (false,
 * "", 0) on any failure rather than throw.
 */
public class Common {

    public static boolean isOffline(Context oContext) {
        try {
            ConnectivityManager objManager = (ConnectivityManager) oContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo objNetwork = objManager.getActiveNetworkInfo();
            // No active network, or one that is not connected yet, both count as offline.
            return objNetwork == null || !objNetwork.isConnected();
        } catch (Exception e) {
            return true;
        }
    }

    //----- the app's private files, used as caches of server replies
    public static boolean writeFile(Context oContext, String sName, String sData) {
        // MODE_PRIVATE replaces any existing file of that name. The write also sets the
        // modification time that getModifiedTime reports.
        try (OutputStream objOut = oContext.openFileOutput(sName, Context.MODE_PRIVATE)) {
            objOut.write(sData.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String readFile(Context oContext, String sName) {
        try (InputStream objIn = oContext.openFileInput(sName)) {
            return new String(readAll(objIn), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns 0 for a missing file, which HomePosts treats as no cache yet. Otherwise returns
     * File.lastModified in milliseconds since the epoch.
     */
    public static long getModifiedTime(Context oContext, String sName) {
        try {
            File objFile = new File(oContext.getFilesDir(), sName);
            return objFile.exists() ? objFile.lastModified() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * True when external storage may be written; otherwise the permission is asked for and false
     * is returned.
     */
    public static boolean checkWritePermission(Context oContext, Activity oActivity) {
        if (ContextCompat.checkSelfPermission(oContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The answer arrives later in the activity's permission callback under request code
        // App.STORAGE_PERMISSIONS. A caller that got false has to start its action again from
        // there.
        ActivityCompat.requestPermissions(oActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, App.STORAGE_PERMISSIONS);
        return false;
    }

    //----- downloads
    /**
     * A request titled with the file name, saved under Downloads/APP_DIR and shown when done.
     */
    public static DownloadManager.Request downloadFile(Context oContext, String sUrl) {
        // The name is everything after the last '/', so ".../files/report.pdf" gives "report.pdf".
        // A trailing query string would stay part of the name.
        String sName = sUrl.substring(sUrl.lastIndexOf('/') + 1);
        File objDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), App.APP_DIR);
        // Creates Downloads/APP_DIR when needed, so the destination set below has a parent folder.
        objDir.mkdirs();

        DownloadManager.Request objRequest = new DownloadManager.Request(Uri.parse(sUrl));
        objRequest.setTitle(sName);
        objRequest.setDescription(oContext.getString(R.string.app_name));
        objRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Nothing is enqueued here. Passing the returned request to DownloadManager.enqueue yields
        // the id that addToDownloads records.
        objRequest.setDestinationUri(Uri.fromFile(new File(objDir, sName)));
        return objRequest;
    }

    /**
     * Records the id in the "Downloads" JSON array of AppInfo, which Home's receiver reads.
     */
    public static void addToDownloads(Context oContext, long lId) {
        SharedPreferences objPrefs = oContext.getSharedPreferences(App.APP_INFO, Context.MODE_PRIVATE);
        try {
            // A missing key starts from "[]". Ids are appended, so repeated ids are kept.
            JSONArray jaDownloads = new JSONArray(objPrefs.getString("Downloads", "[]"));
            jaDownloads.put(lId);
            // commit writes synchronously, so the id is stored before this method returns.
            objPrefs.edit().putString("Downloads", jaDownloads.toString()).commit();
        } catch (Exception e) {
            // Stored text that cannot be parsed is replaced by a new array holding only this id,
            // which drops the earlier ids.
            objPrefs.edit().putString("Downloads", new JSONArray().put(lId).toString()).commit();
        }
    }

    /**
     * Opens a downloaded file with the app that handles its type.
     */
    public static void openApp(Context oContext, String sLocalUri) {
        try {
            Uri objUri = Uri.parse(sLocalUri);
            String sType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(objUri.getPath()).toLowerCase());
            Intent objIntent = new Intent(Intent.ACTION_VIEW);
            objIntent.setDataAndType(objUri, sType == null ? "*/*" : sType);
            // NEW_TASK lets a context that is not an activity start the viewer. The read grant
            // lets the viewer open the URI.
            objIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            oContext.startActivity(objIntent);
        } catch (Exception e) {
        }
    }

    //----- files
    /**
     * The text after the last dot, "" when there is none.
     */
    public static String getFileExtension(String sName) {
        if (sName == null) return "";
        int iDot = sName.lastIndexOf('.');
        // A dot before the last '/' belongs to a folder name. For example, "a.b/file" gives "",
        // while "photo.tar.gz" gives "gz".
        return (iDot < 0 || iDot < sName.lastIndexOf('/')) ? "" : sName.substring(iDot + 1);
    }

    /**
     * Turns a camera JPEG upright by its EXIF orientation and rewrites it.
     */
    public static void resetPictureAngle(File objFile) {
        try {
            int iOrientation = new ExifInterface(objFile.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations are handled. Mirrored orientations map to 0, so those
            // files are left untouched.
            int iDegrees = iOrientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                         : iOrientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                         : iOrientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            if (iDegrees == 0) return;
            Bitmap objBitmap = BitmapFactory.decodeFile(objFile.getAbsolutePath());
            Matrix objMatrix = new Matrix();
            objMatrix.postRotate(iDegrees);
            // The pixels themselves are rotated, so the rewritten JPEG is upright without relying
            // on the orientation tag.
            Bitmap objRotated = Bitmap.createBitmap(objBitmap, 0, 0, objBitmap.getWidth(), objBitmap.getHeight(), objMatrix, true);
            try (OutputStream objOut = new FileOutputStream(objFile)) {
                objRotated.compress(Bitmap.CompressFormat.JPEG, App.MAX_IMAGE_QUALITY, objOut);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes dst as a JPEG whose longer side is at most iMaxDimension; false when it could not.
     */
    public static boolean resizeImage(File objSource, File objDestination, int iMaxDimension, int iQuality) {
        try {
            Bitmap objBitmap = BitmapFactory.decodeFile(objSource.getAbsolutePath());
            if (objBitmap == null) return false;
            int iWidth = objBitmap.getWidth(), iHeight = objBitmap.getHeight();
            // The scale is capped at 1, so smaller images are only re-encoded. For example,
            // 4000×3000 with a maximum of 1000 gives a scale of 0.25 and a result of 1000×750.
            float fScale = Math.min(1f, (float) iMaxDimension / Math.max(iWidth, iHeight));
            // Math.max(1, …) keeps a very thin image from rounding to a width or height of zero.
            Bitmap objScaled = Bitmap.createScaledBitmap(objBitmap, Math.max(1, Math.round(iWidth * fScale)), Math.max(1, Math.round(iHeight * fScale)), true);
            try (OutputStream objOut = new FileOutputStream(objDestination)) {
                // Returns the success flag from compress itself.
                return objScaled.compress(Bitmap.CompressFormat.JPEG, iQuality, objOut);
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The file's bytes in Base64, "" when it cannot be read.
     */
    public static String getFileData(String sPath) {
        try (InputStream objIn = new FileInputStream(sPath)) {
            // NO_WRAP keeps the Base64 text on one line, with no line breaks inserted.
            return Base64.encodeToString(readAll(objIn), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reads to the end of the stream in 8 KB chunks and holds the whole content in memory. Closing
     * the stream is left to the caller.
     */
    public static byte[] readAll(InputStream objIn) throws java.io.IOException {
        ByteArrayOutputStream objOut = new ByteArrayOutputStream();
        byte[] arrBuffer = new byte[8192];
        int iRead;
        while ((iRead = objIn.read(arrBuffer)) != -1) { objOut.write(arrBuffer, 0, iRead); }
        return objOut.toByteArray();
    }
}
