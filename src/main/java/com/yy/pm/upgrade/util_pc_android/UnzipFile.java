/*
 * Extracts an upgrade zip into a folder and remembers the name of the main client jar found in it.
 * unzip first clears that name, then writes each entry under the target folder, replacing existing
 * files. It records the last file whose name starts with the client jar prefix. getMainUIJar
 * returns that name, or null if there was no match or the call failed before reaching one. The
 * field is static, so it reflects only the latest unzip call.
 */
package com.yy.pm.upgrade.util_pc_android;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 解压升级包，并记录解压出的客户端主jar
 */
public class UnzipFile {

    /**
     * Bare file name, not a path, of the last matching entry.
     */
    private static String mMainUIJar = null;

    public static class JarFileFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            return file.getName().endsWith(".jar");
        }
    }

    /**
     * 解压全部条目到 destDir，已有文件被覆盖；不是zip文件时抛出异常
     */
    public static void unzip(String zipPath, String destDir) throws IOException {
        // Cleared first so a failed or jar-less extraction never reports the previous package's
        // jar.
        mMainUIJar = null;
        try (ZipFile zipFile = new ZipFile(zipPath)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Creates the parent for file entries whose folder entry is missing or comes later
                // in the archive.
                target.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry)) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                if (target.getName().startsWith(NewUpgradeUtil.YYVPN_JAR_PREFIX)) {
                    mMainUIJar = target.getName();
                }
            }
        }
    }

    public static String getMainUIJar() {
        return mMainUIJar;
    }
}
