/*
 * Extracts each entry of a zip file into a destination directory, streaming through an 8 KB buffer
 * and creating parent folders as needed. unzip returns true only when at least one entry was
 * written and no IOException occurred. An entry whose resolved path falls outside the destination
 * stops extraction with false, and files already written stay in place. The input stream is closed
 * on every path.
 */
package com.privotec.publishingsdk.core.utils;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipDecompress {
    private static final String TAG = ZipDecompress.class.getSimpleName();

    private String mZipFile;
    private String mDestDir;

    public ZipDecompress(String zipFile, String destDir) {
        mZipFile = zipFile;
        mDestDir = destDir;
    }

    public boolean unzip() {
        ZipInputStream zin = null;
        try {
            // The canonical form resolves ".." and symbolic links, so the prefix check below
            // compares real paths.
            File dest = new File(mDestDir).getCanonicalFile();
            zin = new ZipInputStream(new FileInputStream(mZipFile));
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            int entries = 0;
            while ((entry = zin.getNextEntry()) != null) {
                File file = new File(dest, entry.getName()).getCanonicalFile();
                // The trailing separator stops a sibling such as "dest-other" from passing as
                // inside "dest"; an entry that resolves to dest itself is also rejected.
                if (!file.getPath().startsWith(dest.getPath() + File.separator)) {
                    Log.e(TAG, "unzip: entry outside the destination - " + entry.getName());
                    return false;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                    try {
                        int count;
                        // read returns -1 at the end of the current entry, so each file gets only
                        // its own bytes.
                        while ((count = zin.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                    } finally {
                        out.close();
                    }
                }
                entries++;
            }
            // An archive with no entries counts as a failure.
            return entries > 0;
        } catch (IOException e) {
            Log.e(TAG, "unzip " + mZipFile + " failed - " + e.getMessage());
            return false;
        } finally {
            if (zin != null) {
                try {
                    zin.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
