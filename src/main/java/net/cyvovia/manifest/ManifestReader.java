package net.cyvovia.manifest;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Class to provide some sanity checks on the manifest file parsing.
 */
public class ManifestReader {
	
	private static final String LOG_TAG = "ManifestReader";
	
	/**
	 * Private constructor, this class only has static methods
	 */
	private ManifestReader() {
		/** Do Nothing */
	}
	
	/**
	 * The only method a manifest needs to read a manifest file is to 
	 * send the string contents as a string to this method.
	 * 
	 * @param jsonStr The String representation of the JSON manifest file
	 * @return The manifest object that represents the Manifest defined by the 
	 * Incoming parameter.
	 * @throws ManifestException When something wrong, throws an Exception
	 */
	public static Manifest readManifest(String jsonStr) throws ManifestException {
		// The returned manifest holds only the top-level "Config" object. Every other top-level
		// entry is dropped.
		final Manifest manifest = new Manifest();
		
		@SuppressWarnings("unused")
		Map<String, List<JSONObject>> manifestItemMap = new HashMap<String, List<JSONObject>>(4);
		
		
		/*
		 * Verify that allowed to be deserialised as a JSONObject
		 */
		JSONObject json;
		try {
			// Any parse error, including input that is not a JSON object, becomes a
			// ManifestException.
			json = new JSONObject(new JSONTokener(jsonStr));
		} catch (JSONException jsone) {
			ManifestException me = new ManifestException("Given jsonStr is not valid JSON", jsone);
			Log.w(LOG_TAG, "readManifest", me);
			throw me;
		}
		
		/*
		 * Load the Config object into the manifest for later use
		 */
		try {
			// Probed first to tell a missing key apart from a value of the wrong type, so each
			// case gets its own message.
			json.get("Config");
		} catch (JSONException jsone) {
			ManifestException me = new ManifestException("The Config object is missing form the Manifest", jsone);
			Log.e(LOG_TAG, "readManifest", me);
			throw me;
		}
		try {
			// The parsed object is stored as is. Callers that change the config change this
			// manifest's config.
			JSONObject config = json.getJSONObject("Config");
			manifest.setConfig(config);
		} catch (JSONException jsone) {
			// Failed to parse config from manifest, wrong data type in manifest
			ManifestException me = new ManifestException("The Config value is not an Object in the Manifest", jsone);
			Log.e(LOG_TAG,"readManifest", me);
			throw me;
		}
		
		
		/*
		 * Remove it from the objects so as to not iterate over it later.
		 */
		json.remove("Config");
		
		
		return manifest;
	}

}
