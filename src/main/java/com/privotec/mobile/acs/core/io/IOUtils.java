/*
 * Unzips a zip file into a folder, entry by entry, writing each with the stream copy inherited
 * from commons-io's IOUtils.
 */
package com.privotec.mobile.acs.core.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// commons-io's IOUtils, and the unzipping the repository needs
public class IOUtils extends org.apache.commons.io.IOUtils {

    public static void copyFromZip(File zip, File dir) throws IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(dir, entry.getName());
                // Both canonical paths get a trailing separator, so an entry like "../x" or one
                // landing in a sibling "dirX" of "dir" throws before anything is written for it.
                if (!(file.getCanonicalPath() + File.separator).startsWith(dir.getCanonicalPath() + File.separator)) {
                    throw new IOException("Zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Files can come before their folder entries, so the parent folders are
                    // created here.
                    file.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        copy(in, out);
                    } finally {
                        closeQuietly(out);
                    }
                }
            }
        } finally {
            // The zip stream is closed even when an entry throws, and files already written stay.
            closeQuietly(in);
        }
    }
}
