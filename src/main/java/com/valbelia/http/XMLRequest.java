/*
 * A JSON object of request attributes, with a shortcut for reading its Action value.
 */
package com.valbelia.http;

import org.json.JSONException;
import org.json.JSONObject;

public class XMLRequest extends JSONObject {
	
	/**
	 * Returns null instead of throwing when Action is absent.
	 */
	public String getAction(){
		String action = null;
		try {
			action = getString(MyETXMLFormat.ACTION);
		}
		catch(JSONException e) {
		}
		
		return action;
	}
	
}
