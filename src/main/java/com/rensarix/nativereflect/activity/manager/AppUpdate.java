/*
 * Fetches a JSON document, and downloads and opens an updated APK. getJsonFromUrl performs a
 * blocking GET on the caller's thread and returns the body as text, or null. update_dialog
 * downloads the package on its own thread into the app's private files directory, then switches to
 * the UI thread to open the system package installer. The constructor's activity supplies the
 * files directory, the UI thread and the context that starts the installer.
 */
package com.rensarix.nativereflect.activity.manager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class AppUpdate {
	private Activity activity;
	/**
	 * Download location of the package fetched by update_dialog.
	 */
	private static final String apkurl="https://updates.example/app_release.apk";
	/**
	 * Document fetched by getJsonFromUrl.
	 */
	private static final String URLJSON="https://updates.example/output.json";
	private static final String TAG = "AppUpdate";



	/**
	 * Reads the stream line by line and ends every line with "\n", so "a\r\nb" becomes "a\nb\n".
	 * It returns null on a read error, and the finally block closes the stream either way.
	 */
	static private String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Returns null when the response has no entity or any exception occurs. The body and every
	 * response header are printed to standard output.
	 */
	public String getJsonFromUrl() {
		String result = null;

		HttpClient httpClient= new DefaultHttpClient();
		HttpUriRequest request=new HttpGet(URLJSON);
		try {
			HttpResponse response = httpClient.execute(request);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream is = entity.getContent();
				result = convertStreamToString(is);
				System.out.println("RESPONSE: " + result);
				// Close the connection.
				is.close();
				int statusCode=response.getStatusLine().getStatusCode();
			}
			Header[] hds=response.getAllHeaders();
			for(int i=0;i<hds.length;i++){
				System.out.println(hds[i]);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}



	public AppUpdate(Activity activity) {
		this.activity = activity;

	}

	public void update(){
	}

	public void update_dialog(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					URL url = new URL(apkurl);

					HttpURLConnection connection = (HttpURLConnection) url
							.openConnection();
					connection.connect();
					// A fixed file name, so an earlier download is deleted and replaced rather
					// than kept beside the new one.
					String path=activity.getFilesDir().getAbsolutePath()+"/app.apk";
					final File outputFile=new File(path);
					if(outputFile.exists()){
						outputFile.delete();
					}
					FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
					InputStream is = connection.getInputStream();
					byte[] buffer = new byte[1024]; // 设置一个缓冲区
					int length = 0;	// 保存已读出的字节长度
					while ((length=is.read(buffer)) != -1) {
						fileOutputStream.write(buffer, 0, length);// 读到哪，写到哪
					}
					fileOutputStream.close();
					is.close();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Below Android N the installer gets a file Uri, so the file is made
							// world-readable first. From N on, file Uris may not leave the app, so
							// a FileProvider content Uri with a read grant is used, and its
							// authority must match the declared provider.
							if(android.os.Build.VERSION.SDK_INT< Build.VERSION_CODES.N){
								outputFile.setReadable(true, false);
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.setDataAndType(Uri.fromFile(outputFile), "application/vnd.android.package-archive");
								activity.getApplicationContext().startActivity(intent);
							}else{
								Intent intent = new Intent(Intent.ACTION_VIEW);
								Uri uri=FileProvider.getUriForFile(activity,"com.rensarix.nativereflect.fileprovider",outputFile);
								intent.setDataAndType(uri, "application/vnd.android.package-archive");
								intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								activity.startActivity(intent);
							}
						}
					});
				} catch (IOException e) {
					// A failed download or connection is only logged, and no installer is started.
					e.printStackTrace();
				}
			}
		}).start();
	}
}
