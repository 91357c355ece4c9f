/*
 * Holds what the app keeps about one saved server and the login used for it: account details,
 * addresses and ports, the login route as a LOGINTYPE, the wow settings, and capability and
 * system-info flags. Nearly every value is a String with a plain getter and setter and no checks,
 * so flags and ports carry whatever text they were given. Only setLoginType(String) converts its
 * input; every other setter stores the value as passed. Being Serializable, a whole instance can
 * be written to and read from an object stream in one piece.
 */
package com.velveza.library.login;

import java.io.Serializable;

public class Server implements Serializable {
    
    /**
     * Fixed so that serialized instances still load after compatible field changes. Changing this
     * value makes earlier serialized data fail to load.
     */
    private static final long serialVersionUID = 2754847630503747518L;
    
    /**
     * Null until set, like every String field here without an initializer. autoLogin starts false.
     */
    private String name, account, password;
    private boolean autoLogin;
    /**
     * Public and also reached through getMacAddr and setMacAddr, so both paths change the same
     * field. It starts as "" rather than null.
     */
    public String macAddr = "";
    private String passport;
    
    private String show;
    /**
     * Held as text and never parsed here, so forceSSL and nonbreakport hold whatever strings the
     * caller stored.
     */
    private String serverName,descri,wanIp,mac,cloudId,ddns,forceSSL,nonbreakport;
    /**
     * The bracket comments name what each element holds. Both arrays are public and are stored and
     * returned by reference, so a change to an array taken from a getter is seen by this Server.
     */
    public String[/* macAddr */] macArray;
    public String[/* wanIp */] ipArray;
    //wow
    private String wow_enable;
    private String wow_username;
    private String wow_pwd;
    /**
     * Stored by reference like macArray: setWowDeviceId keeps the caller's own array.
     */
    private String[/* Device_ID */] wow_device_id;
    //end wow
    private String port;
    private String portHttp;
    private String portHttps;
    /**
     * Starts as "0" instead of null, so getNotifySwitch returns "0" for a server whose switch was
     * never set.
     */
    public String notifySwitch = "0";
    
    /**
     * setLoginType(String) can produce only CLOUD, HOSTIP or AUTO. DDNS and AAE are reached only
     * through setLoginType(LOGINTYPE) or a direct write to loginType_2.
     */
    public enum LOGINTYPE {
        CLOUD, HOSTIP, DDNS, AUTO, AAE
    }

    /**
     * Public and null on a fresh object, so getLoginType returns null until a setter or a direct
     * write fills it.
     */
    public LOGINTYPE loginType_2;

    //user & admin
    private String mIsadministrators;
    /**
     * Like mIsadministrators, these flags are Strings, so callers compare text. A missing value is
     * null, not false.
     */
    private String mIsAdminGroup;
    private String mOsbit;
    private String mCanhotplug;
    private String mCansuspend;
    private String mHaslaststate;
    private String mHaslcm;
    private String mHasmyarchive;
    private String mHasotbakup;
    //system info
    private String mModel;
    private String mSerial;
    private String mVersion;
    private String mPlatform;
    private String mLanport;
    private String mSataport;
    private String mSatabay;
    private String mIsfromlocal;
    private String mIslocal;
    private String mChassis;

    public String[] getWowDeviceId() {
        return wow_device_id;
    }

    public void setWowDeviceId(String[] wow_device_id) {
        this.wow_device_id = wow_device_id;
    }

    public String getPassport() {
        return passport;
    }

    public void setPassport(String passport) {
        this.passport = passport;
    }

    public String getPortHttp() {
        return portHttp;
    }

    public void setPortHttp(String portHttp) {
        this.portHttp = portHttp;
    }

    public String getPortHttps() {
        return portHttps;
    }

    public void setPortHttps(String portHttps) {
        this.portHttps = portHttps;
    }
    
    public String getWowEnable() {
        return wow_enable;
    }

    public void setWowEnable(String wow_enable) {
        this.wow_enable = wow_enable;
    }        

    public String getWowUsername() {
        return wow_username;
    }

    public void setWowUsername(String wow_username) {
        this.wow_username = wow_username;
    }        

    public String getWowPwd() {
        return wow_pwd;
    }

    public void setWowPwd(String wow_pwd) {
        this.wow_pwd = wow_pwd;
    }        
    
    public String getNonbreakport() {
		return nonbreakport;
	}

	public void setNonbreakport(String nonbreakport) {
		this.nonbreakport = nonbreakport;
	}

	public String getForceSSL() {
        return forceSSL;
    }

    public void setForceSSL(String forceSSL) {
        this.forceSSL = forceSSL;
    }    
    
    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getDDNS() {
        return ddns;
    }

    public void setDDNS(String ddns) {
        this.ddns = ddns;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getNotifySwitch() {
        return notifySwitch;
    }

    public void setNotifySwitch(String notifySwitch) {
        this.notifySwitch = notifySwitch;
    }

    public String getWanIp() {
        return wanIp;
    }

    public void setWanIp(String wanIp) {
        this.wanIp = wanIp;
    }


    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getDescri() {
        return descri;
    }

    public void setDescri(String descri) {
        this.descri = descri;
    }
    public String[] getMacArray() {
        return macArray;
    }

    public void setMacArray(String[] macArray) {
        this.macArray = macArray;
    }

    public String[] getIpArray() {
        return ipArray;
    }

    public void setIpArray(String[] ipArray) {
        this.ipArray = ipArray;
    }
    
    public String getMacAddr() {
        return macAddr;
    }

    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }
    
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }    
    
    public boolean isAutoLogin() {
        return autoLogin;
    }

    /**
     * Sets autoLogin despite the lower-case parameter name. A Server from the default constructor
     * is not auto-login.
     */
    public void setAutoLogin(boolean autologin) {
        this.autoLogin = autologin;
    }

    public LOGINTYPE getLoginType(){
        return loginType_2;
    }

    public void setLoginType(LOGINTYPE type) {
        this.loginType_2 = type;
    }
    
    /**
     * Compares, ignoring case, against the names of BundleKey.loginType.CLOUD and HOST, and maps
     * HOST to HOSTIP. Every other string, "" included, becomes AUTO. A null type throws
     * NullPointerException, because equalsIgnoreCase is called on it.
     */
    public void setLoginType(String type) {
        if(type.equalsIgnoreCase(BundleKey.loginType.CLOUD.name())) {
            this.loginType_2 = LOGINTYPE.CLOUD;
        }else if(type.equalsIgnoreCase(BundleKey.loginType.HOST.name())) {
            this.loginType_2 = LOGINTYPE.HOSTIP;
        }else {
            this.loginType_2 = LOGINTYPE.AUTO;
        }
    }

    public String getShow() {
        return this.show;
    }
    public void setShow(String show) {
        this.show = show;
    }

    public String getIsadministrators() {
        return mIsadministrators;
    }
    public void setIsadministrators(String isAdministrator) {
        this.mIsadministrators = isAdministrator;
    }
    public String getIsAdminGroup() {
        return mIsAdminGroup;
    }
    public void setIsAdminGroup(String isAdminGroup) {
        this.mIsAdminGroup = isAdminGroup;
    }
    public String getOsbit() {
        return mOsbit;
    }
    public void setOsbit(String osbit) {
        this.mOsbit = osbit;
    }
    public String getChassis() {
        return mChassis;
    }
    public void setChassis(String chassis) {
        this.mChassis = chassis;
    }
    public String getHaslcm() {
        return mHaslcm;
    }
    public void setHaslcm(String hasLcm) {
        this.mHaslcm = hasLcm;
    }
    public String getHasotbakup() {
        return mHasotbakup;
    }
    public void setHasotbakup(String hasOtBakup) {
        this.mHasotbakup = hasOtBakup;
    }
    public String getModel() {
        return mModel;
    }
    public void setModel(String model) {
        this.mModel = model;
    }
    public String getSerial() {
        return mSerial;
    }
    public void setSerial(String serial) {
        this.mSerial = serial;
    }
    public String getPlatform() {
        return mPlatform;
    }
    public void setPlatform(String platform) {
        this.mPlatform = platform;
    }
    public String getLanport() {
        return mLanport;
    }
    public void setLanport(String lanport) {
        this.mLanport = lanport;
    }
    public String getSataport() {
        return mSataport;
    }
    public void setSataport(String mSataport) {
        this.mSataport = mSataport;
    }
    public String getSatabay() {
        return mSatabay;
    }
    public void setSatabay(String mSatabay) {
        this.mSatabay = mSatabay;
    }
    public String getIsfromlocal(){
        return mIsfromlocal;
    }
    public void setIsfromlocal(String mIsfromlocal){
        this.mIsfromlocal = mIsfromlocal;
    }
    public String getIslocal(){
        return mIslocal;
    }
    public void setIslocal(String mIslocal){
        this.mIslocal = mIslocal;
    }
    public String getCanhotplug() {
        return mCanhotplug;
    }
    public void setCanhotplug(String canhotplug) {
        this.mCanhotplug = canhotplug;
    }
    public String getCansuspend() {
        return mCansuspend;
    }
    public void setCansuspend(String cansuspend) {
        this.mCansuspend = cansuspend;
    }        
    public String getHaslaststate() {
        return mHaslaststate;
    }
    public void setHaslaststate(String haslaststate) {
        this.mHaslaststate = haslaststate;
    }
    public String getHasmyarchive() {
        return mHasmyarchive;
    }
    public void setHasmyarchive(String hasMyArchive) {
        this.mHasmyarchive = hasMyArchive;
    }
    public String getVersion() {
        return mVersion;
    }
    public void setVersion(String version) {
        this.mVersion = version;
    }        
}
