/*
 * Wraps java.util.logging behind a static facade with four levels, dropping messages below a
 * process-wide threshold before passing them to one named Logger. The first log call, or an
 * explicit init, finds logger.properties beside the jar or build output and loads it into the
 * LogManager. On Windows it first writes a per-user copy of that file so the file handler writes
 * under the user's AppData folder. Both log overloads are synchronized on the class, so lazy
 * initialisation triggered from them runs inside that lock.
 */
package com.yy.pm.utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class AppLogger {
    
    public enum MyLogLevel{
        DEBUG,
        INFO,
        WARN,
        ERROR
    }
    
    
    /**
     * Threshold below which messages are dropped. It is WARN by default, so DEBUG and INFO are
     * discarded until setLogLevel lowers it.
     */
    private static MyLogLevel logLevel = MyLogLevel.WARN;
    
    /**
     * Cached ordinal that log() compares against. It must be reassigned whenever logLevel changes,
     * as setLogLevel does, or filtering keeps using the old threshold.
     */
    private static int logLevelOrdinal = logLevel.ordinal();
    
    /**
     * Loads the properties into the LogManager before fetching the named logger; log() calls this
     * lazily while logger is still null.
     */
    public static void init() {
        
        loadProperties();
        logger = Logger.getLogger("easyvpn");
    }

    /**
     * Returns the path of a per-user config copy whose file handler pattern points at the AppData
     * logs folder, or null if no copy was made. An existing copy is returned as is and never
     * rewritten. The copy is written to a .tmp file and renamed into place only when the expected
     * pattern line was found. Otherwise the temp file is deleted and null is returned, so the
     * caller stays on the original config.
     */
    static String changeLoggerDir(String oldConfigFilePath,String newConfigFilePath) {
        try {
            File newFile = new File(newConfigFilePath);
            if(newFile.exists()) {
                return newConfigFilePath;
            }
            
            InputStream is = new FileInputStream(oldConfigFilePath);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            
            File tmpfile = new File(newConfigFilePath + ".tmp");            
            BufferedWriter writer = new BufferedWriter(new FileWriter(tmpfile));
            boolean flag = false;
            String str = null;
            while((str = reader.readLine()) != null) {
                // Only this exact default pattern line is replaced; every other line is copied
                // unchanged.
                if(str.contains("java.util.logging.FileHandler.pattern = logs/loging.log")) {
                    String dir = PCUtil.getUserAppDataDir();
                    // Backslashes are doubled because the properties format treats a backslash as
                    // an escape. For example, C:\Users\a\ is written as C:\\Users\\a\\ and reads
                    // back as the single-backslash path.
                    dir = dir.replace("\\", "\\\\");                    
                    // The literal is escaped twice, so the file receives logs\\loging.log, which
                    // reads back as logs\loging.log. No separator is inserted between dir and
                    // logs.
                    String newLogFile = dir + "logs\\\\loging.log";                    
                    writer.write("java.util.logging.FileHandler.pattern = " + newLogFile + "\n");
                    flag = true;
                }
                else {
                    writer.write(str + "\n");
                }
            }
            
            is.close();
            writer.flush();
            writer.close();
            
            if(flag) {
                tmpfile.renameTo(new File(newConfigFilePath));
                return newConfigFilePath;
            }
            else {
                tmpfile.delete();
                return null;
            }
            
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return null;        
    }
    
    public static void setLogLevel(MyLogLevel newLevel) {
        logLevel = newLevel;
        logLevelOrdinal = logLevel.ordinal();
        // Logged at ERROR, the highest ordinal, so the change is recorded whatever the new
        // threshold is.
        error(AppLogger.class,"Set log level to:" + newLevel);
    }
    
    public static MyLogLevel getLogLevel() {
        return logLevel;
    }
    
    /**
     * Case-insensitive lookup by enum name, e.g. "warn" gives WARN. Null, empty or unknown text
     * gives null rather than a default.
     */
    public static MyLogLevel getLogLevel(String levelString ) {
        if(levelString == null || levelString.isEmpty()) return null;
        for (MyLogLevel level : MyLogLevel.values()) {
            if(level.toString().toLowerCase().equals(levelString.toLowerCase())) {
                return level;
            }
        }
                
        return null;
    }

    private static Logger logger = null;

    /**
     * Uses the class's simple name as the tag, e.g. "AppLogger" for this class.
     */
    public synchronized static void log(MyLogLevel level, Class clazz, String message) {
        log(level,clazz.getSimpleName(),message);
    }
    
    /**
     * Formats the text as "name:message" and maps DEBUG to fine, INFO to info, WARN to warning and
     * ERROR to severe.
     */
    public synchronized static void log(MyLogLevel level,String name,String message) {
        if (logger == null) {
            AppLogger.init();
        }
        int ordinal = level.ordinal();
        // Filtering relies on the enum order DEBUG < INFO < WARN < ERROR. With the default WARN,
        // an INFO message (ordinal 1 < 2) returns here.
        if(ordinal < logLevelOrdinal) return;
        String string = String.format("%s:%s", name,message);
        if(level == MyLogLevel.INFO) {
            logger.info(string);
        }
        else if(level == MyLogLevel.WARN) {
            logger.warning(string);
        }
        else if(level == MyLogLevel.ERROR) {
            logger.severe(string);
        }
        else {
            logger.fine(string);
        }
    }
    
    public static void debug(Class clazz,String message) {
        log(MyLogLevel.DEBUG,clazz, message);
    }
    public static void info(Class clazz,String message) {
        log(MyLogLevel.INFO,clazz, message);
    }
    public static void warn(Class clazz,String message) {
        log(MyLogLevel.WARN,clazz, message);
    }
    public static void error(Class clazz,String message) {
        log(MyLogLevel.ERROR,clazz, message);
    }
    
    public static void d(String tag,String message) {        
        log(MyLogLevel.DEBUG,tag, message);    
    }
    public static void e(String tag,String message) {
        log(MyLogLevel.ERROR,tag, message);
    }
    public static void i(String tag,String message) {
        log(MyLogLevel.INFO,tag, message);
    }
    

    /**
     * Returns the directory the code was loaded from, ending in a separator. A jar such as
     * /opt/app/app.jar gives /opt/app/, and a class directory such as /w/target/classes gives
     * /w/target/classes/.
     */
    private static String getRootPath() throws URISyntaxException {
        String path = new File(AppLogger.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .getPath();
        int lastIndex = -1;
        if (path.contains(".jar")) {
            /* in the production state, run as jar file */
            lastIndex = path.lastIndexOf(File.separator);
        }
        if (lastIndex > 0) {
            path = path.substring(0, lastIndex + 1);
        } else {
            /* in the devel state, add / as end */
            path += File.separator;
        }

        return path;
    }

    private static void loadProperties() {

        InputStream in = null;
        try {
            
            String path = getRootPath();
            
            // Cuts at the last "classes", so /w/target/classes/ becomes /w/target/ and the config
            // is read from /w/target/resources.
            if(path.contains("classes")) {
                int index  = path.lastIndexOf("classes");
                path = path.substring(0, index);
                System.out.println(path);
            }

            String configFilepath = path + "resources" + File.separatorChar + "logger.properties";
            if(PCUtil.isWindows()) {
                // On Windows the log file goes to the user's AppData folder: its copy of the config
                // names logs there, and that folder has to exist for the FileHandler.
                new File(PCUtil.getUserAppDataDir() + "logs").mkdirs();
                String userConfigFilepath = changeLoggerDir(configFilepath, PCUtil.getUserAppDataDir() + "logger.properties");
                if(userConfigFilepath != null) {
                    configFilepath = userConfigFilepath;
                }
            }
            // The working directory's logs folder is created on every platform, so a relative
            // handler pattern such as logs/loging.log, resolved against the working directory, has
            // a folder to write into.
            String logDir = System.getProperty("user.dir") + File.separatorChar + "logs" ;
            File logDirFile = new File(logDir);
            if(!logDirFile.exists()) {
                logDirFile.mkdirs();
            }

            File configFile = new File(configFilepath);
            in = new FileInputStream(configFile);
            BufferedInputStream bin = new BufferedInputStream(in);
            
            LogManager logManager = LogManager.getLogManager();
            // If any earlier step throws, the exception is printed and this call is never reached.
            logManager.readConfiguration(bin);
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("log4j configuration file not found: " + e.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {
                /* nothing */
            }
        }
    }

}
