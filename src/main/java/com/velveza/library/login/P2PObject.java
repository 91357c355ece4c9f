/*
 * Builds a P2PObject from JSON text: reads a top-level "success" flag, then fields from the nested
 * "infos" and "p2p_client_infos" objects, storing each through its setter. The rest of the class
 * is plain getters and setters over those fields.
 */
package com.velveza.library.login;

import org.json.JSONException;
import org.json.JSONObject;

public class P2PObject {


    boolean success, ez_connect, p2p_access;
    String p2pSid, adm_http, adm_https, p2p_reg_port, auth, cloud_id, wan_ip, ip, timestamp;


    public P2PObject(String jsonString) {

        try {

            // A malformed string throws JSONException here, jumping to the catch before any setter
            // runs, so every field keeps its default (false or null).
            JSONObject rawObject = new JSONObject(jsonString);
            // optJSONObject returns null when the key is absent or not an object, which the null
            // checks below rely on.
            JSONObject info = rawObject.optJSONObject("infos");
            JSONObject client = rawObject.optJSONObject("p2p_client_infos");

            // optBoolean gives false when "success" is missing or cannot be read as a boolean.
            setSuccess(rawObject.optBoolean("success"));

            // When "infos" is absent its fields stay null or false; when it is present but a key
            // is missing, optString stores an empty string instead of null.
            if (info != null) {
                setEz_connect(info.optBoolean("ez_connect"));
                setP2pSid(info.optString("p2p_sid"));
                setAdm_http(info.optString("adm_http"));
                setAdm_https(info.optString("adm_https"));
                setP2p_reg_port(info.optString("p2p_reg_port"));
                setCloud_id(info.optString("cloud_id"));
                setWan_ip(info.optString("wan_ip"));
                setP2p_access(info.optBoolean("p2p_access"));
            }
            if(client != null){
                setAuth(client.optString("auth"));
                setIp(client.optString("ip"));
                setTimestamp(client.optString("timestamp"));
            }

        } catch (JSONException e) {

            // Parse failures are only printed; the constructor still returns normally, with
            // default field values.
            e.printStackTrace();

        }
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getCloud_id() {
        return cloud_id;
    }

    public void setCloud_id(String cloud_id) {
        this.cloud_id = cloud_id;
    }

    public String getWan_ip() {
        return wan_ip;
    }

    public void setWan_ip(String wan_ip) {
        this.wan_ip = wan_ip;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isEz_connect() {
        return ez_connect;
    }

    public void setEz_connect(boolean ez_connect) {
        this.ez_connect = ez_connect;
    }

    public boolean isP2p_access() {
        return p2p_access;
    }

    public void setP2p_access(boolean p2p_access) {
        this.p2p_access = p2p_access;
    }


    public String getP2pSid() {
        return p2pSid;
    }

    public void setP2pSid(String p2pSid) {
        this.p2pSid = p2pSid;
    }

    public String getAdm_http() {
        return adm_http;
    }

    public void setAdm_http(String adm_http) {
        this.adm_http = adm_http;
    }

    public String getAdm_https() {
        return adm_https;
    }

    public void setAdm_https(String adm_https) {
        this.adm_https = adm_https;
    }

    public String getP2p_reg_port() {
        return p2p_reg_port;
    }

    public void setP2p_reg_port(String p2p_reg_port) {
        this.p2p_reg_port = p2p_reg_port;
    }

    public String getAuth() {
        return auth;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }
}
