/*
 * Holds a list name and the ids of its items in a fixed order, and converts that to and from a
 * compact JSON object. The name goes under "n" and the ids under "a", in list order. The copying
 * constructor keeps the iteration order of the given SharedListItem list. Both conversions log any
 * exception and return null instead of a partial result.
 */
package com.draderen.loopy.objects;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.FileLog;

public class SharedListItemsOrdering {

	public String list_name;
	public List<String> items;
	
	public SharedListItemsOrdering() {
		
		// Created here so that both the copying constructor and fromJSON can append ids straight
		// away.
		this.items = new ArrayList<String>();
		
	}
	
	public SharedListItemsOrdering(String listName, List<SharedListItem> arrayItems) {
		
		this();
		
		this.list_name = listName;
		
		for (SharedListItem item : arrayItems) {
			
			items.add(item.item_id);
			
		}
		
	}
	
	public JSONObject toJSON() {
		
		JSONObject json = null;
		
		try {
			
			json = new JSONObject();
			
			json.put("n", list_name);
			
			JSONArray array = new JSONArray();
			
			for (String item_id : items) {
				
				array.put(item_id);
				
			}
			
			json.put("a", array);
			
		}
		catch (Exception e) {
			
			FileLog.e("Error converting SharedListItemsOrdering to JSON", e);
			
			json = null;
		}
		
		return json;
		
	}
	
	public static SharedListItemsOrdering fromJSON(JSONObject json) {
		
		SharedListItemsOrdering retVal = null;
		
		try {
			
			retVal = new SharedListItemsOrdering();
			
			// getString and getJSONArray throw when "n" or "a" is missing, so such input yields
			// null rather than an object with a half-filled list.
			retVal.list_name = json.getString("n");
			
			JSONArray array = json.getJSONArray("a");
			
			int count = array.length();
			
			for (int i = 0; i < count; i++) {
				
				retVal.items.add(array.getString(i));
				
			}
			
		}
		catch (Exception e) {
			
			FileLog.e("Error converting SharedListItemsOrdering from JSON", e);
			
			retVal = null;
		}
		
		return retVal;
		
	}
	
}
