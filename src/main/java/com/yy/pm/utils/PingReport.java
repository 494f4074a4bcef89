/*
 * Measures network quality to a fixed host after a VPN connects, then posts the result with client
 * details as JSON to a monitoring endpoint. asyncDo runs Report on a pooled thread after a
 * ten-second wait. Report builds the payload and pings, and it sends only when the result is poor,
 * the build is not release, or the ping failed. The POST is queued on OkHttp, and its response is
 * only logged and closed.
 */
package com.yy.pm.utils;

import com.yy.pm.http.HttpClient;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class PingReport {
    private static final String TAG = "PingReport";

    //测试环境
    private static final String TEST_URL = "https://ovpn-test.vendor.example/api_ext/monitor/ping_data";
    //线上环境
    private static final String RELEASE_URL = "https://ovpn.vendor.example/api_ext/monitor/ping_data";

    /**
     * The wait happens on the pool thread, so the caller returns at once; if the sleep is
     * interrupted, the report still runs straight away.
     */
    public static void asyncDo(Boolean isRelease, String username,
                               String ServerIP, String ServerPort, String virtualIp, String gw) {
        PCUtil.getCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(10000);//延迟10秒后再ping
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Report(isRelease, username, ServerIP, ServerPort, virtualIp, gw);
            }
        });
    }

    /**
     * isRelease must not be null, because it is unboxed in the send condition and in the URL
     * choice.
     */
    public static void Report(Boolean isRelease, String username,
                              String ServerIP, String ServerPort, String virtualIp, String gw) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("os", System.getProperty("os.name"));
        jsonObject.put("arch", System.getProperty("os.arch"));
        jsonObject.put("is_release", isRelease);
        jsonObject.put("username", username);
        jsonObject.put("server_ip", ServerIP);
        jsonObject.put("server_port", ServerPort);
        jsonObject.put("virtual_ip", virtualIp);
        jsonObject.put("gw", gw);


        JSONArray jsonArray = new JSONArray();
        // On a nonzero code only that code is sent, with no data array.
        PingResult pingResult = PingResult.getRTT("ping", 10, "git.vendor.example");
        if (pingResult.code == 0) {
            jsonObject.put("code", 0);
            JSONObject data = new JSONObject();
            data.put("host", pingResult.host);
            data.put("ip", pingResult.ip);
            data.put("loss_rate", pingResult.loss);
            data.put("max_delay", pingResult.max);
            data.put("min_delay", pingResult.min);
            data.put("avg_delay", pingResult.avg);
            jsonArray.put(data);
            jsonObject.put("data", jsonArray);
        } else {
            jsonObject.put("code", pingResult.code);
        }

        AppLogger.i(TAG,jsonObject.toString());

        // Sends when loss is above 10, average delay is above 1000, the build is a test build, or
        // the ping failed. Example: loss 0, avg 40, code 0 on release returns here after only the
        // log line, while loss 15 on the same build is sent.
        if (!((pingResult.loss > 10)
                || (pingResult.avg > 1000)
                || !isRelease
                || (pingResult.code != 0))) {// 不满足报告条件
            return;
        }

        // newBuilder shares the singleton client's connection pool and settings.
        OkHttpClient client = HttpClient.getInstance().newBuilder().build();
        RequestBody body = RequestBody.create(JSON, jsonObject.toString());
        Request request = new Request.Builder()
                .url(isRelease ? RELEASE_URL : TEST_URL)
                .post(body)
                .build();
        Callback responseCallback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AppLogger.i(TAG, "IOException," + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                AppLogger.i(TAG, "Response," + response.code());
                try {
                    // Closing the response frees its connection for reuse; the body is never read.
                    response.close();
                } catch (Exception ex) {
                }


            }
        };
        Call call = client.newCall(request);
        call.enqueue(responseCallback);
    }

    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

}
