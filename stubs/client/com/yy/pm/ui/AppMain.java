// Stand-in for the client's yyvpn.jar: the UI that UpgradeMain loads, a small window naming its version.
package com.yy.pm.ui;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class AppMain {
    public Object runUI(String version) {
        JFrame frame = new JFrame("VPN client " + version);
        frame.add(new JLabel("VPN client stand-in, version " + version, SwingConstants.CENTER));
        frame.setSize(320, 120);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setVisible(true);
        return frame;
    }

    public void exitUi(Object frame) {
        ((JFrame) frame).dispose();
    }

    public void exitApp(Object frame) {
        exitUi(frame);
        System.exit(0);
    }
}
