/*
 * Feeds exercise items into a list view, one row per item showing its title, description and a
 * short category label.
 */
package com.dorletec.mysql;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class ExerciseListAdapter extends BaseAdapter {

    private final List<ExerciseItem> list;
    private final Context context;

    public ExerciseListAdapter(List<ExerciseItem> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position is returned as the id, so ids follow list order and not the exercise
        // ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when given; every field is rebound below, so a reused row never
        // keeps stale text.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_exercise, parent, false);
        }
        ExerciseItem item = list.get(position);
        ((TextView) convertView.findViewById(R.id.tv_title)).setText(item.getTitle());
        ((TextView) convertView.findViewById(R.id.tv_desc)).setText(item.getDescription());
        // Maps the category word to a label. Any value other than select, insert or update,
        // including null, falls through to the delete label.
        String tag = "select".equals(item.getCategory()) ? "查询"
                : "insert".equals(item.getCategory()) ? "插入"
                : "update".equals(item.getCategory()) ? "更新" : "删除";
        ((TextView) convertView.findViewById(R.id.tv_category)).setText(tag);
        return convertView;
    }
}
