/*
 * Builds the start screen from six tabs whose titles double as fragment tags. A tab tap calls
 * showPage, which adds each page's fragment once and afterwards only hides and shows it, so a page
 * keeps its state while another is open. showPage also resets the fab for every page but the last,
 * whose fragment sets the fab itself. Local broadcasts let other screens reopen the connection
 * list with a chosen model, start a WeChat login or open the donate link. The options menu opens
 * the connection dialogs, the SQL editor and the help pages.
 */
package com.dorletec.mysql;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

/**
 * The start screen: a tab per page, a container that keeps each page once added, and the fab.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The order here is both the tab order and the index used by newPage, and each title is also
     * the fragment tag, so renaming or reordering means changing both.
     */
    static final String[] PAGES = {"数据库", "练习", "学习", "工具", "发现", "关于"};
    /**
     * Index of 关于 in PAGES, the one page whose fragment owns the fab.
     */
    private static final int ABOUT_PAGE = 5;

    private FloatingActionButton fab;
    /**
     * -1 means no page is shown yet, so the first showPage has nothing to hide.
     */
    private int currentPage = -1;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Makes sure page 0 exists, then flushes the transaction so its fragment can be found
            // by tag at once. commit alone is asynchronous, and findFragmentByTag could otherwise
            // return null.
            if ("REFRESHMENULIST".equals(intent.getAction())) {
                showPage(0);
                getSupportFragmentManager().executePendingTransactions();
                ((ListFragment) getSupportFragmentManager().findFragmentByTag(PAGES[0]))
                        .initList((DbModel) intent.getSerializableExtra("DbModel"));
            } else if ("WXLOGIN".equals(intent.getAction())) {
                loginWX();
            } else if ("ZANZHU".equals(intent.getAction())) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.donate_url))));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        for (String page : PAGES) {
            tabs.addTab(tabs.newTab().setText(page));
        }
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showPage(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Shows page 0 whether or not tab 0 is already selected: if it is not, selecting it calls
        // back into showPage through the listener.
        showPage(0);

        // Covers the same three actions the receiver handles. onDestroy unregisters the receiver
        // so LocalBroadcastManager drops its reference to this activity.
        IntentFilter filter = new IntentFilter("REFRESHMENULIST");
        filter.addAction("WXLOGIN");
        filter.addAction("ZANZHU");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Shows the page at index, adding its fragment the first time and hiding the one shown before.
     */
    public void showPage(int index) {
        // When the selected tab does not match, selecting it fires onTabSelected. That calls
        // showPage again with the tab in place, so the real work runs in the nested call and this
        // one returns.
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        if (tabs.getSelectedTabPosition() != index) {
            tabs.getTabAt(index).select();
            return;
        }
        // Reselecting the page already shown does nothing, and no transaction is started.
        if (index == currentPage) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Pages are only hidden here, never removed, so the previous one keeps its view and state.
        if (currentPage >= 0) {
            ft.hide(fm.findFragmentByTag(PAGES[currentPage]));
        }
        Fragment page = fm.findFragmentByTag(PAGES[index]);
        // The first visit creates the fragment under its title tag, and later visits reuse it. For
        // example, going to 0, then 2, then 0 adds ListFragment, then adds StudyFragment while
        // hiding the list, then hides StudyFragment and shows the same ListFragment.
        if (page == null) {
            ft.add(R.id.container, newPage(index), PAGES[index]);
        } else if (index == ABOUT_PAGE) {
            // AboutFragment takes over the fab when its view is made, so its view is made again.
            ft.detach(page).attach(page).show(page);
        } else {
            ft.show(page);
        }
        // Recorded now, because the next call hides the fragment found under this index.
        currentPage = index;
        // For every page but 关于, the fab gets the add icon and opens BossDialog. 关于 sets up the
        // fab on its own.
        if (index != ABOUT_PAGE) {
            fab.setImageDrawable(ContextCompat.getDrawable(this, android.R.drawable.ic_input_add));
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new BossDialog(MainActivity.this).show();
                }
            });
        }
        ft.commit();
    }

    /**
     * The index must match PAGES; any index past 4 falls through to AboutFragment.
     */
    private Fragment newPage(int index) {
        switch (index) {
            case 0:
                return new ListFragment();
            case 1:
                return new ExercisePage();
            case 2:
                return new StudyFragment();
            case 3:
                return new ToolsFragment();
            case 4:
                return new Card1Fragment();
            default:
                return new AboutFragment();
        }
    }

    /** The 练习 page: the exercises, a tap opens one. */
    public static class ExercisePage extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The layout's root is the ListView itself. attachToRoot is false because the fragment
            // manager adds the returned view.
            ListView list = (ListView) inflater.inflate(R.layout.page_exercises, container, false);
            list.setAdapter(new ExerciseListAdapter(ExerciseData.getList(), getContext()));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(getContext(), ExerciseDetailActivity.class);
                    // Only the exercise id travels to the detail screen; the item comes from the
                    // adapter at the tapped position.
                    intent.putExtra("exercise_id", ((ExerciseItem) parent.getItemAtPosition(position)).getId());
                    startActivity(intent);
                }
            });
            return list;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_mysql:
                new BossDialog(this).show();
                return true;
            case R.id.menu_sqlserver:
                new SQLServerDialog(this).show();
                return true;
            case R.id.menu_postgresql:
                new PostgreSQLDialog(this).show();
                return true;
            case R.id.menu_sql_editor:
                ListFragment list = (ListFragment) getSupportFragmentManager().findFragmentByTag(PAGES[0]);
                // If there is no list fragment or no selected connection, the SQL screen is not
                // started and only a toast is shown.
                DbModel model = list == null ? null : list.currentDbModel;
                if (model == null) {
                    Toast.makeText(this, "请先选择一个数据库连接", Toast.LENGTH_SHORT).show();
                    return true;
                }
                // The connection goes as five separate string extras rather than as the model.
                Intent sql = new Intent(this, SqlActivity.class);
                sql.putExtra("database", model.getDbname());
                sql.putExtra("sqltype", model.getDatabasetype());
                sql.putExtra("user", model.getUser());
                sql.putExtra("password", model.getPassword());
                sql.putExtra("url", model.getUrl());
                startActivity(sql);
                return true;
            case R.id.menu_setting:
                new SettingDialog(this).show();
                return true;
            case R.id.menu_user_agreement:
            // Both items open the same screen and differ only in the title extra taken from the
            // tapped item.
            case R.id.menu_privacy:
                Intent help = new Intent(this, PrivacyPolicyActivity.class);
                help.putExtra("title", item.getTitle().toString());
                startActivity(help);
                return true;
            case R.id.menu_throw_bottle:
                new WifiDialog(this).show();
                return true;
            case R.id.menu_rate:
                AppMarketUtils.launchAppDetail(this, getPackageName());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void loginWX() {
        try {
            // Checks that WeChat is installed before sending an auth request. Any exception from
            // the SDK becomes a toast instead of a crash.
            if (AppApplication.getIWXAPI().isWXAppInstalled()) {
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "none";
                AppApplication.getIWXAPI().sendReq(req);
            } else {
                Toast.makeText(this, "未安装微信", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "启动微信失败", Toast.LENGTH_SHORT).show();
        }
    }
}
