/*
 * Launches the desktop app from jars in the target folder and upgrades it while it runs. main
 * reads the installed version from version.jar, starts a background update check, loads yyvpn.jar
 * through its own URLClassLoader and calls AppMain.runUI by reflection, then on macOS installs a
 * quit handler. The loader, the app instance, the returned frame and the exit methods are static
 * state shared by these steps. Both the quit handler and the reload after a download call exitApp
 * or exitUi on that state, so loadAppMain must have run first.
 */
package com.yy.pm.upgrade;

import com.yy.pm.upgrade.ui.UpgradeFrame;
import com.yy.pm.upgrade.util_pc_android.NewUpgradeUtil;
import com.yy.pm.upgrade.util_pc_android.UnzipFile;
import com.yy.pm.upgrade.util_pc_android.VersionData;
import com.yy.pm.utils.AppLogger;
import com.yy.pm.utils.PCUtil;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

public class UpgradeMain {
    private static final String VERSION_JAR = "version.jar";
    private static final String APP_PROPERTIES_FILENAME = "app.properties";

    /**
     * Frame object returned by runUI; it is passed back as the argument of exitUi and exitApp.
     */
    private static Object mMainFrame = null;
    private static URLClassLoader mAppMainLoader = null;
    private static Object mAppMainInstance = null;
    private static Method mMainFrameExitMethod = null;
    private static Method mMainFrameExitApp = null;
    private static boolean mDownloadFinishFlag = false;
    private static UpgradeFrame mUpgradeFrame = null;
    private static String mMainJarName = null;
    /**
     * Version passed to runUI and to the update check; it falls back to 1.0.0 whenever version.jar
     * cannot be read.
     */
    private static String mLocalVersion = "1.0.0";

    public static void main(String[] args){
        initLog();
        String targetPath = NewUpgradeUtil.getTargetFolder();
        mLocalVersion = getLocalVersionFromJar(targetPath);

        // The check runs on its own thread, so the current app is loaded and shown without waiting
        // for the update response.
        checkUpdateInThread(targetPath);
        mMainJarName = "yyvpn.jar";
        loadAppMain(targetPath, mMainJarName, false);
        hookMacAppMenu(targetPath);
    }

    private static void hookMacAppMenu(String targetPath) {
        if (!System.getProperty("os.name").startsWith("Mac")) {
            return;
        }

        try {
            String filePath = targetPath + File.separatorChar +"resources" + File.separatorChar + "AppleJavaExtensions-1.5.jar";
            File file = new File(filePath);
            if(file.exists()) {
                URL url = file.toURI().toURL();
                URLClassLoader macJarLoader = new URLClassLoader(new URL[]{url});

                Class<?> cls = macJarLoader.loadClass("com.apple.eawt.Application");
                Class<?> quitHandlerCls = macJarLoader.loadClass("com.apple.eawt.QuitHandler");
                Method getApplication = cls.getMethod("getApplication");
                Method setQuitHandler = cls.getMethod("setQuitHandler", Class.forName("com.apple.eawt.QuitHandler"));

                Object listenerInstance = Proxy.newProxyInstance(quitHandlerCls.getClassLoader(), new Class[] {quitHandlerCls},
                        ( proxy, method, methodArgs)->{
                            AppLogger.i("UpgradeMain", "~~~ quit from mac app menu!~~~");
                            try{
                                mMainFrameExitApp.invoke(mAppMainInstance, mMainFrame);
                            }catch (Exception e1){
                                e1.printStackTrace();
                            }

                            return -1;
                        });

                Object application = getApplication.invoke(mAppMainInstance);
                setQuitHandler.invoke(application, listenerInstance);
                macJarLoader.close();
            } else {
                AppLogger.warn(UpgradeMain.class, "Can not found version jar: " + filePath);
            }
        }catch (Exception e) {
            e.printStackTrace();
            AppLogger.error(UpgradeMain.class, "Failed to load: " + e.getMessage());
        }
    }

    /**
     * Returns the first regular file, in listing order, that passes the jar filter and whose name
     * starts with the yyvpn jar prefix, or null when none matches.
     */
    private static String getMainJar(String path) {
        File file = new File(path);
        File[] tempList = file.listFiles(new UnzipFile.JarFileFilter());

        for (int i = 0; i < tempList.length; i++) {
            if (tempList[i].isFile()) {
                String filename = tempList[i].getName();

                if (filename.startsWith(NewUpgradeUtil.YYVPN_JAR_PREFIX)) {
                    return filename;
                }
            }
        }

        return null;
    }

    private static void checkUpdateInThread(String path) {
        new Thread() {
            public void run() {
                AppLogger.info(UpgradeMain.class, "Local version: " + mLocalVersion);

                // The test flag from app.properties is passed along with the local version. A null
                // result or a NoNeed level ends the thread without touching the running app.
                VersionData versionData = NewUpgradeUtil.checkUpdate(mLocalVersion, checkTestFlag(path));
                if (versionData != null && NewUpgradeUtil.needUpgrade(versionData) != NewUpgradeUtil.UPGRADE_LEVEL.NoNeed) {
                    mDownloadFinishFlag = false;
                    showUpdateFrame(versionData, path);

                    // Polls the frame every 5 ms. The download panel sets this flag on both
                    // success and failure, so the loop ends either way and the app is reloaded.
                    while(mDownloadFinishFlag != true){
                        mDownloadFinishFlag = mUpgradeFrame.getDownloadFinishFlag();
                        try{
                            Thread.sleep(5);
                        }catch (InterruptedException e){

                        }
                    }
                    mUpgradeFrame.dispose();

                    // reload=true makes loadAppMain exit the old UI, close its loader and re-read
                    // version.jar before loading the main jar again.
                    loadAppMain(path, mMainJarName, true);
                }
            }
        }.start();
    }

    /**
     * Loads com.yy.pm.ui.AppMain from the given jar, creates it with its no-arg constructor and
     * calls runUI(version). The returned frame and the exitUi and exitApp methods are kept for a
     * later shutdown or reload. A missing jar or any reflection failure is only logged.
     */
    private static void loadAppMain(String path, String filename, boolean reload) {
        try {
            if ((mAppMainLoader != null) && reload) {
                mMainFrameExitMethod.invoke(mAppMainInstance, mMainFrame);
                mAppMainLoader.close();

                // Re-read after the old UI has exited, so runUI below receives the version now in
                // version.jar.
                mLocalVersion = getLocalVersionFromJar(path);
            }

            String filePath = path + File.separatorChar + filename;
            File file = new File(filePath);
            if(!file.exists()){
                AppLogger.error(UpgradeMain.class, "Can't find AppMain jar: " + filePath);
                return;
            }

            URL url = file.toURI().toURL();
            // Create a loader
            mAppMainLoader = new URLClassLoader(new URL[]{url});

            Class<?> cls = mAppMainLoader.loadClass("com.yy.pm.ui.AppMain");
            Method method = cls.getMethod("runUI", String.class);
            mAppMainInstance = cls.newInstance();
            AppLogger.info(UpgradeMain.class, "start to runUI.");
            mMainFrame = method.invoke(mAppMainInstance, mLocalVersion);
            mMainFrameExitMethod = cls.getMethod("exitUi", Object.class);
            mMainFrameExitApp = cls.getMethod("exitApp", Object.class);
        } catch (Exception e) {
            AppLogger.error(UpgradeMain.class, "Failed to load app main: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Loads com.yy.pm.version.AppVersion from version.jar, creates an instance and returns its
     * public VERSION field. The default 1.0.0 is returned when the jar is missing, loading fails
     * or no such field exists.
     */
    private static String getLocalVersionFromJar(String path) {
        String localVersion = "1.0.0";
        try {
            String filePath = path + File.separatorChar + VERSION_JAR;
            File file = new File(filePath);
            if(!file.exists()){
                AppLogger.warn(UpgradeMain.class, "Can not found version jar: " + filePath);
                return localVersion;
            }

            URL url = file.toURI().toURL();
            // Create a loader
            try (URLClassLoader loader = new URLClassLoader(new URL[]{url})) {
                // Load the class by name
                Class<?> cls = loader.loadClass("com.yy.pm.version.AppVersion");
                // The loader is closed by try-with-resources once the field has been read; the
                // String already taken from it is kept.
                Object clsObject = cls.newInstance();

                // getFields only returns the public fields.
                Field[] fields = cls.getFields();
                for (Field field : fields) {
                    String name = field.getName();
                    Object value = field.get(clsObject);
                    if (name.equals("VERSION")) {
                        localVersion = (String) value;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.error(UpgradeMain.class, "Failed to getLocalVersion: " + e.getMessage());
        }

        return localVersion;
    }

    /**
     * On Windows app.properties is read from the user app-data folder, elsewhere from the target
     * folder. Boolean.valueOf gives true only for "true" in any letter case, so a missing key or
     * file yields false.
     */
    private static boolean checkTestFlag(String targetPath)
    {
        boolean testFlag = false;
        Properties appProps = new Properties();
        String appConfigPath = null;
        if(PCUtil.isWindows()) {
            appConfigPath = PCUtil.getUserAppDataDir() + File.separatorChar + APP_PROPERTIES_FILENAME;
        }
        else {
            appConfigPath = targetPath + File.separatorChar + APP_PROPERTIES_FILENAME;
        }

        try (FileInputStream in = new FileInputStream(appConfigPath)) {
            appProps.load(in);

            String testFlagStr = appProps.getProperty("test.flag");
            testFlag = Boolean.valueOf(testFlagStr);
        } catch (Exception e) {
            String str = String.format("Failed to load app.properties: %s", appConfigPath);
            AppLogger.e("UpgradeMain.checkTestFlag", str);
        }

        return testFlag;
    }

    /**
     * setVersion also takes the download URL and MD5 from the version data, so it runs before the
     * frame is shown and Install can be pressed.
     */
    private static void showUpdateFrame(VersionData versionData, String downloadPath){
        mUpgradeFrame = new UpgradeFrame();
        mUpgradeFrame.setDownloadDir(downloadPath);
        mUpgradeFrame.setVersion(versionData);
        mUpgradeFrame.showFrame();
    }

    private static void initLog()
    {
        AppLogger.init();
        AppLogger.setLogLevel(AppLogger.MyLogLevel.DEBUG);
    }
}
