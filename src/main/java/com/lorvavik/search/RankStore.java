/*
 * Saves candidate frequencies as a JSON object of key to frequency in a private app file, and
 * reads them back onto the candidates found under the same keys in a caller's map. loadRanks
 * overwrites only the frequencies of candidates that exist in the map. saveRanks writes only
 * frequencies above a threshold, so candidates at or below it are absent from the file.
 */
package com.lorvavik.search;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.lorvavik.util.AppUtils;

public abstract class RankStore {
	public static void loadRanks(Context context, HashMap rankedSources, String fileName){
		String rankString = AppUtils.readFileAsString(context, fileName);
		if(!TextUtils.isEmpty(rankString)){
	        JSONObject jsonObject = null;
	        try {
				jsonObject = new JSONObject(rankString);
				Iterator keysIt = jsonObject.keys();
	            while (keysIt.hasNext()) {
	                String key = (String) keysIt.next();
	                // A value that is not a number reads as 0; keys that have no candidate in the
	                // map are ignored.
	                int value = jsonObject.optInt(key);
	                Candidate candidate = (Candidate) rankedSources.get(key);
	                if (candidate != null) {
	                	candidate.frequency = value;
	                }
	            }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void saveRanks(Context context,HashMap entities, String fileName, int hotLimit){
		JSONObject jsonObject = new JSONObject();
		try {
			for(Iterator it = entities.entrySet().iterator(); it.hasNext();){
				Map.Entry item = (Map.Entry) it.next();
				Candidate candidate = (Candidate) item.getValue();
				// The limit is exclusive: with hotLimit 5, a frequency of 5 is left out and 6 is
				// saved.
				if(candidate.frequency > hotLimit){
					jsonObject.put((String) item.getKey(), candidate.frequency);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String data = jsonObject.toString();
		if(!TextUtils.isEmpty(data)){
			// MODE_PRIVATE replaces any earlier file, so each save holds only the ranks written
			// this time.
			try (FileOutputStream fwriter = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				fwriter.write(data.getBytes());
			} catch (FileNotFoundException e) {
				Log.d("SearchUtils", e.toString());
			} catch (IOException e) {
				Log.d("SearchUtils", e.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
