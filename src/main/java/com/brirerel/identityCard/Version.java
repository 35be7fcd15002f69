/*
 * Checks a server for a newer version and offers to download and open it. init sleeps 20 seconds,
 * fetches a text response into result and posts update0 to handler0. update0 cuts the JSON out of
 * result and compares its versionCode with the installed one, calling dialog() when the server's
 * is higher. Accepting downloads the file into apkFile on another thread. Only if its signatures
 * match the installed package does it post update, which hands the file to the package installer.
 * Exceptions in these steps are caught with no message, so the flow just stops.
 */
package com.brirerel.identityCard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

public class Version {
	private Context context;
	private boolean downOk=false;
	private boolean type=true;	
	private String name="identityCard.rar";	
	private String result="";
	/**
	 * Both handlers are created on the thread that constructs Version, which is the main thread
	 * when it is built in onCreate, so dialogs and intents start from there.
	 */
	final Handler handler0=new Handler(); 
	final Handler handler = new Handler();
	File apkFile=null;
	final Runnable update = new Runnable() {
        public void run() {
        	update();
        }
    };
    final Runnable update0 = new Runnable() {
        public void run() {
        	try{
        		// Every newline and space is removed before the JSON is cut out, so spaces inside
        		// string values are lost too.
        		String resStr=result.trim().replaceAll("\n", "");
        		resStr=resStr.replaceAll(" ", "");
        		// keep the bytes from the first '{' onwards
    			byte[] resBytes=resStr.getBytes();
    			byte[] jsonBytes=new byte[resBytes.length];
    			boolean inJson=false;
    			int jsonLength=0;
    			// Copies each byte from the first '{' to the end of the input; for
    			// "ok{\"versionCode\":5}" the copy starts at index 2.
    			for(int i=0;i<resBytes.length;i++){
    				if(resBytes[i]=='{'){
    					inJson=true;
    				}
    				if(inJson){
    					jsonBytes[jsonLength]=resBytes[i];
    					jsonLength++;
    				}
    			}
    			// An empty response skips parsing; a response with no '{' or no versionCode key
    			// throws, and the catch ignores it.
    			if(!result.equals("")){
    				JSONObject json = new JSONObject(new String(jsonBytes));
    				int rev=json.getInt("versionCode");
    				// The dialog appears only for a strictly higher code; when getVersionCode
    				// fails it returns 0, so any positive server code triggers it.
    				if(rev>getVersionCode()){
    					dialog();
    				}
    			}
        	}catch(Exception e){}
        }
    };
	public Version(Context activity){
		context=activity;
	}
	
	private void update(){
		if(apkFile!=null){
			openFile(apkFile);
		}
	}
	
	/**
	 * Uses the Java package of the Context's class, not the installed package name. If the two
	 * differ, getPackageInfo throws and the getters below return 0 or "".
	 */
	public String getPackageName(){
		return context.getClass().getPackage().getName();
	}
	
	public int getVersionCode(){
		int version=0;
		try{		
			version=context.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		}catch(Exception e){}
		return version;
	}
	
	public String getVersionName(){
		String version="";
		try{		
			version=context.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}catch(Exception e){}
		return version;
	}
	
	/**
	 * Writes httpUrl's body to /sdcard/download under name after deleting any old copy.
	 * IOExceptions are only printed, so the File is returned whether or not the copy finished.
	 */
	protected File downLoadFile(String httpUrl) {	      
	      File tmpFile;
          //sd卡根目录文件夹
          String destDir = "/sdcard/download";	         
          tmpFile = new File( destDir );
          if (!tmpFile.exists()) {
               //生成需要的文件夹
         	  tmpFile.mkdir();
          }
          //sd中生成文件
          File file = new File( destDir + "/" + name );
          if (file.exists()) {
               file.delete();
          }		 	
		try {
			//创建url连接
			URL url = new URL(httpUrl);
			try {
			    //按httpUrl打开连接 
			    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			    InputStream is = conn.getInputStream();   
			    //创建自定义写入流
			    FileOutputStream fos = new FileOutputStream(file);
			    try {
				    byte[] buf = new byte[256];
				    conn.connect();
				    double count = 0;
					if (conn.getResponseCode() >= 400) {
					  Toast.makeText(context, "连接超时", Toast.LENGTH_SHORT).show();
					} else {
					  //循环写文件
					   while (count <= 100 && is != null) {
					            int numRead = is.read(buf);
					                if (numRead <= 0) {
					                //文件读完
					                  break;
					                } else {
					                fos.write(buf, 0, numRead);
					                }
					        }
					 }
			    } finally {
					 //关闭连接
					 conn.disconnect();	  
					 //关闭流
					 fos.close();
					 is.close();
			    }
				 downOk=false;
			} catch (IOException e) {
				e.printStackTrace();
			}		
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return file;
 }
	
	/**
	 * Views the file as an Android package archive; FLAG_ACTIVITY_NEW_TASK lets startActivity work
	 * when context is not an Activity.
	 */
	private void openFile(File file){
	  Intent intent = new Intent();
	  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	  //设置intent的Action属性
	  intent.setAction(Intent.ACTION_VIEW);	
	  Uri uri = Uri.fromFile(file);
	  intent.setDataAndType(uri, "application/vnd.android.package-archive");			        
	  //跳转
	  context.startActivity(intent);  
	}
	
	/**
	 * Opens the installer on a fixed file path, independent of apkFile.
	 */
	private void installFile(){
		Intent intent = new Intent( android.content.Intent.ACTION_VIEW );
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file:///sdcard/Android_gc.apk"),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}
	
	/**
	 * Asks the system to uninstall the package named in the fixed URI.
	 */
	private void unInstallFile(){
		Uri uri = Uri.parse("package:com.gameclient");
		Intent intent = new Intent(Intent.ACTION_DELETE, uri);
		context.startActivity(intent);
	}
	
	public void init(){
		new Thread() {
		  public void run() {
		    try {
		      // Waits 20000 ms first; result is written on this thread and read by update0 only
		      // after the post.
		      sleep(20000); 
			  result=HttpGet.getResult("http://updates.example/android/index.php?package="+getPackageName(), context);
		      handler0.post(update0);
		    }catch(Exception e){}
		  }
		}.start();
	}
	
	protected void dialog() {     
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setMessage("发现新版本！");
	    builder.setTitle("提示");
	    builder.setPositiveButton("升级", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {	        	
	            dialog.dismiss();
	            new Thread() {
	  			  public void run() {
	  			    try {
	  				  // downLoadFile returns null on failure; apk is then null and nothing is
	  				  // posted.
	  				  apkFile=HttpGet.downLoadFile("http://updates.example/android/app/"+Version.this.name, Version.this.name, context);	  				  
					  //只把与本程序签名相同的安装包交给安装程序
					  PackageManager pm=context.getPackageManager();
					  // getPackageArchiveInfo returns null for a file that is not a readable
					  // package, so such a download never reaches the installer. Arrays.equals
					  // requires the same signatures in the same order.
					  PackageInfo apk=apkFile==null?null:pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
					  if(apk!=null&&Arrays.equals(apk.signatures, pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures)){
						  handler.post(update);
					  }
	  			    }catch(Exception e){}
	  			  }
	  			}.start();
	        }
	    });
	    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {	        	
	        dialog.dismiss();
	        }
	     });
	    builder.create().show();
     }
}
