/*
 * Wraps each server endpoint in one static method that blocks until the reply arrives. Every
 * method follows the same steps: it builds the URL from the serverUrl resource plus an endpoint
 * path, and adds the device and API-version headers through getDeviceData. It then puts the form
 * fields in a map, runs aq.sync, and hands the status code and JSON to Messages.detectError.
 * detectError alone decides result.error, and result.data is filled only when it reports no error.
 * The static apiVersion is the only state the methods share.
 */
package hu.valrerex.durex;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Each call blocks the calling thread in aq.sync until the server replies, and returns
 * result.error = ERROR_NET on failure or result.data holding the reply's JSON on success.
 */
public class DataHandler {
	
	/**
	 * Sent as the X-APIVERSION header on every request through getDeviceData, so changing it
	 * changes what every endpoint receives.
	 */
	public static int apiVersion = 1;
	
	
	/**
	 * Registers the push id as active ("true") at login/. unregisterPush sends the same fields
	 * with "false" to a different path.
	 */
	public static SmartAsyncTask.SmartAsyncTaskData doLogin(Context ctx, String sessid, String pushId){
		
		SmartAsyncTask.SmartAsyncTaskData result = new SmartAsyncTask.SmartAsyncTaskData();
		Map<String, Object> params = new HashMap<String, Object>();
		
		String url = ctx.getResources().getString(R.string.serverUrl) + "login/";
		AQuery aq = new AQuery(ctx);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.url(url);
			// Must come after cb.url, because getDeviceData logs ajax.getUrl() before adding the
			// headers.
			getDeviceData(cb);
			cb.type(JSONObject.class);
			params = new HashMap<String, Object>();
			params.put("sessionId", sessid);
			params.put("deviceType", "android");
			params.put("pushId", pushId);
			params.put("active", "true");
			Log.d("MYTAG", params.keySet().toString());
			// The params map becomes the request's form body and must be set before aq.sync sends
			// it.
			cb.params(params);
			aq.sync(cb);
			// detectError returns false only after it has set ERROR_NO. A null result throws
			// inside it and counts as an error, so the getResult below is non-null here.
			if (!Messages.detectError(ctx, cb.getStatus().getCode(), cb.getResult(), result)){
		    	try {
		    		JSONObject json=cb.getResult();
		    		result.data = json;	
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    		result.error = SmartAsyncTask.ERROR_NET;
		    	}	    	
		    }			
		return result;
		
	}	
	
	/**
	 * Sends the profile fields as given; age and the gender fields travel as strings.
	 */
	public static SmartAsyncTask.SmartAsyncTaskData setProfile(Context ctx, String sessid, String displayName,String age,String genderMatch,String gender) {
		SmartAsyncTask.SmartAsyncTaskData result = new SmartAsyncTask.SmartAsyncTaskData();
		Map<String, Object> params = new HashMap<String, Object>();
		
		String url = ctx.getResources().getString(R.string.serverUrl) + "setProfile/";
		Log.d("MYTAG", "POST: " + url);
		AQuery aq = new AQuery(ctx);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.url(url);
			getDeviceData(cb);
			cb.type(JSONObject.class);
			params = new HashMap<String, Object>();
			params.put("sessionId", sessid);
			params.put("displayName", displayName);
			params.put("age", age);
			params.put("genderMatch", genderMatch);
			params.put("gender", gender);
			// Unlike the other fields, this is put as a Boolean, not a string.
			params.put("visible", true);
			Log.d("MYTAG", params.keySet().toString());
			cb.params(params);
			aq.sync(cb);
			if (!Messages.detectError(ctx, cb.getStatus().getCode(), cb.getResult(), result)){
		    	try {
		    		JSONObject json=cb.getResult();
		    		result.data = json;	
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    		result.error = SmartAsyncTask.ERROR_NET;
		    	}	    	
		    }			
		return result;
	}
	
	/**
	 * A glat of exactly "0" means no location. For example, glat "47.5" sends both coordinates,
	 * while glat "0" drops both even if glong is nonzero. A null glat throws before any request.
	 */
	public static SmartAsyncTask.SmartAsyncTaskData getNearby(Context ctx, String sessid, String glat, String glong) {
		SmartAsyncTask.SmartAsyncTaskData result = new SmartAsyncTask.SmartAsyncTaskData();
		Map<String, Object> params = new HashMap<String, Object>();
		
		String url = ctx.getResources().getString(R.string.serverUrl) + "nearby/";
		AQuery aq = new AQuery(ctx);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.url(url);
			getDeviceData(cb);
			cb.type(JSONObject.class);
			params = new HashMap<String, Object>();
			params.put("sessionId", sessid);
			// Only glat is tested, so glong is sent whenever glat is not "0", whatever its value.
			if (!glat.equals("0")){
				params.put("latitude", glat);
				params.put("longitude", glong);
			}
			Log.d("MYTAG",params.keySet().toString());
			cb.params(params);
			aq.sync(cb);
			if (!Messages.detectError(ctx, cb.getStatus().getCode(), cb.getResult(), result)){
		    	try {
		    		JSONObject json=cb.getResult();
		    		result.data = json;	
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    		result.error = SmartAsyncTask.ERROR_NET;
		    	}	    	
		    }			
		return result;
	}	
	
	/**
	 * Sends the target user id and the match value as strings, without checking either.
	 */
	public static SmartAsyncTask.SmartAsyncTaskData doMatch(Context ctx, String sessid, String userid, String match) {
		SmartAsyncTask.SmartAsyncTaskData result = new SmartAsyncTask.SmartAsyncTaskData();
		Map<String, Object> params = new HashMap<String, Object>();
		
		String url = ctx.getResources().getString(R.string.serverUrl) + "match/";
		AQuery aq = new AQuery(ctx);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.url(url);
			getDeviceData(cb);
			cb.type(JSONObject.class);
			params = new HashMap<String, Object>();
			params.put("sessionId", sessid);
			params.put("userId", userid);
			params.put("match", match);
			Log.d("MYTAG",params.keySet().toString());
			cb.params(params);
			aq.sync(cb);
			if (!Messages.detectError(ctx, cb.getStatus().getCode(), cb.getResult(), result)){
		    	try {
		    		JSONObject json=cb.getResult();
		    		result.data = json;	
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    		result.error = SmartAsyncTask.ERROR_NET;
		    	}	    	
		    }			
		return result;
	}	
	
	/**
	 * Needs only the session and the match id; there is no optional field.
	 */
	public static SmartAsyncTask.SmartAsyncTaskData deleteMatch(Context ctx, String sessid, String matchId) {
		SmartAsyncTask.SmartAsyncTaskData result = new SmartAsyncTask.SmartAsyncTaskData();
		Map<String, Object> params = new HashMap<String, Object>();
		
		String url = ctx.getResources().getString(R.string.serverUrl) + "matchDelete/";
		AQuery aq = new AQuery(ctx);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.url(url);
			getDeviceData(cb);
			cb.type(JSONObject.class);
			params = new HashMap<String, Object>();
			params.put("sessionId", sessid);
			params.put("matchId", matchId);
			Log.d("MYTAG",params.keySet().toString());
			cb.params(params);
			aq.sync(cb);
			if (!Messages.detectError(ctx, cb.getStatus().getCode(), cb.getResult(), result)){
		    	try {
		    		JSONObject json=cb.getResult();
		    		result.data = json;	
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    		result.error = SmartAsyncTask.ERROR_NET;
		    	}	    	
		    }
		
		return result;
	}	
	
	/**
	 * An empty listFrom omits the field so the server sees no start point. A null listFrom throws
	 * before the request.
	 */
	public static SmartAsyncTask.SmartAsyncTaskData getMatchList(Context ctx, String sessid, String listFrom) {
		SmartAsyncTask.SmartAsyncTaskData result = new SmartAsyncTask.SmartAsyncTaskData();
		Map<String, Object> params = new HashMap<String, Object>();
		
		String url = ctx.getResources().getString(R.string.serverUrl) + "matchList/";
		AQuery aq = new AQuery(ctx);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.url(url);
			getDeviceData(cb);
			cb.type(JSONObject.class);
			params = new HashMap<String, Object>();
			params.put("sessionId", sessid);
			if (!listFrom.isEmpty()) {
				params.put("listFrom", listFrom);
			}
			Log.d("MYTAG", params.keySet().toString());
			cb.params(params);
			aq.sync(cb);
			if (!Messages.detectError(ctx, cb.getStatus().getCode(), cb.getResult(), result)){
		    	try {
		    		JSONObject json=cb.getResult();
		    		result.data = json;	
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    		result.error = SmartAsyncTask.ERROR_NET;
		    	}	    	
		    }			
		return result;
	}
	
	public static SmartAsyncTask.SmartAsyncTaskData getMessageList(Context ctx, String sessid, String matchId, String listFrom) {
		SmartAsyncTask.SmartAsyncTaskData result = new SmartAsyncTask.SmartAsyncTaskData();
		Map<String, Object> params = new HashMap<String, Object>();
		
		String url = ctx.getResources().getString(R.string.serverUrl) + "messageList/";
		AQuery aq = new AQuery(ctx);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.url(url);
			getDeviceData(cb);
			cb.type(JSONObject.class);
			params = new HashMap<String, Object>();
			params.put("sessionId", sessid);
			params.put("matchId", matchId);
			// Same rule as getMatchList: an empty listFrom is left out, and a null one throws.
			if (!listFrom.isEmpty()) {
				params.put("listFrom", listFrom);
			}
			Log.d("MYTAG",params.keySet().toString());
			cb.params(params);
			aq.sync(cb);
			if (!Messages.detectError(ctx, cb.getStatus().getCode(), cb.getResult(), result)){
		    	try {
		    		JSONObject json=cb.getResult();
		    		result.data = json;	
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    		result.error = SmartAsyncTask.ERROR_NET;
		    	}	    	
		    }			
		return result;
	}
	
	/**
	 * Sends at most one kind of content, chosen in order: text first, then image, then location.
	 */
	public static SmartAsyncTask.SmartAsyncTaskData sendMessage(Context ctx, String sessid, String matchId, String text, String image, String latitudeSend,String longitudeSend) {
		SmartAsyncTask.SmartAsyncTaskData result = new SmartAsyncTask.SmartAsyncTaskData();
		
		String url = ctx.getResources().getString(R.string.serverUrl) + "message/";
		AQuery aq = new AQuery(ctx);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.url(url);
			getDeviceData(cb);
			cb.type(JSONObject.class);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("sessionId", sessid);
			params.put("matchId", matchId);
			// For example, text "hi" with a non-empty image sends only text. If all three are
			// empty, only sessionId and matchId go out. longitudeSend is sent only when
			// latitudeSend is non-empty.
			if (!text.isEmpty()){
				params.put("text", text);
			} else if (!image.isEmpty()){
				params.put("image", image);
			} else if (!latitudeSend.isEmpty()){
				params.put("latitudeSend", latitudeSend);
				params.put("longitudeSend", longitudeSend);
			}			
			cb.params(params);
			aq.sync(cb);
			if (!Messages.detectError(ctx, cb.getStatus().getCode(), cb.getResult(), result)){
		    	try {
		    		JSONObject json=cb.getResult();
		    		result.data = json;	
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    		result.error = SmartAsyncTask.ERROR_NET;
		    	}	    	
		    }			
		return result;
	}
	
	/**
	 * Posts active "false" to registerPush/, the counterpart of the "true" that doLogin sends to
	 * login/.
	 */
	public static SmartAsyncTask.SmartAsyncTaskData unregisterPush(Context ctx, String sessid, String pushId) {
		SmartAsyncTask.SmartAsyncTaskData result = new SmartAsyncTask.SmartAsyncTaskData();
		Map<String, Object> params = new HashMap<String, Object>();
		
		String url = ctx.getResources().getString(R.string.serverUrl) + "registerPush/";
		AQuery aq = new AQuery(ctx);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.url(url);
			getDeviceData(cb);
			cb.type(JSONObject.class);
			params = new HashMap<String, Object>();
			params.put("sessionId", sessid);
			params.put("deviceType", "android");
			params.put("pushId", pushId);
			params.put("active", "false");
			Log.d("MYTAG", params.keySet().toString());
			cb.params(params);
			aq.sync(cb);
			if (!Messages.detectError(ctx, cb.getStatus().getCode(), cb.getResult(), result)){
		    	try {
		    		JSONObject json=cb.getResult();
		    		result.data = json;	
		    		// Runs after result.data is set, so a failure here still leaves data filled in
		    		// while error becomes ERROR_NET.
		    		Log.d("MYTAG", json.toString());
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    		result.error = SmartAsyncTask.ERROR_NET;
		    	}	    	
		    }
		return result;
	}
	
	/**
	 * Adds the device description and API-version headers to one request. The header value takes
	 * the form "ANDROID:<manufacturer> <model>;<release>".
	 */
	public static void getDeviceData(AjaxCallback ajax) {
		Log.d("URLS",ajax.getUrl());
		String ddata = "ANDROID:" + Build.MANUFACTURER + " " + Build.MODEL + ";" + Build.VERSION.RELEASE;
	    // setAgent is static on AjaxCallback, so it sets the user agent for all AQuery requests in
	    // the process, not only this one.
	    AjaxCallback.setAgent("Durex android");
	    ajax.header("X-DEVICE", ddata);
	    ajax.header("X-APIVERSION", String.valueOf(apiVersion));
	}
}
