/*
 * Supplies two host network helpers: a MAC address string that a background thread fills in on
 * first request, and a route flush that runs a shell script from the resources folder on systems
 * other than Windows. The MAC value is static state shared between callers and that thread.
 */
package com.yy.pm.pcutils;

import com.yy.pm.openvpn3.util_pc_android.Util;
import com.yy.pm.utils.AppLogger;
import com.yy.pm.utils.PCUtil;

import java.net.InetAddress;
import java.net.NetworkInterface;

public class NetworkUtils {

    private static String mMacAddr = "Fake_Mac";
    private static boolean mMacInited = false;

    /**
     * Only the first call starts the lookup thread, and it returns at once with the placeholder.
     * Later calls return whatever the thread has stored, which stays the placeholder if the lookup
     * threw.
     */
    public static String getMac() {
        if (!mMacInited) {
            mMacInited = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] mac = null;
                    try {
                        InetAddress ia = InetAddress.getLocalHost();//获取本地IP对象
                        //获得网络接口对象（即网卡），并得到mac地址，mac地址存在于一个byte数组中。
                        mac = NetworkInterface.getByInetAddress(ia).getHardwareAddress();
                        //下面代码是把mac地址拼装成String
                        StringBuffer macStr = new StringBuffer();
                        for (int i = 0; i < mac.length; i++) {
                            // mac[i] & 0xFF 是为了把byte转化为正整数
                            String hexStr = Integer.toHexString(mac[i] & 0xFF);
                            // Adding int 0 to a String concatenates, which pads single-digit
                            // bytes: 0x0A gives "a", then "0a", and "0A" after the upper-casing
                            // below.
                            macStr.append(hexStr.length() == 1 ? 0 + hexStr : hexStr);
                        }
                        //把字符串所有小写字母改为大写成为正规的mac地址并返回
                        mMacAddr = macStr.toString().toUpperCase();
                    }catch(Exception e) {
                        AppLogger.warn(NetworkUtils.class, e.toString());
                    }
                }
            }).start();
        }

        return mMacAddr;
    }

    public static void cleanRoute() {
        if (Util.isWindows()) {
            return;
        }
        // The script is made executable with chmod before it is run, so the second command can
        // start it directly.
        String fileString = Util.getResourcesFolder() + "flush_route.sh";
        String[] cmd = new String[]{"/bin/sh", "-c", "chmod 755 "+ fileString};
        PCUtil.execCmd(cmd, 3);

        cmd = new String[]{"/bin/sh", "-c", fileString};
        PCUtil.execCmd(cmd, 10);
    }
}
