/*
 * Wraps launch extras from two sources: eight host-login strings sent by another app, and one host
 * id sent by a push notification. The constructor reads the app fields and decrypts account and
 * password with Des3, but only when all eight are present. It then reads the push field.
 * getBundleForLogin copies each complete set into a fresh Bundle under the same keys.
 */
package com.velveza.aisecure;

import android.os.Bundle;

import as.arc.tools.des3.Des3;

public class BundleObject {

    /**
     * Every field stays null until the constructor fills it from the incoming Bundle, and a
     * missing key leaves its field null.
     */
    private String mHost = null;
    private String mAccount = null;
    private String mPassword = null;
    private String mPort = null;
    private String mIsCloudId = null;
    private String mCloudId = null;
    private String mMacAddr = null;
    private String mHttps = null;
    private String mPushMacAddr = null;

    /**
     * Order matters: decoding checks that the fields just read are complete, so it must come after
     * setBundleFromApp.
     */
    public BundleObject(Bundle bundle) {
        setBundleFromApp(bundle);
        decodeDataFromApp();
        setBundleFromPush(bundle);
    }


    /**
     * desc : Decrypt string by 3des.
     */
    private static String DECODE_PW(String data) {
        // A key is created before each decode call. If decoding throws, the input string is
        // returned unchanged, so a failed decrypt yields the still-encoded text rather than null.
        Des3.createSecretKey();
        try {
            data = Des3.decode(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }


    /**
     * desc : Decode data from app that has been encoded.
     */
    private void decodeDataFromApp()
    {
        // When any of the eight fields is missing, account and password keep their raw, undecoded
        // values.
        if( isBundleFromAppValid() ) {
            mAccount = DECODE_PW(mAccount);
            mPassword = DECODE_PW(mPassword);
        }
    }


    /**
     * desc : Check if data from intent is valid.
     */
    public boolean isBundleFromAppValid()
    {
        return mHost != null
                && mAccount != null
                && mPassword != null
                && mPort != null
                && mIsCloudId != null
                && mCloudId   != null
                && mMacAddr != null
                && mHttps != null;
    }


    /**
     * desc : Check if data from intent is valid.
     */
    public boolean isBundleFromPushVailid()
    {
        return mPushMacAddr != null;
    }


    /**
     * desc : This object merges all the data.
     */
    public Bundle getBundleForLogin()
    {
        // The push and app sets are independent: if both are valid the bundle holds all nine keys,
        // and if neither is, it comes back empty.
        Bundle bundle = new Bundle();

        // If the intent is from the push notification.
        if( isBundleFromPushVailid() ) {
            getBundleFromPush(bundle);
        }


        if( isBundleFromAppValid() ) {
            getBundleFromApp(bundle);
        }

        return bundle;
    }


    /**
     * desc : This method copies the related data to the bundle.
     */
    private Bundle getBundleFromPush(Bundle bundle)
    {
        bundle.putString("HOSTID", mPushMacAddr);
        return bundle;
    }

    private Bundle getBundleFromApp(Bundle bundle)
    {
        bundle.putString("Apk_Host", mHost);
        bundle.putString("Apk_Account", mAccount);
        bundle.putString("Apk_Password", mPassword);
        bundle.putString("Apk_Port", mPort);
        bundle.putString("Apk_Is_CloudId", mIsCloudId);
        bundle.putString("Apk_CloudId", mCloudId);
        bundle.putString("Apk_Mac", mMacAddr);
        bundle.putString("Apk_SSL", mHttps);

        return bundle;
    }

    /**
     * desc : This method extract the related data from intent.
     */
    private void setBundleFromApp(Bundle bundle)
    {
        mHost       = bundle.getString("Apk_Host");
        mAccount    = bundle.getString("Apk_Account");
        mPassword   = bundle.getString("Apk_Password");
        mPort       = bundle.getString("Apk_Port");
        mIsCloudId  = bundle.getString("Apk_Is_CloudId");
        mCloudId    = bundle.getString("Apk_CloudId");
        mMacAddr    = bundle.getString("Apk_Mac");
        mHttps      = bundle.getString("Apk_SSL");
    }

    private void setBundleFromPush(Bundle bundle)
    {
        // HOSTID is the same key LaunchPageActivity tests to choose the push path.
        mPushMacAddr = bundle.getString("HOSTID");
    }

    public String getMacAddr() { return mMacAddr; }
    public String getIsCloudId() { return mIsCloudId; }
    public String getCloudId() { return mCloudId; }
    public String getHost() { return mHost; }
    public String getPushMacAddr() { return mPushMacAddr; }
    public String getAccount() { return mAccount; }
    public String getPassword() { return mPassword; }
    public String getPort() { return mPort; }
    public String getHttps() { return mHttps; }
}
