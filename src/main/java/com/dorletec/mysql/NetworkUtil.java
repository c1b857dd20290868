package com.dorletec.mysql;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class NetworkUtil {

    /**
     * GETs url off the main thread and sends handler a Message of what with the body under "result".
     */
    public static void sendWxAPI(final Handler handler, final String url, final int what) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = HttpToolkit.getResult(url);
                Message msg = Message.obtain();
                msg.what = what;
                Bundle data = new Bundle();
                data.putString("result", result);
                msg.setData(data);
                handler.sendMessage(msg);
            }
        }).start();
    }
}
