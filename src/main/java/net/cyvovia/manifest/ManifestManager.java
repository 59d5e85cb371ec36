package net.cyvovia.manifest;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import net.cyvovia.root.RootStub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ManifestManager is a class that will keep track of the manifest.
 */
public class ManifestManager {
	
	private static final String LOG_TAG = "ManifestManager";
	
	private static Manifest MANIFEST = null;
	
	private ManifestManager() {
		/** Do nothing */
	}
	
	/**
	 * Static Method to retrieve the manifest. The manifest packed in the
	 * assets is composed with the copy cached on disk, if there is one.
	 * 
	 * @return the manifest for the application
	 */
	public static Manifest getManifest() {
		// The whole load runs under the class lock, so concurrent first calls build the manifest
		// only once.
		synchronized(ManifestManager.class) {
			if (MANIFEST == null) {
				String packedInManifestStr;
				try {
					InputStream packedInInput = RootStub.getInstance().getAssets().open("manifest.json");
					byte[] packedInBytes = new byte[packedInInput.available()];
					packedInInput.read(packedInBytes);
					packedInInput.close();
					packedInManifestStr = new String(packedInBytes, "UTF-8");
				} catch (IOException ioe) {
					Log.e(LOG_TAG, "getManifest", ioe);
					// Failures return null without caching anything, so the next call tries the
					// assets again.
					return null;
				}
				Manifest packedInManifest;
				try {
					packedInManifest = ManifestReader.readManifest(packedInManifestStr);
				} catch (ManifestException me) {
					Log.e(LOG_TAG, "getManifest", me);
					return null;
				}
				JSONObject packedInConfig = packedInManifest.getConfig();
				
				// Manifest has been loaded from the assets, lets see what is on the disk
				String diskManifestStr = readManifestContentsFromDisk();
				if (diskManifestStr != null) {
					try {
						Manifest diskManifest = ManifestReader.readManifest(diskManifestStr);
						JSONObject diskConfig = diskManifest.getConfig();
						// Values from the disk copy override the packed in ones
						Iterator<String> iter = diskConfig.keys();
						// Disk values replace asset values key by key. Keys that exist only in the
						// asset copy are kept.
						while(iter.hasNext()) {
							String key = iter.next();
							try {
								packedInConfig.put(key, diskConfig.get(key));
							} catch (JSONException jsone) {
								// A key whose value cannot be copied is skipped, and the remaining
								// keys are still merged.
								continue;
							}
						}
						// The merged asset config goes onto the disk manifest, so the cached
						// manifest carries the combined values.
						diskManifest.setConfig(packedInConfig);
						MANIFEST = diskManifest;
					} catch (ManifestException me) {
						Log.w(LOG_TAG, "getManifest", me);
						// A disk copy that cannot be parsed is ignored, and the asset manifest is
						// used on its own.
						MANIFEST = packedInManifest;
					}
				} else {
					MANIFEST = packedInManifest;
				}
			}
		}
		// Null when reading or parsing the asset manifest failed.
		return MANIFEST;
	}
	
	/**
	 * Internal Method to read the manifest file from disk.
	 * @return the file contents, or null if there is no readable file
	 */
	private static String readManifestContentsFromDisk() {
		String s;
		File cacheDir = RootStub.getInstance().getCacheDir();
		// Same cache path as writeManifestContentsToDisk, so a written file is the one read back
		// here.
		File manifestFile = new File(cacheDir.getAbsolutePath()+File.separatorChar+"manifest.json");
		if (manifestFile.exists()) {
			Log.i(LOG_TAG,"readManifestContentsFromDisk: manifest.json found");
			try {
				FileInputStream fis = new FileInputStream(manifestFile);
				byte[] inputBuff = new byte[fis.available()];
				fis.read(inputBuff);
				fis.close();
				s = new String(inputBuff, "UTF-8");
			} catch (IOException ioe) {
				Log.w(LOG_TAG,"readManifestContentsFromDisk", ioe);
				s = null;
			}
		} else {
			Log.i(LOG_TAG, "readManifestContentsFromDisk: No manifest.json found");
			s = null;
		}
		
		return s;
	}
	
	/**
	 * Internal Method to write out the appropriate file.
	 * 
	 * @param manifestContents
	 */
	private static void writeManifestContentsToDisk(String manifestContents) {
		File cacheDir = RootStub.getInstance().getCacheDir();
		File manifestFile = new File(cacheDir.getAbsolutePath()+File.separatorChar+"manifest.json");
		// Any existing file is removed first, so the new contents fully replace it.
		if (manifestFile.exists()) manifestFile.delete();
		try {
			manifestFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(manifestFile);
			// getBytes() uses the platform default charset, which is UTF-8 on Android and matches
			// the UTF-8 decode on read.
			byte[] outputBuff = manifestContents.getBytes();
			fos.write(outputBuff);
			fos.close();
		} catch (IOException ioe) {
			Log.w(LOG_TAG, "writeManifestContentsToDisk", ioe);
		}
	}

}
