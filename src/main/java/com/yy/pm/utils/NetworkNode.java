/*
 * Serializable value holding a network line's address, its two line names and its host. It can be
 * built from plain fields, from a JSON object plus a host, or from JSON text. toString writes the
 * four fields with the keys the string constructor reads, so for plain text values new
 * NetworkNode(node.toString()) restores the same fields.
 */
package com.yy.pm.utils;

import java.io.Serializable;

import org.json.JSONObject;

public class NetworkNode implements Serializable {
    public String ip;
    public String net_line;
    public String ch_net_line;
    public String host;

    private static final long serialVersionUID = -6849794470754667710L;

    public NetworkNode(String net_line, String ch_net_line, String ip, String host) {
        this.ip = ip;
        this.net_line = net_line;
        this.ch_net_line = ch_net_line;
        this.host = host;
    }

    /**
     * getString throws if ip, net_line or ch_net_line is missing; host comes from the caller
     * rather than the JSON.
     */
    public NetworkNode(JSONObject jsonObject, String host) {
        this.ip = jsonObject.getString("ip");
        this.net_line = jsonObject.getString("net_line");
        this.ch_net_line = jsonObject.getString("ch_net_line");
        this.host = host;
    }

    /**
     * Unlike the object constructor, this one also requires a host key in the JSON text.
     */
    public NetworkNode(String key){
        JSONObject jsonObject = new JSONObject(key);
        this.ip = jsonObject.getString("ip");
        this.net_line = jsonObject.getString("net_line");
        this.ch_net_line = jsonObject.getString("ch_net_line");
        this.host =jsonObject.getString("host");
    }

    @Override
    public String toString() {
        return String.format("{\"net_line\":\"%s\",\"ch_net_line\":\"%s\",\"ip\":\"%s\",\"host\":\"%s\"}",
                net_line, ch_net_line, ip, host);
    }

    /**
     * Returns ch_net_line only for the exact argument "ch_net_line"; any other value, including
     * null, gives net_line.
     */
    public String getClassify(String language) {
        if ("ch_net_line".equals(language)) {
            return ch_net_line;
        }
        return net_line;
    }
}
