package org.velrenex.proxy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ProxyClient {

	public int timeoutSeconds = 30;
	SharedPreferences preferences;
	private String appVersion = "";
	private String packageName = "";

	public ProxyClient(Activity activity) {
		this.preferences = activity.getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

		// Read the app's version and package name.
		try
		{
			PackageManager pm = activity.getPackageManager();
			PackageInfo pInfo = pm.getPackageInfo(activity.getPackageName(), 0);
			// If the lookup fails, the version and package name stay empty and are sent as empty
			// values.
			this.appVersion = pInfo.versionName;
			this.packageName = pInfo.packageName;
		}
	    catch (Exception e) { 
	    }
	}  
	
	/**
	 * Sends a command to the backend.
	 * @param args Arguments array for the command.
	 * @return String the returned value.
	 */
	public String sendRequest(String[] args) {		
		// args[0] is always required. "login" also requires args[1], and String.valueOf turns a
		// null into "null".
		String command = args[0];
		// API key of the backend.
		String apiKey = "YOUR_API_KEY";

		// The system property "proxy.backend.url" points the client at another backend.
		String proxyUrl = System.getProperty("proxy.backend.url", "https://www.google.com/proxy");

		try{
			// Only the username is URL-encoded here. The other values are inserted exactly as they
			// are.
			String urlParameters = "device=android"+
					"&version="+this.appVersion+
					"&pkg="+this.packageName+
					"&api_version=9.0.0"+
					"&api_key="+apiKey+
					"&function="+command;
			if (command.equals("signup")) {
				// No extra params.
				urlParameters += "";
			} else if (command.equals("login")) {
				urlParameters += "&username="+URLEncoder.encode(String.valueOf(args[1]), "UTF-8");
			}
			// This counts characters, so it equals the UTF-8 byte length only while the parameters
			// are ASCII.
			int postDataLength = urlParameters.length();
			URL url = new URL(proxyUrl);
			HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
			httpCon.setRequestMethod("POST");
			// The timeout is in seconds here, so the default of 30 becomes 30,000 ms for
			// connecting and again for reading.
			httpCon.setConnectTimeout(this.timeoutSeconds * 1000);
			httpCon.setReadTimeout(this.timeoutSeconds * 1000);
			httpCon.setRequestProperty("Connection", "Close");
			httpCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			httpCon.setRequestProperty("charset", "utf-8");
			httpCon.setRequestProperty("Content-Length", Integer.toString( postDataLength ));
			httpCon.setUseCaches(false);
			httpCon.setRequestProperty("Host", "functions.backend.example");
			httpCon.setDoInput(true);
			httpCon.setDoOutput(true);
			OutputStream os = httpCon.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(urlParameters);

			writer.flush();
			writer.close();

			BufferedReader in = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
			String inputLine;
			StringBuilder response = new StringBuilder();
			while ((inputLine = in.readLine()) != null) {
				// The lines are joined without separators.
				response.append(inputLine);
			}
			in.close();
			httpCon.disconnect();
			
			// A body without a quoted "status" key is treated the same as a failure.
			if (response.toString().contains("\"status\"")) {
				return response.toString();
			}
			
		}catch (Exception e){}
		
		// Any exception or unexpected reply gives "", so callers cannot tell a network error from
		// a bad body.
		return "";
	}
	
	/**
	 * Retrieve a preference.
	 * @param key Key of the preference.
	 * @return String Some data if found.
	 */
	public String getPreference(String key) {
		// The key is encoded the same way as in setPreference, so lookups match what was stored.
		key = PreferenceCodec.encode(key);
		String pref = this.preferences.getString(key, "");
		// A missing key and an empty stored value both return "" without decoding.
		if (pref.isEmpty()) {
			return "";
		} else {
			pref = PreferenceCodec.decode(pref);
		}
		return pref;
	}

	/**
	 * Set a preference.
	 * @param key Key of the preference.
	 * @param data Data / value of the preference.
	 */
	public void setPreference(String key, String data) {
		SharedPreferences.Editor editor = this.preferences.edit();
		key = PreferenceCodec.encode(key);
		data = PreferenceCodec.encode(data);
		editor.putString(key, data);
		// commit() writes synchronously before returning.
		editor.commit();
	}
	
}
