/*
 * Backs a list of boss respawn entries, each row showing map, boss, interval, next refresh time
 * and a live countdown. getView builds a fresh row, resolves the entry's refresh time using
 * timerItemsSave and starts a CountDownTimer kept in countDownCounters by position. The row menu
 * edits, deletes or starts an entry, gated on login and expiry flags from UserData; changes are
 * saved through RealmHelper and announced with a local REFRESHBOSSLIST broadcast. Ticks and finish
 * send local "smart", "playmusic" or "vibrate" broadcasts as alerts.
 */
package com.dorletec.mysql;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class BossAdapter extends BaseAdapter {

    private List<Collection> data;
    /**
     * Entries started from the menu, matched by id; getView copies a still-future refresh time
     * from here into the row's entry and drops past ones.
     */
    private List<Collection> timerItemsSave;
    private LayoutInflater inflater;
    private Context context;
    private WifiDialog mDialog;
    MediaPlayer player;
    private final String appKey = "YOUR_APP_KEY";
    private final String secretKey = "YOUR_SECRET_KEY";
    /**
     * Running timers keyed by list position, so a rebuilt row replaces its position's timer.
     */
    private SparseArray<CountDownTimer> countDownCounters;
    /**
     * Seconds-left value at which onTick fires the advance warning: 60, 180 or 300 from the stored
     * "minute" setting, unchanged for any other value.
     */
    int mSeconds = 60;

    public BossAdapter(List<Collection> data, Context context) {
        timerItemsSave = new ArrayList<>();

        this.data = data;
        this.context = context;
        countDownCounters = new SparseArray<>();
    }

    /**
     * Timers are cancelled before redraw so no countdown keeps writing into a row built for the
     * old list; getView starts new ones for entries still in the future.
     */
    public void refresh(List<Collection> data) {
        this.data = data;
        cancelAllTimers();
        notifyDataSetChanged();
    }

    /**
     * For example "3" gives mSeconds 180; an unknown value keeps the previous threshold.
     */
    public void refreshRemindTime() {
        String minutestr = new UserData(context).getDate("minute", "1");
        switch (minutestr) {
            case "1":
                mSeconds = 60;
                break;
            case "3":
                mSeconds = 180;
                break;
            case "5":
                mSeconds = 300;
                break;
            default:
                break;
        }
    }

    /**
     * 取消所有倒计时
     */
    public void cancelAllTimers() {
        if (countDownCounters == null) {
            return;
        }
        // Timers are cancelled but their entries stay in the map; getView cancels a position's
        // stored timer again before replacing it.
        for (int i = 0, length = countDownCounters.size(); i < length; i++) {
            CountDownTimer cdt = countDownCounters.get(countDownCounters.keyAt(i));
            if (cdt != null) {
                cdt.cancel();
            }
        }
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids change when the list changes.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        // Inflates a new row on every call; the timer key is the position, not the new row.
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View root = layoutInflater.inflate(R.layout.item_bosslist, viewGroup, false);
        final ViewHolder finalHolder = new ViewHolder(root);
        finalHolder.txtmap.setText(data.get(position).getMapName());

        System.out.println("getBosspostion===" + data.get(position).getBosspostion());
        // The position suffix appears only when set, e.g. boss "X" with position "A" shows "X(A)".
        if (!TextUtils.isEmpty(data.get(position).getBosspostion())) {
            finalHolder.txtboss.setText(data.get(position).getBossName() + "(" + data.get(position).getBosspostion() + ")");
        } else {
            finalHolder.txtboss.setText(data.get(position).getBossName());
        }


        finalHolder.refreshminiute.setText(data.get(position).getRefreshMinute() + "分钟");

        finalHolder.livetime.setText(data.get(position).getLiveTime());

        // Initial status text; a running timer below overwrites it with the remaining time on each
        // tick.
        finalHolder.leftminute.setText(data.get(position).getBossStatus());
        finalHolder.action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu is built on every click, but whether it is shown depends on the login
                // checks after the listener is set.
                PopupMenu popupMenu = new PopupMenu(context, view);
                //Inflating the Popup using xml file
                popupMenu.getMenuInflater().inflate(R.menu.electrical_tool_menu, popupMenu.getMenu());

                //registering popup with OnMenuItemClickListener
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {

                            case R.id.edit:
                                new EditBossDialog(context, data.get(position)).show();
                                break;
                            case R.id.editmode:
                                new ModeBossDialog(context, data.get(position)).show();
                                break;
                            case R.id.delete: {
                                //删除本条Entity
                                int iDtodelete = data.get(position).getId();
                                RealmHelper.getInstance().deleteCollection(iDtodelete);
                                Intent intent = new Intent();
                                intent.setAction("REFRESHBOSSLIST");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                break;
                            }
                            case R.id.start: {
                                // 当前时间加上刷新间隔作为下次刷新时间
                                int minute = data.get(position).getRefreshMinute();

                                // Thirty minutes gives now plus 1,800,000 ms; the int product
                                // minute * 60 * 1000 stays in range only up to 35,791 minutes.
                                long timemillions = System.currentTimeMillis() + minute * 60 * 1000;
                                data.get(position).setRefreshTime(timemillions);
                                // The live time is the clock time of that next refresh in 24-hour
                                // form, e.g. starting at 14:05 with 30 minutes shows 14:35.
                                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                                String CurtTime = sdf.format(timemillions);
                                data.get(position).setLiveTime(CurtTime);
                                RealmHelper.getInstance().updateCollection(data.get(position));
                                // The started entry is remembered once per id so later getView
                                // calls can reapply its refresh time.
                                boolean bExsit = false;
                                if (timerItemsSave != null && timerItemsSave.size() > 0) {

                                    for (int i = 0; i < timerItemsSave.size(); i++) {
                                        if (timerItemsSave.get(i).getId() == data.get(position).getId()) {
                                            bExsit = true;
                                        }
                                    }
                                }
                                if (!bExsit) {
                                    timerItemsSave.add(data.get(position));
                                }

                                // Re-reading the setting here makes a changed warning threshold
                                // apply from this start onward.
                                String minutestr = new UserData(context).getDate("minute", "1");
                                switch (minutestr) {
                                    case "1":
                                        mSeconds = 60;
                                        break;
                                    case "3":
                                        mSeconds = 180;
                                        break;
                                    case "5":
                                        mSeconds = 300;
                                        break;
                                    default:
                                        break;
                                }
                                // No timer starts here; one starts only when getView next builds
                                // this row and sees the future refresh time.
                                Intent intent = new Intent();
                                intent.setAction("REFRESHBOSSLIST");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                break;
                            }

                            default:
                                break;
                        }
                        return true;
                    }
                });

                // When "isneedlogin" is "1", the default, a logged-in user whose status is not
                // expired sees the menu, an expired one triggers a ZANZHU broadcast and a
                // logged-out one a WXLOGIN broadcast; any other value shows the menu directly.
                String partnerid = new UserData(context).getDate("isneedlogin", "1");
                if (partnerid.equals("1")) {
                    String isLogin = new UserData(context).getDate("isLogin", "0");
                    if (isLogin.equals("1")) {
                        if (Utils.isNotExpired(context)) {
                            popupMenu.show();
                        } else {
                            Intent intent = new Intent();
                            intent.setAction("ZANZHU");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    } else {
                        Intent intent = new Intent();
                        intent.setAction("WXLOGIN");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                } else {
                    popupMenu.show();
                }


            }
        });

        // A still-future saved time overrides the entry's own refresh time, and a saved time
        // already past is removed from timerItemsSave.
        if (timerItemsSave != null && timerItemsSave.size() > 0) {
            for (int i = 0; i < timerItemsSave.size(); i++) {
                if (timerItemsSave.get(i).getId() == data.get(position).getId()) {

                    if (timerItemsSave.get(i).getRefreshTime() - System.currentTimeMillis() > 0) {

                        data.get(position).setRefreshTime(timerItemsSave.get(i).getRefreshTime());
                    } else {
                        timerItemsSave.remove(timerItemsSave.get(i));
                    }

                }
            }
        }


        // Any timer already stored for this position is cancelled before a new one starts.
        final CountDownTimer timer = countDownCounters.get(position);
        if (timer != null) {
            timer.cancel();
        }
        // Remaining time in ms; zero or less, including a refresh time of 0, starts no timer and
        // leaves the status text set above.
        long millisUntilFinished = data.get(position).getRefreshTime() - System.currentTimeMillis();
        if (millisUntilFinished > 0) {
            // A 1000 ms interval gives about one tick per second, and the timer writes into this
            // row's views through finalHolder.
            CountDownTimer cdt = new CountDownTimer(millisUntilFinished, 1000) {
                @Override
                public void onTick(long l) {
                    // Whole seconds left, truncated, e.g. l = 59,800 gives 59.
                    int seconds = (int) (l / 1000);
                    String timeStr = SystemUtil.secToTime(seconds);
                    finalHolder.leftminute.setText(timeStr);
                    // The warning fires on the tick whose truncated seconds equal mSeconds, e.g.
                    // 180 when the setting is "3".
                    if (seconds == mSeconds) {
                        String typestr = new UserData(context).getDate("type", "music");
                        final String minutestr = new UserData(context).getDate("minute", "1");

                        switch (typestr) {
                            case "smart":
                                // The spoken text combines map and boss names with the configured
                                // minute count.
                                String speakText = data.get(position).getMapName() + "的" + data.get(position).getBossName() + "还有" + minutestr + "分钟刷新";
                                Intent intent = new Intent();
                                intent.putExtra("text", speakText);
                                intent.setAction("smart");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                break;
                            case "music":
                                // "1", "3" and "5" become the same number as the extra; any other
                                // value keeps 1.
                                int musicplay = 1;
                                if (minutestr.equals("1")) {
                                    musicplay = 1;
                                }
                                if (minutestr.equals("3")) {
                                    musicplay = 3;
                                }
                                if (minutestr.equals("5")) {
                                    musicplay = 5;
                                }

                                Intent intentplaymusic = new Intent();
                                intentplaymusic.putExtra("value", musicplay);
                                intentplaymusic.setAction("playmusic");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intentplaymusic);

                                break;
                            case "vibrate":

                                Intent intentvirbirate = new Intent();

                                intentvirbirate.setAction("vibrate");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intentvirbirate);

                                break;

                            default:
                                break;
                        }


                    }

                    // Under three minutes left the text turns orange-red, otherwise green.
                    if (seconds < 180) {
                        finalHolder.leftminute.setTextColor(Color.parseColor("#FF4B13"));
                    } else {
                        finalHolder.leftminute.setTextColor(Color.parseColor("#55ceac"));
                    }

                }

                @Override
                public void onFinish() {
                    System.out.println("countDownTimer Onfinish!!!!");

                    // The finish alert uses the same "type" setting as the warning, defaulting to
                    // "music".
                    String typestr = new UserData(context).getDate("type", "music");
                    switch (typestr) {
                        case "smart":
                            String speakText = data.get(position).getMapName() + "的" + data.get(position).getBossName() + "已经刷新";
                            Intent intent = new Intent();
                            intent.putExtra("text", speakText);
                            intent.setAction("smart");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                            break;
                        case "music":

                            // Value 0 sets the finish alert apart from the advance warnings, which
                            // send 1, 3 or 5.
                            int musicplay = 0;

                            Intent intentplaymusic = new Intent();
                            intentplaymusic.putExtra("value", musicplay);
                            intentplaymusic.setAction("playmusic");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intentplaymusic);


                            break;

                        case "vibrate":
                            Intent intentvirbirate = new Intent();

                            intentvirbirate.setAction("vibrate");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intentvirbirate);
                            break;

                        default:
                            break;
                    }


                    //判断是否在自动刷新
                    if (data.get(position).getRefreshmode() == 0) {
                        // Mode 0 resets the entry to a refreshed state with refresh time 0, so the
                        // next getView starts no timer; any other mode schedules the next cycle at
                        // once.
                        finalHolder.leftminute.setText("已刷新");
                        data.get(position).setRefreshTime(0);
                        data.get(position).setBossStatus("已刷新");
                        data.get(position).setLiveTime("00:00");
                        //数据库也要改
                        RealmHelper.getInstance().updateCollection(data.get(position));

                        Intent intent01 = new Intent();
                        intent01.setAction("REFRESHBOSSLIST");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent01);
                    } else {
                        // 当前时间加上刷新间隔作为下次刷新时间
                        int minute = data.get(position).getRefreshMinute();

                        // Same next-time calculation as the start menu item, so a rebuilt row
                        // counts down to the next cycle.
                        long timemillions = System.currentTimeMillis() + minute * 60 * 1000;
                        data.get(position).setRefreshTime(timemillions);

                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                        String CurtTime = sdf.format(timemillions);
                        data.get(position).setLiveTime(CurtTime);
                        RealmHelper.getInstance().updateCollection(data.get(position));

                        Intent intent01 = new Intent();
                        intent01.setAction("REFRESHBOSSLIST");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent01);
                    }
                }
            }.start();

            // Stored by position so a later getView or cancelAllTimers can cancel it.
            countDownCounters.put(position, cdt);
        }
        return root;
    }


    /**
     * Holds one row's text views; a new holder is made for each inflated row.
     */
    static class ViewHolder {
        TextView txtmap, txtboss, refreshminiute, leftminute, action, livetime;

        ViewHolder(View root) {
            txtmap = (TextView) root.findViewById(R.id.txtmap);
            txtboss = (TextView) root.findViewById(R.id.txtboss);
            refreshminiute = (TextView) root.findViewById(R.id.refreshminiute);
            leftminute = (TextView) root.findViewById(R.id.leftminute);
            action = (TextView) root.findViewById(R.id.action);
            livetime = (TextView) root.findViewById(R.id.livetime);
        }
    }


}
