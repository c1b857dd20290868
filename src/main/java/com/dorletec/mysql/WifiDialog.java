/*
 * Shows a form dialog for posting a short text together with a wx id and a gender choice, then
 * sends it to a server. onCreate wires up the views and tracks the chosen gender. onClick
 * validates the input, builds a signed form body, posts it on a background thread with bolts Task
 * and handles the reply on the UI thread. A reply with status "200" stores the "throw" flag and
 * subtracts one from the "coins" count in UserData.
 */
package com.dorletec.mysql;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class WifiDialog extends AlertDialog implements View.OnClickListener
{
    Button mBtnCancel, mBtnConnect;
    Context mContext;
    EditText et_content,et_wx;
    RadioGroup rg;
    String content="";
    String wx ="";
    /**
     * Built in onClick and read by the background call, so it must be set before
     * Task.callInBackground runs.
     */
    String postdata = "";
    /**
     * Stays "1" unless the rbgirl button is checked; updated by the listener set in onCreate.
     */
    String gender = "1";
    public WifiDialog(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addbijidialog);
        
        et_content=(EditText) findViewById(R.id.et_content);
        et_wx=(EditText) findViewById(R.id.et_wx);
        rg=(RadioGroup) findViewById(R.id.rg);
        // AlertDialog sets this flag when it is created without input fields, which keeps the soft
        // keyboard from appearing for these EditTexts; clearing it lets the keyboard show.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Back presses and outside taps are ignored, so the two buttons are the only way to close
        // the dialog.
        this.setCancelable(false);

        mBtnCancel = (Button) findViewById(R.id.btn_cancel);
        mBtnCancel.setOnClickListener(this);

        mBtnConnect = (Button) findViewById(R.id.btn_connect);
        mBtnConnect.setOnClickListener(this);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {     
            @Override     
            public void onCheckedChanged(RadioGroup group, int checkedId) {     
                switch (checkedId) {     
                case R.id.rbboy:     
                	gender="1";
                    break;     
                case R.id.rbgirl:     
                	gender="2";
                    break;     
                }     
            }     
        });  

    }


    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_cancel:

                this.dismiss();


                break;
            case R.id.btn_connect:
            	// Checks run in order: empty content, empty wx, then content length, which must be
            	// 20 to 100 characters inclusive; 19 characters gets the too-few toast and 101 the
            	// too-many toast.
            	if(TextUtils.isEmpty(et_content.getText().toString()))
            	{
            		Toast.makeText(mContext, "内容不能为空", Toast.LENGTH_SHORT).show();
            		 	
            	}
            	else if(TextUtils.isEmpty(et_wx.getText().toString()))
            	{
                		Toast.makeText(mContext, "微信号不能为空", Toast.LENGTH_SHORT).show();
            	}else
            	{
                	content=et_content.getText().toString();
                	wx=et_wx.getText().toString();
                	if(content.length()<20)
                	{
                		Toast.makeText(mContext, "输入内容太少", Toast.LENGTH_SHORT).show();
             
                	}
                	else if(content.length()>100)
                	{
                		Toast.makeText(mContext, "输入内容太多", Toast.LENGTH_SHORT).show();
                 
                	}else
                	{
                		try
                		{
                			String timestamp = ""+System.currentTimeMillis();
                			
                     	   // The sign is the lowercase hex MD5 of the timestamp string followed
                     	   // directly by the wx text.
                     	   String sign = Utils.calculateMd5(timestamp+wx);
                     		// Content and wx are URL-encoded; timestamp, sign and gender are only
                     		// digits or hex, so they go into the body unchanged.
                     		postdata="content="+ URLEncoder.encode(content)+"&wx="+ URLEncoder.encode(wx)+"&timestamp="+timestamp+"&sign="+sign
                     	   +"&gender="+gender;
                    	} catch (Exception e)
                    	{
                    		e.printStackTrace();
                    	}
                		
                		
                		// The post runs off the main thread; its returned string, or any exception
                		// it throws, becomes the task handed to the continuation on the UI thread.
                		Task.callInBackground(new Callable<String>()
                    	{
                    		@Override
                    		public String call() throws Exception
                    		{
                    			String re=HttpToolkit.post("http://notes-server.example/nfc/zhitiaobiji/addbiji.php", postdata);
                    			System.out.println("re="+re);

                    			return re;
                    		}
                    	}).continueWith(new Continuation<String, Object>() {
                    		public Object then(Task<String> task) throws Exception {
                    			// A failed call leaves getResult null, so a failure and an empty
                    			// reply both show the failure toast, and the dialog stays open.
                    			if (task == null || TextUtils.isEmpty(task.getResult()))
                    			{
                    				
                    				Toast.makeText(mContext, "漂流瓶失败", Toast.LENGTH_SHORT).show();
                    			}else
                    			{
                    				// A reply that is not valid JSON makes this constructor throw,
                    				// which ends the continuation before dismiss runs.
                    				JSONObject j = new JSONObject(task.getResult());

                                    String status = j.optString("status");

                    				if(status.equals("200")){
                                        Toast.makeText(mContext, "漂流瓶已成功漂流", Toast.LENGTH_SHORT).show();
                                        new UserData(mContext).saveInt("throw", 1);
                                        // coins defaults to 0 when none is stored, so the first
                                        // success stores -1.
                                        int tcoins=new UserData(mContext).getInt("coins", 0)- 1;
                                        new UserData(mContext).saveInt("coins", tcoins);
                                    }else{
                                        Toast.makeText(mContext, "漂流瓶失败", Toast.LENGTH_SHORT).show();
                                    }

                             	   // Runs for both status outcomes once a non-empty reply has
                             	   // arrived.
                             	   dismiss();
                    			}
                    			return null;
                    		}
                    	}, Task.UI_THREAD_EXECUTOR);
                		
                	}
            		
            	}
                break;
            default:
                break;
        }
    }


}
