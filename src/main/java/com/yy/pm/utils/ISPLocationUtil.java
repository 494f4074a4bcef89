/*
 * Asks a location API for the country of the current network and uses the answer to decide whether
 * to tell a whitelisted user that their location disagrees with the client's region setting.
 * getISPLocation clears three volatile flags and sends a GET. Its callbacks later set COUNTRY_CODE
 * and HAS_RESPONED. needShowLocationDialog reads those flags, possibly from another thread, and
 * sleeps one second once if no answer has arrived yet. HAS_NOTIFIED limits the dialog decision to
 * a single true-or-false outcome per request.
 */
package com.yy.pm.utils;

import com.yy.pm.gen.BuildConfig;
import com.yy.pm.http.AsyncHttpURLConnection;
import com.yy.pm.openvpn3.util_pc_android.Util;
import com.yy.pm.ui.ConnectProcess;

import org.json.JSONObject;

public class ISPLocationUtil {

    private final static String TAG = "ISPLocationUtil";

    static String mUrlTest = "https://vpn-api-test.example/api_ext/ovpn/ip_api";

    static String mUrl = "https://vpn-api.example/api_ext/ovpn/ip_api";

    public volatile static String COUNTRY_CODE;

    /**
     * Set to true by the error callback, onFail and onSuccess, so a reader can tell the request
     * has finished.
     */
    public volatile static boolean HAS_RESPONED = false;
    public volatile static boolean HAS_NOTIFIED = false;

    /**
     * Clears the flags before sending so that needShowLocationDialog cannot act on a previous
     * request's answer.
     */
    public static void getISPLocation() {        
        HAS_RESPONED = false;
        COUNTRY_CODE = null;
        HAS_NOTIFIED = false;
        AppLogger.i(TAG, "GET ISP Location info:" + (BuildConfig.isReleaseBuild()?mUrl:mUrlTest));
        AsyncHttpURLConnection httpURLConnection = new AsyncHttpURLConnection(
                "GET",(BuildConfig.isReleaseBuild()?mUrl:mUrlTest) ,null,new AsyncHttpURLConnection.AsyncHttpEvents() {

            @Override
            public void onHttpError(String errorMessage) {
                ISPLocationUtil.HAS_RESPONED = true;
                ISPLocationUtil.COUNTRY_CODE = null;
                AppLogger.e(TAG, "GET IPS error:" +errorMessage);
            }

            @Override
            public void onHttpComplete(String response) {
                JSONObject jsonObject = new JSONObject(response);
                AppLogger.e(TAG, "getISPLocation response:" +jsonObject.toString());

                int code = jsonObject.optInt("code");
                // Only code 0 counts as success, and its data object must contain country_code.
                if(code == 0) {
                    JSONObject data = jsonObject.optJSONObject("data");
                    ISPLocationUtil.onSuccess(data.getString("country_code"));
                }else {
                    ISPLocationUtil.onFail("reture code:" + code);
                }
            }


        });
        
        httpURLConnection.send();
    }

    private static void onFail(String errMsg){
        AppLogger.e(TAG, "getISPLocation erro:" + errMsg);
        COUNTRY_CODE = null;
        HAS_RESPONED = true;
    }

    private static void onSuccess(String countryCode){
        // A result that arrives while the VPN is connected is discarded. COUNTRY_CODE stays null,
        // so no dialog follows.
        if(ConnectProcess.getInstance().isConnected()) {
            AppLogger.e(TAG, "VPN Has Connected , request result ignored");
            ISPLocationUtil.COUNTRY_CODE = null;
        } else {
            ISPLocationUtil.COUNTRY_CODE = countryCode;
        }

        HAS_RESPONED = true;
    }

    /**
     * Returns true only when all of these hold: the user is whitelisted, this is the first call
     * since the request, and a non-blank country code disagrees with Util.isChinaMainLand.
     */
    public static boolean needShowLocationDialog() {

        // username not in white list
        if(!Util.isInLocationWhiteList(Util.USERNAME)) {
            return false;
        }

        AppLogger.i(TAG, "HAS_RESPONED:" + HAS_RESPONED + " COUNTRY_CODE:"
                + COUNTRY_CODE + " HAS_NOTIFIED:" + HAS_NOTIFIED);


        // has notified
        if(HAS_NOTIFIED) {
            return false;
        }else {
            // Marked before the response is checked, so a call that returns false because the
            // answer is missing still uses up the single notification.
            HAS_NOTIFIED = true;
        }

        if(!HAS_RESPONED) {
            Util.sleep(1000);
        }

        if(!HAS_RESPONED ||
                COUNTRY_CODE == null || COUNTRY_CODE.trim().isEmpty()) {
            return false;
        }

        // Example: the API returns "cn" and the client is set to mainland, so apiIsMainland is
        // true and the method returns false. The API returns "US" with the mainland setting, so it
        // returns true.
        boolean apiIsMainland = "CN".equals(COUNTRY_CODE.toUpperCase());
        if(Util.isChinaMainLand()) {
            return !apiIsMainland;
        }else {
            return apiIsMainland;
        }

    }
    
    public static void main(String[] args) {
        
        getISPLocation();

        System.out.println("wait sync call finish");
        
        Util.sleep(10*1000);
    }
    
}
