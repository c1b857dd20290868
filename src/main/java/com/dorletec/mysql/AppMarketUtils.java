package com.dorletec.mysql;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class AppMarketUtils {

    /**
     * Store package names matched by launchAppDetail, each paired with an activity class name.
     */
    public static final String PACKAGE_HUAWEI_MARKET = "com.huawei.appmarket";
    public static final String HUAWEI_MARKET_PAGE = "com.huawei.appmarket.service.externalapi.view.ThirdApiActivity";

    public static final String PACKAGE_OPPO_MARKET = "com.oppo.market";
    public static final String OPPO_MARKET_PAGE = "a.a.a.aoz";

    public static final String PACKAGE_VIVO_MARKET = "com.bbk.appstore";
    public static final String VIVO_MARKET_PAGE = "com.bbk.appstore.ui.AppStoreTabActivity";

    public static final String PACKAGE_MEIZU_MARKET = "com.meizu.mstore";
    public static final String MEIZU_MARKET_PAGE = "com.meizu.flyme.appcenter.activitys.AppMainActivity";

    public static final String PACKAGE_MI_MARKET = "com.xiaomi.market";
    public static final String MI_MARKET_PAGE = "com.xiaomi.market.ui.AppDetailActivity";

    public static void launchAppDetail(Context mContext, String packageName) {
        // 获取手机厂商
        String manufacturer = Build.MANUFACTURER;
        System.out.println("手机厂商="+manufacturer);
        String pkgName="";
        // Upper-casing lets any letter case of the five listed maker names match; any other maker
        // leaves pkgName empty.
        switch (manufacturer.toUpperCase()) {
            case "XIAOMI":
                pkgName = PACKAGE_MI_MARKET;
                break;
            case "HUAWEI":
                pkgName = PACKAGE_HUAWEI_MARKET;
                break;
            case "OPPO":
                pkgName = PACKAGE_OPPO_MARKET;
                break;
            case "VIVO":
                pkgName = PACKAGE_VIVO_MARKET;
                break;
            case "MEIZU":
                pkgName = PACKAGE_MEIZU_MARKET;
                break;
            default:
                break;
        }

        // An empty pkgName is not an installed package name, so unknown makers also take this
        // unpinned branch.
        if(!isAvilible(mContext,pkgName)){
            try {
                // An empty target package returns silently before any intent is built.
                if(TextUtils.isEmpty(packageName)){
                    return;
                }
                Uri uri = Uri.parse("market://details?id=" + packageName);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                // NEW_TASK lets this start from a non-activity context such as the application.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } catch (Exception anfe) {
                anfe.printStackTrace();
                Toast.makeText(mContext, "您的手机未安装手机相应的应用商店", Toast.LENGTH_LONG).show();

            }
        }else{
            try {
                if(TextUtils.isEmpty(packageName)){
                    return;
                }
                Uri uri = Uri.parse("market://details?id=" + packageName);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Pinning the intent to the maker's store opens the page there instead of letting
                // the system choose among market handlers.
                if (!TextUtils.isEmpty(pkgName)) {
                    intent.setPackage(pkgName);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } catch (Exception anfe) {
                anfe.printStackTrace();
                Toast.makeText(mContext, "您的手机未安装手机相应的应用商店", Toast.LENGTH_LONG).show();

            }
        }

    }

    /**
     * 判断是否安装目标应用
     *
     * @param mContext
     * @param packageName 目标应用安装后的包名
     * @return 是否已安装目标应用
     */
    public static boolean isAvilible(Context mContext, String packageName) {
        // 获取packagemanager
        final PackageManager packageManager = mContext.getPackageManager();
        // 获取所有已安装程序的包信息
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        // 用于存储所有已安装程序的包名
        List<String> packageNames = new ArrayList<String>();
        // 从pinfo中将包名字逐一取出，压入pName list中
        if (packageInfos != null) {
            // Copies every installed package name and then does a linear contains, so cost grows
            // with the number of installed apps; a null list yields false.
            for (int i = 0; i < packageInfos.size(); i++) {
                String packName = packageInfos.get(i).packageName;
                packageNames.add(packName);
            }
        }
        // 判断packageNames中是否有目标程序的包名，有TRUE，没有FALSE
        return packageNames.contains(packageName);
    }
}
