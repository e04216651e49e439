/*
 * Copies the APK's root-level .dex assets into the private "dex" directory, where
 * FixDexUtils.loadFixDex looks for them by file name.
 */
package i;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    // Copies the .dex files that the app ships in its assets into the app's private folder "dex"
    public static void copyFile(Context context) throws IOException {
        AssetManager assets = context.getAssets();
        File dir = context.getDir("dex", Context.MODE_PRIVATE);
        // list("") returns only the top level of assets, so .dex files in subfolders are not
        // copied.
        for (String name : assets.list("")) {
            if (!name.endsWith(".dex")) {
                continue;
            }
            // FileOutputStream truncates an existing file, so each call replaces earlier copies.
            // An IOException stops the loop and propagates, leaving the files already copied in
            // place.
            try (InputStream in = assets.open(name); OutputStream out = new FileOutputStream(new File(dir, name))) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        }
    }
}
