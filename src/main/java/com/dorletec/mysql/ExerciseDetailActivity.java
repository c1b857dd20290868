/*
 * Screen for one practice exercise: it looks up the exercise named by the intent extra, shows its
 * title and task, and lets the user type SQL, run it and read the outcome as text. Running hands
 * the work to a background task that calls SQLiteDBUtil. A continuation on the UI thread then
 * writes the result or error text into the result view. A hint button shows the exercise's hint in
 * a dialog.
 */
package com.dorletec.mysql;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import java.util.List;
import java.util.concurrent.Callable;

/** 练习题详情：题目在上、SQL 输入框、执行按钮、结果区域，执行后直接展示。 */
public class ExerciseDetailActivity extends AppCompatActivity {

    private ExerciseItem exercise;
    private EditText etSql;
    private TextView tvResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exercise_detail);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // A missing extra or unknown id makes getById return null. The screen then closes before
        // any view is wired, so the rest of the class can rely on exercise being set.
        String id = getIntent().getStringExtra("exercise_id");
        exercise = ExerciseData.getById(id);
        if (exercise == null) {
            finish();
            return;
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(exercise.getTitle());
        }
        ((TextView) findViewById(R.id.tv_title)).setText(exercise.getTitle());
        ((TextView) findViewById(R.id.tv_description)).setText(exercise.getDescription());
        etSql = findViewById(R.id.et_sql);
        tvResult = findViewById(R.id.tv_result);
        findViewById(R.id.btn_run).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runSql();
            }
        });
        findViewById(R.id.btn_hint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(ExerciseDetailActivity.this)
                        .setTitle("提示")
                        .setMessage(exercise.getHint())
                        .setPositiveButton("确定", null)
                        .show();
            }
        });
    }

    private void runSql() {
        final String sql = etSql.getText().toString().trim();
        if (TextUtils.isEmpty(sql)) {
            Toast.makeText(this, "请先输入 SQL", Toast.LENGTH_SHORT).show();
            return;
        }
        // This placeholder stays visible until the continuation replaces it.
        tvResult.setText("执行中...");
        Task.callInBackground(new Callable<String>() {
            @Override
            public String call() throws Exception {
                try {
                    // Routing is by prefix only. Input that begins with select, in any letter
                    // case, goes to selectSql and is shown as rows. Any other input goes to
                    // updateSql, and the string it returns is shown as-is.
                    if (sql.toLowerCase().trim().startsWith("select")) {
                        List<TableItem> result = SQLiteDBUtil.selectSql(ExerciseDetailActivity.this, sql);
                        return formatResult(result);
                    } else {
                        return SQLiteDBUtil.updateSql(ExerciseDetailActivity.this, sql);
                    }
                } catch (Exception e) {
                    // Every exception becomes a message string, so the task completes normally and
                    // the continuation only has to display text.
                    return "错误: " + e.getMessage();
                }
            }
        }).continueWith(new Continuation<String, Object>() {
            @Override
            public Object then(Task<String> task) throws Exception {
                // Views may only be changed on the main thread, which is why this continuation
                // runs on Task.UI_THREAD_EXECUTOR. A null result is shown as empty text.
                String msg = task.getResult();
                tvResult.setText(msg != null ? msg : "");
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Renders at most 20 rows under a total count line, joining columns with " | " and showing
     * null cells as NULL. For example, 25 rows give the count line, 20 row lines and a note that
     * only the first 20 are shown. A row whose column list is null adds no line.
     */
    private String formatResult(List<TableItem> result) {
        if (result == null || result.isEmpty()) {
            return "查询到 0 条记录";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("共 ").append(result.size()).append(" 条\n\n");
        for (int i = 0; i < Math.min(result.size(), 20); i++) {
            TableItem row = result.get(i);
            if (row.getColumns() != null) {
                for (int j = 0; j < row.getColumns().size(); j++) {
                    TableColumn c = row.getColumns().get(j);
                    if (j > 0) sb.append(" | ");
                    sb.append(c.getContent() != null ? c.getContent() : "NULL");
                }
                sb.append("\n");
            }
        }
        if (result.size() > 20) sb.append("... 仅显示前 20 条");
        return sb.toString();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow, enabled in onCreate, closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
