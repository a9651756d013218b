/*
 * Describes one queued HTTP request built from a Gson object and sends it on demand, keeping the
 * outcome and its own retry schedule. The constructor assigns a fresh UUID, derives the
 * pending-intent id from it, and copies the method, URL, payload, header pairs and callback from
 * the JSON. connect sends the request and stores a Result. For server-error answers it asks the
 * intent service to schedule a retry, either at the time a Retry-After header gives or after a
 * growing Fibonacci delay. Records are Serializable because the delayed queue writes its list of
 * them to a file.
 */
package com.raltatia.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.raltatia.services.HttpQueueIntentService;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

public class HttpQueueRecord implements Serializable {
	public final UniqueCardId cardId;
	public final String id;
	public final String callback;
	public Result result;
	
	// Retry mechanism fields
	private int retryCount;
	private long retryDelay;
	public int pendingIntentId;
	/**
	 * Minutes per retry step, Fibonacci numbers from 21 up; the step index is capped at the last
	 * entry, so retries past the seventh each add another 377 minutes.
	 */
	private static final int[] retryBackoffMinutes = { 21, 34, 55, 89, 144, 233, 377 };
	
	String httpMethod;
	String url;
	String payload;
	String properties[][];

	public HttpQueueRecord(UniqueCardId uid, com.google.gson.JsonObject data) {
		this.retryCount = 0;
		this.retryDelay = 0;
		this.id = UUID.randomUUID().toString();
		// Derived from the UUID string; distinct UUIDs can still share a hash value.
		this.pendingIntentId = this.id.hashCode();
		this.cardId = uid;
		
		initRequest(data);
		// Read after initRequest; with null data both log an error and leave the request fields
		// and the callback null.
		this.callback = getStringElement(data, "callback");
	}

	private String getStringElement(com.google.gson.JsonObject data, String key) {
		if (data == null) {
			Log.e(this.getClass().getSimpleName(), "getJsonStringElementSafely - invalid parameter");
			return null;
		}
		
		String result = null;
		com.google.gson.JsonElement jsonElem = data.get(key);
		
		// Only primitives are read, so an object, an array or a JSON null under the key yields
		// null rather than its text.
		if (jsonElem != null && jsonElem instanceof com.google.gson.JsonPrimitive) {
			result = jsonElem.getAsString();
		}
		
		return result;
	}

	private void initRequest(com.google.gson.JsonObject data) {
		if (data == null) {
			Log.e(this.getClass().getSimpleName(), "initRequest - invalid http data");
			return;
		}

		this.httpMethod = getStringElement(data, "http_r_method");
		this.url = getStringElement(data, "http_r_url");
		this.payload = getStringElement(data, "http_r_payload");
		com.google.gson.JsonElement jsonElem = data.get("http_r_properties");

		if (jsonElem != null && jsonElem instanceof com.google.gson.JsonArray) {
			com.google.gson.JsonArray propertiesArray = jsonElem.getAsJsonArray();

			// Rows keep the array's indexes; an element that is not an object leaves its row as
			// two nulls.
			this.properties = new String[propertiesArray.size()][2];

			for (int i = 0; i < propertiesArray.size(); i++) {
				com.google.gson.JsonElement e = propertiesArray.get(i);

				if (e instanceof com.google.gson.JsonObject) {
					com.google.gson.JsonObject obj = e.getAsJsonObject();
					
					com.google.gson.JsonElement jsonLabel = obj.get("label");
					String label = null;
					
					if (jsonLabel != null && jsonLabel instanceof com.google.gson.JsonPrimitive) {
						label = jsonLabel.getAsString();
					}
					
					this.properties[i][0] = label;
					
					com.google.gson.JsonElement jsonValue = obj.get("value");
					String value = null;
					
					if (jsonValue != null && jsonValue instanceof com.google.gson.JsonPrimitive) {
						value = jsonValue.getAsString();
					}
					
					this.properties[i][1] = value;
				}
			}
		}
	}
	
	public static boolean isRetryable() {
		return true;
	}

	/**
	 * Because retryDelay only grows, the third call passes 6,600,000 ms to scheduleRetry (21 + 34
	 * + 55 = 110 minutes).
	 */
	private void retryWithFibonacciBackoff(Context context) {
		if (context == null) {
			Log.e(HttpQueueRecord.class.getSimpleName(), "retryWithFibonacciBackoff - invalid input parameters");
			return;
		}

		// The delay accumulates across calls, in milliseconds, and each call moves one step on (the
		// last step repeats). A 21-minute step adds 21 * 60 * 1000 = 1,260,000.
		this.retryDelay += retryBackoffMinutes[Math.min(this.retryCount++, retryBackoffMinutes.length - 1)] * 60 * 1000;
		HttpQueueIntentService.scheduleRetry(context, this, this.retryDelay);
	}
	
	public final void connect(Context context) {
		if (context == null) {
			Log.e(this.getClass().getSimpleName(), "connect - invalid input parameters");
			
			return;
		}

		// These defaults end up in the Result when no response is read, for example when an
		// IOException is thrown before getResponseCode.
		int responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
		String responseMessage = "BAD REQUEST";
		HttpURLConnection connection = null;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The preference holds seconds; the default 45 becomes 45,000 ms for both the connect and
		// the read timeout.
		int timeout = preferences.getInt("network_timeout", 45) * 1000;
		
		Log.d(this.getClass().getSimpleName(), "connect - url: " + this.url);

		try {
			// Create connection toward the specified url address.
			connection = (HttpURLConnection) new URL(this.url).openConnection();

			// Set request method.
			connection.setRequestMethod(this.httpMethod.toUpperCase());

			// Enable automatic redirection management.
			HttpURLConnection.setFollowRedirects(true);

			// Sets request properties.
			for (String[] property : this.properties != null ? this.properties : new String[0][]) {
				// Each row is a label then a value, as built in initRequest.
				connection.setRequestProperty(property[0], property[1]);
			}

			// Honour the user's timeout preference before connecting.
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			
			// If we're working with a POST packet flush the payload before the response is read.
			if (this.payload != null && !this.payload.isEmpty()
					&& this.httpMethod.toLowerCase().equals("POST".toLowerCase())) {
				// The body is written only for POST with a non-empty payload, and the method
				// comparison ignores case. setDoOutput must come before getOutputStream, which
				// opens the connection, and the bytes use the platform default charset.
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				
				out.write(this.payload.getBytes());
				out.flush();
			}

			// Creates connection.
			connection.connect();

			// Gets http code and message.
			responseCode = connection.getResponseCode();
			responseMessage = connection.getResponseMessage();
			
			// Codes from 500 to 505 count as server errors; any other code, whether success or
			// client error, leads to no retry.
			if (context == null || connection == null || 
				responseCode < HttpURLConnection.HTTP_INTERNAL_ERROR || responseCode > HttpURLConnection.HTTP_VERSION) {
				Log.d(HttpQueueRecord.class.getSimpleName(), "retryIfNeeded - invalid input or http response code out of range");
			} else if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE) {
				try {
					String retryAfterHeader;

					// The header is read as a date in dd/MM/yyyy HH:mm:ss form, and the delay is
					// its distance from now. A missing header, or one that does not parse, falls
					// back to the Fibonacci backoff.
					if ((retryAfterHeader = connection.getHeaderField("Retry-After")) != null && context != null) {
						Date date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(retryAfterHeader);
						HttpQueueIntentService.scheduleRetry(context, this, date.getTime() - System.currentTimeMillis());
					} else {
						Log.e(HttpQueueRecord.class.getSimpleName(), "retryFromHeaderDelay - invalid input parameters");
						retryWithFibonacciBackoff(context);
					}
				} catch (ParseException e) {
					e.printStackTrace();
					retryWithFibonacciBackoff(context);
				}
			} else {
				retryWithFibonacciBackoff(context);
			}
			
			// An IOException anywhere above skips both the retry choice and this disconnect. The
			// result then keeps whatever code and message had already been read, or the 400
			// defaults.
			connection.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		this.result = new Result(responseCode, responseMessage);
	}

	/**
	 * Equality covers the request content, the card and the callback, but not the id, the result
	 * or the retry fields. Two records built from the same data are therefore equal, though
	 * findRecordById tells them apart.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		HttpQueueRecord that = (HttpQueueRecord) o;

		if (cardId != null ? !cardId.equals(that.cardId) : that.cardId != null)
			return false;
		if (httpMethod != null ? !httpMethod.equals(that.httpMethod) : that.httpMethod != null)
			return false;
		if (url != null ? !url.equals(that.url) : that.url != null)
			return false;
		if (payload != null ? !payload.equals(that.payload) : that.payload != null)
			return false;
		if (!Arrays.deepEquals(properties, that.properties))
			return false;
		return !(callback != null ? !callback.equals(that.callback) : that.callback != null);
	}

	@Override
	public int hashCode() {
		int result = cardId != null ? cardId.hashCode() : 0;
		result = 31 * result + (httpMethod != null ? httpMethod.hashCode() : 0);
		result = 31 * result + (url != null ? url.hashCode() : 0);
		result = 31 * result + (payload != null ? payload.hashCode() : 0);
		result = 31 * result + (properties != null ? Arrays.deepHashCode(properties) : 0);
		result = 31 * result + (callback != null ? callback.hashCode() : 0);
		return result;
	}

	/**
	 * Inner rather than static, so each Result holds a reference to its record and is serialized
	 * along with it.
	 */
	public final class Result implements Serializable {
		public final int responseCode;
		final String responseMessage;

		public Result(int responseCode, String responseMessage) {
			this.responseCode = responseCode;
			this.responseMessage = responseMessage;
		}

		@Override
		public String toString() {
			return "Result{" + "cResponseCode=" + responseCode + ", cResponseMessage='" + responseMessage + '\'' + '}';
		}
	}

	@Override
	public String toString() {
		return "HttpQueueRecord{" + "cCardId=" + cardId + ", cId='" + id + '\'' + ", cHttpMethod='" + httpMethod + '\'' + ", cHttpUrl='" + url + '\'' + ", cHttpPayload='" + payload + '\'' + ", cHttpProperties="
				+ Arrays.toString(properties) + ", cCallback='" + callback + '\'' + ", cResult=" + result + ", cRetryCount=" + retryCount + ", cRetryDelay=" + retryDelay + ", cPendingIntentId=" + pendingIntentId + '}';
	}
}
