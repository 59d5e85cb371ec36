package net.cyvovia.manifest;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * Class to hold the logic for how the Manifest works 
 */
public class Manifest {

	@SuppressWarnings("unused")
	private List<String> tabItems = new LinkedList<String>();
	/**
	 * Set only through setConfig. It stays null until a manifest has been read into this object.
	 */
	private JSONObject config;

	
	/**
	 * Method to set the Config data from the manifest
	 * 
	 * @param aConfig
	 */
	public void setConfig(JSONObject aConfig) {
		config = aConfig;
	}
	
	/**
	 * @return the config data of the manifest
	 */
	public JSONObject getConfig() {
		// Returns the stored object itself, so changes a caller makes to it show up in this
		// manifest.
		return config;
	}
}
