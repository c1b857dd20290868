/*
 * Fragment that pages JSON records from a remote list endpoint into a swipeable card deck. getData
 * fetches one page on a plain thread into the shared json field and signals mHandler with 0 for an
 * empty response or 1 otherwise. The handler parses the "data" array into VideoMp4 objects and
 * replaces the deck's adapter. When the deck runs out of cards it hides itself, and tapping
 * tvNomore advances page and fetches again.
 */
package com.dorletec.mysql;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.daprlabs.cardstack.SwipeFrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Card1Fragment extends Fragment {

    SwipeDeck swipeDeck;
    TextView tvNomore;
    SwipeFrameLayout swipeLayout;
    MainActivity activity;
    /**
     * Written by the fetch thread before it signals mHandler and read by the handler afterwards;
     * each fetch replaces it.
     */
    String json="";
    private List<VideoMp4> videos=new ArrayList<>();
    private SwipeDeckAdapter adapter;
    /**
     * Page number sent to the server, starting at 1. Only nextVideos changes it, always by one,
     * and nothing resets it.
     */
    int page=1;
    int size=5;
    Message message;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        activity=(MainActivity) getActivity();
        View rootView = inflater.inflate(R.layout.fragment_discover, container, false);
        tvNomore=(TextView)rootView.findViewById(R.id.tv_nomore);
        swipeLayout=(SwipeFrameLayout) rootView.findViewById(R.id.swipeLayout);
        swipeDeck = (SwipeDeck) rootView.findViewById(R.id.swipe_deck);
        ViewGroup.LayoutParams rlp=swipeDeck.getLayoutParams();
        // The height is computed with integer division first; for example, 1920/4*3 gives 480*3 =
        // 1440, and 1921 gives the same.
        rlp.height=ScreenUtil.getScreenHeight(getContext())/4*3;
        swipeDeck.setLayoutParams(rlp);
        swipeDeck.setHardwareAccelerationEnabled(true);
        tvNomore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextVideos();
            }
        });

        swipeDeck.setEventCallback(new SwipeDeck.SwipeEventCallback() {
            @Override
            public void cardSwipedLeft(int position) {
            }
            @Override
            public void cardSwipedRight(int position) {
            }
            @Override
            public void cardsDepleted() {
                // Hiding the empty deck leaves tvNomore as the way to request the next page.
                swipeDeck.setVisibility(View.GONE);
            }

            @Override
            public void cardActionDown() {

            }

            @Override
            public void cardActionUp() {

            }
        });

        getData();
        return rootView;
    }

    private void getData() {
        // Without a connection, only a toast is shown and no request is made; a page already
        // advanced by nextVideos stays advanced.
        if(!Utils.hasInternet(activity)){
            Toast.makeText(activity, "请检查网络连接~",Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The sign is the MD5 of the millisecond timestamp joined with a fixed suffix, and
                // both the timestamp and the sign go into the query.
                String time=System.currentTimeMillis()+"";
                String md5=Utils.calculateMd5(time+"YOUR_SIGN_SALT");
                String url="http://api.example/nfc/zhitiaobiji/getbijilist.php?page="+page+"&size="+size+"&timestamp="+time+"&sign="+md5;
                System.out.println("url="+url);
                json= HttpToolkit.getResult(url);
                System.out.println("json="+json);
                // An empty body sends message 0 and a non-empty body sends 1. Parsing is left to
                // the handler so the views are touched on its thread.
                if (TextUtils.isEmpty(json))
                {
                    mHandler.sendEmptyMessage(0);
                }else
                {
                    mHandler.sendEmptyMessage(1);
                }
            }
        }).start();
    }
    /**
     * Shows the deck again and hides tvNomore before the fetch, so both are reset even if the
     * fetch reports nothing.
     */
    private void nextVideos()
    {
        swipeDeck.setVisibility(View.VISIBLE);
        tvNomore.setVisibility(View.GONE);
        page++;
        getData();
    }
    /**
     * The handler is bound to the looper of the thread that constructs the fragment. Messages from
     * the fetch thread are therefore handled there.
     */
    Handler mHandler=new Handler(){
        @Override
        public void dispatchMessage(Message msg) {
            // super.dispatchMessage runs first and then the switch acts on msg.what.
            super.dispatchMessage(msg);
            switch (msg.what)
            {
                case 0:
                    Toast.makeText(activity,"没有啦",Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    try {
                        // Earlier cards are discarded, so the deck only ever holds the latest
                        // page.
                        videos.clear();
                        JSONObject tsj=new JSONObject(json);
                        // optJSONArray returns null when "data" is missing or not an array. The
                        // length call then throws, and the catch below reports message 0.
                        JSONArray ja=tsj.optJSONArray("data");
                        for (int i=0;i<ja.length();i++)
                        {
                            JSONObject jo=ja.optJSONObject(i);
                            VideoMp4 video=new VideoMp4();
                            // optString yields "" for missing keys, so records lacking a field
                            // still become cards.
                            video.id=jo.optString("id");
                            video.content=jo.optString("content");
                            video.wx=jo.optString("wx");
                            video.gender=jo.optString("gender");
                            video.publishtime=jo.optString("publishtime");
                            videos.add(video);
                        }
                        // Only a non-empty page replaces the deck's views and adapter; an empty
                        // array posts message 0, which shows the toast later.
                        if(videos.size()>0) {
                            swipeDeck.removeAllViews();
                            adapter = new SwipeDeckAdapter(videos,activity);
                            swipeDeck.setAdapter(adapter);
                            // tvNomore is shown as soon as a batch is loaded, not only when the
                            // deck is depleted.
                            tvNomore.setVisibility(View.VISIBLE);
                        }else
                            mHandler.sendEmptyMessage(0);
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                        // A parse failure is reported the same way as an empty response.
                        mHandler.sendEmptyMessage(0);
                    }
                    break;
            }
        }
    };
}
