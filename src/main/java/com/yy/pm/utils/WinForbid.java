/*
 * Windows-only checks. One scans the running process list for three security programs and warns
 * the user in a modal dialog. The other tells whether the Windows 10 release ID matches a given
 * value. Both return at once on other systems.
 */
package com.yy.pm.utils;

import com.yy.pm.openvpn3.util_pc_android.Util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class WinForbid {
    /**
     * Reads tasklist output line by line. Each of the three process names is reported at most once
     * through its flag, and a line is matched against the names in order, stopping at the first
     * hit. After the user closes the dialog the method returns; the process is not ended here.
     */
    public static void checkSecurityMax(){
        if (!Util.isWindows())return;
        Runtime runtime = Runtime.getRuntime();
        try {
            Process p = runtime.exec("tasklist");
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            StringBuffer result = new StringBuffer();
            String line;
            boolean[] flags = new boolean[5];
            while((line=reader.readLine())!=null){
                if(!flags[0] && line.contains("360sd.exe")){
                    flags[0] = true;
                    result.append("360杀毒软件\n");
                }else if(!flags[1] && line.contains("360tray.exe")){
                    flags[1] = true;
                    result.append("360安全卫士\n");
                }else if(!flags[2] && line.contains("QQPCTray.exe")){
                    flags[2] = true;
                    result.append("腾讯电脑管家\n");
                }
            }
            reader.close();
            if(result.length() > 0){
                Object[] options = {"好的"};
                // An always-on-top owner keeps the message above other windows, and it is disposed
                // once the blocking dialog's single button is pressed.
                JDialog dialog = new JDialog();
                dialog.setAlwaysOnTop(true);
                AppLogger.i("WinForbid","checkSecurityMax,result:" + result.toString());
                JOptionPane.showOptionDialog(dialog,"检查到电脑运行防护软件:\n" +
                                result.toString()+"会导致VPN异常!!!\n建议退出上述软件再使用VPN！",
                        "EasyVPN告警",
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.ERROR_MESSAGE,
                        null,
                        options,
                        options[0]
                );
                dialog.dispose();
                AppLogger.i("WinForbid","checkSecurityMax,exit app!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.i("WinForbid","checkSecurityMax,error:"+e.getMessage());
        }
    }
    /**
     * Returns true only on Windows with an os.version starting "10.0" when the registry query
     * gives exactly one line containing ReleaseId; anything else, including a null result, gives
     * false. Example: a line ending in 1909 matches "1909", and because the test is containment,
     * "190" matches too.
     */
    public static boolean isForbid(String ReleaseId){
        if(!Util.isWindows())return false;
        String line = System.getProperties().getProperty("os.version").trim();

        if(!line.startsWith("10.0")){
            return false;//无判定
        }
        List<String> releaseIdLines = PCUtil.execCmd(new String[]{"cmd", "/c",
                "REG QUERY \"HKLM\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\" | findstr ReleaseId"},3);
        if(releaseIdLines!=null && releaseIdLines.size() == 1){
            return releaseIdLines.get(0).contains(ReleaseId);
        }
        return false;
    }

}
