/*
 * Signs a user in and binds the account to this device. onCreate shows a login dialog and creates
 * a random 25-character device token. Pressing Login builds a URL with the encoded username and
 * password and runs UserLoginTask. Its JSON reply fills resultId, resultStatus and resultIdSTB,
 * and onPostExecute branches on the status. When the status is "success" and the account has no
 * bound device, the id and token are saved under SaveId and SaveDevice, the keys Duplicate reads
 * on the next launch. MenuG then opens, and UserLoginTask3 sends the token to the server. Any
 * other result shows a message and re-enables the Login button.
 */
package com.fendato.minatv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class LoginLink extends Activity implements View.OnClickListener  {
	
	EditText etUser, etPass;
	Button btLogin;
	Dialog login, login111;
	String lurlComp;
	HttpClient httpclient;
	HttpGet httppost;
	HttpResponse response;
	HttpEntity entity;
	InputStream webs;
	String jsonString;
	String resultId;
	String resultStatus;
	AsyncTask<Void, Void, Void> mTask;
	String obam = "StreamBox";
	String tratos = "Corvex";
	SharedPreferences getPrefs;
	SharedPreferences.Editor editor;
	Button btnCancel;
	String sl, sp;
	String pName;
	String tVal, deviceTok, deviceModelMarque; 
	String resultIdSTB;
	String ledevice;
	String leid;
	ProgressBar imageLoading;
	private TextView registerCode; 
	
	String shareId,shareLogin,sharePasse;

		String myLi;	
		String myRes;
	
	String result;
	String result2;
	String retrievInfo;
	String samaID;
	
	private Button btnValSTB;
	private int number;
	private Handler handler;
	Runnable runnable;
	private boolean Running = true;
	private boolean _doubleBackToExitPressedOnce = false;
	
	private String[] valCustomer;
	
	private String[] infoSendInterpreteResult;
	private String infoSend;
	private String[] infoSendResultTab;
	private String resultatFinal;
	TextView regCodeText;
	private String regCode;
	
	Context context;
	
	String address;
	
	
	/**
	 * The 36-character alphabet randomString draws from. Because tokens use only these characters,
	 * they need no URL encoding.
	 */
	static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	static Random rnd = new SecureRandom();
	
	


	/**
	 * Avoids repeating the brand. For example, manufacturer "acme" with model "acme 5" gives "Acme
	 * 5", while manufacturer "acme" with model "X1" gives "AcmeX1", with no space.
	 */
	public String getDeviceName() {
	    String manufacturer = Build.MANUFACTURER;
	    String model = Build.MODEL;
	    if (model.startsWith(manufacturer)) {
	        return capitalize(model);
	    } else {
	        return capitalize(manufacturer) + model;
	    }
	}


	/**
	 * Upper-cases only the first character: "tv box" becomes "Tv box", text that already starts
	 * upper-case is returned unchanged, and null or "" gives "".
	 */
	private String capitalize(String s) {
	    if (s == null || s.length() == 0) {
	        return "";
	    }
	    char first = s.charAt(0);
	    if (Character.isUpperCase(first)) {
	        return s;
	    } else {
	        return Character.toUpperCase(first) + s.substring(1);
	    }
	} 

	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.neutre);
	// infoSend is created once per onCreate, so repeated login attempts on the same screen reuse
	// the same token. For example, randomString(15) plus randomString(10) yields 25 characters.
	try {
		
		 pName = getApplicationContext().getPackageName();
		 tVal = getResources().getString(R.string.app_vgpa12);
		
		
		login = new Dialog(LoginLink.this);
		login.requestWindowFeature(Window.FEATURE_NO_TITLE);
		login.setContentView(R.layout.login_dialog);
		login.setTitle(Html.fromHtml("<font color='#A2D145'>LOGIN - TvBox</font>"));
		
		
		
		etUser = login.findViewById(R.id.txtLogin);
		etPass = login.findViewById(R.id.txtPasse);
		btLogin = login.findViewById(R.id.btnLogin);
		btnCancel = login.findViewById(R.id.btnCancel);
		imageLoading = login.findViewById(R.id.progressBar1);
		// Stays hidden until Login is pressed. onPostExecute hides it again on every path that
		// keeps this screen open.
		imageLoading.setVisibility(ProgressBar.GONE);
		// Les info de connexion sont injectées via des requetes HTTP
			
			
			result="";
			
			
			btLogin.setOnClickListener(this);
			btnCancel.setOnClickListener(this);
			
			login.show();
			
			
				
			getPrefs = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			pName = getApplicationContext().getPackageName();
			
			tVal = getResources().getString(R.string.app_vgpa12);
			// random token identifying this device on the account
			infoSend = randomString(15) + randomString(10);
			
		
		} catch(Exception e){
		}
		
		
	
	}

	
	// Click event handler
	@Override
	public void onClick(View v) {
	
		switch (v.getId()) {
		
		case R.id.btnLogin:
			
			try {
				
				// The button stays disabled while a request is in flight. Every non-success branch
				// of onPostExecute re-enables it, so only one UserLoginTask runs at a time.
				imageLoading.setVisibility(ProgressBar.VISIBLE);
				btLogin.setEnabled(false);
				sl = etUser.getText().toString();
			      sp = etPass.getText().toString();
			      
				// Both fields are URL-encoded as UTF-8. For example, user "a b&c" is sent as
				// "a+b%26c", so special characters cannot break the query.
				lurlComp= "https://api.streambox.example/faggu/getInfoPhone.php?user="+URLEncoder.encode(sl, "UTF-8")+"&pass="+URLEncoder.encode(sp, "UTF-8");
								
				new UserLoginTask().execute();
				

			} catch (Exception e) {
				
				Log.e("log_tag", "Error converting result" + e.toString());
			}

			break;
		
		
		case R.id.btnCancel:
			finish();
			break;
			
	}

}

	
	@Override
	public void onBackPressed() {
		try{
			android.os.Process.killProcess(android.os.Process.myPid());
			new Thread(runnable).stop();
			finish();
			super.onBackPressed();
		
		}catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Error, Please Contact StreamBox Support." , Toast.LENGTH_LONG).show();
		      
		}
		 finally {
			 
		      finish();
		      
		}
				
				 
			}

	
	
	
	/**
	 * Picks each of len characters independently from AB using SecureRandom, so each position has
	 * 36 equally likely values. A len of 0 returns "".
	 */
	String randomString( int len ) 
	{
	   StringBuilder sb = new StringBuilder( len );
	   for( int i = 0; i < len; i++ ) 
	      sb.append( AB.charAt( rnd.nextInt(AB.length()) ) );
	   return sb.toString();
	}
	
	
	   /**
	    * Shows a cancelable dialog whose OK button only dismisses it. The caller restores the
	    * button state itself.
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
	                                   }
	                    });
	       builder.show();
	  }	
	

	/**
	 * Reports the new device token for the account. It relies on resultId having been set by a
	 * successful UserLoginTask, so it is started only from that branch. The reply is read to the
	 * end and then discarded.
	 */
	public class UserLoginTask3 extends AsyncTask<String, String, String > {
		
		@Override
		protected String doInBackground(String... args) {
		try {		
			// time to fetch the text we want...
			
			myLi = "https://api.streambox.example/faggu/setPhone.php?id=";
			
			
			// Both values are trimmed and appended without encoding. resultId comes from the
			// server, and infoSend uses only characters from AB.
			String myurl = myLi+resultId.trim()+"&id_phone="+infoSend.trim();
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

			
		}
		 
		 catch (Exception e) { 
		}
			
		 

		
		return "false";
		}
		
	@Override
		protected void onPostExecute(final String Str) {
	}
		
	}
	
	/**
	 * Fetches the account status for the entered credentials. It reads the whole body as a string,
	 * then parses id, status and id_phone in that order.
	 */
	public class UserLoginTask extends AsyncTask<String, String, String > {
		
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
			resultId = jObj.getString("id");
			JSONObject jObj1 = new JSONObject(result);
			resultStatus = jObj1.getString("status");
			JSONObject jObj3 = new JSONObject(result);
			resultIdSTB = jObj3.getString("id_phone");
		}
		 
		 catch (Exception e) { 
			// Any network or parse failure clears the status, which sends onPostExecute to the
			// final generic error. If only id_phone is missing, the status is cleared too, so a
			// "success" status always arrives with a parsed resultIdSTB.
			resultStatus = null;
		}
			
		 

		
		return "false";
		}
		
	@Override
		protected void onPostExecute(final String Str) {
		 
			// The string compare also handles a null status, which falls through to the last else
			// branch.
			if ("success".equals(resultStatus)) {
				
				// This is a substring test, so any id_phone containing "no" counts as not yet
				// bound to a device. A stored token made only of A-Z and 0-9 can also contain "NO"
				// only in upper case, which does not match.
				if (resultIdSTB.contains("no")) {
					
					// commit writes synchronously, so the saved id and token are in place before
					// MenuG opens and before Duplicate reads them on a later launch.
					editor = getPrefs.edit();
					editor.putString("SaveId", resultId.trim());
					editor.putString("SaveDevice", infoSend.trim());
					editor.commit();
					
					Intent tn = new Intent(getApplicationContext(), MenuG.class);
					startActivity(tn);
					LoginLink.this.finish();
					// Started after finish. An AsyncTask keeps running after its activity
					// finishes, so the token is still sent.
					new UserLoginTask3().execute();
					
				} else {
					showMessage("Infos :","You account has been linked with another device. Go to streambox.example and unlink it.");
					btLogin.setEnabled(true);
					imageLoading.setVisibility(ProgressBar.GONE);
						
				}
				
			} 
			else if ("expired".equals(resultStatus)) {
				
					
				showMessage("Error : ","Your subscription has expired, please renew it now on streambox.example");
				
				btLogin.setEnabled(true);
				imageLoading.setVisibility(ProgressBar.GONE);
					
			}
			else if ("pending".equals(resultStatus)) {
				
				
				showMessage("Infos :","You have to subscribe on streambox.example to start enjoying our services.");
				btLogin.setEnabled(true);
				imageLoading.setVisibility(ProgressBar.GONE);
					
			}
				
				
			else if ("null".equals(resultStatus)) {
					
					
				showMessage("Error :","The username or password is incorrect.");
				btLogin.setEnabled(true);
				imageLoading.setVisibility(ProgressBar.GONE);
			}
			else {
				showMessage("Error :","Sign-in failed, please try again.");
				btLogin.setEnabled(true);
				imageLoading.setVisibility(ProgressBar.GONE);
			}
			
	}
		
	}
	
	
	
	
}
