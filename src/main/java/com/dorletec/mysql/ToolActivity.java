/*
 * Runs one developer utility, chosen by the tool_id extra, inside a single layout that has an
 * input label, an input box, an output text and two buttons. onCreate binds the views and then
 * calls setupByToolId, which relabels them and wires each button to a run method. Each run method
 * reads the input and writes either its result or an error message with the exception text into
 * the output view. Most of them show a toast and stop when the input is blank. The action bar's up
 * arrow finishes the activity.
 */
package com.dorletec.mysql;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * 工具详情页：根据 tool_id 显示输入框与结果区域，并执行对应算法
 */
public class ToolActivity extends AppCompatActivity {

    private String toolId;
    private TextView labelInput;
    private EditText input;
    private TextView output;
    private Button btnPrimary;
    private Button btnSecondary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool);
        // A missing extra leaves this null, which matches none of the ToolsData ids and falls
        // through to the final else branch.
        toolId = getIntent().getStringExtra("tool_id");
        String title = getIntent().getStringExtra("tool_title");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(title != null ? title : "工具");
        }
        labelInput = (TextView) findViewById(R.id.tool_label_input);
        input = (EditText) findViewById(R.id.tool_input);
        output = (TextView) findViewById(R.id.tool_output);
        btnPrimary = (Button) findViewById(R.id.tool_btn_primary);
        btnSecondary = (Button) findViewById(R.id.tool_btn_secondary);
        // Must run after the findViewById calls, because every branch writes to these view fields.
        setupByToolId();
    }

    /**
     * Each branch of this if-else chain sets the label, hint and button texts and attaches
     * listeners. Any property a branch leaves alone keeps whatever the layout gave it.
     */
    private void setupByToolId() {
        if (ToolsData.ID_TIMESTAMP.equals(toolId)) {
            labelInput.setText("时间戳(毫秒)或日期时间字符串");
            input.setHint("例如: 1709123456789 或 2024-02-29 12:00:00");
            btnPrimary.setText("→ 转日期");
            btnSecondary.setVisibility(android.view.View.VISIBLE);
            btnSecondary.setText("→ 转时间戳");
            btnPrimary.setOnClickListener(v -> runTimestampToDate());
            btnSecondary.setOnClickListener(v -> runDateToTimestamp());
        } else if (ToolsData.ID_UUID.equals(toolId)) {
            labelInput.setText("(无需输入，点击生成)");
            // No input is read here, so the box is hidden and each click replaces the output with
            // a fresh random UUID.
            input.setVisibility(android.view.View.GONE);
            btnPrimary.setText("生成 UUID");
            btnPrimary.setOnClickListener(v -> output.setText(UUID.randomUUID().toString()));
        } else if (ToolsData.ID_JSON.equals(toolId)) {
            labelInput.setText("JSON 字符串");
            btnPrimary.setText("格式化");
            btnSecondary.setVisibility(android.view.View.VISIBLE);
            btnSecondary.setText("压缩");
            btnPrimary.setOnClickListener(v -> runJsonFormat(true));
            btnSecondary.setOnClickListener(v -> runJsonFormat(false));
        } else if (ToolsData.ID_BASE64.equals(toolId)) {
            labelInput.setText("原文或 Base64 字符串");
            btnPrimary.setText("Base64 编码");
            btnSecondary.setVisibility(android.view.View.VISIBLE);
            btnSecondary.setText("Base64 解码");
            btnPrimary.setOnClickListener(v -> runBase64(true));
            btnSecondary.setOnClickListener(v -> runBase64(false));
        } else if (ToolsData.ID_MD5.equals(toolId)) {
            labelInput.setText("待计算哈希的字符串");
            btnPrimary.setText("MD5");
            btnSecondary.setVisibility(android.view.View.VISIBLE);
            btnSecondary.setText("SHA-256");
            btnPrimary.setOnClickListener(v -> runHash("MD5"));
            btnSecondary.setOnClickListener(v -> runHash("SHA-256"));
        } else if (ToolsData.ID_RADIX.equals(toolId)) {
            labelInput.setText("数字(可带前缀: 0x 十六进制, 0 八进制)");
            input.setHint("例如: 255 或 0xFF 或 0377");
            btnPrimary.setText("→ 十进制");
            btnSecondary.setVisibility(android.view.View.VISIBLE);
            btnSecondary.setText("→ 十六进制");
            btnPrimary.setOnClickListener(v -> runRadix(10));
            btnSecondary.setOnClickListener(v -> runRadix(16));
        } else if (ToolsData.ID_RANDOM.equals(toolId)) {
            labelInput.setText("可选: 整数位数或长度(默认10)");
            input.setHint("留空则 10");
            btnPrimary.setText("随机整数");
            btnSecondary.setVisibility(android.view.View.VISIBLE);
            btnSecondary.setText("随机字符串");
            btnPrimary.setOnClickListener(v -> runRandomInt());
            btnSecondary.setOnClickListener(v -> runRandomStr());
        } else if (ToolsData.ID_CASE.equals(toolId)) {
            labelInput.setText("驼峰或下划线命名");
            btnPrimary.setText("→ 下划线");
            btnSecondary.setVisibility(android.view.View.VISIBLE);
            btnSecondary.setText("→ 驼峰");
            btnPrimary.setOnClickListener(v -> runCaseToSnake());
            btnSecondary.setOnClickListener(v -> runSnakeToCamel());
        } else if (ToolsData.ID_ESCAPE.equals(toolId)) {
            labelInput.setText("SQL 字符串内容(需加引号的值)");
            btnPrimary.setText("转义");
            btnPrimary.setOnClickListener(v -> runSqlEscape());
        } else if (ToolsData.ID_CRC.equals(toolId)) {
            labelInput.setText("待计算 CRC 的字符串");
            btnPrimary.setText("CRC32");
            btnPrimary.setOnClickListener(v -> runCrc32());
        } else {
            btnPrimary.setOnClickListener(v -> output.setText("未实现的工具"));
        }
    }

    private void runTimestampToDate() {
        String s = input.getText().toString().trim();
        if (s.isEmpty()) {
            Toast.makeText(this, "请输入时间戳", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Only whole numbers are accepted. A date string throws NumberFormatException, and its
            // message is shown in the output.
            long ts = Long.parseLong(s);
            // 小于 1E10 视为秒级时间戳
            if (ts < 1E10) {
                // For example, 1709123456 becomes 1709123456000 ms, while 1709123456789 is not
                // below 1E10 and is kept as milliseconds.
                ts *= 1000;
            }
            // Formats in the device's default time zone, so the same timestamp reads as a
            // different wall-clock time on devices in different zones.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            output.setText(sdf.format(new Date(ts)));
        } catch (Exception e) {
            output.setText("错误: " + e.getMessage());
        }
    }

    private void runDateToTimestamp() {
        String s = input.getText().toString().trim();
        if (s.isEmpty()) {
            Toast.makeText(this, "请输入日期时间", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date d = null;
            try {
                // Tries the full date-time pattern first. A failure here is swallowed so that the
                // date-only pattern gets a turn.
                d = sdf.parse(s);
            } catch (Exception ignored) { }
            if (d == null) {
                // Date-only input such as 2024-02-29 is read as midnight in the default time zone.
                // If this parse also fails, its exception becomes the error message.
                sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                d = sdf.parse(s);
            }
            output.setText(String.valueOf(d.getTime()));
        } catch (Exception e) {
            output.setText("错误: " + e.getMessage());
        }
    }

    private void runJsonFormat(boolean format) {
        String s = input.getText().toString().trim();
        if (s.isEmpty()) {
            Toast.makeText(this, "请输入 JSON", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            if (format) {
                StringBuilder sb = new StringBuilder();
                int indent = 0;
                boolean inString = false, escaped = false;
                // Works on characters alone. Quoted strings (with their \ escapes) are copied as
                // they are, and no validation happens, so malformed input still produces output.
                for (int i = 0; i < s.length(); i++) {
                    char c = s.charAt(i);
                    // A quote switches string mode on or off, and inside a string every char is
                    // copied as is. After a backslash, escaped lets the next char skip the toggle,
                    // so an escaped quote does not end the string.
                    if (inString || c == '"') {
                        sb.append(c);
                        if (escaped) escaped = false;
                        else if (c == '\\') escaped = true;
                        else if (c == '"') inString = !inString;
                    } else if (c == '{' || c == '[') {
                        sb.append(c);
                        sb.append('\n');
                        // An opening bracket raises the level before the next line is indented.
                        // For example, {"a":[1,2]} becomes six lines: {, "a":[, 1,, 2, ] and },
                        // indented two spaces per level.
                        appendIndent(sb, ++indent);
                    } else if (c == '}' || c == ']') {
                        sb.append('\n');
                        // A closing bracket lowers the level first. Unbalanced input can push the
                        // level below zero.
                        appendIndent(sb, --indent);
                        sb.append(c);
                    } else if (c == ',') {
                        sb.append(c);
                        sb.append('\n');
                        appendIndent(sb, indent);
                    } else {
                        sb.append(c);
                    }
                }
                output.setText(sb.toString());
            } else {
                // Whitespace outside quoted strings is dropped; strings are kept as they are.
                // "{\n  \"a\": \"x y\" }" becomes "{\"a\":\"x y\"}".
                output.setText(s.replaceAll("(\"[^\"\\\\]*(?:\\\\.[^\"\\\\]*)*\")|\\s+", "$1"));
            }
        } catch (Exception e) {
            output.setText("错误: " + e.getMessage());
        }
    }

    /**
     * Appends two spaces per level; a level of zero or below appends nothing.
     */
    private void appendIndent(StringBuilder sb, int level) {
        for (int i = 0; i < level; i++) {
            sb.append("  ");
        }
    }

    private void runBase64(boolean encode) {
        String s = input.getText().toString().trim();
        if (s.isEmpty()) {
            Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            if (encode) {
                // Encodes the trimmed text as UTF-8 bytes. NO_WRAP keeps the result on one line.
                String b64 = android.util.Base64.encodeToString(s.getBytes("UTF-8"), android.util.Base64.NO_WRAP);
                output.setText(b64);
            } else {
                // Input that cannot be decoded throws IllegalArgumentException, which is shown in
                // the output. Decoded bytes are read back as UTF-8 text.
                byte[] decoded = android.util.Base64.decode(s, android.util.Base64.DEFAULT);
                output.setText(new String(decoded, "UTF-8"));
            }
        } catch (Exception e) {
            output.setText("错误: " + e.getMessage());
        }
    }

    private void runHash(String algorithm) {
        // Unlike most tools here, the input is not trimmed, so leading or trailing spaces change
        // the digest.
        String s = input.getText().toString();
        if (s.isEmpty()) {
            Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] digest = md.digest(s.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff maps a negative byte into 0..255, so -1 prints as ff. Each byte becomes
                // two lowercase hex digits, giving 32 chars for MD5 and 64 for SHA-256.
                hex.append(String.format("%02x", b & 0xff));
            }
            output.setText(hex.toString());
        } catch (Exception e) {
            output.setText("错误: " + e.getMessage());
        }
    }

    private void runRadix(int radix) {
        String s = input.getText().toString().trim();
        if (s.isEmpty()) {
            Toast.makeText(this, "请输入数字", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            long value;
            // The prefix picks the input base: 0xFF and 0377 both give 255, and plain 255 is read
            // as decimal. A lone 0 skips the octal branch because of the length check.
            if (s.toLowerCase().startsWith("0x")) {
                // A bare 0x leaves an empty string, which Long.parseLong rejects.
                value = Long.parseLong(s.substring(2), 16);
            } else if (s.startsWith("0") && s.length() > 1) {
                value = Long.parseLong(s.substring(1), 8);
            } else {
                value = Long.parseLong(s, 10);
            }
            if (radix == 10) {
                output.setText(String.valueOf(value));
            } else if (radix == 16) {
                // Long.toHexString treats the value as unsigned, so -1 gives 0xffffffffffffffff.
                output.setText("0x" + Long.toHexString(value));
            } else {
                output.setText(Long.toString(value, radix));
            }
        } catch (Exception e) {
            output.setText("错误: " + e.getMessage());
        }
    }

    private void runRandomInt() {
        int digits = 10;
        String s = input.getText().toString().trim();
        if (!s.isEmpty()) {
            try {
                digits = Integer.parseInt(s);
                // Clamped to 1..18 digits so that 10^18 - 1 still fits in a long. Input that is
                // not a number keeps the default of 10.
                digits = Math.min(18, Math.max(1, digits));
            } catch (Exception ignored) { }
        }
        // For 3 digits, min is 100 and max is 999. For one digit, the range is 0..9.
        long min = digits == 1 ? 0 : (long) Math.pow(10, digits - 1);
        long max = (long) Math.pow(10, digits) - 1;
        // Math.random() is below 1, so the product stays below max - min + 1 and the cast keeps r
        // at or under max.
        long r = min + (long) (Math.random() * (max - min + 1));
        output.setText(String.valueOf(r));
    }

    /**
     * Holds 62 letters and digits; each output char is picked by a random index into this string.
     */
    private static final String RAND_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private void runRandomStr() {
        int len = 10;
        String s = input.getText().toString().trim();
        if (!s.isEmpty()) {
            try {
                len = Integer.parseInt(s);
                // The length is clamped to 1..64, and non-numeric input keeps 10.
                len = Math.min(64, Math.max(1, len));
            } catch (Exception ignored) { }
        }
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            sb.append(RAND_CHARS.charAt((int) (Math.random() * RAND_CHARS.length())));
        }
        output.setText(sb.toString());
    }

    private void runCaseToSnake() {
        String s = input.getText().toString().trim();
        if (s.isEmpty()) {
            Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show();
            return;
        }
        // Inserts _ only between a lowercase letter and the uppercase letter right after it, then
        // lowercases everything. userName gives user_name, but HTTPServer gives httpserver,
        // because no lowercase letter comes before an uppercase one.
        String snake = s.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase();
        output.setText(snake);
    }

    private void runSnakeToCamel() {
        String s = input.getText().toString().trim();
        if (s.isEmpty()) {
            Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show();
            return;
        }
        StringBuilder sb = new StringBuilder();
        boolean upper = false;
        // Drops each underscore and uppercases the char after it, while other chars keep their
        // case. user_name gives userName, USER_NAME stays USERNAME, and a__b gives aB.
        for (char c : s.toCharArray()) {
            if (c == '_') {
                upper = true;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        output.setText(sb.toString());
    }

    private void runSqlEscape() {
        String s = input.getText().toString();
        // Doubles backslashes and single quotes, so O'Brien gives O''Brien and a\b gives a\\b.
        // Empty input gives empty output without a toast.
        String escaped = s.replace("\\", "\\\\").replace("'", "''");
        output.setText(escaped);
    }

    private void runCrc32() {
        String s = input.getText().toString();
        try {
            CRC32 crc = new CRC32();
            crc.update(s.getBytes("UTF-8"));
            // getValue holds the 32-bit checksum in a long, and toHexString prints it without
            // leading zeros. Empty input gives 0.
            output.setText(Long.toHexString(crc.getValue()));
        } catch (UnsupportedEncodingException e) {
            output.setText("错误: " + e.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home, and finishing closes this
        // screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
