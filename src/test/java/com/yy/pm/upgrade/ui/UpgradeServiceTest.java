/*
 * Checks the upgrade flow against the service the test setup provides. checkUpdate from 1.0.3
 * offers an optional 1.0.4, 1.0.2 gives a forced upgrade, and 1.0.4 needs none. A download with a
 * wrong MD5 keeps the zip but does not unzip it. Install in the dialog downloads and unzips into
 * the chosen folder, and ignore closes the dialog without downloading.
 */
package com.yy.pm.upgrade.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.yy.pm.TestWait;
import com.yy.pm.upgrade.util_pc_android.NewUpgradeUtil;
import com.yy.pm.upgrade.util_pc_android.VersionData;
import com.yy.pm.utils.i18nUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs against the stand-ins of stubs/start.sh; the window tests need a display (xvfb-run). */
class UpgradeServiceTest {

    @Test
    void checkUpdateOffersOptionalOrForcedUpgrade() {
        VersionData optional = NewUpgradeUtil.checkUpdate("1.0.3", false);
        assertEquals("1.0.4", optional.getNewVersion());
        assertEquals(NewUpgradeUtil.UPGRADE_LEVEL.LowerVersionUpgrade, NewUpgradeUtil.needUpgrade(optional));
        assertTrue(optional.getDownloadUrl().startsWith("https://ovpn.corp.example/"));

        assertEquals(NewUpgradeUtil.UPGRADE_LEVEL.ForceUpgrade, NewUpgradeUtil.needUpgrade(NewUpgradeUtil.checkUpdate("1.0.2", true)));
        assertEquals(NewUpgradeUtil.UPGRADE_LEVEL.NoNeed, NewUpgradeUtil.needUpgrade(NewUpgradeUtil.checkUpdate("1.0.4", true)));
    }

    @Test
    void downloadWithWrongMd5IsNotUnzipped(@TempDir Path dir) throws Exception {
        VersionData data = NewUpgradeUtil.checkUpdate("1.0.3", true);
        DownloadPanel panel = new DownloadPanel();
        // A hex MD5 that the downloaded archive does not have, so the check fails after the
        // download ends.
        panel.downLoadFile(data.getDownloadUrl(), "0123456789abcdef0123456789abcdef", dir.toString());
        TestWait.until(panel::getDownloadFinishFlag, 10000, "the download to end");
        assertTrue(Files.exists(dir.resolve("upgrade.zip")));
        // The zip is kept but yyvpn.jar is absent, which shows that the failed check stops
        // extraction.
        assertFalse(Files.exists(dir.resolve("yyvpn.jar")));
    }

    @Test
    void installDownloadsAndUnzipsTheRelease(@TempDir Path dir) throws Exception {
        UpgradeFrame frame = new UpgradeFrame();
        // Points the download at the temp folder so the run folder is untouched.
        frame.setDownloadDir(dir.toString());
        frame.setVersion(NewUpgradeUtil.checkUpdate("1.0.3", true));
        frame.showFrame();
        TestWait.click(frame, i18nUtil.resourceBundle.getString("Install"));
        TestWait.until(frame::getDownloadFinishFlag, 10000, "the download to end");
        assertTrue(Files.exists(dir.resolve("yyvpn.jar")));
        assertTrue(Files.exists(dir.resolve("version.jar")));
        frame.dispose();
    }

    @Test
    void skipClosesTheDialog() throws Exception {
        UpgradeFrame frame = new UpgradeFrame();
        frame.setVersion(NewUpgradeUtil.checkUpdate("1.0.3", true));
        frame.showFrame();
        TestWait.click(frame, i18nUtil.resourceBundle.getString("ignore"));
        assertFalse(frame.isDisplayable());
        // The flag stays false because skipping starts no download.
        assertFalse(frame.getDownloadFinishFlag());
    }
}
