package com.briroza.braun.util;

import android.content.Context;
import android.content.Intent;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Opens a local file in another app chosen by the file's MIME type.
 */
public class FileOpen {

    public static void openFile(Context context, File file) {
        String name = file.getName();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileUtils.getFileUri(context, file.getAbsolutePath()), type == null ? "*/*" : type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser also handles the case where no app can open the type.
        Intent chooser = Intent.createChooser(intent, name);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
