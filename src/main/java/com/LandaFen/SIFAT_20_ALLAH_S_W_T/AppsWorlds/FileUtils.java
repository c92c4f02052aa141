/*
 * Static helpers for local files: bounded reads into memory, resolving a relative path against a
 * base file's directory, and checks on file URIs, existence and external storage.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtils {
    /**
     * Copies the file, up to the limit, into memory and returns a stream over that copy; a null
     * path gives null and an IOException is rethrown unchecked.
     */
    static ByteArrayInputStream openLimitedStream(String path, int maxBytes) {
        try {
            if (path != null) {
                try (InputStream inputStream = new FileInputStream(path)) {
                    return new ByteArrayInputStream(readBytes(inputStream, maxBytes));
                }
            } else {
                return null;
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Example: uri img.png with base /sdcard/book/page.html yields /sdcard/book/img.png. A file:
     * URI is returned as is; a null uri, or a base with no separator after its first character,
     * yields an empty string.
     */
    public static String resolvePath(String uri, String base) {
        if (uri != null) {
            if (isFileUri(uri)) {
                return uri;
            }

            String root = "";

            if (base != null) {
                int sep = base.lastIndexOf(File.separator);

                if (sep > 0) {
                    root = base.substring(0, sep);
                }
            }

            if (root != null && root.length() > 0) {
                return root + File.separator + uri;
            }
        }

        return "";
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isFileUri(String path) {
        // The length check keeps substring(0, 5) in range, and the prefix is matched ignoring
        // case.
        return path != null && path.length() > 4 && "file:".equalsIgnoreCase(path.substring(0, 5));
    }

    static byte[] readBytes(InputStream inputStream, int maxBytes) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] bytes = new byte[8192];

        while (true) {
            int read = inputStream.read(bytes);

            if (read != -1) {
                byteArrayOutputStream.write(bytes, 0, read);

                // A maxBytes of zero or less reads to end of stream; otherwise reading stops once
                // the total reaches maxBytes, and whole chunks are kept, so with 10000 and full
                // reads the result is 16384 bytes.
                if (maxBytes <= 0 || byteArrayOutputStream.size() < maxBytes) {
                    continue;
                }
            }

            return byteArrayOutputStream.toByteArray();
        }
    }

    public static boolean fileExists(String path) {
        boolean fileExists = path != null && path.length() > 0;

        if (fileExists) {
            path = path.replaceFirst("file://", "/");

            fileExists = new File(path).exists();
        }

        return fileExists;
    }

    public static String withTrailingSeparator(String path) {
        if (path != null) {
            // An empty string passes this check, since both sides are -1, and is returned
            // unchanged; null yields a lone separator.
            if (path.lastIndexOf(File.separatorChar) == path.length() - 1) {
                return path;
            }

            return path + File.separator;
        }

        return File.separator;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the original exception propagate as is; the RuntimeException
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}
