/*
 * Supplies one note card view per VideoMp4 item, filling in its content, a prefixed WeChat id, a
 * gender label and the publish time.
 */
package com.dorletec.mysql;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 发现页的纸条卡片
 */
public class SwipeDeckAdapter extends BaseAdapter {

    /**
     * Held by reference; changes to it show only after the deck rebuilds its cards.
     */
    private List<VideoMp4> data;
    private Context context;

    public SwipeDeckAdapter(List<VideoMp4> data, Context context) {
        this.data = data;
        this.context = context;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // SwipeDeck passes null here, so every card it builds is freshly inflated.
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.item_note_card, parent, false);
        }
        VideoMp4 note = data.get(position);
        ((TextView) v.findViewById(R.id.tv_content)).setText(note.content);
        ((TextView) v.findViewById(R.id.tv_wx)).setText("微信：" + note.wx);
        ((TextView) v.findViewById(R.id.tv_gender)).setText("1".equals(note.gender) ? "男生" : "2".equals(note.gender) ? "女生" : "");
        ((TextView) v.findViewById(R.id.tv_time)).setText(note.publishtime);
        return v;
    }
}
