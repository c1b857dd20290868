package com.dorletec.mysql;

import static com.dorletec.mysql.AppUi.idle;
import static com.dorletec.mysql.AppUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.SqlServerStandIn;
import standin.WebApiStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startApp() {
        WebApiStandIn.start();
        SqlServerStandIn.register();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void closeApp() {
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    private Fragment page(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The README's start: the first screen, saved to target/screen.png. */
    @Test
    public void start() throws Exception {
        ListView connections = activity.findViewById(R.id.menuListView);
        assertEquals("本地练习库", ((DbModel) connections.getAdapter().getItem(0)).getDbname());

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of the first screen: " + png);
    }

    @Test
    public void tabsSwitchPagesAndKeepThem() {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(6, tabs.getTabCount());
        tabs.getTabAt(1).select();
        idle();
        assertTrue(page("练习").isVisible());
        assertTrue(page("数据库").isHidden());
        ListView exercises = activity.findViewById(R.id.exercise_list);
        shadowOf(exercises).performItemClick(6);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExerciseDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("7", started.getStringExtra("exercise_id"));

        Fragment list = page("数据库");
        activity.showPage(0);
        idle();
        assertTrue(list == page("数据库") && list.isVisible());
        assertTrue(page("练习").isHidden());
    }

    @Test
    public void fabOpensNewMysqlConnectionExceptOnAbout() {
        activity.findViewById(R.id.fab).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof BossDialog);

        for (int page : new int[]{5, 2, 5}) {
            activity.showPage(page);
            idle();
        }
        activity.findViewById(R.id.fab).performClick();
        Intent donate = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.donate_url), donate.getDataString());
    }

    @Test
    public void sqlEditorNeedsAConnection() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sql_editor));
        assertEquals("请先选择一个数据库连接", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);

        ListView connections = activity.findViewById(R.id.menuListView);
        shadowOf(connections).performItemClick(0);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sql_editor));
        Intent sql = shadowOf(activity).getNextStartedActivity();
        assertEquals(SqlActivity.class.getName(), sql.getComponent().getClassName());
        assertEquals("本地练习库", sql.getStringExtra("database"));
        assertEquals("sqlite", sql.getStringExtra("sqltype"));
    }

    @Test
    public void menuOpensDialogsHelpAndStore() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sqlserver));
        assertTrue(ShadowDialog.getLatestDialog() instanceof SQLServerDialog);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_postgresql));
        assertTrue(ShadowDialog.getLatestDialog() instanceof PostgreSQLDialog);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_setting));
        assertTrue(ShadowDialog.getLatestDialog() instanceof SettingDialog);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_throw_bottle));
        assertTrue(ShadowDialog.getLatestDialog() instanceof WifiDialog);

        RoboMenuItem agreement = new RoboMenuItem(R.id.menu_user_agreement);
        agreement.setTitle("用户协议");
        activity.onOptionsItemSelected(agreement);
        assertEquals("用户协议", shadowOf(activity).getNextStartedActivity().getStringExtra("title"));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_rate));
        assertEquals("market://details?id=com.dorletec.mysql",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void broadcastsReachTheActivityUntilItIsDestroyed() throws Exception {
        activity.showPage(3);
        DbModel practice = new DbModel();
        practice.setId(ListFragment.PRACTICE_DB_ID);
        practice.setDbname("本地练习库");
        practice.setDatabasetype("sqlite");
        practice.setUrl("sqlite://practice");
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        broadcasts.sendBroadcast(new Intent("REFRESHMENULIST").putExtra("DbModel", practice));
        idle();
        assertTrue(page("数据库").isVisible());
        ListView tables = activity.findViewById(R.id.dataListView);
        waitFor("practice tables", () -> tables.getAdapter() != null && tables.getAdapter().getCount() >= 3);

        broadcasts.sendBroadcastSync(new Intent("WXLOGIN"));
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
        broadcasts.sendBroadcastSync(new Intent("ZANZHU"));
        assertEquals(activity.getString(R.string.donate_url),
                shadowOf(activity).getNextStartedActivity().getDataString());

        controller.pause().stop().destroy();
        broadcasts.sendBroadcastSync(new Intent("ZANZHU"));
        assertFalse(shadowOf(activity).getNextStartedActivity() != null);
    }
}
