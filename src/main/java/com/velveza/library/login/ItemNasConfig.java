/*
 * Carries the system fields of a box, as plain strings, from a sign-in to the database row.
 * LoginTool.applySession fills one from the sign-in's config values, and saveServerListDB copies
 * each field it reads into a column of the row. No field is parsed or checked here: flags and
 * numbers stay text exactly as the box sent them.
 */
package com.velveza.library.login;

/**
 * System fields of a box (the "config" part of its sign-in answer), saved with a server row.
 */
public class ItemNasConfig {

    /**
     * Every field starts null; a field never set is written as a null column value, which on an
     * update overwrites the stored one.
     */
    private String config_account, config_hostid, config_isadministrators, config_isAdminGroup;
    private String config_osbit, config_chassis, config_haslcm, config_hasotbakup, config_model;
    private String config_serial, config_platform, config_lanport, config_sataport, config_satabay;
    private String config_isfromlocal, config_islocal, config_canhotplug, config_cansuspend;
    private String config_haslaststate, config_hasmyarchive, config_version, config_wow;
    /**
     * The two ports are set by applySession from the Server's ports, which come from config's
     * port_http and port_https or else keep the stored values.
     */
    private String config_port_http, config_port_https;

    /**
     * account and hostid only have setters here; the row writer takes the account and the host id
     * from its own parameters instead.
     */
    public void setConfig_account(String v) { config_account = v; }
    public void setConfig_hostid(String v) { config_hostid = v; }
    public String getConfig_isadministrators() { return config_isadministrators; }
    public void setConfig_isadministrators(String v) { config_isadministrators = v; }
    /**
     * Holds "1" or "0" when the sign-in's config lacks isAdminGroup and the top-level flag was
     * used instead.
     */
    public String getConfig_isAdminGroup() { return config_isAdminGroup; }
    public void setConfig_isAdminGroup(String v) { config_isAdminGroup = v; }
    public String getConfig_osbit() { return config_osbit; }
    public void setConfig_osbit(String v) { config_osbit = v; }
    public String getConfig_chassis() { return config_chassis; }
    public void setConfig_chassis(String v) { config_chassis = v; }
    public String getConfig_haslcm() { return config_haslcm; }
    public void setConfig_haslcm(String v) { config_haslcm = v; }
    public String getConfig_hasotbakup() { return config_hasotbakup; }
    public void setConfig_hasotbakup(String v) { config_hasotbakup = v; }
    public String getConfig_model() { return config_model; }
    public void setConfig_model(String v) { config_model = v; }
    public String getConfig_serial() { return config_serial; }
    public void setConfig_serial(String v) { config_serial = v; }
    public String getConfig_platform() { return config_platform; }
    public void setConfig_platform(String v) { config_platform = v; }
    public String getConfig_lanport() { return config_lanport; }
    public void setConfig_lanport(String v) { config_lanport = v; }
    public String getConfig_sataport() { return config_sataport; }
    public void setConfig_sataport(String v) { config_sataport = v; }
    public String getConfig_satabay() { return config_satabay; }
    public void setConfig_satabay(String v) { config_satabay = v; }
    public String getConfig_isfromlocal() { return config_isfromlocal; }
    public void setConfig_isfromlocal(String v) { config_isfromlocal = v; }
    public String getConfig_islocal() { return config_islocal; }
    public void setConfig_islocal(String v) { config_islocal = v; }
    public String getConfig_canhotplug() { return config_canhotplug; }
    public void setConfig_canhotplug(String v) { config_canhotplug = v; }
    public String getConfig_cansuspend() { return config_cansuspend; }
    public void setConfig_cansuspend(String v) { config_cansuspend = v; }
    public String getConfig_haslaststate() { return config_haslaststate; }
    public void setConfig_haslaststate(String v) { config_haslaststate = v; }
    public String getConfig_hasmyarchive() { return config_hasmyarchive; }
    public void setConfig_hasmyarchive(String v) { config_hasmyarchive = v; }
    public String getConfig_version() { return config_version; }
    public void setConfig_version(String v) { config_version = v; }
    /**
     * Holds "true" or "false", the form applySession turns the box's wow value into.
     */
    public String getConfig_wow() { return config_wow; }
    public void setConfig_wow(String v) { config_wow = v; }
    public String getConfig_port_http() { return config_port_http; }
    public void setConfig_port_http(String v) { config_port_http = v; }
    public String getConfig_port_https() { return config_port_https; }
    public void setConfig_port_https(String v) { config_port_https = v; }
}
