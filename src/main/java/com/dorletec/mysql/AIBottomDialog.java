/*
 * Shows a caller-supplied view as a full-width dialog pinned to the bottom of the screen and
 * forwards clicks on chosen child views to one listener. The constructor only stores the view and
 * ids; onCreate applies them, so the listener should be set before any listed view can be tapped.
 */
package com.dorletec.mysql;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class AIBottomDialog extends Dialog implements View.OnClickListener {
   
   private View view;
   /**
    * Ids of views inside the content view that get this dialog as their click listener; null wires
    * none.
    */
   private int[] clickIds;
   private Context context;
   private OnBottomItemClickListener listener;

   public AIBottomDialog(Activity context, View view, int[] clickIds) {
      super(context, R.style.MyDialog);
      this.context = context;
      this.view = view;
      this.clickIds = clickIds;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Window window = getWindow();
      window.setGravity(Gravity.BOTTOM);
      if (view != null) {
         setContentView(view);
      }
      WindowManager.LayoutParams lp = getWindow().getAttributes();
      lp.width = WindowManager.LayoutParams.MATCH_PARENT;
      lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
      // MATCH_PARENT width with WRAP_CONTENT height makes the dialog span the screen and only as
      // tall as its content.
      window.setAttributes(lp);
      if (clickIds != null) {
         for (int i = 0; i < clickIds.length; i++) {
            // findViewById searches the content set above, so each id must exist in that view.
            findViewById(clickIds[i]).setOnClickListener(this);
         }
      }
   }

   @Override
   public void onClick(View view) {

      listener.onBottomItemClick(this, view);

   }

   public void setOnBottomItemClickListener(OnBottomItemClickListener listener) {
      this.listener = listener;
   }

   public interface OnBottomItemClickListener {
      void onBottomItemClick(AIBottomDialog dialog, View v);
   }

   public void bottmShow() {

      // The guard skips show when the dialog is already visible.
      if (!this.isShowing()) {
         this.show();
      }
   }
}
