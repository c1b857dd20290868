/*
 * Shows a help or policy page in a WebView, choosing the page by the "title" extra of the
 * launching intent, which also becomes the action bar title. The WebView is built in code and
 * added to a container, and onDestroy detaches and destroys it, so initView must have run before
 * the activity is destroyed.
 */
package com.dorletec.mysql;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class PrivacyPolicyActivity extends AppCompatActivity {

	private static final String TAG = PrivacyPolicyActivity.class
			.getSimpleName();
	private WebView web_view;
	private FrameLayout web_view_container;
	private final String LANGUAGE_CN = "zh-CN";
	String title="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        // The extra must match one of the exact title strings in initView; any other non-null
        // value falls through to the general SQL page.
        title = getIntent().getStringExtra("title");
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initView();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow enabled in onCreate simply finishes this activity rather than navigating to
		// a parent.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initView() {
		web_view_container = (FrameLayout)findViewById(R.id.web_view_container);
		// Built on the application context instead of the activity, then attached to the container
		// from the layout.
		web_view = new WebView(getApplicationContext());
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		web_view.setLayoutParams(layoutParams);
		// Setting a plain WebViewClient keeps link navigation inside this WebView rather than
		// handing it to an external browser.
		web_view.setWebViewClient(new WebViewClient());
		web_view_container.addView(web_view);

		// One of the two Chinese titles loads a remote page and the other a bundled asset; each
		// database name maps to its own asset file.
		if(title.equals("隐私政策"))
			web_view.loadUrl("http://www.vendor.example/privacy_huawei_mysql.html");
		else if(title.equals("用户协议"))
			web_view.loadUrl("file:///android_asset/user.html");
		else if(title.equals("MySQL"))
			web_view.loadUrl("file:///android_asset/mysql.html");
		else if(title.equals("SQLServer"))
			web_view.loadUrl("file:///android_asset/sqlserver.html");
		else if(title.equals("Oracle"))
			web_view.loadUrl("file:///android_asset/oracle.html");
		else if(title.equals("PostgreSQL"))
			web_view.loadUrl("file:///android_asset/postgresql.html");
		else
			web_view.loadUrl("file:///android_asset/sql.html");
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is removed from the view hierarchy before destroy is called, the order
        // Android expects when a WebView is torn down.
        web_view_container.removeAllViews();
        web_view.destroy();
    }
}
