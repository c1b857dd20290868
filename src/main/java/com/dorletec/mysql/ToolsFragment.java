/*
 * Lists the entries returned by ToolsData.getList() in a ListView and opens ToolActivity for
 * whichever entry is tapped. The list is rebuilt each time the view is created. The tapped entry's
 * id and title travel to ToolActivity as intent extras.
 */
package com.dorletec.mysql;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

public class ToolsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tools, container, false);
        ListView lv = view.findViewById(R.id.tools_list);
        List<ToolsData.ToolEntry> tools = ToolsData.getList();
        lv.setAdapter(new ToolsListAdapter(tools, getContext()));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The cast works only while ToolsListAdapter's getItem returns the ToolEntry
                // object itself at that position; the extras use the keys "tool_id" and
                // "tool_title".
                ToolsData.ToolEntry tool = (ToolsData.ToolEntry) adapterView.getItemAtPosition(i);
                Intent intent = new Intent(getContext(), ToolActivity.class);
                intent.putExtra("tool_id", tool.id);
                intent.putExtra("tool_title", tool.title);
                startActivity(intent);
            }
        });
        return view;
    }
}
