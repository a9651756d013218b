/*
 * Collects message routing values from a JSON string in a bundle and turns them, together with a
 * message body, into the JSON object that is sent. Each key is read in its own try, so a missing
 * key leaves only that field unset. toJson then chooses the message type and filter2 by whether
 * the current activity is the home one.
 */
package com.raltatia.components;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageParams {
	String apiKey;
	private String msgType;
	private String filter2;
	private String filter3;
	private String passTemplateName;
	private String xid;
	private String toName;
	private String toContact;

	public MessageParams(Bundle params) {
		// Parsing client params keys
		String clientParamString = params.getString("client_params");
		JSONObject jsonObj;

		try {
			// If client_params is not valid JSON, every field stays null.
			jsonObj = new JSONObject(clientParamString);

			try {
				this.apiKey = jsonObj.getString("apikey");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				this.msgType = jsonObj.getString("msgtype");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				this.filter2 = jsonObj.getString("filter2");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// authtoken takes precedence; filter3 is read only when authtoken is missing.
			try {
				this.filter3 = jsonObj.getString("authtoken");
			} catch (JSONException e) {
				try {
					this.filter3 = jsonObj.getString("filter3");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}

			try {
				this.passTemplateName = jsonObj.getString("passtemplate_name");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				this.xid = jsonObj.getString("xid");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				// Unlike the other keys, these two default to an empty string when absent.
				this.toName = jsonObj.has("to_name") ? jsonObj.getString("to_name") : "";
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				this.toContact = jsonObj.has("to_contact") ? jsonObj.getString("to_contact") : "";
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	public final JSONObject toJson(Context context, String message) {
		
		// Sets message type depending on the current activity
		String messageType = (CardHelper.isNotHomeActivity(context)) ? "business_msg" : "customer_msg";
		
		// Sets filters depending on the current activity
		String filter2 = (CardHelper.isNotHomeActivity(context)) ? this.filter2 : CardHelper.getUniqueDeviceId(context);
		
		// Message instance
		JSONObject json = null;
		
		try {
			json = new JSONObject();
			json.put("body", message);
			json.put("status", "active");
			json.put("msgtype", messageType);
			json.put("filter2", filter2);
			// Fields that stayed null are left out, since JSONObject.put with a null value removes
			// the key instead of storing it.
			json.put("filter3", this.filter3);
			json.put("xid", this.xid);
			json.put("passtemplate_name", this.passTemplateName);
			json.put("sender_name", this.toName);
			json.put("sender_contact", this.toContact);

		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
		}
		
		return json;
	}

	@Override
	public String toString() {
		return "IxMessage{" + 
				"apikey='" + this.apiKey + '\'' + 
				", msgtype='" + this.msgType + '\'' + 
				", filter2='" + this.filter2 + '\'' + 
				", filter3='" + this.filter3 + '\'' + 
				", passtemplateName='" + this.passTemplateName + '\'' + 
				", xid='" + this.xid + '\'' + 
				", toName='" + this.toName + '\'' + 
				", toContact='" + this.toContact + '\'' + 
				'}';
	}
}
