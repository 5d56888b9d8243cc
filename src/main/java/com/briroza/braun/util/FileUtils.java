package com.briroza.braun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers. Base64 output has no line breaks: it is pasted into JavaScript string literals.
 */
public class FileUtils {

    /** A content Uri through the app's FileProvider, or null when the path is outside its roots. */
    public static Uri getFileUri(Context context, String path) {
        try {
            return FileProvider.getUriForFile(context, "com.briroza.braun.fileprovider", new File(path));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean copyFile(String src, String dest) {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Whether path, with its "." and ".." resolved, is the folder dir or lies inside it. */
    public static boolean isInside(String dir, String path) {
        try {
            String root = new File(dir).getCanonicalPath();
            String file = new File(path).getCanonicalPath();
            return file.equals(root) || file.startsWith(root + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /** The file's bytes in Base64, "" when it cannot be read. */
    public static String getBase64Pic(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Like getBase64Pic, but a picture over limit MB is re-encoded as JPEG at falling quality until
     * it fits.
     */
    public static String getBase64WithLimit(String path, int limit) {
        long max = limit * 1024L * 1024L;
        if (new File(path).length() <= max) {
            return getBase64Pic(path);
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        do {
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            quality -= 10;
        } while (out.size() > max && quality > 0);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap base64ToBitmap(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** Deletes a file, or a folder with everything in it. */
    public static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
    }
}
