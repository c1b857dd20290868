/*
 * Edits only a Collection's refresh mode. onCreate checks the radio button matching the stored
 * value. Save maps the checked button back to 1 or 0, stores the Collection through RealmHelper
 * and broadcasts REFRESHBOSSLIST, the same save-then-notify order EditBossDialog uses.
 */
package com.dorletec.mysql;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

/**
 * Boss刷新模式的弹窗：0 倒计时结束停在已刷新，1 结束后自动重新开始
 */
public class ModeBossDialog extends AlertDialog implements View.OnClickListener {

    Context mContext;
    Collection collection;
    RadioGroup rg_mode;
    Button mBtnCancel;
    Button mBtnSave;

    public ModeBossDialog(Context context, Collection collection) {
        super(context);
        mContext = context;
        this.collection = collection;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.modebossdialog);
        rg_mode = (RadioGroup) findViewById(R.id.rg_mode);
        // Only 1 selects auto; 0 or any other stored value shows as manual.
        rg_mode.check(collection.getRefreshmode() == 1 ? R.id.rb_auto : R.id.rb_manual);
        mBtnCancel = (Button) findViewById(R.id.btn_cancel);
        mBtnCancel.setOnClickListener(this);
        mBtnSave = (Button) findViewById(R.id.btn_save);
        mBtnSave.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_save:
                // Anything but rb_auto saves 0, so after Save the stored value is always 0 or 1.
                collection.setRefreshmode(rg_mode.getCheckedRadioButtonId() == R.id.rb_auto ? 1 : 0);
                // Writes the changed object first; the broadcast then tells listeners to reload.
                RealmHelper.getInstance().updateCollection(collection);
                Intent intent = new Intent();
                intent.setAction("REFRESHBOSSLIST");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                dismiss();
                break;
            default:
                break;
        }
    }
}
