/*
 * End-to-end check of the launcher. With the installed client and version jars copied into the run
 * folder, main must show the client at 1.0.3 and then the upgrade dialog. Pressing Install must
 * bring up the client at 1.0.4, dispose of the old window and close the dialog. After each test
 * every frame is disposed, and the two jars and upgrade.zip are deleted from the run folder.
 */
package com.yy.pm.upgrade;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.yy.pm.TestWait;
import com.yy.pm.upgrade.ui.UpgradeFrame;
import com.yy.pm.upgrade.util_pc_android.NewUpgradeUtil;
import com.yy.pm.utils.i18nUtil;

import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Needs a display (xvfb-run) and the stand-ins of stubs/start.sh. */
class UpgradeMainTest {
    /**
     * The run folder the launcher uses, where the test places files and later deletes them.
     */
    private final Path target = Paths.get(NewUpgradeUtil.getTargetFolder());

    private static Frame showing(String title) {
        for (Frame frame : Frame.getFrames()) {
            // A null title means any visible UpgradeFrame; otherwise it must be a visible frame
            // with exactly that title.
            if (frame.isShowing() && (title == null ? frame instanceof UpgradeFrame : title.equals(frame.getTitle()))) {
                return frame;
            }
        }
        return null;
    }

    @AfterEach
    void cleanUp() throws Exception {
        for (Frame frame : Frame.getFrames()) {
            frame.dispose();
        }
        for (String name : new String[]{"yyvpn.jar", "version.jar", "upgrade.zip"}) {
            Files.deleteIfExists(target.resolve(name));
        }
    }

    @Test
    void launchesTheClientThenUpgradesAndReloadsIt() throws Exception {
        for (String name : new String[]{"yyvpn.jar", "version.jar"}) {
            Files.copy(Paths.get("stubs/work/installed", name), target.resolve(name), StandardCopyOption.REPLACE_EXISTING);
        }
        UpgradeMain.main(new String[0]);
        TestWait.until(() -> showing("VPN client 1.0.3") != null, 10000, "the client at 1.0.3");
        Frame oldClient = showing("VPN client 1.0.3");

        TestWait.until(() -> showing(null) != null, 10000, "the upgrade dialog");
        TestWait.click(showing(null), i18nUtil.resourceBundle.getString("Install"));

        TestWait.until(() -> showing("VPN client 1.0.4") != null, 20000, "the client reloaded at 1.0.4");
        // The old client frame has been disposed, not merely hidden.
        assertFalse(oldClient.isDisplayable());
        TestWait.until(() -> showing(null) == null, 5000, "the upgrade dialog to close");
    }
}
