/*
 * Static file helpers: write text or bytes, copy a file, delete a directory tree, and unzip from a
 * stream, a file path or an asset. Most report success as a boolean instead of throwing. The
 * stream-based unzip is the exception and throws IOException to its callers. The path and asset
 * unzip variants delete the destination directory when extraction fails. The path variant also
 * deletes the zip file whether or not extraction succeeded.
 */
package com.cyvotor.portra.core;

import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileHelper {
    public static boolean writeToFile(File path, String data) {
        try (FileOutputStream fos = new FileOutputStream(path)) {
            // The writer uses the platform default charset. It is flushed here, and closing the
            // underlying stream is left to the try block.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos);
            outputStreamWriter.write(data);
            outputStreamWriter.flush();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public static boolean writeToFile(File path, byte[] data) {
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path))) {
            bos.write(data);
            bos.flush();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * The tree is deleted depth first, because a directory must be empty before its own delete
     * succeeds. Only the final delete's result is returned, so a child that could not be removed
     * shows up as false here.
     */
    public static boolean deleteDir(File dir) {
        if (dir.exists() && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                File file = new File(dir, child);
                if(file.isDirectory()) deleteDir(file);
                else file.delete();
            }
        }
        return dir.delete();
    }

    public static boolean copyFile(File sourceFile, File destFile) {
        try (FileInputStream inputStream = new FileInputStream(sourceFile);
             FileOutputStream outputStream = new FileOutputStream(destFile)
        ) {
            // The file is copied in 1024-byte chunks and the destination is overwritten. After a
            // failure, a partly written destination may remain.
            byte[] buffer = new byte[1024];
            int length = 0;
            while ((length = inputStream.read(buffer, 0, 1024)) != -1) {
                outputStream.write(buffer, 0, length);
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static boolean unzip(InputStream from, String descPath) throws IOException {
        // The trailing separator keeps the prefix check exact. A destination of "/data/out" then
        // rejects "/data/outside/x", which a plain prefix match would accept.
        String descDirPath = new File(descPath).getCanonicalPath() + File.separator;
        try (ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(from))) {
            for (ZipEntry zipEntry; (zipEntry = zipInputStream.getNextEntry()) != null; ) {
                String fileName = zipEntry.getName();
                File zipEntryFile = new File(descPath + File.separator + fileName);
                // skip entries that would resolve outside the destination directory
                if (!zipEntryFile.getCanonicalPath().startsWith(descDirPath)) {
                    continue;
                }
                // Entries whose target already exists are skipped, not overwritten.
                if (!zipEntryFile.exists()) {
                    if (zipEntry.isDirectory()) {
                        zipEntryFile.mkdirs();
                    } else {
                        byte[] buffer = new byte[4096];
                        // An archive need not list an entry's folders before it.
                        zipEntryFile.getParentFile().mkdirs();
                        try (
                                FileOutputStream fileOutputStream = new FileOutputStream(zipEntryFile);
                                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 4096)
                        ) {
                            // read returns -1 at the end of the current entry, so each file
                            // receives only its own bytes.
                            for (int size = 0; (size = zipInputStream.read(buffer, 0, 4096)) != -1; ) {
                                bufferedOutputStream.write(buffer, 0, size);
                            }
                            bufferedOutputStream.flush();
                        }
                    }
                }
            }
        }
        // This is reached only when the whole archive was read without an exception.
        return true;
    }

    public static boolean unzip(String from, String descPath) {
        try {
            return unzip(new FileInputStream(from), descPath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The archive is deleted in every case, because this finally block runs after both
            // success and failure.
            File zipFile = new File(from);
            zipFile.delete();
        }
        // This is reached only after an exception, and removes whatever was partly extracted.
        deleteDir(new File(descPath));
        return false;
    }

    public static boolean assetDirUnzip(AssetManager assetManager, String from, String descPath) {
        try {
            InputStream inputStream = assetManager.open(from);
            // Closing the ZipInputStream inside unzip also closes this asset stream it wraps.
            return unzip(inputStream, descPath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        deleteDir(new File(descPath));
        return false;
    }
}
