/*
 * Client-wide helpers built around one settings file, app.properties, kept in the user app-data
 * folder on Windows and in the run folder elsewhere. Each get, set or remove reloads the whole
 * file, and each change writes it back, so there is no in-memory cache. Every read and write goes
 * through a synchronized method, which stops two writers in this JVM from losing each other's
 * change. Per-user entries use a fixed prefix plus the user name. The class also has OS checks, an
 * MD5 hex helper and a sleep that keeps the interrupt flag.
 */
package com.yy.pm.openvpn3.util_pc_android;

import com.yy.pm.upgrade.util_pc_android.NewUpgradeUtil;
import com.yy.pm.utils.AppLogger;
import com.yy.pm.utils.Constant;
import com.yy.pm.utils.PCUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

/**
 * 客户端公共工具：运行目录、resources目录、app.properties 设置文件及按用户缓存的数据
 */
public class Util {
    private static final String TAG = "Util";
    private static final String APP_PROPERTIES_FILENAME = "app.properties";
    private static final String KEY_LOCATION_WHITE_LIST = "location_white_list.";
    private static final String KEY_SERVER_OPTIONS = "server_options.";

    /** 程序运行目录：jar 所在目录，调试时为 classes 目录，以分隔符结尾 */
    public static String ROOT_PATH = NewUpgradeUtil.getTargetFolder();

    /** 当前登录的用户名，由调用方设置 */
    public static String USERNAME = null;

    public static boolean isWindows() {
        return NewUpgradeUtil.isWindows();
    }

    public static boolean isMac() {
        return NewUpgradeUtil.isMac();
    }

    /** jar 旁边的 resources 目录；调试时 target/classes/ 对应 target/resources/ */
    public static String getResourcesFolder() {
        String path = NewUpgradeUtil.getTargetFolder();
        // lastIndexOf keeps any earlier "classes" in the path; only the part from the last one
        // onward is dropped.
        if (path.contains("classes")) {
            path = path.substring(0, path.lastIndexOf("classes"));
        }
        return path + "resources" + File.separator;
    }

    private static File getPropertiesFile() {
        // Windows keeps the file per user in the app-data folder; other systems keep it beside the
        // program.
        String dir = isWindows() ? PCUtil.getUserAppDataDir() : ROOT_PATH;
        return new File(dir, APP_PROPERTIES_FILENAME);
    }

    private static Properties loadProperties() {
        Properties props = new Properties();
        File file = getPropertiesFile();
        // A missing file yields empty properties, so reads return their defaults; a load error is
        // logged the same way and also yields what was read.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                AppLogger.e(TAG, "Failed to load " + file + ": " + e.getMessage());
            }
        }
        return props;
    }

    private static void storeProperties(Properties props) {
        File file = getPropertiesFile();
        // Creates the parent folder first so the first write works even when that folder does not
        // exist yet.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // Even with a null comment, Properties.store still writes its timestamp header line.
            props.store(out, null);
        } catch (IOException e) {
            AppLogger.e(TAG, "Failed to save " + file + ": " + e.getMessage());
        }
    }

    public static synchronized String getPropertie(String key, String defaultValue) {
        return loadProperties().getProperty(key, defaultValue);
    }

    /**
     * Read, modify and write of the whole file; a null value throws from Properties.setProperty
     * before anything is written.
     */
    public static synchronized void setPropertie(String key, String value) {
        Properties props = loadProperties();
        props.setProperty(key, value);
        storeProperties(props);
    }

    private static synchronized void removePropertie(String key) {
        Properties props = loadProperties();
        // Writes only when the key was present, so removing an absent key leaves the file
        // untouched.
        if (props.remove(key) != null) {
            storeProperties(props);
        }
    }

    public static boolean isStringNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption; the sleep
            // just ends early.
            Thread.currentThread().interrupt();
        }
    }

    public static String MD5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            // BigInteger(1, …) keeps the value positive, and %032x pads with zeros so a digest
            // with leading zero bytes still gives 32 hex characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public static void setInLocationWhiteList(String userName, boolean inWhiteList) {
        setPropertie(KEY_LOCATION_WHITE_LIST + userName, String.valueOf(inWhiteList));
    }

    public static boolean isInLocationWhiteList(String userName) {
        if (userName == null) {
            return false;
        }
        // Anything other than "true" (case ignored), including a missing entry, reads as false.
        return Boolean.parseBoolean(getPropertie(KEY_LOCATION_WHITE_LIST + userName, "false"));
    }

    public static String getUserServerOptions(String userName) {
        // Returns null when nothing is saved for this user.
        return getPropertie(KEY_SERVER_OPTIONS + userName, null);
    }

    public static void setUserServerOptions(String userName, String jsonArray) {
        setPropertie(KEY_SERVER_OPTIONS + userName, jsonArray);
    }

    public static void removeUserServerOptions(String userName) {
        removePropertie(KEY_SERVER_OPTIONS + userName);
    }

    /** 设置文件中的 office，未设置时按大陆处理 */
    public static boolean isChinaMainLand() {
        // A missing office key counts as mainland; any other stored value means not mainland.
        return Constant.MAINLAND.equals(getPropertie("office", Constant.MAINLAND));
    }
}
