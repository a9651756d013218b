/*
 * Holds the signed-in user's profile as a Properties set stored in a per-server file under the app
 * files directory. Both constructors load the file first. The JSON constructor then overlays
 * whichever of its known keys the server result carries. Nothing is written until saveProperties
 * is called.
 */
package com.raltatia.components;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile
{
	private static final String TAG = "UserProfile";
	
	/**
	 * True only after the file was read and its cid is non-empty.
	 */
	private boolean loaded = false;
	Properties properties;
	
	public UserProfile(Context context)
	{
		properties = loadProperties(context);
	}
	
	/**
	 * Keys missing from the result keep their stored values; a JSONException stops at the failing
	 * key, and earlier keys stay set.
	 */
	public UserProfile(Context context, JSONObject result)
	{
		properties = loadProperties(context);
		
		try
		{
			if(result.has("cid"))
				properties.setProperty("cid", result.getString("cid"));
			if(result.has("name"))
				properties.setProperty("name", result.getString("name"));
			if(result.has("username"))
				properties.setProperty("username", result.getString("username"));
			if(result.has("email"))
				properties.setProperty("email", result.getString("email"));
			if(result.has("phone"))
				properties.setProperty("phone", result.getString("phone"));
			if(result.has("createdAt"))
				properties.setProperty("createdAt", result.getString("createdAt"));
			if(result.has("updatedAt"))
				properties.setProperty("updatedAt", result.getString("updatedAt"));
			if(result.has("points"))
				properties.setProperty("points", result.getString("points"));
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}	
	}
	
	public static void deleteProfile(Context context)
	{
		File file = new File(getProfilePath(context));
		if(file.exists())
			file.delete();
	}
	
	private static String getProfilePath(Context context)
	{
		String serverUrl = CardHelper.getServer(context).domain;
		Uri serverUri = Uri.parse(serverUrl);
		String authority = serverUri.getAuthority();
		
		return context.getFilesDir() + "/" + authority + "_profile";
	}
	
	private Properties loadProperties(Context context)
	{
		try
		{
			File file = new File(getProfilePath(context));
			if(file.exists())
			{
				FileInputStream input = new FileInputStream(file);
				// The field is set before loading so that getCid can read it to compute loaded;
				// the constructor then assigns the returned object again.
				properties = new Properties();
				try
				{
					properties.load(input);
				}
				finally
				{
					input.close();
				}
				
				loaded = !getCid().isEmpty();
				
				return properties;
			}
			else
				loaded = false;
		}
		catch(IOException e)
		{
			loaded = false;
			e.printStackTrace();
		}
		
		// A missing or unreadable file gives empty properties, so getCid returns an empty string.
		return new Properties();
	}
	
	public final String getCid()
	{
		if(properties != null)
			return properties.getProperty("cid", "");
		else
			return "";
	}
	
	public final void saveProperties(Context context)
	{
		try
		{
			File file = new File(getProfilePath(context));
			if(!file.exists())
				file.createNewFile();
			FileOutputStream out = new FileOutputStream(file);
			
			// Writes every key, overwriting the file's earlier contents.
			properties.store(out, "");
			out.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
}
