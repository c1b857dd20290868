/*
 * Answers one install check by passing a fixed package name to AppMarketUtils.isAvilible.
 */
package com.dorletec.mysql;

import android.content.Context;

public class CheckApkExist {

    // 支付宝是否已安装
    public static boolean checkAliPayInstalled(Context context) {
        return AppMarketUtils.isAvilible(context, "com.eg.android.AlipayGphone");
    }
}
