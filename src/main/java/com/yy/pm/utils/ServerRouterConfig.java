/*
 * Reads server_router.json from the resources folder. The file is an object whose keys are host
 * names and whose values are arrays of node objects, and it is flattened into one NetworkNode list
 * built from each object and its host. Any read or parse error is logged, and the nodes collected
 * before it are returned, which may be none.
 */
package com.yy.pm.utils;

import com.yy.pm.openvpn3.util_pc_android.Util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 读取 resources/server_router.json：服务器域名 -> 线路节点列表
 */
public class ServerRouterConfig {
    private static final String TAG = "ServerRouterConfig";
    private static final String CONFIG_FILE = "server_router.json";

    public static ArrayList<NetworkNode> getConfig() {
        ArrayList<NetworkNode> nodes = new ArrayList<>();
        File file = new File(Util.getResourcesFolder() + CONFIG_FILE);
        try {
            JSONObject config = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (String host : config.keySet()) {
                JSONArray array = config.getJSONArray(host);
                for (int i = 0; i < array.length(); i++) {
                    nodes.add(new NetworkNode(array.getJSONObject(i), host));
                }
            }
        } catch (Exception e) {
            AppLogger.e(TAG, "Failed to read " + file + ": " + e);
        }
        return nodes;
    }
}
