/*
 * Static helpers for local files: naming and saving streamed or downloaded bytes, copying, reading
 * whole files into byte arrays or Base64 text, listing and deleting directory trees, measuring and
 * formatting sizes, and turning Base64 or on-disk images into Drawables. Downloads run from
 * downloadToFile through OkGoUtils.getInputStream into saveStreamToFile, which picks a file name
 * by type and writes it under subDirectory. The only shared state is TAG and the soft-reference
 * drawable cache in FacesDataPageUtil, which loadDrawableFromBase64 reads and refills. Many of the
 * I/O helpers catch their own errors, log them and return "", false or 0, while readFileBytes and
 * encodeFileToBase64 let IOException propagate and downloadToFile rethrows as AppException.
 */
package com.dortarex.mixin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.android.ndk.ImageNativeUtil;
import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.emoticon.FacesDataPageUtil;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.config.UserConfig;
import com.dortarex.mixin.exception.AppException;
import com.dortarex.mixin.lib.okgo.OkGoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import okhttp3.MediaType;

import org.apache.mina.util.Base64;

/**
 * 文件操作工具类
 */
public class FilesUtil {
    /**
     * Log tag passed to LogUtil.logError by the stream helpers.
     */
    private static String TAG = "FilesUtil";

    /**
     * Looks up the MIME type from the name's extension in the JDK file name map after removing
     * every '#' character. An extension with no mapping falls back to application/octet-stream,
     * and a null filename throws NullPointerException at replace.
     */
    public static MediaType getMediaType(String filename) {
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        filename = filename.replace("#", "");
        String contentTypeFor = fileNameMap.getContentTypeFor(filename);
        if (contentTypeFor == null)
            contentTypeFor = "application/octet-stream";
        return MediaType.parse(contentTypeFor);
    }

    /**
     * 从url路径中截取文件名称
     *
     * @param urlPath
     * @return
     */
    public static String getFileName(String urlPath) {
        // Returns everything after the last File.separator, so "a/b/c.jpg" yields "c.jpg". A path
        // with no separator gives lastIndexOf -1, so the whole string comes back. Input that
        // StringUtils.isEmpty reports as empty yields "".
        if (StringUtils.isEmpty(urlPath))
            return "";
        return urlPath.substring(urlPath.lastIndexOf(File.separator) + 1);
    }

    /**
     * Strips the name found by getFileName. replace acts on every occurrence of that text, not
     * only the trailing one, so "x/x" becomes "/".
     */
    public static String getParentPath(String urlPath) {
        if (StringUtils.isEmpty(urlPath))
            return "";
        return urlPath.replace(getFileName(urlPath), "");
    }

    /**
     * 读取输入流，保存到指定本地路径
     *
     * @param name         imgfile:100001.jpg;downloadurl/path/100002.jpg ;
     * @param subDirectory 子目录路径
     * @param instream
     * @param type         命名文件类型
     * @return
     */
    public static String saveStreamToFile(String name, String subDirectory,
                                          InputStream instream, int type) {
        String tempFileName = "";
        // type picks the naming rule: 1 keeps the last path segment with each '?' turned into '_',
        // 2 uses the MD5 hex of the whole name, and 3 uses the decimal String.hashCode. Any other
        // value leaves the name empty.
        if (1 == type) {
            tempFileName = getFileName(name).replace("?", "_");
        } else if (2 == type) {
            tempFileName = Md5Util.md5Hex(name);
        } else if (3 == type) {
            tempFileName = String.valueOf(name.hashCode());
        }
        // 创建子目录
        File file2 = new File(subDirectory);
        if (!file2.exists()) {
            file2.mkdirs();
        }
        String filepath = subDirectory + tempFileName;
        // Only the last '?' in the combined path becomes '-'. Every naming rule above removes or
        // never produces '?', so a match can only come from subDirectory. A '?' at index 0 is kept
        // because of the last > 0 test.
        int last = filepath.lastIndexOf("?");
        if (last > 0) {
            filepath = filepath.substring(0, last) + "-"
                    + filepath.substring(last + 1, filepath.length());
        }
        // 创建下载文件
        File file = new File(filepath);
        OutputStream output = null;
        try {
            // instream belongs to the caller and is read to its end but not closed here. output is
            // closed in finally whether the copy succeeds or fails.
            output = new FileOutputStream(file);
            byte buffer[] = new byte[4 * 1024];
            int temp = 0;
            while ((temp = instream.read(buffer)) != -1) {
                output.write(buffer, 0, temp);
            }
            output.flush();
            return filepath;
        } catch (Exception e) {
            // 下载文件异常的文件，删除
            if (file.exists()) {
                file.delete();
            }
            // "" tells the caller the save failed. The partly written file has already been
            // removed above.
            filepath = "";
        } finally {
            try {
                if (output != null)
                    output.close();
            } catch (IOException e) {
                LogUtil.logError(TAG, e.toString());
            }
        }
        return filepath;
    }

    /**
     * 写入本地路径
     *
     * @param in
     * @param file
     */
    public static void writeStreamToFile(InputStream in, File file) {
        // Copies in to file in 4 KB chunks. No mkdirs is done, so the parent directory must
        // already exist. Closing the BufferedInputStream also closes in. Errors are only logged,
        // so the caller cannot tell that a write failed.
        BufferedInputStream dis = null;
        BufferedOutputStream os = null;
        try {
            dis = new BufferedInputStream(in);
            os = new BufferedOutputStream(new FileOutputStream(file));
            byte buffer[] = new byte[4 * 1024];
            int temp = 0;
            while ((temp = dis.read(buffer)) != -1) {
                os.write(buffer, 0, temp);
            }
            os.flush();
        } catch (Exception e) {
            LogUtil.logError(TAG, e.toString());
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                LogUtil.logError(TAG, e.toString());
            }
        }
    }

    /**
     * 复制文件
     *
     * @param sourcePath
     * @param targetPath
     * @return
     */
    public static boolean copyFile(String sourcePath, String targetPath) {
        // Returns true only after the whole copy and the flush finished. A missing source returns
        // false before the target is touched.
        boolean success = false;
        File inputfile = new File(sourcePath);
        if (!inputfile.exists()) {
            return false;
        }
        File targetFile = new File(targetPath);
        // Creates any missing directories above the target so that FileOutputStream can open it.
        File parent = targetFile.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
        BufferedInputStream dis = null;
        BufferedOutputStream os = null;
        try {
            dis = new BufferedInputStream(new FileInputStream(inputfile));
            os = new BufferedOutputStream(new FileOutputStream(targetFile));
            byte buffer[] = new byte[4 * 1024];
            int temp = 0;
            while ((temp = dis.read(buffer)) != -1) {
                os.write(buffer, 0, temp);
            }
            os.flush();
            success = true;
        } catch (Exception e) {
            LogUtil.logError(TAG, e.toString());
            com.orhanobut.logger.Logger.e(e.toString());
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                LogUtil.logError(TAG, e.toString());
            }
        }
        return success;
    }

    /**
     * 将文件内容转换成Base64字符串
     *
     * @param fileName
     * @return
     * @throws java.io.IOException
     */
    public static String encodeFileToBase64(String fileName) throws IOException {
        // Base64-encodes the whole file with the mina codec. trim removes any leading or trailing
        // whitespace from the encoded text.
        byte[] buf = org.apache.mina.util.Base64.encodeBase64(readFileBytes(fileName));
        return new String(buf).trim();
    }

    /**
     * Holds the whole file in one array, so memory use grows with file size. IOException from
     * opening or reading reaches the caller.
     */
    public static byte[] readFileBytes(String fileName) throws IOException {
        InputStream in = new FileInputStream(fileName);
        byte[] bytes = readStreamBytes(in);
        in.close();
        return bytes;
    }

    /**
     * Drains the stream in 4 KB chunks into a growing ByteArrayOutputStream and leaves the stream
     * open for the caller to close.
     */
    private static byte[] readStreamBytes(InputStream in) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte buffer[] = new byte[4 * 1024];
        int temp = 0;
        while ((temp = in.read(buffer)) != -1) {
            os.write(buffer, 0, temp);
        }
        return os.toByteArray();
    }

    /**
     * 复制文件流到另外一个文件
     *
     * @param inputfile
     * @param targetFile
     */
    public static void copyFileStreams(File inputfile, File targetFile) {
        // Uses the same copy loop as copyFile but takes File arguments and does no existence
        // check, no parent creation and no result reporting. Failures are only logged.
        BufferedInputStream dis = null;
        BufferedOutputStream os = null;
        try {
            dis = new BufferedInputStream(new FileInputStream(inputfile));
            os = new BufferedOutputStream(new FileOutputStream(targetFile));
            byte buffer[] = new byte[4 * 1024];
            int temp = 0;
            while ((temp = dis.read(buffer)) != -1) {
                os.write(buffer, 0, temp);
            }
            os.flush();
        } catch (Exception e) {
            LogUtil.logError(TAG, e.toString());
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                LogUtil.logError(TAG, e.toString());
            }
        }
    }

    /**
     * 根据url地址下载文件
     *
     * @param urlPath
     * @param subDirectory 子目录
     * @param type         命名类型
     * @return
     * @throws AppException
     */
    public static String downloadToFile(String urlPath, String subDirectory,
                                        int type) throws AppException {
        // The URL also serves as the naming source for saveStreamToFile, so type 1 names the file
        // after the URL's last segment. An AppException from the network call is rewrapped, and
        // any other exception goes through AppException.classifyRequest. A failed local write
        // still returns "" instead of throwing, because saveStreamToFile catches it. The stream is
        // closed in finally because saveStreamToFile leaves it open.
        InputStream is = null;
        try {
            is = OkGoUtils.getInputStream(urlPath, null);
            return saveStreamToFile(urlPath, subDirectory, is, type);
        } catch (AppException err) {
            throw AppException.wrap(err);
        } catch (Exception err) {
            throw AppException.classifyRequest(err);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LogUtil.logError(TAG, e.toString());
                }
            }
        }
    }

    /**
     * 判断SDCard是否存在 [当没有外挂SD卡时，内置ROM也被识别为存在sd卡]
     *
     * @return
     */
    public static boolean isExternalStorageMounted() {
        // Returns true only for the exact MEDIA_MOUNTED state, so a read-only mount, which reports
        // a different state, gives false.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * 获取SDCard的剩余空间
     *
     * @return
     */
    public static long getExternalStorageAvailableSize() {
        // The result is in whole megabytes, or 0 when storage is not mounted.
        File path = null;
        long size = 0;
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {// 判断SDCard是否存在
            path = Environment.getExternalStorageDirectory();// 取得SDCard文件路径
            StatFs statFs = new StatFs(path.getPath());
            // Available blocks times block size, divided by 1024 twice with integer division. For
            // example, 5000 blocks of 4096 bytes is 20,480,000 bytes, which becomes 20000 and then
            // 19.
            long blocSize = statFs.getBlockSize();
            long availableBlocks = statFs.getAvailableBlocks();
            size = (availableBlocks * blocSize) / 1024 / 1024;
        }
        return size;
    }

    /**
     * 获取文件大小
     *
     * @return
     */
    public static long getFileSize(String path) {
        // Returns 0 for a missing file or on any exception. Otherwise it returns what
        // FileInputStream.available() reports for the opened file.
        long size = 0;
        try {
            File file = new File(path);
            if (!file.exists())
                return size;
            FileInputStream fis;
            fis = new FileInputStream(file);
            size = fis.available();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * 格式化文件大小-输出
     *
     * @return
     */
    public static String formatFileSize(long fileS) {
        // Divides by 1024 once for K and twice for M, keeping up to two decimals from "##.##". For
        // example, 1536 gives "1.5K" and 3145728 gives "3M". Any non-positive input returns "0"
        // with no unit. The decimal separator follows the default locale.
        if (fileS <= 0)
            return "0";
        DecimalFormat df = new DecimalFormat("##.##");
        float temp = fileS / 1024f;
        if (temp >= 1024f) {
            return df.format((temp / 1024f)) + "M";
        } else {
            return df.format(temp) + "K";
        }
    }

    /**
     * 检查本地目录文件是否存在，如果存在直接返回，不存创建
     *
     * @param pathname 目录路径
     * @return
     */
    public static String ensureExternalDir(String pathname) {
        // Returns pathname itself after the directory exists or mkdirs was attempted, and "" when
        // external storage is not mounted. saveBitmapAsJpeg treats that "" as "cannot save".
        String saveDirPath = "";
        if (FilesUtil.isExternalStorageMounted()) {
            File sdcardDir = new File(pathname);
            if (!sdcardDir.exists())
                sdcardDir.mkdirs();
            saveDirPath = pathname;
        }
        return saveDirPath;
    }

    /**
     * 查询文件夹内所有的文件
     *
     * @param pathname
     * @return
     */
    public static List<File> listFilesRecursive(String pathname) {
        // Walks depth first and collects only non-directory entries, never the directories
        // themselves. A missing path, a plain file, or a directory whose listFiles returns null or
        // empty all yield an empty list. Order follows listFiles, which gives no ordering
        // guarantee.
        List<File> all = new ArrayList<File>();
        File dirFile = new File(pathname);
        if (!dirFile.exists())
            return all;
        File[] listFiles = dirFile.listFiles();
        if (listFiles == null || listFiles.length <= 0)
            return all;
        for (File file : listFiles) {
            if (file.isDirectory()) {
                String absPath = file.getAbsolutePath();
                all.addAll(listFilesRecursive(absPath));
            } else {
                all.add(file);
            }
        }
        return all;
    }

    /**
     * 读取文件内容并以Base64字符串返回
     *
     * @param outputPath
     * @return
     */
    public static String readFileAsString(String outputPath) {
        // Returns the file's bytes as Base64 text from the app's aes.Base64 encoder, turned into a
        // String as UTF-8. On IOException the stack trace is printed and "" is returned.
        FileInputStream input = null;
        ByteArrayOutputStream output = null;
        String result = "";
        byte[] temp = new byte[1024];
        try {
            input = new FileInputStream(outputPath);
            output = new ByteArrayOutputStream(1024);
            int read;
            while ((read = input.read(temp)) != -1) {
                output.write(temp, 0, read);
            }
            result = new String(
                    com.dortarex.mixin.utils.aes.Base64.encode(output
                            .toByteArray()), "UTF-8");
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            try {
                if (input != null)
                    input.close();
                if (output != null)
                    output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 删除路径下的所有文件（目录本身不删除）
     */
    public static boolean deletePath(String pathName) {
        // Deletes files below pathName but leaves every directory in place, including nested ones,
        // because directories are only recursed into, never deleted. Returns true when pathName is
        // a file or a directory that was walked. Returns false for "", for a path that is neither,
        // and when any exception is caught, including one from a null pathName. Results of the
        // individual delete calls are ignored.
        boolean result = false;
        try {
            SecurityManager checker = new SecurityManager();

            if (!pathName.equals("")) {

                File path = new File(pathName);
                // A SecurityException from checkDelete is caught below and turns the result into
                // false.
                checker.checkDelete(path.toString());
                if (path.isFile()) {
                    path.delete();
                    result = true;
                    return result;
                }
                if (path.isDirectory()) {
                    String[] fileList = path.list();
                    if (fileList == null || fileList.length == 0) {
                        result = true;
                        return result;
                    }
                    for (int i = 0; i < fileList.length; i++) {
                        deletePath(path.toString() + "/" + fileList[i]);
                    }
                    result = true;
                }
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Does nothing for a missing path. Otherwise it removes the whole tree, unlike deletePath,
     * including the directory itself.
     */
    public static void deleteFileOrDir(String fileOrDir) {
        File file = new File(fileOrDir);
        if (file.exists()) {
            deleteFileTree(file);
        }
    }

    /**
     * Deletes in post-order, children first and then the directory, because File.delete fails on a
     * non-empty directory. When listFiles returns null, deleting the directory is still attempted.
     * delete results are ignored, so failures are silent.
     */
    public static void deleteFileTree(File file) {
        if (file.isFile()) {
            file.delete();
            return;
        }
        if (file.isDirectory()) {
            File fileArrays[] = file.listFiles();
            if (fileArrays == null) {
                file.delete();
                return;
            }
            if (fileArrays.length == 0) {
                file.delete();
                return;
            }
            for (int i = 0; i < fileArrays.length; i++) {
                deleteFileTree(fileArrays[i]);
            }
            file.delete();
        }
    }

    /**
     * 递归删除文件夹中的所有文件
     *
     * @param entry
     */
    public static void deleteEntry(File entry) {
        // Does the same post-order removal as deleteFileTree, but anything that is not a
        // directory, including a missing path, goes straight to delete().
        if (entry.isDirectory()) {
            File[] files = entry.listFiles();
            if (files == null) {
                entry.delete();
                return;
            }
            if (files.length == 0) {
                entry.delete();
                return;
            }
            for (int i = 0; i < files.length; i++) {
                deleteEntry(files[i]);
            }
            entry.delete();
        } else {
            entry.delete();
        }
    }

    /**
     * 从本地文件加载图片(表情文件等), 文件不存在或无法解码时返回 null
     */
    public static Drawable getDrawableFromPath(String filePath) {
        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists())
            return null;
        return Drawable.createFromPath(filePath);
    }

    /**
     * 从base64加载图片，用于加载表情等
     *
     * @param base64Str
     * @return
     */
    public static Drawable loadDrawableFromBase64(String base64Str) {
        // The Base64 string itself is the key in FacesDataPageUtil.drawableCache. Values are
        // SoftReferences, so the garbage collector may clear them while the key stays mapped. Any
        // exception during decoding leaves faceDrawable null, and null is returned.
        if (TextUtils.isEmpty(base64Str))
            return null;
        Drawable faceDrawable = null;
        ByteArrayInputStream stream = null;
        try {
            if (FacesDataPageUtil.drawableCache
                    .containsKey(base64Str)) {
                faceDrawable = FacesDataPageUtil.drawableCache
                        .get(base64Str).get();
                if (faceDrawable != null) {
                    return faceDrawable;
                } else {
                    // A mapped key whose referent was cleared is removed first, then decoded again
                    // and stored under a fresh SoftReference.
                    FacesDataPageUtil.drawableCache.remove(base64Str);
                    byte[] data = com.dortarex.mixin.utils.aes.Base64
                            .decode(base64Str.getBytes());
                    stream = new ByteArrayInputStream(data);
                    faceDrawable = new BitmapDrawable(stream);
                    FacesDataPageUtil.drawableCache.put(base64Str,
                            new SoftReference<Drawable>(faceDrawable));
                }
            } else {
                // A cache miss decodes the same way as the cleared-entry branch above, only
                // without removing an old entry.
                byte[] data = com.dortarex.mixin.utils.aes.Base64
                        .decode(base64Str.getBytes());
                stream = new ByteArrayInputStream(data);
                faceDrawable = new BitmapDrawable(stream);
                FacesDataPageUtil.drawableCache.put(base64Str,
                        new SoftReference<Drawable>(faceDrawable));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Logger.e(e.toString());
                }
            }
        }
        return faceDrawable;
    }

    /**
     * 获取本地保存的个人或者群头像
     */
    @SuppressWarnings("resource")
    public static String getDefaultAvatarPath(Context act, int befromType) {
        // On the first request, writes the default person or group avatar as a JPEG into
        // PathConfig.friendCirclePhotoDir, and returns its path on that call and every later one.
        // Any befromType other than the PERSON or GROUP code leaves imagePath "", and "" is
        // returned.
        String imagePath = "";
        String tempPath = PathConfig.friendCirclePhotoDir;
        if (befromType == EnumType.CHATTYPE.PERSON.code)
            imagePath = tempPath + "defaultImag_release.jpg";
        else if (befromType == EnumType.CHATTYPE.GROUP.code)
            imagePath = tempPath + "defaultGroupImag_release.jpg";
        File fileImag = new File(imagePath);
        if (!fileImag.exists()) {
            File file2 = new File(tempPath);
            if (!file2.exists()) {
                file2.mkdirs();
            }
            Bitmap bmt = null;
            try {
                // The file is created before the bitmap is decoded. The existence check above only
                // tests presence, so later calls return whatever is on disk at that path.
                fileImag.createNewFile();
                if (befromType == EnumType.CHATTYPE.PERSON.code)
                    bmt = BitmapFactory.decodeResource(act.getResources(),
                            R.drawable.app_avatar_default);
                else if (befromType == EnumType.CHATTYPE.GROUP.code)
                    bmt = BitmapFactory.decodeResource(act.getResources(),
                            R.drawable.app_avatar_group);

                if (bmt != null) {
                    OutputStream output = new FileOutputStream(fileImag);
                    bmt.compress(Bitmap.CompressFormat.JPEG, 100, output);
                    output.flush();
                    output.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The decoded resource bitmap is used only for this single write, so it is
                // recycled right away. System.gc() is only a request to the runtime.
                if (bmt != null && !bmt.isRecycled()) {
                    bmt.recycle();
                    System.gc();
                }
            }
        }
        return imagePath;
    }

    /**
     * 保存位图转换为jpeg字节码到文件
     *
     * @param bmp
     * @param path
     * @return
     */
    public static String saveBitmapAsJpeg(Bitmap bmp, String path) {
        // path needs a trailing separator because the name is appended directly: "pics/" becomes
        // "pics/" + a random UUID + ".jpg". Returns "" when external storage is not mounted. The
        // native encoder writes at quality 95 using the bitmap's full width and height. Its result
        // is not checked, so the returned path is where the file was meant to go.
        String savePath = FilesUtil.ensureExternalDir(path);
        if (TextUtils.isEmpty(savePath))
            return "";
        savePath += UUID.randomUUID().toString() + ".jpg";
        ImageNativeUtil.compressBitmap(bmp, bmp.getWidth(), bmp.getHeight(),
                95, savePath.getBytes(), true);
        return savePath;
    }

    /**
     * Truncate file name to specified length.. Keeps extension.
     *
     * @param filePath   文件路径
     * @param techSize   1：字节码长度，其他：字符长度
     * @param limitCount
     * @return
     */
    public static String truncateFileName(String filePath, int techSize,
                                          int limitCount) {
        // techSize 1 limits by the length of the name in default-charset bytes. Any other value
        // limits by char count. Only the last path segment is kept, and only the part before the
        // last '.' is shortened, so the extension survives: "dir/abcdef.txt" in char mode with
        // limitCount 3 gives "abc.txt". A limitCount of 0 or less returns the bare name unchanged,
        // and empty input returns "".
        boolean byteCount = false;
        if (techSize == 1)
            byteCount = true;
        else if (techSize == 2)
            byteCount = false;

        if (TextUtils.isEmpty(filePath))
            return "";
        int lastSep = filePath.lastIndexOf(File.separator);
        if (lastSep >= 0)
            filePath = filePath.substring(lastSep + 1);

        if (limitCount > 0) {
            String fileName;
            String ext;
            int extIndex = filePath.lastIndexOf(".");
            if (extIndex != -1) {
                fileName = filePath.substring(0, extIndex);
                ext = filePath.substring(extIndex);
            } else {
                ext = "";
                fileName = filePath;
            }
            // Truncate name.

            if (byteCount) {
                // Copies the first limitCount bytes of the encoded name. Cutting through a
                // multi-byte character can leave a malformed tail once decoded. Every '?' in the
                // decoded text is removed before the extension is added back.
                byte[] bytes = fileName.getBytes();
                if (bytes.length > limitCount) {
                    byte[] bytes2 = new byte[limitCount];
                    System.arraycopy(bytes, 0, bytes2, 0, limitCount);
                    filePath = new String(bytes2);
                    filePath = filePath.replace("?", "");
                    filePath = filePath + ext;
                }
            } else {
                if (fileName.length() > limitCount) {
                    filePath = fileName.substring(0, limitCount) + ext;
                }
            }
        }

        return filePath;
    }

    /**
     * 获取文件类型
     *
     * @param fileName File path or URL
     * @return
     */
    public static String getFileExtension(String fileName) {
        // Returns the text after the last '.', so "a.tar.gz" gives "gz". With no dot, or a dot as
        // the last character, the input comes back unchanged: "README" stays "README" and "a."
        // stays "a.". Null also comes back as null.
        if (fileName != null && fileName.length() > 0) {
            int i = fileName.lastIndexOf('.');
            if (i > -1 && i < (fileName.length() - 1)) {
                return fileName.substring(i + 1);
            }
        }
        return fileName;
    }

    /**
     * 获取文件名
     *
     * @param fileName File path
     * @return
     */
    public static String getFileNameWithoutExtension(String fileName) {
        // Cuts at the last '.', so "a.tar.gz" gives "a.tar" and "a." gives "a". A name with no dot
        // comes back as is. The search covers the whole string, so a dot in a directory part of a
        // path also matches.
        if (fileName != null && fileName.length() > 0) {
            int i = fileName.lastIndexOf('.');
            if (i > -1 && i < (fileName.length())) {
                return fileName.substring(0, i);
            }
        }
        return fileName;
    }

    /**
     * byte[] to file
     */
    public static void writeBytesToFile(byte[] buf, String path, String name) {
        // Creates path if it is missing, then writes buf to path + separator + name, replacing any
        // existing file. Exceptions are printed, not rethrown.
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        try {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(path + File.separator + name);
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(buf);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * 根据文件大小获取等级
     * <p>
     * 0：文件普通大小
     * <p>
     * 2：超过普通用户的文件大小限制
     * <p>
     * 3：超过用户上传文件最大限制
     *
     * @param mAppContext
     * @param fileSize
     * @return
     */
    public static int getSizeLimitLevel(AppContext mAppContext, long fileSize) {
        // Only one limit applies, depending on the mode. With large cache enabled, only
        // maxCloudFileSizeBytes is checked, and exceeding it gives 3. Otherwise only
        // maxFileSizeBytes is checked, and exceeding it gives 2. A size equal to the limit still
        // gives 0. This method never returns 1.
        int result = 0;
        if (mAppContext.isLargeCacheEnabled()) {
            if (fileSize > UserConfig.maxCloudFileSizeBytes)
                result = 3;
        } else {
            if (fileSize > UserConfig.maxFileSizeBytes)
                result = 2;
        }
        return result;
    }

    /**
     * 已存在相同文件名的自动改文件名
     *
     * @param saveFile
     * @param fileName
     * @return
     */
    public static String getUniqueFileName(File saveFile, String fileName) {
        // A saveFile that is not a directory gets fileName back untouched. Otherwise the names of
        // its direct children are searched for a clash.
        if (!saveFile.isDirectory()) {
            return fileName;
        }
        File[] children = saveFile.listFiles();
        return buildUniqueName(children, 0, fileName, fileName);
    }

    /**
     * Tries name first, then base(1).ext, base(2).ext and so on, each built from originName and
     * each time rescanning all children from the start until no child matches. With "a.txt" and
     * "a(1).txt" present, "a.txt" leads to "a(1).txt" and then to "a(2).txt", which is returned.
     */
    public static String buildUniqueName(File[] children, int depth,
                                         String originName, String name) {
        for (int i = 0; i < children.length; i++) {
            if (children[i].getName().equals(name)) {
                return buildUniqueName(children, depth + 1, originName, getFileNameWithoutExtension(originName)
                        + "(" + (depth + 1) + ")" + "." + getFileExtension(originName));
            }
        }
        return name;
    }

    /**
     * 判断文件大小是否不超过10M
     *
     * @param size
     * @return
     */
    public static boolean isSizeWithinLimit(long size) {// 1GB=1024MB 1MB=1024k 1K=1024B
        // The formatter uses Locale.US so the rounded text always has a '.' decimal separator,
        // which Double.valueOf can parse whatever the device locale. Sizes under 1 MB always pass
        // and sizes of 1 GB or more always fail.
        DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
        if (size < 1024) {// 小于1KB
            Double.valueOf(df.format((double) size));
            return true;
        } else if (size < 1048576) {// 小于1MB
            Double.valueOf(df.format((double) size / 1024));
            return true;
        } else if (size < 1073741824) {// 小于1GB
            // Between 1 MB and 1 GB, the size in MB is rounded to two decimals and passes when it
            // is at most 10. For example, 10,490,000 bytes is about 10.004, which formats as
            // "10.00" and passes. 10,496,000 bytes is about 10.0097, which formats as "10.01" and
            // fails.
            double mSize = Double.valueOf(df.format((double) size / 1048576));
            return !(mSize > 10);
        } else {
            Double.valueOf(df.format((double) size / 1073741824));
            return false;
        }
    }

}
