/*
 * Panel that shows a title and a progress bar while NewUpgradeUtil downloads an update, acting as
 * its download listener. The finish flag it sets on success or failure is what
 * UpgradeFrame.getDownloadFinishFlag reports, and UpgradeMain polls that to know when to reload
 * the app.
 */
package com.yy.pm.upgrade.ui;

import com.yy.pm.upgrade.util_pc_android.NewUpgradeUtil;
import com.yy.pm.utils.AppLogger;
import com.yy.pm.utils.i18nUtil;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * 显示下载情况的面板
 * 成员:
 * 1.显示标题文本标签
 * 2.进度条
 *
 */
public class DownloadPanel extends JPanel implements NewUpgradeUtil.OnDownloadListener {
    private final String TAG = "DownloadPanel";
    private JLabel mTitleLabel;
    private JProgressBar mProgressBar;
    private boolean mDownloadFinishFlag = false;

    protected DownloadPanel(){
        initUI();
    }

    /**
     * Stacks the title, the progress bar, a 20 px gap and a row holding a 110 px spacer in a
     * vertical box. The box sits in this panel, which is laid out along the X axis with a 10 px
     * empty border.
     */
    private void initUI(){
        mTitleLabel = new JLabel(i18nUtil.resourceBundle.getString("DownloadingUpdates"));
        mProgressBar = new JProgressBar();
        mProgressBar.setValue(0);
        mProgressBar.setStringPainted(true);
        JLabel bottomText = new JLabel(i18nUtil.resourceBundle.getString("Downloading"));

        JPanel topPanel = new JPanel();
        topPanel.add(mTitleLabel);

        Box container = Box.createVerticalBox();

        this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));    //左右排列
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));     //边框

        Box box = Box.createHorizontalBox();
        box.setOpaque(false);
        box.add(mProgressBar);
        container.add(topPanel);
        container.add(box);
        container.add(Box.createRigidArea(new Dimension(0, 20)));

        box = Box.createHorizontalBox();
        box.setOpaque(false);
        box.add(Box.createRigidArea(new Dimension(110, 0)));
        box.add(Box.createHorizontalGlue());
        container.add(box);
        this.add(container);
    }

    public boolean getDownloadFinishFlag(){
        return mDownloadFinishFlag;
    }

    /**
     * 开始下载软件
     */
    public void downLoadFile(String downloadUrl, String md5, String downloadDir) {
        // Cleared before starting, so a poller cannot see a finished state left over from an
        // earlier download.
        mDownloadFinishFlag = false;
        NewUpgradeUtil.download(downloadUrl, md5, downloadDir, this);
    }

    @Override
    public void onDownloadSuccess(String fullpath) {
        mTitleLabel.setText(i18nUtil.resourceBundle.getString("Unzip"));
        // Only paths containing .zip are unpacked. The title changes to the success text, and the
        // flag is raised, only after unpacking and a 500 ms pause.
        if (fullpath.contains(".zip")) {
            NewUpgradeUtil.unzipUpgradeJar(fullpath);
        }

        try {
            Thread.sleep(500);
        }catch (Exception e) {
            e.printStackTrace();
        }

        mTitleLabel.setText(i18nUtil.resourceBundle.getString("DownloadSuccess"));
        mDownloadFinishFlag = true;
    }

    @Override
    public void onDownloading(int progress, float curMB, float totalMB) {
        // Updates the bar only at 100 or when progress ends in 2, e.g. 2, 12, …, 92; a value of 50
        // leaves the bar unchanged.
        if (progress == 100 || progress%10 == 2) {
            mProgressBar.setValue(progress);
        }
    }

    @Override
    public void onDownloadFailed(String errMsg) {
        AppLogger.e(TAG, String.format("onDownloadFailed:%s", errMsg));
        // Failure also raises the finish flag, so anyone waiting on it stops waiting even though
        // nothing was unpacked.
        mDownloadFinishFlag = true;
    }
}
