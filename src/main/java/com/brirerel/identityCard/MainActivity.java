/*
 * Shows two tabs. The first checks an entered ID number, fetches a lookup page on a worker thread
 * and shows the extracted result table in a WebView. The second loads a bundled HTML asset with
 * JavaScript on. The worker stores the page in resultStr and posts update1 or error1 to handler,
 * so parsing and dialogs run on the main thread. Both close pd, which the click handler creates
 * before starting the worker. onCreate also starts the version check and ad setup, and a Back
 * press asks before exiting.
 */
package com.brirerel.identityCard;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.admogo.AdMogoManager;
import com.waps.AppConnect;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends TabActivity implements TabHost.OnTabChangeListener {
	private TabHost myTabhost;
	private EditText et1;
	private Button bt1;
	private WebView wv1;
	private WebView wv2;
	private ScrollView sv;
	private ProgressDialog pd;
	private String resultStr;
	private int screenWidth;
	/**
	 * Built while the activity is constructed on the main thread, so Runnables posted from the
	 * worker run where views may be changed.
	 */
	final Handler handler=new Handler();
	final Runnable update1 = new Runnable() {
        public void run() {
        	update1();
        }
    };
    final Runnable error1 = new Runnable() {
        public void run() {
        	error1();
        }
    };    
	/**
	 * Takes the page from 76 characters before the first "查询结果" up to the next "</table>", wraps
	 * it in a bordered table screenWidth-15 px wide and loads it as HTML. If the marker is
	 * missing, ei is -1 and substring starts at -77 and throws, which shows the parse-error
	 * dialog.
	 */
	private void update1() {
	try {						
		int ei=resultStr.indexOf("查询结果");
		int eif=resultStr.indexOf("</table>",ei);
		String strTmp="<table border=\"1\" align=\"center\" cellpadding=\"4\" bordercolor=#3366cc style=\"border-collapse: collapse\" width=\"";
		strTmp=strTmp+String.valueOf(screenWidth-15)+"\">";
		strTmp=strTmp+resultStr.substring(ei-76, eif)+"</table></td></tr></table>";
		// Cells fixed at width 165 become 30% so the table scales to the width set above.
		strTmp=strTmp.replace("width=\"165\"", "width=\"30%\"");
		strTmp=strTmp.replace("，您可以使用我们的15位升18位的小工具来验证", ".");
		wv1.loadDataWithBaseURL("about:blank", strTmp.replace("您查询的", ""), "text/html", "UTF-8", null);	    	
		}catch(Exception e){
			AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);
			builder1.setTitle("对话框");			
			builder1.setMessage("解析错误！");
        	builder1.setPositiveButton("确定", null);
        	builder1.show();			
		}
		// Runs after both success and a parse error, so the result area always becomes visible and
		// the spinner closes.
		sv.setVisibility(View.VISIBLE);
			    pd.cancel();
	}
	private void error1() {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);
       	builder1.setTitle("对话框");
    	builder1.setMessage("网路故障，请稍后再试！");
    	builder1.setPositiveButton("确定", null);
    	builder1.show();
	  	pd.cancel();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		WindowManager windowManager = this.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		// The pixel width sets both the result table width and the tab height.
		screenWidth = display.getWidth();
		myTabhost = this.getTabHost();
		LayoutInflater.from(this).inflate(R.layout.main, myTabhost.getTabContentView(), true);		
		myTabhost.setBackgroundColor(Color.argb(150, 22, 70, 150));
		myTabhost.addTab(myTabhost.newTabSpec("One").setIndicator("身份证号码查询").setContent(R.id.one));
		myTabhost.addTab(myTabhost.newTabSpec("Two").setIndicator("地区查号码前6位").setContent(R.id.two));
		TabWidget tabWidget = myTabhost.getTabWidget();		
		
		int count = tabWidget.getChildCount();
		for (int i =  0; i < count; i++) {
			View view = tabWidget.getChildAt(i);
			// Tabs are 60 px tall on displays wider than 320 px, and 38 px otherwise.
			if(screenWidth>320){
				view.getLayoutParams().height = 60;
			}else{
				view.getLayoutParams().height = 38;
			}
		}
		et1=(EditText)findViewById(R.id.et1);
		bt1=(Button)findViewById(R.id.query1);
		wv1=(WebView)findViewById(R.id.wb1);
		wv2=(WebView)findViewById(R.id.wb2);
		sv=(ScrollView)findViewById(R.id.svmain);
		WebSettings wSet = wv2.getSettings();
		wSet.setJavaScriptEnabled(true);
		wv2.loadUrl("file:///android_asset/test.html");
		bt1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String inText=et1.getText().toString().trim();
				// Accepts exactly 15 digits, 18 digits, or 17 digits followed by x or X. The input
				// is trimmed first, and each alternative is anchored at both ends, so find() must
				// match the whole text.
				Pattern regex = Pattern.compile("^\\d{15}$|^\\d{18}$|^\\d{17}[xX]$");
				Matcher m = regex.matcher(inText);
				if(!m.find()){
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setTitle("对话框");
 	            	builder.setMessage("请输入15位或18位身份证号");
 	            	builder.setPositiveButton("确定", null);
 	            	builder.show();					
				}else{
					pd = new ProgressDialog(MainActivity.this);			
					pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pd.setMessage(getResources().getString(R.string.researching));
					pd.setIndeterminate(false);     
					pd.setCancelable(true);
					pd.show();
					new Thread() {
						public void run() {
					      try {
					    	  // The trimmed field text goes into the query unescaped. Any
					    	  // exception, from the network or from building the URL, posts error1
					    	  // instead of update1.
					    	  resultStr=HttpGet.getResult("http://qq.ip138.com/idsearch/index.asp?action=idcard&userid="+et1.getText().toString().trim()+"&B1=%B2%E9+%D1%AF", MainActivity.this);
					      	  handler.post(update1);
					      }catch(Exception e){
					    	  handler.post(error1);
					      }
						}
					}.start();
				}					
			} 
		});
		
		// init returns at once; the check runs on its own thread after a delay.
		new Version(this).init();
		
		AppConnect.getInstance(this);
		AppConnect.getInstance(this).getPushAd();
	}
	 
	@Override
	public void onTabChanged(String tabId) {}
	@Override
	protected void onDestroy() {
	  AppConnect.getInstance(this).finalize();  	
	  super.onDestroy();
	  AdMogoManager.clear(); 
	}
	/**
	 * The activity finishes only on the confirm button; the other button just closes the dialog.
	 */
	protected void dialog() {     
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage("确定要退出吗?");
	    builder.setTitle("提示");
	    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	            MainActivity.this.finish();
	        }
	    });
	    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {	           
	        dialog.dismiss();
	        }
	     });
	    builder.create().show();
     }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Only a Back press with no repeat count opens the exit dialog; every key returns false, and
    // super.onKeyDown is never called.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {  
      dialog();
    }
    return false;
}
}
