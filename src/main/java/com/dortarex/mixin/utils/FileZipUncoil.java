/*
 * Extracts an emoji package zip into a target directory and hands the extracted folder to the
 * emoticon import. Every entry path goes through resolveEntry, which rejects names that would land
 * outside the target directory. The directory entry named emojiPackage becomes the folder passed
 * to the import. The source zip is deleted only when the import reports success.
 */
package com.dortarex.mixin.utils;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.emoticon.FacesDataPageUtil;
import com.dortarex.mixin.app.emoticon.bean.FacesPackageBean;
import com.dortarex.mixin.dbhelper.FacesDetailsDb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileZipUncoil {

    /**
     * Returns the import's result; any read, write or path failure is thrown to the caller
     * instead.
     */
    public static boolean unzipAndImport(FacesDetailsDb dbHelper, FacesPackageBean facesPackageBean, String sourcePath, String targetPath, String lang) throws Exception{
        String tempDir = "";
        ZipInputStream zipInputStream= new ZipInputStream(new FileInputStream(sourcePath));
        ZipEntry zipEntry = null;
        while ((zipEntry = zipInputStream.getNextEntry()) != null){
            String entryName = zipEntry.getName();
            if (zipEntry.isDirectory()) {
                // Directory entry names end with a slash, so 'emojiPackage/' becomes
                // 'emojiPackage' before the match below.
                entryName = entryName.substring(0, entryName.length()-1);
                File folder = resolveEntry(targetPath, entryName);
                folder.mkdirs();
                // Only a top-level match counts, since a nested name such as 'a/emojiPackage'
                // differs; without a match tempDir stays empty.
                if (entryName.equals("emojiPackage")){
                    tempDir = folder.getAbsolutePath();
                }
            } else {
                File file = resolveEntry(targetPath, entryName);
                file.createNewFile();
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                int len;
                byte[] buffer = new byte[1024];
                while ((len = zipInputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, len);
                    fileOutputStream.flush();
                    if (len == 0)
                    {
                        throw new Exception();
                    }
                }
                fileOutputStream.close();
            }
        }
        zipInputStream.close();
        boolean result = FacesDataPageUtil.getInstance(AppContext.getInstance()).importPackageFiles(dbHelper, sourcePath, facesPackageBean, tempDir, lang);
        // The source archive is removed only after a successful import.
        if (result){
            File file = new File(sourcePath);
            if (file.exists()){
                file.delete();
            }
        }
        return result;
    }

    /**
     * With target '/d/faces', entry 'img/a.png' resolves to '/d/faces/img/a.png' and passes, while
     * '../x.png' resolves to '/d/x.png' and throws IOException.
     */
    private static File resolveEntry(String targetPath, String entryName) throws IOException {
        String basePath = new File(targetPath + File.separator).getCanonicalPath();
        File file = new File(targetPath + File.separator + entryName);
        String filePath = file.getCanonicalPath();
        // The trailing separator keeps a sibling such as '/d/faces2' from matching the prefix of
        // '/d/faces'; a path equal to the base itself is allowed.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target dir: " + entryName);
        }
        return file;
    }
}
