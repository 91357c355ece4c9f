/*
 * Builds one device record from a JSON object and exposes each value through a getter and setter.
 * The constructor reads every scalar key with org.json's opt methods, so a missing key yields an
 * empty string, or 0 for state, and never throws. The two array keys are copied into String arrays
 * only when present as arrays, and metadata is never read from the JSON, so those three fields can
 * stay null. Setters can change any value after construction.
 */
package com.velveza.library.login.wol;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemWOW {
    String lan;
    String power;
    String plan;
    String expired;
    String wan;
    String upToDate;
    int state;
    String version;
    String pk;
    String display;
    String wow_alive;
    String wow_pattern;
    /**
     * Stays null unless the JSON has a services array or setServices is called.
     */
    String services[] = null;
    String capabilities[] = null;
    /**
     * The constructor never fills this field; only setMetadata gives it a value.
     */
    String metadata[] = null;

    /**
     * A missing string key leaves "" rather than null, so getters such as getLan return "" for
     * absent data, for example when "wan" is not in the object.
     */
    public ItemWOW(JSONObject object){
        setLan(object.optString("lan"));
        setPower(object.optString("power"));
        setPlan(object.optString("plan"));
        setExpired(object.optString("expired"));
        setWan(object.optString("wan"));
        setUpToDate(object.optString("up_to_date"));
        // optInt returns 0 when the key is missing or its value cannot be read as a number, so a
        // stored 0 cannot be told apart from an absent state.
        setState(object.optInt("state"));
        setVersion(object.optString("version"));
        setPk(object.optString("pk"));
        setDisplay(object.optString("display"));
        setWowAlive(object.optString("wow_alive"));
        setWowPattern(object.optString("wow_pattern"));

        // optJSONArray gives null when the key is missing or the value is not an array, and the
        // field then stays null. An empty JSON array gives a zero-length array, so callers of
        // getServices must handle both cases.
        JSONArray serv = object.optJSONArray("services");
        if( serv != null ){
            String tmp[] = new String[serv.length()];
            for( int i = 0 ; i < serv.length() ; i++ )
                tmp[i] = serv.optString(i);
            setServices(tmp);
        }

        // Follows the same rules as services: null when the key is missing or not an array, and
        // zero-length when the array is empty.
        JSONArray cap = object.optJSONArray("capabilities");
        if( cap != null ){
            String tmp[] = new String[cap.length()];
            for( int i = 0 ; i < cap.length() ; i++ )
                tmp[i] = cap.optString(i);
            setCapabilities(tmp);
        }
    }

    public void setWowAlive(String wow_alive) {
        this.wow_alive = wow_alive;
    }
    public void setWowPattern(String wow_pattern) {
        this.wow_pattern = wow_pattern;
    }

    public String getWowAlive() {
        return wow_alive;
    }
    public String getWowPattern() {
        return wow_pattern;
    }

    public String getLan() {
        return lan;
    }

    public void setLan(String lan) {
        this.lan = lan;
    }

    public String getPower() {
        return power;
    }

    public void setPower(String power) {
        this.power = power;
    }

    public String getPlan() {
        return plan;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller that changes an entry also changes
     * this item.
     */
    public String[] getServices() {
        return services;
    }

    public void setServices(String[] services) {
        this.services = services;
    }

    public String getExpired() {
        return expired;
    }

    public void setExpired(String expired) {
        this.expired = expired;
    }

    public String getWan() {
        return wan;
    }

    public void setWan(String wan) {
        this.wan = wan;
    }

    public String getUpToDate() {
        return upToDate;
    }

    public void setUpToDate(String upToDate) {
        this.upToDate = upToDate;
    }

    /**
     * Returns the stored array itself, so changes made by a caller are seen by every later reader.
     */
    public String[] getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(String[] capabilities) {
        this.capabilities = capabilities;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String[] getMetadata() {
        return metadata;
    }

    public void setMetadata(String[] metadata) {
        this.metadata = metadata;
    }
}
