/*
 * Writes a bitmap as a JPEG at quality 100 into the app's cache directory and returns the file
 * path. It uses external cache when external storage is mounted and internal cache otherwise. The
 * file name is fixed, so each call overwrites the previous image.
 */
package no.prinerix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SaveBitmap {
    public static String saveInCache(Context context, Bitmap bm) {
        String path;

        boolean isExternalStorageMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (isExternalStorageMounted) {
            path = String.valueOf(context.getExternalCacheDir());
        } else {
            path = String.valueOf(context.getCacheDir());
        }

        String pathImage = path + File.separator + "Place_Photo.jpg";
        FileOutputStream out = null;

        try {
            File f = new File(pathImage);
            out = new FileOutputStream(f);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is flushed and closed whether or not compress succeeded.
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return pathImage;
    }
}
