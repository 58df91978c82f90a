/*
 * Maps each remote path to one cache file name, checks whether that file exists, and writes
 * received thumbnail bytes to disk. Existence is the only test, so any file at that name counts as
 * cached.
 */
package cn.renlario.httpcontrolutil.cache;

import cn.renlario.aonicardv.param.ParamManager;
import cn.renlario.aonicardv.util.FileUtils;
import cn.renlario.aonicardv.util.LogUtil;
import cn.renlario.httpcontrolutil.CarControl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Local JPEG thumbnails of the camera's files, one per remote path.
 */
public class CacheManager {
    private static final String TAG = CacheManager.class.getSimpleName();
    private static final String CACHE_DIR = ParamManager.ROOT_DIR + "cache/";

    /**
     * "/DCIM/Photo/a.jpg" is kept as "_DCIM_Photo_a.jpg.jpg" in the cache folder.
     */
    public static String getCachePath(String rawPath) {
        // Replacing the slashes makes the name flat, so every cache file sits directly in the one
        // folder.
        return CACHE_DIR + rawPath.replace('/', '_') + ".jpg";
    }

    public static boolean checkCacheExist(String rawPath) {
        return new File(getCachePath(rawPath)).exists();
    }

    public static void saveToCache(byte[] data, int offset, int len, CarControl.CarDvThumbnailMediaInfo mediaInfo) {
        try {
            // Writes bytes offset to offset+len to the cache_path the media info carries, and
            // FileUtils creates the folder. A failure is only logged, so the caller learns of it
            // only because the file is missing.
            FileUtils.writeFile(mediaInfo.cache_path, new ByteArrayInputStream(data, offset, len));
        } catch (IOException e) {
            LogUtil.e(TAG, "saveToCache fail:" + e.getMessage());
        }
    }
}
