/*
 * Turns a dictation result in JSON into plain text.
 */
package com.galbevel.sdk.utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class GJsonParser {

	/**
	 * 解析听写结果: the first candidate "w" of each "cw" list in the "ws" array, joined; "" when
	 * the text is not such a result.
	 */
	public static String parseIatResult(String json){
		StringBuilder ret=new StringBuilder();
		try {
			JSONArray words=new JSONObject(json).getJSONArray("ws");
			for(int i=0;i<words.length();i++){
				JSONArray items=words.getJSONObject(i).getJSONArray("cw");
				ret.append(items.getJSONObject(0).getString("w"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret.toString();
	}
}
