/*
 * Installs the passes bundled under the "install_passes" assets folder. Each entry is copied into
 * the app's files directory and registered through CardHelper.addCard. The service then marks
 * setup as complete in the default preferences and broadcasts "setup_finished". The flag and the
 * broadcast happen even when the intent is null or copying fails partway.
 */
package com.raltatia.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.raltatia.components.CardHelper;
import com.raltatia.purple.PurpleApp;
import com.raltatia.purple.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SetupService extends IntentService
{
	public SetupService()
	{
		super(SetupService.class.getSimpleName());
	}
	
	/**
	 * Recursive: AssetManager.list returns no entries for a plain file, so that case is copied as
	 * a file, while a folder is recreated under target and each child is copied. For example,
	 * "install_passes/foo" holding pass.json ends up as target/install_passes/foo/pass.json. The
	 * method returns the last file copied.
	 */
	private File copyAssetDirectory(String target, String assetName)
		throws IOException
	{
		AssetManager assets = getAssets();
		String[] contents = assets.list(assetName);
		File created = null;
		if(contents == null || contents.length == 0) {
			created = copyAssetFile(target, assetName, assetName);
		} else {
			// Create output directory
			File targetDir = new File(target, assetName);
			// mkdirs also creates any missing parent folders; its result is not checked.
			if(!targetDir.exists() || !targetDir.isDirectory()) targetDir.mkdirs();
			
			// Copy directory contents to this location
			for(int i = 0; i < contents.length; i++) {
				created = copyAssetDirectory(target, assetName + "/" + contents[i]);
			}
		}
		
		return created;
	}
	
	/**
	 * filePath is the asset path and fileName is the output path relative to target; an existing
	 * file is overwritten. Data is copied in 16 KiB chunks, and both streams are closed even when
	 * the copy fails.
	 */
	private File copyAssetFile(String target, String filePath, String fileName)
		throws IOException
	{
		// Create output file on devices filesystem
		File outFile = new File(target, fileName);
		
		// Copy install file to devices filesystem
		AssetManager assets = getAssets();
		InputStream inStream = assets.open(filePath);
		OutputStream outStream = null;
		byte[] buffer = new byte[16384];
		int copied = 0;
		
		try {
			outStream = new FileOutputStream(outFile);
			while((copied = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, copied);
			}
		} finally {
			// Close streams
			inStream.close();
			if(outStream != null) outStream.close();
		}
		
		return outFile;
	}
	
	public static void start(Context context)
	{
		Intent serviceIntent = new Intent(context, SetupService.class);
		context.startService(serviceIntent);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		System.gc();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Handle installing of default passes
		if(intent != null) {
			try {
				AssetManager assets = getAssets();
				
				// The inverse of this flag is passed as addCard's fourth argument for every
				// installed pass.
				boolean customPlacement = ((PurpleApp) getApplicationContext()).getCardStore(this).customPlacement;
				
				// Scan the passes directory and install any files/folders
				String[] contents = assets.list("install_passes");
				for(int i = 0; i < contents.length; i++) {
					File extracted = null;
					String fileName = contents[i];
					// A .pkpass archive is copied flat into the root of the files directory, and
					// that file's path is registered.
					if(fileName.endsWith(".pkpass")) {
						String assetPath = "install_passes" + "/" + fileName;
						extracted = copyAssetFile(getFilesDir().getAbsolutePath(), assetPath, fileName);
						CardHelper.addCard(this, extracted.getAbsolutePath(), "",
							!customPlacement, true);
					} else {
						// Any other entry is treated as an unpacked pass folder: "coupon" is
						// copied to <filesDir>/install_passes/coupon, and that folder is
						// registered.
						String passPath = getFilesDir().getAbsolutePath() + "/"
							+ "install_passes"
							+ "/" + fileName;
						
						String assetPath = "install_passes" + "/" + fileName;
						copyAssetDirectory(getFilesDir().getAbsolutePath(), assetPath);
						// Register the extracted card with the system
						CardHelper.addCard(this, passPath, "", !customPlacement, true);
					}
					
					
				}
			} catch(IOException e) {
				// The first IOException stops the remaining entries; passes already installed
				// stay.
				e.printStackTrace();
			}
		}
		
		// Update shared preferences to reflect the completion of the application setup
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		Editor editor = sharedPrefs.edit();
		String setupCompleteKey = getString(R.string.preference_key_setup_complete);
		// commit writes synchronously, so the flag is stored before the broadcast goes out.
		editor.putBoolean(setupCompleteKey, true).commit();
		
		// Broadcast a message that card setup is finished
		Intent bcIntent = new Intent();
		bcIntent.setAction("setup_finished");
		// A local broadcast reaches only receivers registered inside this app process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
	}
}
