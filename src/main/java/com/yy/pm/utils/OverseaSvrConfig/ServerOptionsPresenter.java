/*
 * Loads a user's server options either from a cached JSON array string or from an HTTP endpoint,
 * turning each array element into a ServerOption. The network path fetches asynchronously and
 * parses the data array. It then writes the raw array text to the cache through Util, or clears
 * the cache when the array is empty, and reports through the listener. Both paths go through
 * jsonArrayToSrvOptionList, so the cache holds exactly the array text that the parser reads back.
 */
package com.yy.pm.utils.OverseaSvrConfig;

import com.yy.pm.gen.BuildConfig;
import com.yy.pm.http.AsyncHttpURLConnection;
import com.yy.pm.openvpn3.util_pc_android.Util;
import com.yy.pm.utils.AppLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerOptionsPresenter {
    private static final String TAG = "ServerOptionsPresenter";
    /**
     * Filled with the release or test host and the user name; the user name is inserted as-is,
     * without URL encoding.
     */
    private static final String SERVER_FMT = "https://%s/api_ext/ovpn/oversea/v2/server?username=%s";

    /**
     * onSuccess receives null rather than an empty list when the server returns no options; onFail
     * covers HTTP errors, nonzero codes and parse failures.
     */
    public interface OnQuerySrvOptionListener{
        void onSuccess(List<ServerOption> serverOptions);
        void onFail();
    }

    /**
     * Returns null for an empty user name or when nothing is cached; a malformed cached string
     * throws JSONException instead of returning null.
     */
    public static List<ServerOption> queryUserServerOptionsInDb(String userName){
        if(Util.isStringNullOrEmpty(userName)){
            return null;
        }
        String value = Util.getUserServerOptions(userName);
        if(Util.isStringNullOrEmpty(value)){
            return null;
        }
        return jsonArrayToSrvOptionList(value);
    }

    /**
     * service, port and name are required, and a missing one throws JSONException, which aborts
     * the whole list. office and host are optional.
     */
    public static List<ServerOption> jsonArrayToSrvOptionList(String jsonArrayStr){
        if(Util.isStringNullOrEmpty(jsonArrayStr)){
            return null;
        }

        List<ServerOption> serList = new ArrayList<>();
        JSONArray dataArray = new JSONArray(jsonArrayStr);
        for (int i=0; i<dataArray.length(); ++i){
            JSONObject object = dataArray.getJSONObject(i);
            String nameEn = object.getString("service");
            // getInt also accepts numeric text, so a port sent as the string "1295" becomes "1295"
            // here.
            String port = "" + object.getInt("port");
            String nameZh = object.getString("name");
            String office = null;
            // Any failure reading office, including a missing key, falls back to mainland.
            try{
                office = object.getString("office");
            }catch (Exception e){
                office = "mainland";
            }

            ArrayList<String> listdata = new ArrayList<>();
            // A missing host array leaves the list empty, so getHost later uses its built-in
            // hosts. A bad entry stops reading but keeps the entries read before it.
            try {
                JSONArray jArray = object.getJSONArray("host");
                if (jArray != null) {
                    for (int j=0;j<jArray.length();j++){
                        listdata.add(jArray.getString(j));
                    }
                }
            }catch (Exception e){
            }

            ServerOption serverOption = new ServerOption(nameEn,port,nameZh, office,listdata);
            serList.add(serverOption);
        }

        return serList;
    }

    /**
     * Returns without calling the listener when the user name is empty, so a caller waiting for a
     * callback gets none.
     */
    public static void queryUserServerOptionFromNet(String userName, OnQuerySrvOptionListener listener){
        if(Util.isStringNullOrEmpty(userName)){
            AppLogger.i(TAG,"queryUserServerOptionFromNet userName is null.");
            return;
        }
        String host = BuildConfig.isReleaseBuild()? "ovpn.vendor.example":"ovpn-test.vendor.example";
        String url = String.format(SERVER_FMT, host, userName);
        AsyncHttpURLConnection httpURLConnection = new AsyncHttpURLConnection("GET",
            url,
            null,
            new AsyncHttpURLConnection.AsyncHttpEvents() {
                @Override
                public void onHttpError(String errorMessage) {
                    AppLogger.e(TAG,"GET queryUserServerOptionFromNet error:"+errorMessage);
                    if(listener!=null){
                        listener.onFail();
                    }
                }

                @Override
                public void onHttpComplete(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        AppLogger.e(TAG,"queryUserServerOptionFromNet response:"+jsonObject.toString());
                        // A missing code reads as 0 and counts as success; getJSONArray then throws if
                        // "data" is also missing, and the catch below reports it as onFail.
                        int  code = jsonObject.optInt("code");
                        if(code==0){
                            //请求成功解析数据
                            JSONArray dataArray = jsonObject.getJSONArray("data");
                            // Re-serialises the array so that it goes through the same parser as
                            // the cache path; a bad element throws JSONException and ends in
                            // onFail.
                            List<ServerOption> srvList = jsonArrayToSrvOptionList(dataArray.toString());
                            // An empty array yields an empty list, which clears the cached entry,
                            // so queryUserServerOptionsInDb then returns null.
                            if(srvList==null || srvList.isEmpty()){
                                //数据为空，缓存清空
                                Util.removeUserServerOptions(userName);
                                //回调
                                if(listener!=null){
                                    listener.onSuccess(null);
                                }
                            }else{
                                //保存到数据库
                                Util.setUserServerOptions(userName,dataArray.toString());
                                //回调
                                if(listener!=null){
                                    listener.onSuccess(srvList);
                                }
                            }
                        }else {
                            //请求失败
                            AppLogger.e(TAG,"queryUserServerOptionFromNet return error:"+ ((jsonObject==null) ? " null " : jsonObject.toString()));
                            if(listener!=null){
                                listener.onFail();
                            }
                        }
                    } catch (JSONException e) {
                        // A body that is not valid JSON, or has no data array, counts as a failure.
                        AppLogger.e(TAG,"queryUserServerOptionFromNet parse error:"+e.getMessage());
                        if(listener!=null){
                            listener.onFail();
                        }
                    }
                }
            });
        httpURLConnection.send();
    }

    /**
     * Exercises the parse path on sample data with no network or cache. The save step only keeps
     * the array string in memory and parses it again, showing that it round-trips. The sample
     * entries have no office or host, so each gets mainland and an empty host list.
     */
    public static void main(String[] args) {
        String testJson = "{\"data\": [{\"service\": \"Jakarta\", \"port\": \"1295\", \"name\": \"\\u96c5\\u52a0\\u8fbe\"}, {\"service\": \"SaoPaulo\", \"port\": \"1297\", \"name\": \"\\u5723\\u4fdd\\u7f57\"}, {\"service\": \"Mumbai\", \"port\": \"1299\", \"name\": \"\\u5b5f\\u4e70\"}, {\"service\": \"Virginia\", \"port\": \"1300\", \"name\": \"\\u5f17\\u5409\\u5c3c\\u4e9a\"}], \"msg\": \"success\", \"code\": 0}";
        JSONObject jsonObject = new JSONObject(testJson);
        int  code = jsonObject.getInt("code");
        if(code!=0){
            AppLogger.e(TAG,"server request fail:"+testJson);
        }
        JSONArray dataArray = jsonObject.getJSONArray("data");
        List<ServerOption> serList = jsonArrayToSrvOptionList(dataArray.toString());
        for (ServerOption serverOption:serList){
            System.out.println(serverOption.toString());
        }
        
        System.out.println("----------save");
        //缓存
        String cacheValue = dataArray.toString();
        
        System.out.println("----------get");
        //读取
        List<ServerOption> newList = jsonArrayToSrvOptionList(cacheValue);
        for (ServerOption serverOption:newList){
            System.out.println(serverOption.toString());
        }
    }
}
