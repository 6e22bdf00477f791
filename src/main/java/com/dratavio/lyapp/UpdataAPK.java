/*
 * Offers an app update by showing a dialog that compares the local version with the version
 * carried by an UpdataInfo. On confirmation it shows a spinner and downloads the package over HTTP
 * on a background thread into this app's files directory. The archive is handed to the system
 * installer only when its package name matches this app and its signatures equal the installed
 * ones; otherwise the file is deleted. updataAndDownLoad is the entry point, because it fills the
 * fields that the dialog and the thread read.
 */
package com.dratavio.lyapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.jalmeTra.UpdataInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdataAPK {
	private Context context;
    //保存在本应用目录中的文件路径，其他应用无法改写
    private final String saveFileName; 
    /**
     * Set by updataAndDownLoad; downLoadVersion reads the new version and description from it.
     */
    private UpdataInfo updataInfo = null;
    private ProgressDialog pBar;
    private String localVersion = null;    //本地版本
    private String downUrl = null;         //下载地址
    
    public UpdataAPK(Context context){
        this.context=context;
        // Fixed file name, so each download overwrites the previous file (FileOutputStream without
        // append truncates).
        saveFileName= context.getFilesDir().getPath() + "/UpdateDemoRelease.apk";
    }
    
    /**
     * 获取最新版本，并下载更新 
     * @param info 最新版本结构UpdataInfo
     * @param current 本地版本号
     */
    public void updataAndDownLoad(UpdataInfo info, String current){
        // These fields must be assigned before the dialog is built, since both the message and the
        // download thread read them.
        updataInfo = info;
        downUrl = info.getUrl();
        localVersion = current;
        downLoadVersion();
    } 

    private void downLoadVersion(){
       System.out.println("downloadVersion");
       StringBuffer sb = new StringBuffer();
       sb.append("当前版本:");
       sb.append(localVersion);
       sb.append(",新版本:");
       sb.append(updataInfo.getVersion());
       sb.append(",是否更新?"); 
       sb.append(updataInfo.getDescription());  
       Dialog dialog = new AlertDialog.Builder(context)
                .setTitle("软件版本更新")
                .setMessage(sb.toString())          
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       // Created on the click and dismissed at the end of the thread's run, after
                       // success or a caught exception.
                       pBar = new ProgressDialog(context);    //进度条
                       pBar.setTitle("正在下载...");
                       pBar.setMessage("请稍候...");
                       pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                       pBar.show();
                       downFile();
                  }
                })
                .setNegativeButton("暂不更新",new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton){
                        //点击"暂不更新"按钮之后关闭对话框
                        dialog.dismiss();
                    }
                })
                .create();//创建 
        //显示更新框
        dialog.show();
    }
    
    /**
     * The field holds one Thread object, and Java allows start only once per Thread, so one
     * UpdataAPK instance can download once.
     */
    private void downFile(){
    	thread.start(); 
    }
    
    /**
     * GETs downUrl, streams the body to saveFileName in 1 KB chunks, then verifies the archive and
     * either installs or deletes it.
     */
    Thread thread = new Thread(){
    	public void run() {
    		HttpClient client = new DefaultHttpClient(); 
    		HttpGet get = new HttpGet(downUrl); 
    		HttpResponse response; 
    		try {
    			response = client.execute(get); 
    			HttpEntity entity = response.getEntity(); 
    			InputStream is = entity.getContent(); 
    			File file = new File(saveFileName);
                FileOutputStream fos = new FileOutputStream(file);
                byte[] buf = new byte[1024];
                double count = 0;
                while(count <=100 && is != null ){
                    int numRead = is.read(buf);
                    // read returns -1 at end of stream, which ends the copy.
                    if (numRead <= 0) {
                        break;
                    }
                    fos.write(buf,0,numRead);
                }
                fos.flush();
                fos.close();
                is.close();
                // Verification runs only after the stream is flushed and closed, because
                // PackageManager parses the archive from the file on disk.
                if (hasSameSignature(file)) {
                    file.setReadable(true, false); // the installer reads it; only this app writes it
                    installVersion(file);
                } else {
                    // An archive that fails to parse or does not match is removed rather than left
                    // in the files directory.
                    file.delete();
                }
    		} catch (ClientProtocolException e) {
                      e.printStackTrace();
            } catch (IOException e) {
                      e.printStackTrace();
            }    
    		// Also reached after either caught exception, so the spinner closes on network or I/O
    		// failure.
    		pBar.dismiss();
    	}
    };

    //下载的安装包须与本应用包名相同且签名一致
    private boolean hasSameSignature(File file){
        // Returns true only if the archive parses, carries at least one signature, declares this
        // app's package name, and its signature array equals the installed package's.
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares length and each element in order, so {A,B} against {B,A}
            // returns false.
            return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    //新版本下载之后安装
    private void installVersion(File file){  
        // ACTION_VIEW with the package-archive MIME type opens the installer;
        // FLAG_ACTIVITY_NEW_TASK is needed because the context need not be an Activity.
        Intent intent = new Intent(); 
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(android.content.Intent.ACTION_VIEW); 
        intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
