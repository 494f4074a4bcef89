/*
 * Unit checks of the upgrade pieces. They cover how needUpgrade ranks a VersionData parsed from
 * JSON, whether the skip button shows for forced and optional upgrades, and how unpacking behaves
 * on a real package and on a file that is not a zip.
 */
package com.yy.pm.upgrade.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.yy.pm.TestWait.button;

import com.yy.pm.upgrade.util_pc_android.NewUpgradeUtil;
import com.yy.pm.upgrade.util_pc_android.UnzipFile;
import com.yy.pm.upgrade.util_pc_android.VersionData;
import com.yy.pm.utils.i18nUtil;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpgradeTest {

    /**
     * Builds VersionData from a JSON reply with the given force flag and new version, and sets the
     * current version to 1.0.3 so that needUpgrade compares against it.
     */
    private static VersionData version(boolean force, String newVersion) {
        VersionData data = VersionData.generaVersionData("{\"new_version\":\"" + newVersion + "\",\"change_log\":\"fixes\","
                + "\"force_update\":" + force + ",\"file_md5\":\"abc\",\"download_url\":\"https://h/upgrade.zip\"}");
        data.setCurVersion("1.0.3");
        return data;
    }

    @Test
    void versionDataDecidesTheUpgradeLevel() {
        // Forced and newer gives ForceUpgrade, newer but optional gives LowerVersionUpgrade, and
        // an equal version gives NoNeed.
        assertEquals(NewUpgradeUtil.UPGRADE_LEVEL.ForceUpgrade, NewUpgradeUtil.needUpgrade(version(true, "1.0.4")));
        assertEquals(NewUpgradeUtil.UPGRADE_LEVEL.LowerVersionUpgrade, NewUpgradeUtil.needUpgrade(version(false, "1.0.4")));
        assertEquals(NewUpgradeUtil.UPGRADE_LEVEL.NoNeed, NewUpgradeUtil.needUpgrade(version(false, "1.0.3")));
        assertEquals("https://h/upgrade.zip", version(false, "1.0.4").getDownloadUrl());
        // JSON carrying only new_version parses to null rather than to a partly filled object.
        assertNull(VersionData.generaVersionData("{\"new_version\":\"1.0.4\"}"));
    }

    @Test
    void forcedUpgradeHidesSkip() {
        UpgradeInfoPanel panel = new UpgradeInfoPanel(null);
        JButton skip = button(panel, i18nUtil.resourceBundle.getString("ignore"));
        // The same panel is reused, so the second setVersion must show the button again, not just
        // leave it hidden.
        panel.setVersion(version(true, "1.0.4"));
        assertFalse(skip.isVisible());
        panel.setVersion(version(false, "1.0.4"));
        assertTrue(skip.isVisible());
    }

    @Test
    void upgradeZipIsUnzippedBesideIt(@TempDir Path dir) throws Exception {
        Path zip = dir.resolve("upgrade.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
            // Builds a package with a folder entry, a nested jar, the client jar and the version
            // jar; each file's content is its own name.
            for (String name : new String[]{"lib/", "lib/x.jar", "yyvpn.jar", "version.jar"}) {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) {
                    out.write(name.getBytes(StandardCharsets.UTF_8));
                }
                out.closeEntry();
            }
        }
        // A stale client jar beside the zip, to prove that extraction overwrites it.
        Files.write(dir.resolve("yyvpn.jar"), "old".getBytes(StandardCharsets.UTF_8));

        // unzipUpgradeJar extracts beside the zip and returns the client jar's name.
        assertEquals("yyvpn.jar", NewUpgradeUtil.unzipUpgradeJar(zip.toString()));
        // The content now equals the entry name, so the old bytes were replaced.
        assertArrayEquals("yyvpn.jar".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(dir.resolve("yyvpn.jar")));
        assertTrue(Files.exists(dir.resolve("lib/x.jar")));
        // JarFileFilter judges only the name suffix, so a .jar passes and a .zip fails.
        assertTrue(new UnzipFile.JarFileFilter().accept(dir.resolve("version.jar").toFile()));
        assertFalse(new UnzipFile.JarFileFilter().accept(zip.toFile()));

        Path notZip = Files.write(dir.resolve("broken.zip"), "nope".getBytes(StandardCharsets.UTF_8));
        // A non-zip file throws from unzip, while unzipUpgradeJar turns the same failure into
        // null.
        assertThrows(Exception.class, () -> UnzipFile.unzip(notZip.toString(), dir.toString()));
        assertNull(NewUpgradeUtil.unzipUpgradeJar(notZip.toString()));
    }
}
