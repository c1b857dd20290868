/*
 * Runs app-wide setup at process start: it registers with the WeChat SDK and keeps that handle in
 * a static field, initialises Realm, pre-initialises Umeng analytics and fully initialises it only
 * when the stored "ischecked" flag is "1".
 */
package com.dorletec.mysql;

import android.app.Application;
import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.commonsdk.UMConfigure;

import io.realm.Realm;

public class AppApplication extends Application {

    private String ip;

    /**
     * Returns null until onCreate has run registToWX.
     */
    public static IWXAPI getIWXAPI() {
        return mWxApi;
    }

    private static IWXAPI mWxApi;

    @Override
    public void onCreate() {
        super.onCreate();
        try {

            registToWX();
            Realm.init(getApplicationContext());

            UMConfigure.setLogEnabled(true);
            UMConfigure.preInit(getApplicationContext(), "YOUR_UMENG_APPKEY", "huawei");

            UserData userData = new UserData(this);
            String ischecked = userData.getDate("ischecked", "0");
            // The flag defaults to "0", so full analytics init is skipped until it is stored as
            // "1".
            if (ischecked.equals("1")) {
                UMConfigure.init(this, "YOUR_UMENG_APPKEY", "huawei", UMConfigure.DEVICE_TYPE_PHONE, "");
            }
        } catch (Exception e) {

            // Any failure is only logged, and the remaining steps in the try block are skipped.
            System.out.println("3eee=" + e.toString());
            e.printStackTrace();

        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }



    private void registToWX() {

        //微信开放平台
        mWxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        //注册到微信
        mWxApi.registerApp("YOUR_WECHAT_APP_ID");
    }


}
