/*
 * Feeds a ListView from a list of DbModel, creating or reusing one row view per position and
 * filling in the name and type. The caller marks a row through setSelectedPosition and swaps the
 * data through refresh; both redraw through notifyDataSetChanged.
 */
package com.dorletec.mysql;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Connection list: one row per model with its name and database type; the selected row is marked
 * by its background colour.
 */
public class MenuAdapter extends BaseAdapter {

    private List<DbModel> list;
    private Context context;
    /**
     * -1 marks no row, since no position equals it.
     */
    private int selectedPosition = -1;

    public MenuAdapter(List<DbModel> list, Context context) {
        this.list = list;
        this.context = context;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Replaces the reference without copying. A selectedPosition past the new size simply marks no
     * row.
     */
    public void refresh(List<DbModel> list) {
        this.list = list;
        notifyDataSetChanged();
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
        // The row id is the position, not the model's database id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_menu, parent, false);
        }
        DbModel model = list.get(position);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(model.getDbname());
        ((TextView) convertView.findViewById(R.id.tv_type)).setText(model.getDatabasetype());
        // Both colours are set each time because a recycled row may still carry the highlight from
        // another position.
        convertView.setBackgroundColor(position == selectedPosition ? Color.parseColor("#BBDEFB") : Color.TRANSPARENT);
        return convertView;
    }
}
