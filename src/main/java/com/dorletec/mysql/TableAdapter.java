/*
 * Backs a ListView with a list of DbTable objects, showing each table's name in one row inflated
 * from item_table.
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
 * Table list of a connection: one row per table name.
 */
public class TableAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied, so changes the caller makes show after notifyDataSetChanged.
     */
    private List<DbTable> list;
    private Context context;

    public TableAdapter(List<DbTable> list, Context context) {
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
        // The position doubles as the id, so ids do not follow a table when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when the ListView offers no recycled row; the name is set on every call,
        // so a reused row never keeps an old name.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_table, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_tablename)).setText(list.get(position).getTablename());
        return convertView;
    }
}
