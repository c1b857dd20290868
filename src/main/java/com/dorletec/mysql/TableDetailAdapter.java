/*
 * Supplies a list widget with one row per TableItem, building each row by inflating the row layout
 * and appending a fixed-size, single-line cell and a thin vertical divider for every column of
 * that item. A tap on a cell opens a dialog titled with the column name that shows the full value
 * and has a button to copy it to the clipboard. A long press on any cell reports the row's
 * position to the listener set through setOnRowLongClickListener. Null values show as the literal
 * NULL in the cell but as (空) in the dialog.
 */
package com.dorletec.mysql;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Table展示的列表的Adapter
 */

public class TableDetailAdapter extends BaseAdapter {

    /**
     * Holds the caller's list itself rather than a copy, so getCount and getItem follow later
     * changes made to it.
     */
    private List<TableItem> TableItems;
    private List<DbTable> DbModellist = new ArrayList<>();
    private Context context;
    /**
     * Optional; while it is null, long presses are still consumed but nothing is reported.
     */
    private OnRowLongClickListener onRowLongClickListener;

    public TableDetailAdapter(List<TableItem> TableItems, Context context) {
        this.TableItems = TableItems;
        this.context = context;
    }

    public void setOnRowLongClickListener(OnRowLongClickListener listener) {
        this.onRowLongClickListener = listener;
    }

    @Override
    public int getCount() {
        return this.TableItems.size();
    }

    @Override
    public Object getItem(int position) {
        return this.TableItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id changes when rows before it are inserted or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = LayoutInflater.from(this.context).inflate(R.layout.list_item_row, parent, false);
        ViewHolder viewHolder = new ViewHolder(convertView);
        // Adds one cell and one divider per column, in column order, so a row with 3 columns ends
        // up with 6 children in rowLayout.
        for (int i = 0; i < this.TableItems.get(position).getColumns().size(); i++) {
            final String content = this.TableItems.get(position).getColumns().get(i).getContent(); // 实际值（可能为 null）
            final String columnName = this.TableItems.get(position).getColumns().get(i).getColumnname();
            // Final copies let the listeners below capture this row's position and this column's
            // name and value.
            final int rowPosition = position;
            TextView textView = new TextView(this.context);
            textView.setSingleLine(true);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            // Every cell is 80dp by 30dp whatever its text, and longer text is cut with an
            // ellipsis at the end.
            LinearLayout.LayoutParams tParams = new LinearLayout.LayoutParams(dipToPx(context,80), dipToPx(context,30));
            textView.setLayoutParams(tParams);
            textView.setGravity(Gravity.CENTER);

            String displayText = content != null ? content : "NULL"; // 显式显示 NULL 字面量
            textView.setText(displayText);

            textView.setClickable(true);
            textView.setFocusable(true);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the raw content rather than displayText, so a null value appears as
                    // (空) in the dialog instead of NULL.
                    showFullContentDialog(context, columnName, content);
                }
            });

            // 单元格长按事件
            textView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (onRowLongClickListener != null) {
                        onRowLongClickListener.onRowLongClick(rowPosition);
                    }
                    return true; // 返回 true 表示消费事件
                }
            });

            View view = new View(this.context);
            LinearLayout.LayoutParams vParams = new LinearLayout.LayoutParams(dipToPx(context,1), dipToPx(context,30));
            view.setBackgroundColor(Color.parseColor("#cccccc"));
            view.setLayoutParams(vParams);
            viewHolder.rowLayout.addView(textView);
            viewHolder.rowLayout.addView(view);
        }
        return convertView;
    }

    /**
     * 依据手机的分辨率从 dp 的单位 转成为 px  , px = dp * (dpi / 160)
     */
    private int dipToPx(Context context, float dip) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel: 30dp at density 1.5 gives 45 +
        // 0.5 = 45.5, which becomes 45.
        return (int ) (dip * scale + 0.5f);
    }

    /**
     * 显示完整内容的对话框
     */
    private static void showFullContentDialog(Context context, String columnName, String fullContent) {
        // Null and empty values both show as (空), and the copy button below does nothing for them.
        String displayContent = (fullContent != null && !fullContent.isEmpty()) ? fullContent : "(空)";
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(columnName);
        builder.setMessage(displayContent);
        builder.setPositiveButton("确定", null);
        builder.setNeutralButton("复制", (dialog, which) -> {
            if (fullContent == null || fullContent.isEmpty()) return;
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // If the clipboard service is unavailable, the dialog closes without copying or
            // showing a toast.
            if (clipboard == null) return;
            // The column name becomes the clip's label.
            ClipData clip = ClipData.newPlainText(columnName, fullContent);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show();
        });
        builder.show();
    }

    /**
     * Looks up the row container that getView fills with cells and dividers.
     */
    static class ViewHolder {
        LinearLayout rowLayout;
        ViewHolder(View view) {
            rowLayout = (LinearLayout) view.findViewById(R.id.rowLayout);
        }
    }

    /**
     * Receives the adapter position of the row whose cell was long-pressed.
     */
    public interface OnRowLongClickListener {
        void onRowLongClick(int rowPosition);
    }

}
