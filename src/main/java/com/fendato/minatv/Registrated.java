/*
 * Drives a device activation screen through a chain of background HTTP requests. onCreate builds a
 * device id from the Wi-Fi MAC address, a cleaned device name and five random characters, then
 * starts GetData. Each config task (GetData, GetData2, GetData3) asks one resource URL for a
 * status and a link. On success it hands off to the next step; any other status relaunches this
 * activity. UserLoginTask fetches and shows a registration code, after which GetData2 reveals the
 * validate button; its click runs UserLoginTask2 to check the account, and a valid unlinked
 * account is saved before GetData3 and UserLoginTask3 bind the device and open MenuG. The steps
 * share state only through the activity's fields, so each must finish before the next reads them.
 */
package com.fendato.minatv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class Registrated extends Activity {

	private Button btnValSTB;
	private TextView registerCode;
	private String[] valCustomer;
	HttpEntity entity;
	HttpClient httpclient;
	/**
	 * Full check URL, set by GetData2 as its link plus the registration code and read by
	 * UserLoginTask2.
	 */
	String retrievInfo;
	/**
	 * Holds first the raw reply, then the codereg value, from UserLoginTask; it is shown on screen
	 * and appended to the check URL.
	 */
	String result2;
	HttpResponse response;
	InputStream webs;
	HttpGet httppost;
	/**
	 * Account id parsed by UserLoginTask2; it stays null if that request or its parsing fails.
	 */
	String resultId;
	String resultRegCode;
	String resultStatus;
	String resultIdSTB;
	String resultIdPhone;
	String resultNom;
	String resultPrenom;
	private String resultatFinal = "null";
	String myRes;
	/**
	 * Link from the most recent config reply; GetData, GetData2 and GetData3 each overwrite it, so
	 * each consumer uses the link from the step just before it.
	 */
	String myLi;
	String pName;
	String address;
	String deviceModelMarque;
	/**
	 * Device id sent to the server and saved under SaveDevice; it is built once in onCreate.
	 */
	String infoSend;
	String tVal;
	
	SharedPreferences getPrefs;
    SharedPreferences.Editor editor;
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registrated);

		registerCode = findViewById(R.id.regCode);
		btnValSTB = findViewById(R.id.btnValSTB);
		
		getPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		pName = getApplicationContext().getPackageName();
		// Token appended as the tok parameter to every config request.
		tVal = getResources().getString(R.string.app_vgpa12);	
		
		WifiManager manager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		WifiInfo info = manager.getConnectionInfo();
		address = info.getMacAddress();
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		tm.getDeviceId();	
		
		// Strip punctuation from the device name so it can be used in the device id
		deviceModelMarque = this.getDeviceName();
		// Example: manufacturer samsung and model SM-T580 give SamsungSM-T580 from getDeviceName
		// and SamsungSMT580 after these replacements; spaces are kept here and removed from the
		// whole id later.
		deviceModelMarque = deviceModelMarque.replaceAll("\\-","");
		deviceModelMarque = deviceModelMarque.replaceAll("\\+","");
		deviceModelMarque = deviceModelMarque.replaceAll("\\.","");
		deviceModelMarque = deviceModelMarque.replaceAll("\\^","");
		deviceModelMarque = deviceModelMarque.replaceAll("\\:","");
		deviceModelMarque = deviceModelMarque.replaceAll("\\,","");
		deviceModelMarque = deviceModelMarque.replaceAll("/","");
		
		
		// Five random characters make the id differ on every launch, so a relaunch of this
		// activity produces a new id.
		String s2 = randomString(5);
		s2 = s2.replaceAll("null", "examplemedia").trim();
		
		// The id is the MAC address, then the device name, then the random suffix; the next line
		// removes every space from it.
		infoSend = address+deviceModelMarque+s2;
		infoSend = infoSend.replaceAll(" ","").trim();
		
		// The validate button stays hidden until GetData2 reports success, so the account check
		// cannot run before a registration code and check URL exist.
		btnValSTB.setVisibility(View.GONE);	
		
		btnValSTB.setOnClickListener(new View.OnClickListener() {			
			
			@Override
			public void onClick(View v) {
				new UserLoginTask2().execute();
			}
		});
		
		// Starts the chain; every later step is launched from a previous task's onPostExecute or
		// from the button.
		new GetData().execute();	
		
	}
	
	/**
	 * Avoids repeating the brand when the model already starts with it: Google with Google Pixel
	 * gives Google Pixel, while samsung with SM-T580 gives SamsungSM-T580. The prefix test is
	 * case-sensitive.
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
	 * Upper-cases only the first character and turns null or empty input into an empty string;
	 * samsung becomes Samsung, and SM stays unchanged.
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
	
	/**
	 * Shows a dismissible dialog whose OK button only closes it; UserLoginTask2 uses it to report
	 * each outcome that does not lead to binding.
	 */
	public void showMessage(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.show();
	}
	
	
	
	
    static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    static Random rnd = new Random();

    /**
     * Draws each character independently and uniformly from the 36 digits and upper-case letters
     * in AB, using one shared static Random.
     */
    String randomString(int len) {
       StringBuilder sb = new StringBuilder(len);
       for (int i = 0; i < len; i++)
          sb.append(AB.charAt(rnd.nextInt(AB.length())));
       return sb.toString();
    }
    
    
    /**
     * Final config request (n=4); on success it binds the device through UserLoginTask3, otherwise
     * it restarts this activity.
     */
    class GetData3 extends AsyncTask<String, Void, String> {	 
        
		@Override
		protected String doInBackground(String... params) {
			
			HttpURLConnection urlConnection = null;
			String result = "";
			
	        try {
	        	String fok = getResources().getString(R.string.app_gdbh);
	        	URL url = new URL(fok+pName+"&tok="+tVal+"&n=4");
	            urlConnection = (HttpURLConnection) url.openConnection();
	            int code = urlConnection.getResponseCode();
	            if (code == 200)
	            { 
	                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
	                if (in != null)
	                {	                	
	                	BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
	                    String line; 
	                    while ((line = bufferedReader.readLine()) != null)
	                              result+=line;
	                }
	                in.close();

	          
	            }

	        }
	        catch (MalformedURLException e) {
	            e.printStackTrace();
	        }
	        catch (IOException e) {
	            e.printStackTrace();
	        }

	        finally
	        {
	            urlConnection.disconnect();
	        }

	        return result;
		}

		@Override
		protected void onPostExecute(String result) {
		    
			// Parsed exactly as in GetData; the link left in myLi is the bind URL prefix that
			// UserLoginTask3 extends.
			String[] val = result.split(",");		
			val[0] = val[0].replace("{\"resultat\":\"", "").replace('"',' ').trim();
			val[1] = val[1].replace("\"link\":\"", "").replace("\"}", "").trim();
			myRes = val[0];
			myLi = val[1];
			myLi = myLi.replace('\\',' ');
			myLi = myLi.replaceAll(" ","");
			myLi = myLi.trim();
			
			if(myRes.equals("success"))
			{
				new UserLoginTask3().execute();
			}
			else
			{				
				// Starting a new instance and finishing this one restarts the whole chain, with a
				// fresh random id suffix.
				Intent r = new Intent(getApplicationContext(),Registrated.class);
	            startActivity(r);
	            Registrated.this.finish(); 
			}
				
		}

		
	}
	
	/**
	 * Second config request (n=3); its success ends the automatic part of the chain by exposing
	 * the validate button.
	 */
	class GetData2 extends AsyncTask<String, Void, String> {	 
        
		@Override
		protected String doInBackground(String... params) {
			
			HttpURLConnection urlConnection = null;
			String result = "";
			
	        try {
	        	String fok = getResources().getString(R.string.app_gdbh);
	        	URL url = new URL(fok+pName+"&tok="+tVal+"&n=3");
	            urlConnection = (HttpURLConnection) url.openConnection();
	            int code = urlConnection.getResponseCode();
	            if (code == 200)
	            { 
	                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
	                if (in != null)
	                {	                	
	                	BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
	                    String line; 
	                    while ((line = bufferedReader.readLine()) != null)
	                              result+=line;
	                }
	                in.close();

	          
	            }

	        }
	        catch (MalformedURLException e) {
	            e.printStackTrace();
	        }
	        catch (IOException e) {
	            e.printStackTrace();
	        }

	        finally
	        {
	            urlConnection.disconnect();
	        }

	        return result;
		}

		@Override
		protected void onPostExecute(String result) {
		    
			String[] val = result.split(",");		
			val[0] = val[0].replace("{\"resultat\":\"", "").replace('"',' ').trim();
			val[1] = val[1].replace("\"link\":\"", "").replace("\"}", "").trim();
			myRes = val[0];
			myLi = val[1];
			myLi = myLi.replace('\\',' ');
			myLi = myLi.replaceAll(" ","");
			myLi = myLi.trim();
			
			if(myRes.equals("success"))
			{
				// The registration code is appended directly to this step's link: link a?code= and
				// code 1234 give a?code=1234.
				retrievInfo = myLi+result2;
				btnValSTB.setVisibility(View.VISIBLE);
				btnValSTB.requestFocus();
			}
			else
			{				
				Intent r = new Intent(getApplicationContext(),Registrated.class);
	            startActivity(r);
	            Registrated.this.finish(); 
			}
				
		}

		
	}
	
	
	
	/**
	 * First config request (n=2); on success it fetches the registration code through
	 * UserLoginTask.
	 */
	class GetData extends AsyncTask<String, Void, String> {	 
        
		@Override
		protected String doInBackground(String... params) {
			
			HttpURLConnection urlConnection = null;
			String result = "";
			
	        try {
	        	// The base URL comes from a string resource and is followed by the package name,
	        	// the token and the step number n. Only a 200 reply is read; any other code
	        	// returns an empty string.
	        	String fok = getResources().getString(R.string.app_gdbh);
	        	URL url = new URL(fok+pName+"&tok="+tVal+"&n=2");
	            urlConnection = (HttpURLConnection) url.openConnection();
	            int code = urlConnection.getResponseCode();
	            if (code == 200)
	            { 
	                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
	                if (in != null)
	                {	                	
	                	BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
	                    String line; 
	                    while ((line = bufferedReader.readLine()) != null)
	                              result+=line;
	                }
	                in.close();

	          
	            }

	        }
	        catch (MalformedURLException e) {
	            e.printStackTrace();
	        }
	        catch (IOException e) {
	            e.printStackTrace();
	        }

	        finally
	        {
	            urlConnection.disconnect();
	        }

	        return result;
		}

		@Override
		protected void onPostExecute(String result) {
		    
			// The reply is cut on commas instead of parsed as JSON. For
			// {"resultat":"success","link":"a\/b"}, val[0] loses its prefix and quote to give
			// success, and val[1] loses its key and closing brace to give a\/b, which the
			// backslash removal below turns into a/b. A comma inside the link would cut it at that
			// comma.
			String[] val = result.split(",");		
			val[0] = val[0].replace("{\"resultat\":\"", "").replace('"',' ').trim();
			val[1] = val[1].replace("\"link\":\"", "").replace("\"}", "").trim();
			myRes = val[0];
			myLi = val[1];
			myLi = myLi.replace('\\',' ');
			myLi = myLi.replaceAll(" ","");
			myLi = myLi.trim();
			
			if(myRes.equals("success"))
			{
				// The registration code request uses the link just stored in myLi.
				new UserLoginTask().execute();
			}
			else
			{				
				Intent r = new Intent(getApplicationContext(),Registrated.class);
	            startActivity(r);
	            Registrated.this.finish(); 
			}
				
		}

		
	}
	
	/**
	 * Binds the device by requesting the GetData3 link followed by the account id and the device
	 * id. The reply is read to the end, but onPostExecute opens MenuG whatever the request
	 * returned, including when it threw.
	 */
	public class UserLoginTask3 extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {

			String success = "false";

			try {
					
                 // Example: link a?id=, account id 42 and device id X give a?id=42&id_stb=X.
                 String myurl = myLi+resultId.trim()+"&id_stb="+infoSend.trim();
                 URL url = new URL(myurl);
                 HttpURLConnection connection = (HttpURLConnection) url.openConnection();                
                 
                 InputStream in = new BufferedInputStream(connection.getInputStream());
                 
                 
                 StringBuilder out = new StringBuilder();
                 byte[] buffer = new byte[2048];
                 int ctr = 0;
                 try {
                     while ((ctr = in.read(buffer)) != -1) {
                         out.append(new String(buffer, 0, ctr));

                     }
                 } catch (IOException e) {
                     // The wrapped read error reaches the outer catch, which ignores it, so
                     // onPostExecute still runs.
                     throw new RuntimeException("Cannot convert stream to string", e);
                 }

			} catch (Exception e) {

			}

			return success;
		}

		@Override
		protected void onPostExecute(String success) {			
				Intent tn = new Intent(getApplicationContext(),MenuG.class);
				startActivity(tn);
				
				
			// Finishing removes the activation screen, so going back from MenuG does not return to
			// it.
			Registrated.this.finish();
		}
	}
	
	
	/**
	 * Runs on the validate button and reads id, status and id_stb from the check URL's JSON reply
	 * into fields for onPostExecute.
	 */
	public class UserLoginTask2 extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {

			String success = "false";

			try {
					
                 String myurl = retrievInfo.trim();
                 URL url = new URL(myurl);
                 HttpURLConnection connection = (HttpURLConnection) url.openConnection();                
                 
                 InputStream in = new BufferedInputStream(connection.getInputStream());
                 
                 
                 StringBuilder out = new StringBuilder();
                 byte[] buffer = new byte[2048];
                 int ctr = 0;
                 try {
                     while ((ctr = in.read(buffer)) != -1) {
                         out.append(new String(buffer, 0, ctr));

                     }
                 } catch (IOException e) {
                     throw new RuntimeException("Cannot convert stream to string", e);
                 }
                 String result = out.toString();
                 
                 // The same body is parsed once per key. A missing id, status or id_stb key
                 // throws, and the catch leaves that field and the later ones at their previous
                 // values.
                 JSONObject jObj = new JSONObject(result);
     			 resultId = jObj.getString("id");

     			 JSONObject jObj1 = new JSONObject(result);
     			 resultStatus = jObj1.getString("status");

     			 JSONObject jObj3 = new JSONObject(result);
     			 resultIdSTB = jObj3.getString("id_stb");     							

			} catch (Exception e) {

			}

			return success;
		}

		@Override
		protected void onPostExecute(String success) {
			
			resultatFinal = resultId;
			
			// Matches only when the server sends the text null as the id. A failed request leaves
			// resultId null, which none of the branches below match, so no dialog appears.
			if("null".equals(resultatFinal))
			{
				showMessage("Warning","Please, Follow the instructions before  activating your device.");
			}
			else if("success".equals(resultStatus))
			{
				
				// An id_stb of no means no device is linked yet, so the account id and device id
				// are stored before binding.
				if(("no".equals(resultIdSTB)))
				{	
					
					editor = getPrefs.edit();
				    editor.putString("SaveId", resultId.trim());
				    editor.putString("SaveDevice", infoSend.trim());
				    // commit writes synchronously, so SaveId and SaveDevice are stored before
				    // GetData3 starts.
				    editor.commit();
				    new GetData3().execute();
					
				}
				else
				{
					showMessage("Infos :","You account has been linked with another device. Go to examplemedia.example and unlink it.");
				}
			}
			else if("expired".equals(resultStatus))
			{
				showMessage("Error : ","Your subscription has expired, please renew it now on examplemedia.example");
			}
			
			
			// This check is independent of the chain above, so a null id together with pending
			// status shows both dialogs.
			if("pending".equals(resultStatus))
			{
				showMessage("Infos :","You have to subscribe on examplemedia.example to start enjoying our services.");
				
			}
			
			
			
		}

	}
	
	
	/**
	 * Fetches the registration code from the GetData link and then starts GetData2.
	 */
	public class UserLoginTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {

			String success = "false";

			try {
					 
                 String myurl = myLi;
                 URL url = new URL(myurl);
                 HttpURLConnection connection = (HttpURLConnection) url.openConnection();                
                 
                 InputStream in = new BufferedInputStream(connection.getInputStream());
                 
                 
                 StringBuilder out = new StringBuilder();
                 byte[] buffer = new byte[2048];
                 int ctr = 0;
                 try {
                     while ((ctr = in.read(buffer)) != -1) {
                         out.append(new String(buffer, 0, ctr));

                     }
                 } catch (IOException e) {
                     throw new RuntimeException("Cannot convert stream to string", e);
                 }
                 String result = out.toString();
                 // result2 takes the raw body first, so if the body is not JSON or lacks codereg,
                 // that raw body is what gets shown and appended to the check URL.
                 result2 = result;
                 JSONObject jObj = new JSONObject(result);
                 
     			 result2 = jObj.getString("codereg");

			} catch (Exception e) {

			}

			return success;
		}

		@Override
		protected void onPostExecute(String success) {
			
			registerCode.setText(result2);
			// GetData2 starts only after the code is set, because its success builds the check URL
			// from result2.
			new GetData2().execute();
		}

	}
}
