/*
 * Shows ToolsData.ToolEntry items in a ListView, one item_tool row each, with the entry's title
 * and description.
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
 * 工具列表：每行显示一个工具的名称和说明。
 */
public class ToolsListAdapter extends BaseAdapter {

    /**
     * Kept by reference and only read here, so whoever changes the list must call
     * notifyDataSetChanged.
     */
    private final List<ToolsData.ToolEntry> list;
    private final Context context;

    public ToolsListAdapter(List<ToolsData.ToolEntry> list, Context context) {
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
        // Row ids are positions, not entry identities.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled row is offered; both text views are overwritten on every
        // call, so reused rows show the current entry.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_tool, parent, false);
        }
        ToolsData.ToolEntry item = list.get(position);
        ((TextView) convertView.findViewById(R.id.tool_title)).setText(item.title);
        ((TextView) convertView.findViewById(R.id.tool_desc)).setText(item.description);
        return convertView;
    }
}
