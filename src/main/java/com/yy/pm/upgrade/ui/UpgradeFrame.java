/*
 * Always-on-top window that shows update details first and swaps in the download panel when the
 * download starts. Callers set the download folder and the version data, then call showFrame.
 * showDownloadPannel starts the download with the URL and MD5 taken from setVersion or
 * setDownloadFile. getDownloadFinishFlag exposes the panel's flag to whoever polls for completion.
 */
package com.yy.pm.upgrade.ui;

import com.yy.pm.upgrade.util_pc_android.NewUpgradeUtil;
import com.yy.pm.upgrade.util_pc_android.VersionData;
import com.yy.pm.utils.AppLogger;
import com.yy.pm.utils.i18nUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * <strong>[文件功能概述]:</strong><br/>
 * 升级弹出提示整体框架
 *
 **/
public class UpgradeFrame extends JFrame {
    public static int APP_WIDTH = 350;
    public static int APP_HEIGHT = 200;
    private final String TITLE = i18nUtil.resourceBundle.getString("SoftwareUpdate");
    private UpgradeInfoPanel mInfoPanel = null;
    private DownloadPanel mDownloadPanel = null;
    private String mDownloadDir = null;
    private VersionData mVersionData;
    private String mDownloadUrl = null;
    private String mMd5 = null;
    private boolean mExitSystem = false;

    public UpgradeFrame(){
        setTitle(TITLE);

        //设置窗口居中显示
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setSize(APP_WIDTH, APP_HEIGHT);
        // Centres the window and raises it 15 px: on a 1920x1080 screen x = (1920-350)/2 = 785 and
        // y = (1080-200)/2-15 = 425.
        setLocation((int)((screenSize.getWidth()-getSize().getWidth())/2),
                (int)((screenSize.getHeight()-getSize().getHeight())/2-15));

        initUI();
    }

    /**
     * 设置升级对象
     */
    public void setVersion(VersionData versionData) {
        mVersionData = versionData;
        mInfoPanel.setVersion(versionData);
        // The URL and MD5 from the version data are used only if setDownloadFile has not already
        // set a URL.
        if (mDownloadUrl == null) {
            mDownloadUrl = mVersionData.getDownloadUrl();
            mMd5 = mVersionData.getMd5();
        }
    }

    public void setDownloadDir(String dir) {
        mDownloadDir = dir;
    }

    public void setDownloadFile(String downloadUrl, String md5) {
        mDownloadUrl = downloadUrl;
        mMd5 = md5;
    }

    private void initUI(){
        mInfoPanel = new UpgradeInfoPanel(this);
        // Both panels are built up front, but only the info panel is added here; the download
        // panel joins the content pane in showDownloadPannel.
        mDownloadPanel = new DownloadPanel();
        this.getContentPane().add(mInfoPanel, BorderLayout.CENTER);

        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent arg0) {
                // With a forced upgrade, closing the window starts the download instead of closing
                // it. Otherwise the window is disposed and, only if setExitSystemFlag was called,
                // the JVM exits.
                if (mVersionData != null && mVersionData.isForceUpgrade()) {
                    showDownloadPannel();
                }else {
                    dispose();
                    if (mExitSystem) {
                        System.exit(0);
                    }
                }
            }

            public void windowIconified(WindowEvent e) {
                //当窗口最小化时恢复显示
                UpgradeFrame.this.setExtendedState(JFrame.NORMAL);
            }
        });

        this.setAlwaysOnTop(true);
        // Closing is left entirely to the listener above, so the window stays open unless it
        // disposes itself.
        this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    }

    public void setExitSystemFlag() {
        mExitSystem = true;
    }

    public void showFrame(){
        this.validate();
        this.repaint();
        this.setVisible(true);
    }

    /**
     * 显示下载面板
     */
    public void showDownloadPannel() {
        this.setTitle(i18nUtil.resourceBundle.getString("DownloadingUpdates"));
        this.getContentPane().add(mDownloadPanel, BorderLayout.CENTER);
        mInfoPanel.setVisible(false);
        // Needs setDownloadDir and either setVersion or setDownloadFile beforehand, since these
        // fields go straight to the download.
        mDownloadPanel.downLoadFile(mDownloadUrl, mMd5, mDownloadDir);
        if (mVersionData != null) {
            // Clearing the force flag means a later close or Skip disposes the window rather than
            // starting another download.
            mVersionData.setForceUpgrade(false);
        }
    }

    public boolean getDownloadFinishFlag(){
        if(mDownloadPanel != null){
            return mDownloadPanel.getDownloadFinishFlag();
        }
        return false;
    }

    /**
     * Stand-alone run: the frame is shown before the update check and exits the JVM on close;
     * setVersion runs only if a version was returned.
     */
    public static void main(String[] args){
        AppLogger.init();

        String path = NewUpgradeUtil.getTargetFolder();
        UpgradeFrame frame = new UpgradeFrame();

        frame.setExitSystemFlag();
        frame.setDownloadDir(path);
        frame.showFrame();

        String localVersion = "1.0.3";
        VersionData versionData = NewUpgradeUtil.checkUpdate(localVersion, true);
        if (versionData != null) {
            frame.setVersion(versionData);
        }
    }
}
