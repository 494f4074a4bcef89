/*
 * Panel listing the new version, its change log and the Install and Skip buttons inside
 * UpgradeFrame. setVersion chooses the label text and whether Skip is visible from the upgrade
 * level. Both buttons call back into the owning frame to start the download or close it.
 */
package com.yy.pm.upgrade.ui;

import com.yy.pm.upgrade.util_pc_android.NewUpgradeUtil;
import com.yy.pm.upgrade.util_pc_android.VersionData;
import com.yy.pm.utils.i18nUtil;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * <strong>[文件功能概述]:</strong><br/>
 * Overall window panel for updating information
 *
 **/
public class UpgradeInfoPanel extends JPanel {
    private JLabel mVersionLabel = new JLabel();
    private JLabel mLogTitleLabel = new JLabel(i18nUtil.resourceBundle.getString("ChangeLog"));
    private JTextArea mLogTextArea = new JTextArea();
    private JScrollPane mJscrollPane = new JScrollPane(mLogTextArea);
    private JButton mInstallBtn = new JButton(i18nUtil.resourceBundle.getString("Install"));
    private JButton mSkipBtn = new JButton(i18nUtil.resourceBundle.getString("ignore"));
    private JPanel btnPanel;
    /**
     * Owning frame, used by the buttons to start the download or dispose the window.
     */
    private UpgradeFrame mMainFrame;
    private VersionData mVersionData;

    protected UpgradeInfoPanel(UpgradeFrame frame){
        mMainFrame = frame;
        initUI();
    }

    /**
     * ForceUpgrade hides Skip and fills the NOTICE_USE text with the new version, then the current
     * one. LowerVersionUpgrade shows Skip with the VersionInfo text. Any other level leaves the
     * label as it was, and the change log is set in every case.
     */
    public void setVersion(VersionData data) {
        mVersionData = data;
        if (NewUpgradeUtil.needUpgrade(mVersionData) == NewUpgradeUtil.UPGRADE_LEVEL.ForceUpgrade) {
            mSkipBtn.setVisible(false);
            mVersionLabel.setText(String.format(i18nUtil.resourceBundle.getString("NOTICE_USE"),
                    mVersionData.getNewVersion(), mVersionData.getCurVersion()));
        }

        if (NewUpgradeUtil.needUpgrade(mVersionData) == NewUpgradeUtil.UPGRADE_LEVEL.LowerVersionUpgrade) {
            mSkipBtn.setVisible(true);
            mVersionLabel.setText(String.format(i18nUtil.resourceBundle.getString("VersionInfo"),
                    mVersionData.getNewVersion(), mVersionData.getCurVersion()));
        }

        mLogTextArea.setText(mVersionData.getChangeLog());
    }

    /**
     * Lays out four grid rows in one column: version label, change-log title, scrolling log and
     * button bar. The same constraints object is reused, so every field set for one row carries
     * into the next unless it is reassigned.
     */
    private void initUI(){
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;

        int gy = 0;
        //显示版本信息
        gbc.gridy = gy++;
        gbc.weighty = 0.0;
        gbc.insets = new Insets(5, 20, 0, 0);
        add(mVersionLabel, gbc);

        //显示标题文本
        gbc.gridy = gy++;
        gbc.weighty = 0.0;
        gbc.insets = new Insets(5, 20, 0, 0);
        add(mLogTitleLabel, gbc);

        //显示详细的升级信息。注意：mJscrollPane的实际内容是mLogTextArea
        gbc.gridy = gy++;
        // The log row has weight 1.0 against 0.2 for the buttons, so most extra height goes to the
        // text area.
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        mLogTextArea.setRows(8);
        mLogTextArea.setEditable(false);
        mLogTextArea.setLineWrap(true);            // 激活自动换行功能
        mLogTextArea.setWrapStyleWord(true);
        gbc.insets = new Insets(5, 20, 0, 20);
        add(mJscrollPane, gbc);

        //按钮栏
        btnPanel = new JPanel();
        FlowLayout layout = new FlowLayout();
        layout.setAlignment(FlowLayout.RIGHT); //设置右对齐方式
        btnPanel.setLayout(layout);

        btnPanel.add(mInstallBtn);
        mInstallBtn.setPreferredSize(new Dimension(90, 35));
        mInstallBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Install starts the download through the frame, which hides this panel.
                mMainFrame.showDownloadPannel();
            }
        });

        btnPanel.add(mSkipBtn);
        mSkipBtn.setPreferredSize(new Dimension(90, 35));
        mSkipBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // For a forced upgrade Skip still starts the download; in every case the frame is
                // then disposed.
                if (mVersionData != null && mVersionData.isForceUpgrade()) {
                    mMainFrame.showDownloadPannel();
                }

                mMainFrame.dispose();
            }
        });

        gbc.gridy = gy++;
        gbc.weighty = 0.2;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(0, 20, 5, 10);
        add(btnPanel, gbc);
    }
}
