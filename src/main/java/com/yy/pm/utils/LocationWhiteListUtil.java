/*
 * Asks a server endpoint synchronously whether a user is on the location whitelist, stores the
 * answer through Util.setInLocationWhiteList, and returns IN, NOT_IN or ERROR. The request uses a
 * client derived from the shared HttpClient instance, with ten-second connect and read timeouts.
 * These cases return ERROR before the stored flag is set: an empty name, an unsuccessful HTTP
 * status, a non-zero code, bad JSON or a network exception.
 */
package com.yy.pm.utils;

import com.yy.pm.gen.BuildConfig;
import com.yy.pm.http.HttpClient;
import com.yy.pm.openvpn3.util_pc_android.Util;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * check whether username in location white list
 * if in , show notify dialog to user
 *
 */
public class LocationWhiteListUtil {

    private final static String TAG = "LocationWhiteListUtil";

    private static final String URL_TEST = "https://vpn-api-test.example/api_ext/ovpn/location_white_list";

    private static final String URL_ONLINE = "https://vpn-api.example/api_ext/ovpn/location_white_list";



    public static enum LocationWhiteListEnum {
        IN,
        NOT_IN,
        ERROR
    }

    /**
     * Blocks the calling thread until the response arrives or a timeout ends the call.
     */
    public static LocationWhiteListEnum getLocationWhiteList(String userName){
        if(null == userName || userName.isEmpty()) {
            AppLogger.e(TAG, "username is null");
            return LocationWhiteListEnum.ERROR;
        }

        Request.Builder builder = new Request.Builder();
        // the user name is added as an encoded query parameter
        HttpUrl url = HttpUrl.parse(BuildConfig.isReleaseBuild()? URL_ONLINE: URL_TEST).newBuilder()
                .addQueryParameter("username", userName).build();
        Request request = builder.url(url).get().build();

        // newBuilder keeps the shared client's settings and connection resources, while the
        // timeouts set here apply only to the new client.
        OkHttpClient.Builder okHttpBuilder = HttpClient.getInstance().newBuilder();

        int timeout = 10;
        okHttpBuilder.connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS);

        OkHttpClient okHttpClient = okHttpBuilder.build();
        Response response =null;
        try {
            response = okHttpClient.newCall(request).execute();
            // The body is read before the status check so that the response text is logged even
            // for failed requests.
            String responseString = response.body().string();
            AppLogger.i(TAG, "getLocationWhiteList response str:"+ responseString + " userName:" +userName);

            if (!response.isSuccessful()) {
                AppLogger.e(TAG, "getLocationWhiteList url fail, code:" + response.code());
                return LocationWhiteListEnum.ERROR;
            }

            JSONObject jsonObject = new JSONObject(responseString);

            // getInt throws if the field is missing or not numeric, and the catch below turns that
            // into ERROR.
            int code = jsonObject.getInt("code");

            if(code != 0) {
                return LocationWhiteListEnum.ERROR;
            }

            int is_in_white_list = jsonObject.getInt("is_in_white_list");

            // Any value other than 1, including 0, is stored and returned as NOT_IN.
            if(is_in_white_list == 1) {
                Util.setInLocationWhiteList(userName,true);
                return LocationWhiteListEnum.IN;
            }else {
                Util.setInLocationWhiteList(userName,false);
                return LocationWhiteListEnum.NOT_IN;
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.e(TAG, "getLocationWhiteList exception:" +e);
        }finally {
            // Closing in finally releases the response on every path, including the early ERROR
            // returns.
            if (response != null) {
                response.close();
            }
        }


        return LocationWhiteListEnum.ERROR;
    }

    
    public static void main(String[] args) {
        System.out.println(getLocationWhiteList("sample_user1"));
        System.out.println(getLocationWhiteList("ext_sample_user1"));
    } 
    
}
