/*
 * Registers or unregisters a pass card with the card's own web service over HTTP, on the
 * IntentService worker thread. onHandleIntent checks permissions, loads the network timeout into
 * networkTimeout and validates the card. It then calls unregister, which sends a DELETE, or
 * register, which POSTs a device-information payload and is followed by a pass download. register
 * also applies any new auth token or barcode message from the response, saves the card and records
 * the registration state in the card's user data. An IOException from either request schedules an
 * alarm that sends the same request again three minutes later.
 */
package com.raltatia.services;

import android.Manifest;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.raltatia.components.BaseCard;
import com.raltatia.components.CardHelper;
import com.raltatia.components.CardPreset;
import com.raltatia.components.LocationUtils;
import com.raltatia.components.UniqueCardId;
import com.raltatia.database.PassDatabase;
import com.raltatia.purple.PurpleApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterIntentService extends IntentService
{
	public static final String TAG = "RegisterIntentService";
	/**
	 * Read by position in register's switch, not by the value of the phone-type constants, so
	 * indices 0 to 3 there must keep matching CDMA, GSM, SIP and NONE in this order.
	 */
	private static final String[] NETWORK_TYPES = new String[] {"CDMA", "GSM", "SIP", "NONE"};
	/**
	 * Milliseconds, used for both connect and read timeouts; onHandleIntent sets it from
	 * preferences before it calls register or unregister.
	 */
	private int networkTimeout;
	
	public RegisterIntentService()
	{
		super(TAG);
	}
	
	/**
	 * Plain concatenation, so webServiceUrl needs its trailing slash: a base "svc/" with serial
	 * "42" gives "svc/v1/devices/<deviceId>/registrations/<passTypeIdentifier>/42". The same
	 * string is the URL for both requests and the data of the retry intent.
	 */
	private String buildRegistrationUrl(BaseCard card)
	{
		String deviceId = CardHelper.getUniqueDeviceId(this);
		
		String url = card.uniqueId.webServiceUrl + "v1/devices/" + deviceId + "/registrations/" + card.uniqueId.passTypeIdentifier +
			"/" + card.uniqueId.serialNumber;
				
		return url;
	}
	
	/**
	 * Always queues a registration, never an unregistration; the flag sends the current token in
	 * an X-PURPLE-REG header and allows a forced pass download after a successful response.
	 */
	public static void start(Context context, BaseCard card, boolean newAuthenticationToken)
	{
		Intent serviceIntent = new Intent(context, RegisterIntentService.class);
		serviceIntent.putExtra("card", card);
		serviceIntent.putExtra("unregister", false);
		serviceIntent.putExtra("request_new_auth_token", newAuthenticationToken);
		context.startService(serviceIntent);
	}
	
	/**
	 * Fires once, 3 * 60 * 1000 = 180000 ms from now, on wall-clock time and without waking the
	 * device. The registration URL is the intent's data, so each card has its own alarm; a later
	 * retry for the same card overwrites its pending extras and reschedules it.
	 */
	private void scheduleRetry(BaseCard card, boolean newAuthenticationToken, boolean unregister)
	{
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent serviceIntent = new Intent(this, RegisterIntentService.class);
		serviceIntent.setData(Uri.parse(buildRegistrationUrl(card)));
		serviceIntent.putExtra("card", card);
		serviceIntent.putExtra("unregister", unregister);
		serviceIntent.putExtra("request_new_auth_token", newAuthenticationToken);
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, serviceIntent,
			PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 3 * 60 * 1000, pendingIntent);
	}
	
	/**
	 * Synchronized on the service instance, like register. A status of 301 or higher becomes an
	 * IOException, so onHandleIntent schedules a retry.
	 */
	private synchronized void unregister(BaseCard card)
		throws IOException
	{
		String urlString = buildRegistrationUrl(card);
		
		URL url = new URL(urlString);
		HttpURLConnection client = (HttpURLConnection)url.openConnection();
		// setFollowRedirects is static, so it sets the default for every later HttpURLConnection
		// in the process, not just this one.
		HttpURLConnection.setFollowRedirects(true);
		client.setRequestMethod("DELETE");
		client.setRequestProperty("Authorization", "ApplePass " + card.authenticationToken);
		client.setRequestProperty("User-Agent",
			"Mozilla/5.0 (iPhone; CPU iPhone OS 7_0 like Mac OS X) AppleWebKit/537.51.1 (KHTML, like Gecko) Version/7.0 Mobile/11A465 Safari/9537.53 jbch");
		
		client.setConnectTimeout(networkTimeout);
		client.setReadTimeout(networkTimeout);
		
		// The request is sent here; connect failures and timeouts surface as IOException from this
		// call.
		int statusCode = client.getResponseCode();
		if(statusCode > 300) {
			throw new IOException();
		}
		
		client.disconnect();
	}
	
	/**
	 * Only network errors propagate as IOException. A rejected status does not throw; it only
	 * leads to registered being false below.
	 */
	private synchronized void register(BaseCard card, boolean newAuthenticationToken)
		throws IOException
	{
		JsonObject registrationPayload = new JsonObject();
		
		// The only caller, onHandleIntent, has already rejected a null card before calling this
		// method.
		if(card == null) {
			Log.e(TAG, "getDeviceDataPayload - invalid input parameters");
		} else {
			// The pushToken field carries the card key that CardHelper builds from the card's
			// unique id.
			String pushId = CardHelper.buildCardKey(this, card.uniqueId);
			registrationPayload.addProperty("pushToken", pushId);
			
			TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			// Without READ_PHONE_STATE, the network_type, carriernetwork and imei fields are left
			// out of the payload.
			if(telManager != null && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
				== PackageManager.PERMISSION_GRANTED) {
				// Report the radio type of the device
				switch (telManager.getPhoneType())
				{
				// For example, PHONE_TYPE_GSM selects index 1, "GSM"; any phone type not listed
				// adds no network_type field.
				case TelephonyManager.PHONE_TYPE_NONE:
					registrationPayload.addProperty("network_type", NETWORK_TYPES[3]);
					break;
				case TelephonyManager.PHONE_TYPE_GSM:
					registrationPayload.addProperty("network_type", NETWORK_TYPES[1]);
					break;
				case TelephonyManager.PHONE_TYPE_CDMA:
					registrationPayload.addProperty("network_type", NETWORK_TYPES[0]);
					break;
				case TelephonyManager.PHONE_TYPE_SIP:
					registrationPayload.addProperty("network_type", NETWORK_TYPES[2]);
					break;
				default:
					break;
				}
				
				String networkName = telManager.getNetworkOperatorName();
				if(networkName != null) {
					registrationPayload.addProperty("carriernetwork", networkName);
				}
				
				String imeiValue = telManager.getDeviceId();
				if(imeiValue != null) {
					registrationPayload.addProperty("imei", imeiValue);
				}
			}
			
			String languageString = Locale.getDefault().getLanguage();
			if(languageString != null) {
				registrationPayload.addProperty("language", languageString);
			}
			
			String countryCode = java.util.Locale.getDefault().getCountry();
			if(countryCode != null) {
				registrationPayload.addProperty("country", countryCode);
			}
			
			// The location is added only when a last known location exists, as a nested object
			// with "lat" and "long".
			Location lastLocation = LocationUtils.getBestLastLocation(this, true);
			if(lastLocation != null) {
				JsonObject locationElement = new JsonObject();
				locationElement.addProperty("lat", lastLocation.getLatitude());
				locationElement.addProperty("long", lastLocation.getLongitude());
				registrationPayload.add("location", locationElement);
			}
			
			registrationPayload.addProperty("manufacturer", Build.MANUFACTURER);
			registrationPayload.addProperty("model", Build.MODEL);
			registrationPayload.addProperty("fingerprint", Build.FINGERPRINT);
			registrationPayload.addProperty("osversion", Build.VERSION.RELEASE);
			// osbuild is sent as a number (the SDK level), while osversion is the release string.
			registrationPayload.addProperty("osbuild", Build.VERSION.SDK_INT);
			
			JsonObject thisApp = new JsonObject();
			thisApp.addProperty("packageName", getApplicationInfo().packageName);
			// This cast requires the application class to be PurpleApp.
			thisApp.addProperty("buildNum", ((PurpleApp)getApplication()).getVersion());
			thisApp.addProperty("versionName", CardHelper.getVersionName(this));
			registrationPayload.add("app", thisApp);
		}
		
		String urlString = buildRegistrationUrl(card);
		URL url = new URL(urlString);
		HttpURLConnection client = (HttpURLConnection)url.openConnection();
		HttpURLConnection.setFollowRedirects(true);
		client.setRequestMethod("POST");
		client.setRequestProperty("Authorization", "ApplePass " + card.authenticationToken);
		client.setRequestProperty("User-Agent",
			"Mozilla/5.0 (iPhone; CPU iPhone OS 7_0 like Mac OS X) AppleWebKit/537.51.1 (KHTML, like Gecko) Version/7.0 Mobile/11A465 Safari/9537.53 jbch");
		
		// The extra header is sent only for requests that asked for a new auth token.
		if(newAuthenticationToken) {
			client.setRequestProperty("X-PURPLE-REG", card.authenticationToken);
		}
		
		// setDoOutput must come before getOutputStream; it lets the connection send the JSON body.
		client.setDoOutput(true);
		client.setUseCaches(false);
		client.setConnectTimeout(networkTimeout);
		client.setReadTimeout(networkTimeout);
		
		// The body is encoded with the platform default charset.
		client.getOutputStream().write(registrationPayload.toString().getBytes());
		client.getOutputStream().flush();
		
		int statusCode = client.getResponseCode();
		
		// Attempt to process server response if returned code is successful
		if(statusCode < 300) {
			// Extract response content from input stream
			StringBuilder builder = new StringBuilder();
			// The stream returned by getContent is cast to InputStream before it is read.
			InputStreamReader inputStream = new InputStreamReader((InputStream)client.getContent());
			BufferedReader bufReader = new BufferedReader(inputStream);
			String line = null;
			while((line = bufReader.readLine()) != null) {
				builder.append(line);
			}
			
			// Attempt to process the response string as JSON
			try {
				String response = builder.toString();
				if(response != null && card != null) {
					Gson g = new Gson();
					// Gson returns null for an empty body, so an empty response skips all of the
					// processing below.
					JsonObject jsonFormat = g.fromJson(response.trim(), JsonObject.class);
					if(jsonFormat != null) {
						// This variable is reused for the barcode message element, so the save
						// step below runs when either an authToken or a barcode message was
						// present.
						JsonElement authToken = null;
						if(jsonFormat.has("authToken")) {
							authToken = jsonFormat.get("authToken");
							if(authToken != null) {
								card.authenticationToken = authToken.getAsString();
							}
						}
						
						JsonObject barcodeElement = null;
						if(jsonFormat.has("barcode")) {
							barcodeElement = jsonFormat.getAsJsonObject("barcode");
							if(barcodeElement != null && barcodeElement.has("message")) {
								authToken = barcodeElement.get("message");
								if(authToken != null) {
									String message = authToken.getAsString();
									card.barcode.message = message;
									// The barcode bitmap is rebuilt from the new message and saved
									// as barcode.png in the card directory; recycle then frees its
									// pixel memory.
									Bitmap bitmap = card.makeBarcodeBitmap(this);
									if(bitmap != null) {
										LocationUtils.saveBitmap(this, card.directoryPath + "/barcode.png", bitmap);
										bitmap.recycle();
									}
								}
								
							}
						}
						
						// For example, {"authToken":"T"} alone saves the card without a broadcast,
						// while {"barcode":{"message":"M"}} saves the card and also broadcasts the
						// update.
						if(authToken != null) {
							((PurpleApp)getApplicationContext()).setCard(card);
							// The updated card is stored in both the application state and
							// PassDatabase.
							PassDatabase.getInstance().saveCard(card);
						
							if(barcodeElement != null) {
								// Listeners get the updated card through a local broadcast, sent
								// only when the response held a barcode object.
								Intent intent = new Intent();
								intent.setAction("action_card_update");
								intent.putExtra("card", card);
								LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
							}
							
							CardPreset preset = ((PurpleApp)getApplicationContext()).getCardStore(this).getCardPreset(this, card);
							// A forced download runs only for new-token requests, and only when no
							// preset exists or the preset asks to update on install.
							if((preset == null || preset.updateOnInstall) && newAuthenticationToken) {
								if(card != null) {
									CardHelper.downloadPass(this, card, true);
								}
							}
						}
					}
				}
				} catch (JsonSyntaxException e)
				{
					// Malformed JSON is only logged; the card keeps its previous values and the
					// registration state is still recorded below.
					e.printStackTrace();
				}
			
			// Clean up input stream resources
			inputStream.close();
			// Closing the InputStreamReader also closes the response stream beneath it.
			bufReader.close();
		}
		
		// Close the HTTP connection
		client.disconnect();
		// This uses the same threshold as above, so 201 gives true and 401 gives false, whether or
		// not the body could be parsed.
		boolean registered = statusCode < 300;
		
		try
		{
			// User data is rewritten only when the registration state changes, not after every
			// request.
			if(card.mIsRegistered != registered) {
				card.mIsRegistered = registered;
				
				if(this == null) {
					Log.e(BaseCard.TAG, "updatePcdlVariable - Invalid input parameters");
				} else {
					String varName = "isRegistered";
					String userDataString = card.readUserData(this);
					if(userDataString == null) {
						Log.e(BaseCard.TAG, "updatePcdlVariable - Userdata is null");
					} else {
						// User data must be JSON with a userInfo.pcdl object; if either is
						// missing, a JSONException is thrown, caught below, and mIsRegistered
						// keeps its new value in memory.
						JSONObject userData = new JSONObject(userDataString.trim());
						userData.getJSONObject("userInfo").getJSONObject("pcdl").put(varName, registered);
						card.saveUserData(this, userData.toString());
					}
				}
			}
		} catch(JSONException | IOException e) {
			e.printStackTrace();
		}
	}
	
    @Override
    public void onDestroy()
    {
	super.onDestroy();
	
	// System.gc only asks the VM to collect; the VM may ignore it.
	System.gc();
    }
    
    /**
     * IntentService runs this on one worker thread, one intent at a time, so register and
     * unregister calls never overlap within the service.
     */
    @Override
	protected void onHandleIntent(Intent intent)
    {
    	Log.d(TAG, "onHandleIntent");
    	
		if(intent == null) {
			return;
		}
		
		// Perform checks to see if permissions are available
		if(ActivityCompat.checkSelfPermission(this, Manifest.permission.INTERNET)
			!= PackageManager.PERMISSION_GRANTED) {
			return;
		}
		
		if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE)
			!= PackageManager.PERMISSION_GRANTED) {
			return;
		}

		// Load the preferred values for network timeout
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The stored value is in seconds; the default of 45 gives 45000 ms.
		int prefTimeout = sharedPrefs.getInt("network_timeout", 45);
		networkTimeout = prefTimeout * 1000;
		
		// Load the card that will be registered from the intent parameter
		BaseCard card = intent.getParcelableExtra("card");
		if(card == null) {
			return;
		}
		
		// Verify that the card contains all required fields
		boolean validUniqueId = false;
		// A card is usable only with a non-empty serialNumber and webServiceUrl;
		// passTypeIdentifier is not checked here.
		UniqueCardId uniqueId = card.uniqueId;
		if(uniqueId.serialNumber != null && !uniqueId.serialNumber.isEmpty()) {
			if(uniqueId.webServiceUrl != null && !uniqueId.webServiceUrl.isEmpty()) {
				validUniqueId = true;
			}
		}
		
		if(!validUniqueId) {
			return;
		}
		
		boolean requestNewAuth = intent.getBooleanExtra("request_new_auth_token", false);
		// start always sets this to false; UnregisterIntentService sends true.
		boolean unregister = intent.getBooleanExtra("unregister", false);
		
		// Perform the requested action and handle cleanup as required
		if(unregister) {
			try {
				unregister(card);
			} catch(IOException e) {
				e.printStackTrace();
				// The retry keeps the unregister action and does not request a new token.
				scheduleRetry(card, false, true);
			}
			
		} else {
			try {
				register(card, requestNewAuth);
				// This runs after register returns, whatever status the server sent; an
				// IOException from register skips the download and schedules a retry.
				CardHelper.downloadPass(this, card, false);
			} catch(IOException e) {
				e.printStackTrace();
				// The retry keeps the original request for a new auth token.
				scheduleRetry(card, requestNewAuth, false);
			}
		}
    }
}
