/*
 * Fetches per-key route exclusion data, IPv4 blocks and domains, on macOS and turns it into text
 * for the VPN client configuration. queryExcludeData requests it asynchronously, and a reply with
 * code 0 replaces the in-memory data and is saved to exclude.conf under Util.ROOT_PATH. The
 * getters read the in-memory data when it is set, otherwise the saved file, and fall back to
 * built-in defaults for the Motouch key. The callback's assignment, the file helpers and both
 * getters all synchronize on the class.
 */
package com.yy.pm.utils;

import com.yy.pm.gen.BuildConfig;
import com.yy.pm.http.HttpClient;
import com.yy.pm.openvpn3.util_pc_android.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public class MotouchRouterConfig {
    
    private final static String TAG = "MotouchRouterConfig";
    
    static String mUrlTest = "https://vpn-api-test.example/api_ext/ovpn/exclude_route_ip";

    static String mUrl = "https://vpn-api.example/api_ext/ovpn/exclude_route_ip";
    
    /**
     * Data object from the last successful reply, keyed by name such as Motouch. It is null until
     * a reply arrives, and until then the getters read the saved file instead.
     */
    private static JSONObject mJSONObject = null;
    
    private final static String EXCLUDE_CONF = "exclude.conf";

    /**
     * Does nothing unless running on macOS. enqueue returns at once, and the reply is handled
     * later on OkHttp's callback thread.
     */
    public static void queryExcludeData() {
        if(!Util.isMac()) return;
        AppLogger.i(TAG, "get exclude_route_ip info:" + (BuildConfig.isReleaseBuild()?mUrl:mUrlTest));

        OkHttpClient client = HttpClient.newOkHttpClient();
        Request request = new Request.Builder().url(BuildConfig.isReleaseBuild()?mUrl:mUrlTest).get().build();
        Call call =   client.newCall(request);        

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AppLogger.e(TAG, "get exclude_route_ip error:" +e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject jsonObject = null;
                try {
                    if(response.body() != null) {
                        String responseStr = response.body().string();

                        jsonObject = new JSONObject(responseStr);

                        int code = jsonObject.optInt("code");
                        AppLogger.i(TAG, "code:" +code);
                        if(code == 0) {
                            // Assigned under the class lock that the readers hold; a non-zero
                            // code keeps the previous data.
                            synchronized (MotouchRouterConfig.class) {
                                mJSONObject = jsonObject.optJSONObject("data");
                                saveConfig(mJSONObject.toString());
                            }
                        }
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    AppLogger.e(TAG, "route error:" +e.getMessage());
                }finally {
                    try {
                        response.close();
                    }catch (Exception e) {
                        
                    }
                }                
                
            }
        });
        

    }
    
    /**
     * Writes the JSON text with writeUTF, which getSaveConfig reads back with readUTF. Text whose
     * encoded form exceeds writeUTF's 65535-byte limit throws an IOException, which is only
     * printed.
     */
    private static void saveConfig(String string) {
        String pathname = Util.ROOT_PATH + File.separator + EXCLUDE_CONF;
        AppLogger.i(TAG, "save info to:" + pathname);
        synchronized (MotouchRouterConfig.class) {
            try (final ObjectOutputStream bout = new ObjectOutputStream(new FileOutputStream(new File(pathname)))) {
                bout.writeUTF(string);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }        
    }

    /**
     * Returns null when the file cannot be opened or read.
     */
    private static String getSaveConfig() {        
        synchronized (MotouchRouterConfig.class) {
            try (final ObjectInputStream bin = new ObjectInputStream(new FileInputStream(new File(Util.ROOT_PATH +File.separator +EXCLUDE_CONF)))){
                return bin.readUTF();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }            
        }
    }
    

    
    private static final Pattern regx = Pattern.compile("(\\d+\\.\\d+\\.\\d+\\.\\d+)/(\\d+)");
    
    /**
     * Builds route lines from the key's ip array. Failures such as a missing key, a missing array
     * or a non-string entry are swallowed and give the built-in list for Motouch, or an empty
     * string for any other key.
     */
    public static String getExcludeIpConfig(String key) {
        synchronized (MotouchRouterConfig.class) {
            if(mJSONObject != null) {
                try {
                    JSONArray jsonArray = mJSONObject.getJSONObject(key).getJSONArray("ip");

                    return getRouteString(jsonArray);
                }catch (Exception e) {
                    
                } 
            }else {
                try {
                    JSONArray jsonArray = new JSONObject(getSaveConfig()).getJSONObject(key).getJSONArray("ip");
        
                    return getRouteString(jsonArray);
                }catch (Exception e) {
                    
                }                 
            }
            
            AppLogger.i(TAG, "return default ip Array.");
            return (key.equals("Motouch")? RouteConfig.GetDefaultMotouchExcludeIpArray():"" );
        }

    }
    
    /**
     * Same lookup order and fallbacks as getExcludeIpConfig, but joins the domain array with a
     * space after each entry. For example, [a.example, b.example] gives "a.example b.example ".
     */
    public static String getExcludeDomainConfig(String key) {
        synchronized (MotouchRouterConfig.class) {
            if(mJSONObject != null) {
                try {
                    JSONArray jsonArray = mJSONObject.getJSONObject(key).getJSONArray("domain");
        
                    StringBuilder stringBuilder = new StringBuilder();
        
                    for (int i = 0; i < jsonArray.length(); i++) {
        
                        String object = (String) jsonArray.get(i);
        
                        stringBuilder.append(object);
                        stringBuilder.append(" ");
                    }
        
                    return stringBuilder.toString();
                }catch (Exception e) {
                    
                } 
            }else {
                try {
                    JSONArray jsonArray = new JSONObject(getSaveConfig()).getJSONObject(key).getJSONArray("domain");
        
                    StringBuilder stringBuilder = new StringBuilder();
        
                    for (int i = 0; i < jsonArray.length(); i++) {
        
                        String object = (String) jsonArray.get(i);
        
                        stringBuilder.append(object);
                        stringBuilder.append(" ");
                    }
                    return stringBuilder.toString();
                }catch (Exception e) {
                    
                }                
            }            
            
            AppLogger.i(TAG, "return default Domain Array.");
            return (key.equals("Motouch")? "gateway.corp.example":"" );
        }
    }


    @NotNull
    private static String getRouteString(JSONArray jsonArray) {
        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < jsonArray.length(); i++) {

            String object = (String) jsonArray.get(i);

            Matcher matcher = regx.matcher(object);

            if(matcher.find()) {
                stringBuilder.append("route ");
                stringBuilder.append(matcher.group(1));
                stringBuilder.append(" ");
                stringBuilder.append(getNetMask(matcher.group(2)));
                stringBuilder.append(" net_gateway\n");
            }

        }
        return stringBuilder.toString();
    }

    //将掩码的后缀转换为正常的点分十进制标准形式（支持ipv4）
    private static String getNetMask(String mask){
        // A prefix over 32 returns null; 32 itself makes num1 4 and num2 0, so the loop below that
        // adds to array[num1] does not run.
        int inetMask = Integer.parseInt(mask);
        if (inetMask > 32)
            return null;
        //计算子网掩码的段位
        int num1 = inetMask / 8; //段位上都是255的数量
        int num2 = inetMask % 8; //剩余bit位置的数量

        int[] array = new int[4];

        for(int i = 0;i < num1; ++i)
            array[i] = 255;
        for(int i = num1; i < 4; ++i)
            array[i] = 0;

        // Adds the remaining high bits into the partial octet while counting num2 down. For /20,
        // num1 is 2 and num2 is 4, so array[2] gets 16+32+64+128 = 240 and the mask is
        // 255.255.240.0.
        for(int i = 0;i < num2; --num2)
            array[num1] += Math.pow(2, 8 - (num2));

        String netMask = array[0] + "." + array[1] + "." + array[2]+ "." + array[3];
        return netMask;
    }
    
    /**
     * Manual check that sends the request and prints the Motouch routes. The request is
     * asynchronous, so the print can run before the reply and use the saved file or the defaults.
     */
    public static void main(String[] args) {
        Util.ROOT_PATH = "/Users/someuser/work/openvpn3_client/gui/target/";
        queryExcludeData();
        System.out.println(getExcludeIpConfig("Motouch"));
    }
}
