/*
 * Copies an input stream into a file at a path.
 */
package cn.renlario.aonicardv.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    /**
     * Copies the stream into the file, creating its folder, and closes both.
     */
    public static void writeFile(String path, InputStream input) throws IOException {
        File file = new File(path);
        // The path must have a parent. The result of mkdirs is ignored, so a folder that cannot be
        // made shows up as FileNotFoundException from the stream.
        file.getParentFile().mkdirs();
        // Both streams close even when a read or write fails, and an existing file is overwritten.
        try (InputStream in = input; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
    }
}
