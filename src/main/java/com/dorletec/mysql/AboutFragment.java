/*
 * Builds the about screen: it fills the about text from resources, appends the installed app's
 * version name to the version label and takes over the host activity's floating action button so
 * it opens a donation link. It assumes the host is a MainActivity whose layout holds a view with
 * id fab.
 */
package com.dorletec.mysql;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AboutFragment extends Fragment {

    private MainActivity activity;
    private TextView tvAbout;
    private static final int FILE_CODE = 1;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // We have options menu in this fragment.
        setHasOptionsMenu(true);

        // The cast throws ClassCastException if any other activity hosts this fragment.
        activity = (MainActivity) getActivity();

        View rootView = inflater.inflate(R.layout.about_fragment, container, false);
        tvAbout = (TextView) rootView.findViewById(R.id.tvAbout);
        String info=getResources().getString(R.string.tvAbout_text);

        tvAbout.setText( info);

        // Set version number
        TextView tvVersion = (TextView) rootView.findViewById(R.id.tvVersion);
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0);
            // The label's layout text acts as a prefix; a label reading "Version " and version
            // name "1.2" show "Version 1.2".
            tvVersion.setText(tvVersion.getText() + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException ignored) {
            // INVISIBLE hides the label but keeps its space in the layout.
            tvVersion.setVisibility(View.INVISIBLE);

        }

        // The fab belongs to the activity, so this icon and click handler stay on it after the
        // fragment changes.
        FloatingActionButton fab = (FloatingActionButton) activity.findViewById(R.id.fab);
        fab.setImageDrawable(ContextCompat.getDrawable(activity, android.R.drawable.ic_dialog_info));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with the parsed URL lets the system pick an app that can show it.
                Intent viewIntent = new Intent("android.intent.action.VIEW",
                        Uri.parse(getResources().getString(R.string.donate_url)));
                startActivity(viewIntent);
            }
        });

        return rootView;
    }

}
