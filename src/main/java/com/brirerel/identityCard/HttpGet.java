package com.brirerel.identityCard;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class HttpGet {
  public static String getResult(String url,Context activity) throws Exception{
	    int i0=url.indexOf("/",8);	    
		String start=url.substring(7,i0);
		String end=url.substring(i0,url.length());
		//网络状态检测		
		ConnectivityManager conManager=(ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);		
		conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Only the mobile network's info decides the route; a null result or null extra info takes
		// the direct route.
		NetworkInfo info= conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);//取得3g网络的NetworkInfo
		String info_extra=info==null?null:info.getExtraInfo();
		URLConnection conn;
		// Gateway route: the path is appended to the fixed gateway origin, and X-Online-Host
		// carries the host taken from the original URL.
		if(info_extra!=null&&info_extra.equalsIgnoreCase("cmwap")){
			url="http://10.0.0.172:80"+end;
			conn = new URL(url).openConnection();	     					
			conn.setRequestProperty("X-Online-Host", start);	       		
			conn.setRequestProperty("Accept", "*/*");
		}else{
			conn = new URL(url).openConnection();
			conn.setDoOutput(true);
		}
		
			InputStream inputStream = conn.getInputStream();
			// The body is always decoded as GBK, whatever charset the server declares. readLine
			// strips "\n" or "\r\n", and each line gets "\n" back, so a non-empty body always ends
			// with a newline.
			InputStreamReader isr = new InputStreamReader(inputStream,"GBK");
			String inputLine = "";
			StringBuffer sb = new StringBuffer();
			BufferedReader in = new BufferedReader(isr);
			try {
				while ((inputLine = in.readLine()) != null) {
					sb.append(inputLine);
					sb.append( "\n");
				}
				return sb.toString();		
			} finally {
				in.close();
			}
  }
  
  /**
   * Same route choice and line joining as the GBK overload, but decoded with the caller's charset
   * name; an unknown name makes the InputStreamReader constructor throw
   * UnsupportedEncodingException.
   */
  public static String getResult(String url,Context activity,String code) throws Exception {
	    int i0=url.indexOf("/",8);	    
		String start=url.substring(7,i0);
		String end=url.substring(i0,url.length());
		//网络状态检测		
		ConnectivityManager conManager=(ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);		
		conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo info= conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);//取得3g网络的NetworkInfo
		String info_extra=info==null?null:info.getExtraInfo();
		URLConnection conn;
		if(info_extra!=null&&info_extra.equalsIgnoreCase("cmwap")){
			url="http://10.0.0.172:80"+end;
			conn = new URL(url).openConnection();	     					
			conn.setRequestProperty("X-Online-Host", start);	       		
			conn.setRequestProperty("Accept", "*/*");
		}else{
			conn = new URL(url).openConnection();
			conn.setDoOutput(true);
		}
		
		InputStream inputStream = conn.getInputStream();
		InputStreamReader isr = new InputStreamReader(inputStream,code);
		String inputLine = "";
		StringBuffer sb = new StringBuffer();
		BufferedReader in = new BufferedReader(isr);
		try {
			while ((inputLine = in.readLine()) != null) {
				sb.append(inputLine);
				sb.append( "\n");
			}
			return sb.toString();
		} finally {
			in.close();
		}
	}
  
  /**
   * Saves the body into directory add under a generated ".png" name and returns that name, or ""
   * if any step throws. add is joined to the name with no separator, so it must end with one.
   */
  public static String downFile(String url,String add,Context activity) {
  	String s="";
	  try {		     
		  int i0=url.indexOf("/",8);	    
			String start=url.substring(7,i0);
			String end=url.substring(i0,url.length());
			//网络状态检测		
			ConnectivityManager conManager=(ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);		
			conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo info= conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);//取得3g网络的NetworkInfo
			String info_extra=info==null?null:info.getExtraInfo();
			URLConnection conn;
			if(info_extra!=null&&info_extra.equalsIgnoreCase("cmwap")){
				url="http://10.0.0.172:80"+end;
				conn = new URL(url).openConnection();	     					
				conn.setRequestProperty("X-Online-Host", start);	       		
				conn.setRequestProperty("Accept", "*/*");
			}else{
				conn = new URL(url).openConnection();
				conn.setDoOutput(true);
			}
		     		
             String extName =".png";		             
             // The name is local time as yyyyMMddHHmmss plus abs(nextInt() * 100000); the product
             // is computed in int arithmetic and can wrap before abs is applied. A random value of
             // 3 contributes "300000".
             s=(new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date()) + java.lang.Long.toString(Math.abs(new Random().nextInt() * 100000)) + extName;		             
             File file = new File(add+s);
             File f=new File(add);
             // mkdir creates only the last directory level; if a parent is missing the directory
             // is not made, and opening the FileOutputStream then throws, which makes the method
             // return "".
             if (!(f.exists())){
                  f.mkdir();
             }    
             // The output file exists before any bytes are read, so a failure while reading leaves
             // it on disk even though "" is returned.
             OutputStream outstream = new FileOutputStream(file);             
             InputStream is = null;
             try {
                  is = conn.getInputStream();
                  byte[] buff = new byte[1024];
                  int readed;
                  while ((readed = is.read(buff)) != -1) {   
                       // Each chunk is copied into an array of exactly readed bytes, so only the
                       // bytes actually read are written.
                       byte[] temp = new byte[readed];
                       System.arraycopy(buff, 0, temp, 0, readed);            
                       outstream.write(temp); 
                  }
             } finally {
                  if (is != null) is.close();
                  outstream.close();	          
             }
	  } catch (Exception e) {
		  s="";
	  }	 
	  return s;
  } 
  
  /**
   * Downloads httpUrl to /sdcard/download/apkName after deleting any file already there, and
   * returns that File; any exception during the transfer returns null instead.
   */
  public static File downLoadFile(String httpUrl,String apkName,Context context) {
      //sdcard根目录文件夹
      String destDir = "/sdcard/download";
      File tmpFile = new File( destDir );
      if (!tmpFile.exists()) {
           //生成需要的文件夹
     	  tmpFile.mkdir();
      }
      //sdcard中生成文件
      final File file = new File( destDir + "/" + apkName );
      if (file.exists()) {
           file.delete();
      }				
		try {
			int i0=httpUrl.indexOf("/",8);	    
			String start=httpUrl.substring(7,i0);
			String end=httpUrl.substring(i0,httpUrl.length());
			//网络状态检测			
			ConnectivityManager conManager=(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);			
			NetworkInfo info= conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);//取得3g网络的NetworkInfo
			String info_extra=info==null?null:info.getExtraInfo();
			URLConnection conn;
			if(info_extra!=null&&info_extra.equalsIgnoreCase("cmwap")){
				httpUrl="http://10.0.0.172:80"+end;
				conn = new URL(httpUrl).openConnection();	     					
				conn.setRequestProperty("X-Online-Host", start);	       		
				conn.setRequestProperty("Accept", "*/*");
			}else{
				conn = new URL(httpUrl).openConnection();
				conn.setDoOutput(true);
			}
		    InputStream is = conn.getInputStream();   
		    //创建自定义写入流
		    FileOutputStream fos = new FileOutputStream(file);
		    try {
			    byte[] buf = new byte[256];
			    // getInputStream has already connected the URLConnection, and connect on a
			    // connected URLConnection does nothing.
			    conn.connect();
			    double count = 0;
			    if (conn != null) {
			        //循环写文件
			        while (count <= 100 && is != null) {
			            // Copies in 256-byte chunks until read returns -1 at end of stream or 0.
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
		    	//关闭流
		    	fos.close();
		    	is.close();
		    }
		} catch (IOException e) {
			// A partly written file stays on disk when null is returned.
			e.printStackTrace();
			return null;
		}catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
		return file;
 }
}
