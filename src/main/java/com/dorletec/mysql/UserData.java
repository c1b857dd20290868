/*
 * Reads and writes string and int values by key in the app's private SharedPreferences file named
 * "data". Each method reopens that file by name, so every UserData instance sees the same stored
 * values.
 */
package com.dorletec.mysql;

import android.content.Context;
import android.content.SharedPreferences;

public class UserData {

    private Context context;

    public UserData(Context context) {
        this.context = context;
    }

    public void saveDate(String name, String value)
    {
        SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();

        editor.putString(name,value);
        // commit writes to disk before it returns; its boolean success result is ignored.
        editor.commit();
    }

    public String getDate(String name,String defvalue)
    {
        SharedPreferences preferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);

        String date = preferences.getString(name, defvalue);
        return date;
    }

    public String getAD(String name )
    {
        SharedPreferences preferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);

        // Unlike getDate, a missing key yields "1" here.
        String date = preferences.getString(name, "1");
        return date;
    }


    public void saveInt(String name, int value)
    {
        SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();

        editor.putInt(name,value);
        editor.commit();
    }

    /**
     * SharedPreferences throws ClassCastException when a key stored as a string is read as an int,
     * so each key must always be saved with one type.
     */
    public int getInt(String name, int defvalue)
    {
        SharedPreferences preferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);

        int tmp = preferences.getInt(name, defvalue);
        return tmp;
    }

}
