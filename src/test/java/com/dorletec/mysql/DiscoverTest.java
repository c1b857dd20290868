/*
 * Drives MainActivity's 发现 card deck, the note-throwing dialog, the update download and the boss
 * list through their views, with WebApiStandIn, a loopback HTTP server or RealmHelper supplying
 * data. Before each test, WebApiStandIn is started with no notes and a connected Wi-Fi network is
 * made active; MainActivity is then built and its looper drained. Cards arrive from background
 * requests, so tests poll with AppUi.waitFor, and swipes are real touch sequences sent to the top
 * card. The boss test hosts BossAdapter in a bare Activity and opens its dialogs through each
 * row's popup menu.
 */
package com.dorletec.mysql;

import static com.dorletec.mysql.AppUi.idle;
import static com.dorletec.mysql.AppUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import org.robolectric.util.ReflectionHelpers;

import standin.WebApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

    /**
     * Two note texts; the tests check which one is on top of the deck after adds, posts and
     * swipes.
     */
    private static final String NOTE_A = "第一张纸条：今天在图书馆看到一本很好看的数据库书，想找人一起讨论";
    private static final String NOTE_B = "第二张纸条：周末有人一起去爬山吗？我们可以顺便聊聊SQL优化";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startApp() {
        WebApiStandIn.start();
        // Drops notes left by a previous test, so noNotesSaysNothingLeft sees an empty list.
        WebApiStandIn.clearNotes();
        // a Wi-Fi network as a device reports it (Robolectric's default one has no type name)
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        // Set before the activity is built, so it is already active when MainActivity starts.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void closeApp() {
        controller.pause().stop().destroy();
    }

    private static void waitForToast(final String text) throws Exception {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private SwipeDeck openDiscover() throws Exception {
        // Index 4 is the page holding swipe_deck; its cards load asynchronously after it opens.
        activity.showPage(4);
        idle();
        return (SwipeDeck) activity.findViewById(R.id.swipe_deck);
    }

    /**
     * Cards are attached to the deck only after the notes request returns.
     */
    private static SwipeDeck waitForCards(final SwipeDeck deck) throws Exception {
        waitFor("cards", () -> deck.getChildCount() > 0);
        return deck;
    }

    /**
     * The top card is the deck's last child, the one drawn over the others.
     */
    private static String topText(SwipeDeck deck) {
        View top = deck.getChildAt(deck.getChildCount() - 1);
        return ((TextView) top.findViewById(R.id.tv_content)).getText().toString();
    }

    /**
     * Sends a down at x=400, a move halfway, then an up at x+dx, 50 ms apart at a fixed y. A dx of
     * 10 leaves the card in place, while 600 or -600 throws it off to the right or left.
     */
    private static void drag(SwipeDeck deck, float dx) {
        View top = deck.getChildAt(deck.getChildCount() - 1);
        long t = SystemClock.uptimeMillis();
        float x = 400;
        top.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 300, 0));
        top.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2, 300, 0));
        top.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, 300, 0));
        idle();
    }

    /** The 发现 page lists the notes, first on top; swipes remove them until the deck goes, then 换一批. */
    @Test
    public void notesShowAndSwipeAway() throws Exception {
        // the notes API gives the newest first
        WebApiStandIn.addNote(NOTE_B, "wx_second", "1");
        WebApiStandIn.addNote(NOTE_A, "wx_first", "2");
        // The notes come back newest first and the first one is placed on top, so NOTE_A, added
        // last, is the top card.
        final SwipeDeck deck = waitForCards(openDiscover());
        assertEquals(2, deck.getChildCount());
        assertEquals(NOTE_A, topText(deck));
        View top = deck.getChildAt(1);
        assertEquals("微信：wx_first", ((TextView) top.findViewById(R.id.tv_wx)).getText().toString());
        assertEquals("女生", ((TextView) top.findViewById(R.id.tv_gender)).getText().toString());

        // A short drag springs back.
        drag(deck, 10);
        assertEquals(2, deck.getChildCount());
        // The short drag's translation is reset to zero.
        assertEquals(0f, deck.getChildAt(1).getTranslationX(), 0f);

        drag(deck, 600);
        // A right throw removes the card and reveals the next note.
        assertEquals(1, deck.getChildCount());
        assertEquals(NOTE_B, topText(deck));
        assertEquals(View.VISIBLE, deck.getVisibility());

        drag(deck, -600);
        // A left throw removes the last card as well; with none left, the deck is hidden.
        assertEquals(0, deck.getChildCount());
        assertEquals(View.GONE, deck.getVisibility());
        // 换一批 asks for page 2, which is empty
        activity.findViewById(R.id.tv_nomore).performClick();
        // The deck is shown again as soon as 换一批 is tapped, before the empty reply brings the
        // toast.
        assertEquals(View.VISIBLE, deck.getVisibility());
        waitForToast("没有啦");
    }

    /** With no notes the page says 没有啦. */
    @Test
    public void noNotesSaysNothingLeft() throws Exception {
        openDiscover();
        // With no notes, the empty reply produces only the toast.
        waitForToast("没有啦");
    }

    /** 扔漂流瓶 from the menu: a short note is refused, a valid one is posted and then shown. */
    @Test
    public void throwNoteThenSeeIt() throws Exception {
        // Robolectric's clickMenuItem passes the item through the activity's options-menu
        // handling.
        shadowOf(activity).clickMenuItem(R.id.menu_throw_bottle);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WifiDialog);
        EditText content = (EditText) dialog.findViewById(R.id.et_content);
        ((EditText) dialog.findViewById(R.id.et_wx)).setText("wx_thrower");
        // Content this short is refused with a toast, and the dialog stays open.
        content.setText("太短了");
        dialog.findViewById(R.id.btn_connect).performClick();
        assertEquals("输入内容太少", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // Picking rbgirl makes the posted card read 女生.
        dialog.findViewById(R.id.rbgirl).performClick();
        content.setText(NOTE_B);
        dialog.findViewById(R.id.btn_connect).performClick();
        waitForToast("漂流瓶已成功漂流");
        // A successful post closes the dialog.
        assertFalse(dialog.isShowing());

        // The posted note comes back from the notes API as the top card.
        SwipeDeck deck = waitForCards(openDiscover());
        assertEquals(NOTE_B, topText(deck));
        View top = deck.getChildAt(deck.getChildCount() - 1);
        assertEquals("女生", ((TextView) top.findViewById(R.id.tv_gender)).getText().toString());
        assertEquals("微信：wx_thrower", ((TextView) top.findViewById(R.id.tv_wx)).getText().toString());
    }

    /** The update download: a file served on loopback lands in the app's own download/ and the installer
     *  is asked; a failed download says so. */
    @Test
    public void updateDownloadsAndAsksToInstall() throws Exception {
        // 5000 bytes of filler; only the saved file's length is checked.
        final byte[] apk = new byte[5000];
        Arrays.fill(apk, (byte) 7);
        // Port 0 lets the OS pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            // The length is sent as Content-Length, so the download knows the full size.
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk);
            }
        });
        server.start();
        try {
            // External storage is reported mounted, yet the file must land in the app's files dir
            // and not in external download/.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
            new UpdateManager(activity).showNoticeDialog("新版本", url, "修复问题");
            final Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            // The download runs in the background; the installer intent is the sign it finished.
            waitFor("installer", () -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent install = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            // The APK is handed over as a content URI through the app's FileProvider authority,
            // not as a file path.
            assertEquals("content", install.getData().getScheme());
            assertEquals("com.dorletec.mysql.myfileprovider", install.getData().getAuthority());
            assertEquals("application/vnd.android.package-archive", install.getType());
            File saved = new File(activity.getFilesDir(), "download/app.apk");
            assertEquals(apk.length, saved.length());
            assertFalse(new File(Environment.getExternalStorageDirectory(), "download/app.apk").exists());
            // The progress dialog closes on its own after the download.
            waitFor("progress dialog closed", () -> !progress.isShowing());

            // No context matches /gone.apk, so HttpServer answers 404 and the download fails.
            new UpdateManager(activity).showNoticeDialog("新版本", url.replace("app.apk", "gone.apk"), "");
            waitForToast("更新下载失败");
        } finally {
            // Stops the server at once, even when an assertion failed.
            server.stop(0);
        }
    }

    /** A boss entry in a ListView: its row, 编辑 and 模式 save through RealmHelper. */
    @Test
    public void bossListEditAndMode() throws Exception {
        new UserData(activity).saveDate("isLogin", "1");
        new UserData(activity).saveDate("expire", "2999-01-01 00:00:00");
        // Clears earlier boss entries so the list holds only this one and get(0) reads it back.
        RealmHelper.getInstance().deleteAllCollection();
        Collection boss = new Collection();
        boss.setId(4101);
        boss.setMapName("比奇");
        boss.setBossName("沃玛教主");
        boss.setBosspostion("三层");
        boss.setRefreshMinute(30);
        boss.setBossStatus("未开始");
        boss.setLiveTime("00:00");
        // The refresh time is 2 h 5 s ahead, 7205 s, which formats as 02:00:05. After 2 s of
        // looper time the countdown reads about 02:00:03, and the pattern leaves slack for the
        // real clock.
        boss.setRefreshTime(System.currentTimeMillis() + 2 * 3600 * 1000L + 5000);
        RealmHelper.getInstance().insertCollection(boss);

        // A bare Activity hosts the ListView, so the adapter is tested without MainActivity's
        // layout.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(host);
        host.setContentView(list);
        list.setAdapter(new BossAdapter(RealmHelper.getInstance().getCollectionList(), host));
        idle();
        View row = list.getChildAt(0);
        assertNotNull(row);
        assertEquals("比奇", text(row, R.id.txtmap));
        assertEquals("沃玛教主(三层)", text(row, R.id.txtboss));
        // The refresh interval shows with the 分钟 suffix.
        assertEquals("30分钟", text(row, R.id.refreshminiute));
        // the countdown ticks as HH:mm:ss over an hour
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(text(row, R.id.leftminute), text(row, R.id.leftminute).matches("02:00:0\\d|01:59:5\\d"));
        // a notify rebuilds the row: its countdown moves to the new row, the old row's stops
        ((BossAdapter) list.getAdapter()).notifyDataSetChanged();
        idle();
        View rebuilt = list.getChildAt(0);
        // The old row's text is read after the notify; two more seconds must then leave it
        // unchanged.
        String stopped = text(row, R.id.leftminute);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(stopped, text(row, R.id.leftminute));
        // The rebuilt row keeps counting in HH:mm:ss, with an hour of 01 or 02.
        assertTrue(text(rebuilt, R.id.leftminute).matches("0[12]:\\d\\d:\\d\\d"));

        Dialog edit = menu(row, R.id.edit);
        assertTrue(edit instanceof EditBossDialog);
        ((EditText) edit.findViewById(R.id.et_boss)).setText("祖玛教主");
        ((EditText) edit.findViewById(R.id.et_minute)).setText("0");
        // A refresh minute of 0 is refused and the dialog stays open; 45 is then accepted and
        // closes it.
        edit.findViewById(R.id.btn_save).performClick();
        assertTrue(edit.isShowing());
        ((EditText) edit.findViewById(R.id.et_minute)).setText("45");
        edit.findViewById(R.id.btn_save).performClick();
        assertFalse(edit.isShowing());
        Collection saved = RealmHelper.getInstance().getCollectionList().get(0);
        assertEquals("祖玛教主", saved.getBossName());
        assertEquals(45, saved.getRefreshMinute());
        // Fields the edit did not touch, such as the map name, are kept.
        assertEquals("比奇", saved.getMapName());

        Dialog mode = menu(row, R.id.editmode);
        assertTrue(mode instanceof ModeBossDialog);
        mode.findViewById(R.id.rb_auto).performClick();
        mode.findViewById(R.id.btn_save).performClick();
        // Choosing rb_auto and saving stores refresh mode 1.
        assertEquals(1, RealmHelper.getInstance().getCollectionList().get(0).getRefreshmode());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Taps the row's action button, then calls the popup's click listener with the item, as
     * picking that entry would, and returns the dialog it opens.
     */
    private static Dialog menu(View row, int itemId) {
        row.findViewById(R.id.action).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(popup);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
        return ShadowDialog.getLatestDialog();
    }
}
