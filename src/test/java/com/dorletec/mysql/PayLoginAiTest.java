package com.dorletec.mysql;

import static com.dorletec.mysql.AppUi.click;
import static com.dorletec.mysql.AppUi.clickMenu;
import static com.dorletec.mysql.AppUi.idle;
import static com.dorletec.mysql.AppUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Message;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.WebApiStandIn;

/**
 * Login, pay and the AI helpers as MainActivity reaches them: the login prompt and WXLOGIN without
 * login, the pay dialog once the expiry has passed, the stand-in's AI answers before it. Only this
 * test sets login and expiry; the web API stand-in answers unpaid and refuses logins.
 */
@RunWith(RobolectricTestRunner.class)
public class PayLoginAiTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @BeforeClass
    public static void startWebApi() {
        WebApiStandIn.start();
    }

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
    }

    /** Unregisters MainActivity's receivers from the process-wide LocalBroadcastManager. */
    @After
    public void stopApp() {
        controller.pause().stop().destroy();
    }

    // ---------------------------------------------------------------- helpers

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static void login(long expiryOffsetMillis) {
        UserData u = new UserData(RuntimeEnvironment.getApplication());
        u.saveDate("isLogin", "1");
        u.saveDate("openId", "test-open-id");
        u.saveDate("expire", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis() + expiryOffsetMillis)));
    }

    /** The practice connection picked in the list, then 新 SQL editor from MainActivity's menu. */
    private SqlActivity openSqlEditor() {
        shadowOf((ListView) main.findViewById(R.id.menuListView)).performItemClick(0);
        idle();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sql_editor));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SqlActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("sqlite", intent.getStringExtra("sqltype"));
        return Robolectric.buildActivity(SqlActivity.class, intent).setup().get();
    }

    /** The practice connection's table students opened from the table list. */
    private TableActivity openPracticeTable() throws InterruptedException {
        shadowOf((ListView) main.findViewById(R.id.menuListView)).performItemClick(0);
        ListView tables = main.findViewById(R.id.dataListView);
        waitFor("practice tables", () -> tables.getAdapter() != null && tables.getAdapter().getCount() > 0);
        for (int i = 0; i < tables.getAdapter().getCount(); i++) {
            if ("students".equals(((DbTable) tables.getAdapter().getItem(i)).getTablename())) {
                shadowOf(tables).performItemClick(i);
            }
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TableActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TableActivity.class, intent).setup().get();
    }

    /** Opens the activity's AI helper, types the question and taps 执行 there. */
    private static Dialog askAi(Activity a, String question) {
        clickMenu(a, R.id.action_ai);
        Dialog ai = ShadowDialog.getLatestDialog();
        ((EditText) ai.findViewById(R.id.editTextQuery)).setText(question);
        ShadowAlertDialog.reset();
        ShadowDialog.reset();
        click(ai, R.id.tv_run);
        return ai;
    }

    /** Runs sql, which fails, and its AI检测错误: the stand-in gets the error text whole. Returns the error dialog's title. */
    private static String detect(Activity a, String sql) throws InterruptedException {
        ((EditText) a.findViewById(R.id.editTextQuery)).setText(sql);
        ShadowAlertDialog.reset();
        clickMenu(a, R.id.action_run);
        waitFor("执行失败", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        String error = shadowOf(failed).getMessage().toString();
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView result = a.findViewById(R.id.textViewQueryResult);
        waitFor("AI检测", () -> result.getText().toString().startsWith("AI给出修改建议"));
        assertEquals("AI给出修改建议：\nStand-in aimysqldetect.php: hint=" + error + " sqltype=sqlite",
                result.getText().toString());
        return shadowOf(failed).getTitle().toString();
    }

    private static void assertLoginPrompt() {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("login prompt", prompt);
        assertEquals("请先登陆", shadowOf(prompt).getMessage().toString());
    }

    /** The pay dialog now showing (the bottom dialog holding tv_confirm). */
    private static Dialog payDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("pay dialog", d);
        assertTrue(d.isShowing());
        assertNotNull("pay dialog", d.findViewById(R.id.tv_confirm));
        return d;
    }

    private static int resId(Dialog d, int imageViewId) {
        return shadowOf(((ImageView) d.findViewById(imageViewId)).getDrawable()).getCreatedFromResId();
    }

    /** A MySQL connection in BossDialog that fails (wrong password, or nothing on the port), then its 智能检测错误. */
    private String failConnectionAndDetect(String port) throws InterruptedException {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_mysql));
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        int[] ids = {R.id.et_name, R.id.et_ip, R.id.et_port, R.id.et_user, R.id.et_password};
        String[] values = {"test", "127.0.0.1", port, "root", "wrong-password"};
        for (int i = 0; i < ids.length; i++) ((EditText) d.findViewById(ids[i])).setText(values[i]);
        ShadowAlertDialog.reset();
        click(d, R.id.btn_connect);
        waitFor("连接失败", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("连接失败", shadowOf(failed).getTitle().toString());
        String error = shadowOf(failed).getMessage().toString().substring("错误代码：".length());
        ShadowToast.reset();
        ShadowAlertDialog.reset();
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        d.dismiss();
        return error;
    }

    // ---------------------------------------------------------------- tests

    /** Without login: 执行 and both AI helpers ask to log in, and 微信登陆 there says WeChat is missing. */
    @Test
    public void withoutLoginRunAndAiAskForLogin() throws Exception {
        SqlActivity sql = openSqlEditor();
        ((EditText) sql.findViewById(R.id.editTextQuery)).setText("SELECT * FROM students");
        ShadowAlertDialog.reset();
        clickMenu(sql, R.id.action_run);
        assertLoginPrompt();
        assertEquals("", ((TextView) sql.findViewById(R.id.textViewQueryResult)).getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("未安装微信", toast());

        Dialog ai = askAi(sql, "列出所有表");
        assertLoginPrompt();
        assertEquals("", text(ai, R.id.editAnswer));

        Dialog tableAi = askAi(openPracticeTable(), "列出所有表");
        assertLoginPrompt();
        assertEquals("", text(tableAi, R.id.editAnswer));
    }

    /** A failed connection's 智能检测错误: WXLOGIN without login, ZANZHU once expired, the AI check before. */
    @Test
    public void connectionFailureCheckFollowsLoginAndExpiry() throws Exception {
        failConnectionAndDetect("3306");
        assertEquals("未安装微信", toast());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        login(-60000);
        failConnectionAndDetect("3306");
        Intent donate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, donate.getAction());
        assertEquals(main.getString(R.string.donate_url), donate.getDataString());

        login(3600000);
        for (String port : new String[]{"3306", "1"}) {
            String error = failConnectionAndDetect(port);
            assertTrue(error, error.contains(port.equals("1") ? "Communications link failure\n" : "Access denied"));
            waitFor("AI suggestion", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            // The whole hint arrives; the answer shows as HTML, which drops its line breaks.
            assertEquals("AI给出修改建议：\nStand-in aimysqlcheck.php: hint=" + error.replace("\n", "") + " sqltype=MySQL",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
    }

    /** Expired: 执行 opens the pay dialog; WeChat and Alipay are not installed; an installed Alipay gets no order. */
    @Test
    public void expiredLoginOpensThePayDialog() throws Exception {
        login(-60000);
        SqlActivity sql = openSqlEditor();
        ((EditText) sql.findViewById(R.id.editTextQuery)).setText("SELECT * FROM students");
        ShadowDialog.reset();
        clickMenu(sql, R.id.action_run);
        Dialog pay = payDialog();
        assertEquals("5.00", text(pay, R.id.txtmoney));
        assertTrue(text(pay, R.id.txtnick), text(pay, R.id.txtnick).contains("到期时间:"));
        assertEquals(R.mipmap.paytype_select, resId(pay, R.id.iv_buy_weichat_select));
        click(pay, R.id.rb3);
        assertEquals("100.00", text(pay, R.id.txtmoney));
        click(pay, R.id.rb2);
        assertEquals("30.00", text(pay, R.id.txtmoney));
        assertEquals("原价¥:60.00", text(pay, R.id.txtmoney2));
        click(pay, R.id.tv_confirm);
        assertEquals("未安装微信!", toast());
        assertFalse(pay.isShowing());
        assertEquals("", ((TextView) sql.findViewById(R.id.textViewQueryResult)).getText().toString());

        // TableActivity's own pay dialog, from its AI helper: Alipay picked.
        TableActivity table = openPracticeTable();
        askAi(table, "列出所有表");
        pay = payDialog();
        click(pay, R.id.ll_pay_ali);
        assertEquals(R.mipmap.paytype_unselect, resId(pay, R.id.iv_buy_weichat_select));
        assertEquals(R.mipmap.paytype_select, resId(pay, R.id.iv_buy_alipay_select));
        click(pay, R.id.tv_confirm);
        assertEquals("未安装支付宝!", toast());

        // With an Alipay app present the order is asked for; the stand-in has none (unpaid).
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        shadowOf(table.getPackageManager()).installPackage(alipay);
        askAi(table, "列出所有表");
        pay = payDialog();
        click(pay, R.id.ll_pay_ali);
        click(pay, R.id.tv_confirm);
        assertEquals("获取订单中...", toast());
        waitFor("获取订单失败", () -> "获取订单失败".equals(toast()));
    }

    /** Before the expiry: the AI helpers answer with the stand-in's text, in editAnswer and after a failed run. */
    @Test
    public void validLoginShowsTheStandInsAnswers() throws Exception {
        login(3600000);
        SqlActivity sql = openSqlEditor();
        Dialog ai = askAi(sql, "列出所有表 & 视图");
        waitFor("answer", () -> !text(ai, R.id.editAnswer).isEmpty());
        assertEquals("Stand-in aimysql.php: hint=列出所有表 & 视图 sqltype=sqlite", text(ai, R.id.editAnswer));
        ai.dismiss();
        assertEquals("执行失败", detect(sql, "SELECT age+1 FROM no_such_table WHERE name = 'a&b'"));

        TableActivity table = openPracticeTable();
        Dialog tableAi = askAi(table, "平均年龄+1");
        waitFor("table answer", () -> !text(tableAi, R.id.editAnswer).isEmpty());
        assertEquals("Stand-in aimysql.php: hint=平均年龄+1 sqltype=sqlite", text(tableAi, R.id.editAnswer));
        tableAi.dismiss();
        assertEquals("提示", detect(table, "SELECT age+1 FROM no_such_table WHERE name = 'a&b'"));
    }

    /** Alipay's answer as the SDK hands it back: a failure says so; a success re-logs in, which the server refuses. */
    @Test
    public void alipayResultIsReadFromTheResultMap() throws Exception {
        login(-60000);
        SqlActivity sql = openSqlEditor();
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "用户中途取消");
        result.put("result", "");
        sql.mHandler.sendMessage(Message.obtain(sql.mHandler, 7, result));
        idle();
        assertEquals("支付失败，请重试", toast());

        result.put("resultStatus", "9000");
        sql.mHandler.sendMessage(Message.obtain(sql.mHandler, 7, result));
        idle();
        assertTrue(ShadowToast.showedToast("支付成功"));
        waitFor("登陆失败", () -> "登陆失败".equals(toast()));
        assertFalse(Utils.isNotExpired(sql));
    }
}
