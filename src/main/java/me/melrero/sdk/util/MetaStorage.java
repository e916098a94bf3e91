/*
 * Names the FAAN folder on external storage and its media subfolder, and creates both when the
 * class loads.
 */
package me.melrero.sdk.util;

import android.os.Environment;

import java.io.File;

public class MetaStorage {

    public static File EXTERNAL = new File(Environment.getExternalStorageDirectory(), "FAAN");
    public static File MEDIA = new File(EXTERNAL, "media");

    static {
        MEDIA.mkdirs();
    }
}
