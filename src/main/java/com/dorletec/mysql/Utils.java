/*
 * Holds static helpers used across the app: a network check, MD5 hashing to lowercase hex, date
 * and relative-time text, message dialogs, a clipboard copy, the app version and an expiry check
 * against a date kept in UserData. The helpers keep no shared state between calls.
 */
package com.dorletec.mysql;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Utils {

    private Context context;

    public Utils(Context context) {
        this.context = context;
    }

    /**
     * Returns true whenever an active network exists and reports itself available. The roaming and
     * non-roaming branches, and the WIFI test inside each, all reach the same default case, so
     * neither network type nor roaming changes the answer.
     */
    public static boolean hasInternet(Activity act) {
        boolean flag = false;
        ConnectivityManager connectivitymanager = (ConnectivityManager) act
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivitymanager.getActiveNetworkInfo();
        if (activeNetworkInfo != null
                && activeNetworkInfo.isAvailable()) {
            if (activeNetworkInfo.isRoaming()) {
                switch (activeNetworkInfo.getTypeName()
                        .equals("WIFI") ? 0 : -1) {
                    default:
                        flag = true;
                        break;

                }

            } else {
                switch (activeNetworkInfo.getTypeName()
                        .equals("WIFI") ? 0 : -1) {
                    default:
                        flag = true;
                        break;
                }
            }
        } else {
            flag=false;
        }
        return flag;
    }


    /**
     * Hashes the two strings joined in order, so ("ab","c") and ("a","bc") produce the same
     * result.
     */
    public static String Md5kan92(String a,String b){
        String result = calculateMd5(a+b).toLowerCase();
        return result;
    }
    public static String calculateMd5(String content) {
        // Null or empty input returns an empty string rather than the hash of zero bytes.
        if (content == null || content.length() == 0)
            return "";
        // getBytes uses the platform default charset, so non-ASCII text is hashed as that
        // encoding's bytes.
        return getMD5OfBytes(content.getBytes());
    }

    public static String getMD5OfBytes(byte[] resource){
        StringBuilder sb = new StringBuilder();
        try {
            MessageDigest messagedigest = MessageDigest.getInstance("MD5");

            byte digest[] = messagedigest.digest(resource);
            for (int offset = 0; offset < digest.length; offset++) {
                // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1, so
                // each byte becomes two lowercase digits: 0x0A becomes 0x10A, then "10a", then
                // "0a".
                String temp = Integer.toString((digest[offset] & 0xFF)
                        + 0x100, 16).substring(1);
                sb.append(temp);
            }

        } catch (Exception e) {
            // If MD5 is unavailable, the exception is only printed and an empty string is
            // returned.
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Builds "year-month-day hour:minute" from the current time. Every branch appends the same
     * fields without zero padding, so month 3, day 5, hour 9 and minute 7 give "-3-5 9:7" after
     * the year.
     */
    public static String getDate()
    {
        Calendar ca = Calendar.getInstance();//得到一个Calendar的实例
        int year = ca.get(Calendar.YEAR); //获取年份
        int month=ca.get(Calendar.MONTH)+1;//获取月份（MONTH从0开始）
        int day=ca.get(Calendar.DATE);//获取日
        int hour=ca.get(Calendar.HOUR_OF_DAY);//小时
        int minute=ca.get(Calendar.MINUTE);//分钟
        StringBuffer sb =new StringBuffer();
        if(month<10)
        {
            sb.append(year+"");
            sb.append("-");
            sb.append(month+"");
            sb.append("-");

            if(day<10)
            {
                sb.append(day+"");
                sb.append(" ");
                sb.append(hour+"");
                sb.append(":");
                if(minute<10)
                {
                    sb.append(minute+"");
                }else
                {
                    sb.append(minute+"");
                }
            }else
            {

                sb.append(day+"");
                sb.append(" ");
                sb.append(hour+"");
                sb.append(":");
                sb.append(minute+"");
            }



        }else
        {
            sb.append(year+"");
            sb.append("-");
            sb.append(month+"");
            sb.append("-");
            sb.append(day+"");
            sb.append(" ");
            sb.append(hour+"");
            sb.append(":");
            if(minute<10)
            {
                sb.append(minute+"");
            }else
            {
                sb.append(minute+"");
            }



        }
        return sb.toString();
    }

    /**
     * Being cancelable, the dialog closes either on the button or on a tap outside it.
     */
    public static void showMessageDialog(Context mContext, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(msg)
                .setCancelable(true)
                .setPositiveButton("确认",
                        (dialog, id) -> dialog.cancel());

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void showResponseDialog(Context mContext, String msg) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_response, null);
        TextView tv = view.findViewById(R.id.tv_response);
        // The text is styled by formatResponse before it is shown.
        tv.setText(formatResponse(msg));

        new AlertDialog.Builder(mContext)
                .setView(view)
                .setTitle("ChatGPT Response")
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    private static CharSequence formatResponse(String value) {
        // Only two markdown forms are converted: text between double asterisks becomes bold and
        // text between double underscores becomes italic. The lazy match makes "**a** and **b**"
        // two bold runs rather than one. Any other HTML in the value is also interpreted by
        // Html.fromHtml.
        String valueHtml = value.replaceAll("\\*\\*(.+?)\\*\\*", "<b>$1</b>").replaceAll("__(.+?)__", "<i>$1</i>");
        // The fromHtml overload that takes a flag exists only from Android 7.0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(valueHtml, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(valueHtml);
        }
    }


    /**
     * Compares the timestamp with now field by field. A different year gives the full date, and a
     * different month or week of the month gives month-day. Within the same week, the day of week
     * decides between today, yesterday, the day before or month-day.
     */
    public static String formatFriendly(long timestamp)
    {
        String result = "";
        SimpleDateFormat format = null;
        Calendar todayCalendar = Calendar.getInstance();
        todayCalendar.setTime(new Date());

        int yearNow = todayCalendar.get(Calendar.YEAR);
        int monthNow = todayCalendar.get(Calendar.MONTH);
        // Week of month and day of week are compared rather than day of month, so "yesterday" and
        // "the day before" are recognised only when both days fall in the same week of the month.
        int weekNow = todayCalendar.get(Calendar.WEEK_OF_MONTH);
        int dayNow = todayCalendar.get(Calendar.DAY_OF_WEEK);
        int hourNow = todayCalendar.get(Calendar.HOUR_OF_DAY);
        int minuteNow = todayCalendar.get(Calendar.MINUTE);

        Date otherDay = new Date(timestamp);
        Calendar otherCalendar = Calendar.getInstance();
        otherCalendar.setTime(otherDay);

        int yearOther = otherCalendar.get(Calendar.YEAR);
        int monthOther = otherCalendar.get(Calendar.MONTH);
        int weekOfMonthOther = otherCalendar.get(Calendar.WEEK_OF_MONTH);
        int dayOther = otherCalendar.get(Calendar.DAY_OF_WEEK);
        int hourOther = otherCalendar.get(Calendar.HOUR_OF_DAY);
        int minuteOther = otherCalendar.get(Calendar.MINUTE);

        if (yearOther != yearNow) {//不是同一年
            format = new SimpleDateFormat("yyyy-MM-dd");
            result = format.format(otherDay);
        } else if (monthOther != monthNow) {//不是同一月
            format = new SimpleDateFormat("MM-dd");
            result = format.format(otherDay);
        } else if (weekOfMonthOther != weekNow) {//不是同一周
            format = new SimpleDateFormat("MM-dd");
            result = format.format(otherDay);
        } else if (dayOther == dayNow) {//同一天
            // For today, the hour difference decides: 14:10 against now 15:40 gives 1 and "1小时前".
            // A difference of 0 falls through to minutes, so 15:25 against 15:40 gives "15分钟前",
            // and less than one minute gives "刚刚".
            int hour = hourNow - hourOther;
            if (hour == 0) {
                int minute = minuteNow - minuteOther;
                if(minute<1){
                    result = "刚刚";
                }else{
                    result = minute+"分钟前";
                }
            } else if(hour>=1 && hour<=12){
                result = hour+"小时前";
            }else{
                // Reached when the hour difference is above 12 or negative, as with a timestamp
                // later than now; the clock time is shown instead.
                format = new SimpleDateFormat("今天 HH:mm");
                result = format.format(otherDay);
            }
        } else if (dayOther + 1 == dayNow) {//前一天
            String pattern = "HH:mm";
            result ="昨天"+ format(otherDay, pattern);
        } else if (dayOther + 2 == dayNow) {//前两天
            String pattern = "HH:mm";
            result ="前天"+ format(otherDay, pattern);
        } else {//更早时间
            format = new SimpleDateFormat("MM-dd");
            result = format.format(otherDay);
        }
        return result;
    }

    /**
     * Builds a new SimpleDateFormat on each call, using the device's default locale and time zone.
     */
    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }


    public static void SaveToClip(Context mContext, String msg)
    {
        ClipboardManager clipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is null; only the text is stored.
        ClipData clipData = ClipData.newPlainText(null, msg);
        clipboardManager.setPrimaryClip(clipData);
    }

    public static String getAppVersion(Context context)
    {
        // Returned when the package lookup fails.
        String mVersion = "21.10.26";
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
            mVersion = info.versionName;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return mVersion;
    }

    /**
     * True only when the "expire" value stored through UserData parses as "yyyy-MM-dd HH:mm:ss"
     * and lies after the current time; a missing or unparsable value makes parse throw, which also
     * returns false.
     */
    public static boolean isNotExpired(Context context)
    {
        String expire = new UserData(context).getDate("expire","");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date currentDate = new Date();
            Date expireDate = formatter.parse(expire);
            if (currentDate.before(expireDate)) return true;
            else return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
