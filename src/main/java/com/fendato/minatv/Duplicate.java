/*
 * Checks on start whether a saved account is still active and still bound to this device, and
 * opens the next screen based on the answer. onCreate reads the saved account id and device token
 * from default shared preferences and builds the query URL. It then starts UserLoginTask. The
 * task's background step fills resultId, resultStatus and resultIdSTB from the JSON reply. Its
 * main-thread step uses those fields to choose MenuG or LoginLink, and this activity finishes in
 * every case.
 */
package com.fendato.minatv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class Duplicate extends Activity   {

	String lurlComp;
	HttpClient httpclient;
	HttpGet httppost;
	HttpResponse response;
	HttpEntity entity;
	InputStream webs;
	String jsonString;
	String resultId;
	String resultStatus;
	String resultIdSTB;
	AsyncTask<Void, Void, Void> mTask;
	String obam = "StreamBox";
	String tratos = "Corvex";
	SharedPreferences getPrefs;
	String pName;
	String tVal;
	String ledevice;
	String leid;

		String myLi;
		String myRes;

	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);
		pName = getApplicationContext().getPackageName();
		tVal = getResources().getString(R.string.app_vgpa12);
		
		getPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// When nothing was saved yet, the defaults "Id" and "Device" are used, and the request is
		// still sent with them.
		leid = getPrefs.getString("SaveId", "Id").trim();
		ledevice = getPrefs.getString("SaveDevice", "Device").trim();
		// The id is appended as is, without URL encoding, so it must already be a valid query
		// value.
		lurlComp=   "https://api.streambox.example/faggu/show_info_abonne.php?id="+leid.trim();
		
		new UserLoginTask().execute();
		

	}
	
	public class UserLoginTask extends AsyncTask<String, String, String> {
		
		@Override
		protected String doInBackground(String... args) {
		try {		
			// time to fetch the text we want...
			String myurl = lurlComp;
			URL url = new URL(myurl);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			InputStream in = new BufferedInputStream(connection.getInputStream());
			StringBuilder out = new StringBuilder();

			byte[] buffer = new byte[2048];
			int ctr;
			try {
			while ((ctr = in.read(buffer)) != -1) {
			out.append(new String(buffer, 0, ctr));
			}
			} catch (IOException e) {
			throw new RuntimeException("Cannot convert stream to string", e);
			}
			in.close();
			connection.disconnect();

			String result = out.toString();	

			JSONObject jObj = new JSONObject(result);
			// Each getString throws when its key is missing, which skips the remaining fields and
			// leaves them null. A reply without "status" therefore always leads to LoginLink.
			resultId = jObj.getString("id");
			JSONObject jObj1 = new JSONObject(result);
			resultStatus = jObj1.getString("status");
			JSONObject jObj3 = new JSONObject(result);
			resultIdSTB = jObj3.getString("id_phone");
		}
		 
		 catch (Exception e) { 
		}
			
		 

		
		// onPostExecute ignores this value; the outcome reaches it only through the three fields
		// set above.
		return "false";
		}
		
	@Override
		protected void onPostExecute(String Str) {
		 
			// A null resultStatus, from a failed request or unparsable JSON, takes the else
			// branch. For example, if the saved device is "K7Q" and the reply is
			// {"status":"success","id_phone":"K7Q"}, MenuG opens. With "id_phone":"no", or any
			// other token, LoginLink opens.
			if ("success".equals(resultStatus)) {
					
				// the account must be linked to this very device
				if (!"no".equals(resultIdSTB) && ledevice.equals(resultIdSTB)) {
					
					Intent tn = new Intent(getApplicationContext(), MenuG.class);
					startActivity(tn);
					Duplicate.this.finish();
					
					
				} else {
					Intent tn = new Intent(getApplicationContext(), LoginLink.class);
					startActivity(tn);
					Duplicate.this.finish();
					
				}
				
				
				
			} else
			{
				Intent tn = new Intent(getApplicationContext(), LoginLink.class);
				startActivity(tn);
				Duplicate.this.finish();
	        }
			
			}
		
	}
	

  /**
   * Shows a cancelable dialog. Its OK button opens Registrated and closes this activity.
   */
  public void showMessage(String title,String message)
   {
       AlertDialog.Builder builder = new AlertDialog.Builder(this);
       builder.setCancelable(true);
       builder.setTitle(title);
       builder.setMessage(message);
       builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                                   public void onClick(DialogInterface dialog, int which)
                                   {
                                          Intent i = new Intent(getApplicationContext(),Registrated.class);
                              			   startActivity(i);
                              			   Duplicate.this.finish();
                                   }
                    });
       builder.show();
  }	
  
 
}
