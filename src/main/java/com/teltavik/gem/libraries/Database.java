/*
 * Keeps two JSON documents, a panic profile and user info, in a private SharedPreferences file. It
 * exposes typed reads of their keys. The constructor loads both cached strings, and the setters
 * write through to storage with commit before replacing the in-memory object, so later reads and a
 * fresh instance see the same data. Most getters catch JSONException and fall back to a default,
 * an empty list or null. The single shared instance lives in c_database, which initDbInstance must
 * populate before any caller uses it.
 */
package com.teltavik.gem.libraries;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class Database {


	/**
	 * Null until initDbInstance runs. Each later call replaces it with a new instance that reloads
	 * both documents from preferences.
	 */
	public static Database c_database;
	/**
	 * One Editor is taken here and reused for every write.
	 */
	private Database(Context context, Activity activity) {
		m_context = context;
		m_activity = activity;
		m_preferences = m_context.getSharedPreferences("MyPreferences",
				Activity.MODE_PRIVATE);
		m_editor = m_preferences.edit();

		String panicJson = m_preferences.getString("PANIC_PROFILE_JSON", null);
		String panicUserInfo = m_preferences.getString("PANIC_USER_INFO_JSON", null);
		// If the cached text fails to parse, the stack trace is printed and the field stays null
		// rather than becoming an empty object.
		if (panicJson != null) {
			try {
				m_panicProfile = new JSONObject(panicJson);
				Log.d("GEMClient", "Initiated from cached profile");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else {
			m_panicProfile = new JSONObject();
		}
		if (panicUserInfo != null) {
			try {
				m_panicUserInfo = new JSONObject(panicUserInfo);
				Log.d("GEMClient", "Initiated from cached profile");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else {
			m_panicUserInfo = new JSONObject();
		}
	}
	public static void initDbInstance(Context context, Activity activity ) {
		c_database = new Database(context, activity);
	}

	/**
	 * data.toString runs before anything is stored, so a null argument throws and leaves both the
	 * stored copy and the in-memory copy unchanged. commit writes synchronously.
	 */
	public void setPanicData(JSONObject data) {
		m_editor.putString("PANIC_PROFILE_JSON", data.toString());
		m_editor.commit();
		m_panicProfile = data;
	}

	public void setPanicUserInfo(JSONObject data) {
		m_editor.putString("PANIC_USER_INFO_JSON", data.toString());
		m_editor.commit();
		m_panicUserInfo = data;
	}

	/**
	 * Falls back to 10 when the profile is null, the key is absent, or the value cannot be read as
	 * an int. getInt coerces, so a stored "15" gives 15 and 12.7 gives 12.
	 */
	public int getCountdown() {
		int retVal = 10;

		try {
			if (m_panicProfile != null) {
				retVal = m_panicProfile.getInt("countdownTime");
			}
		}
		catch(JSONException ex) {
			//does nothing
		}

		return retVal;
	}

	public int getNetworkRetries() {
		int retVal = 10;

		try {
			if (m_panicProfile != null) {
				retVal = m_panicProfile.getInt("networkRetries");
			}
		}
		catch(JSONException ex) {
			//does nothing
		}

		return retVal;
	}

	/**
	 * An entry without "address", or one that is not an object, raises JSONException and ends the
	 * loop. The list then holds only the entries read before it: [{address:a},{ssl:true}] yields
	 * one server, and a missing "servers" key yields an empty list.
	 */
	public ArrayList<AmsServer> getAmsServers() {
		ArrayList<AmsServer> retVal = new ArrayList<AmsServer>();

		try {
			JSONArray jsonArray = m_panicProfile.getJSONArray("servers");
			if (jsonArray == null)
				return retVal;

			for (int i = 0; i < jsonArray.length(); i++) {
				AmsServer amsServer = new AmsServer();
				JSONObject obj = jsonArray.getJSONObject(i);
				amsServer.setUrl(obj.getString("address"));
				amsServer.setUseSsl(obj.optBoolean("ssl", false));
				// Uses the boolean overload of setUsePost, comparing "method" ignoring case. When
				// the key is absent it defaults to "get", so POST is off.
				amsServer.setUsePost(obj.optString("method", "get").equalsIgnoreCase("post"));
				retVal.add(amsServer);
			}
		}
		catch(JSONException ex) {
			//does nothing
		}

		return retVal;
	}

	public int getLocationUpdateInitialTimeout() {
		int retVal = 10;

		try {
			if (m_panicProfile != null) {
				retVal = m_panicProfile.getInt("locationUpdateInitialTimeout");
			}
		}
		catch(JSONException ex) {
			//does nothing
		}

		return retVal;
	}

	public int getLocationUpdateTimeout() {
		int retVal = 10;

		try {
			if (m_panicProfile != null) {
				retVal = m_panicProfile.getInt("locationUpdateTimeout");
			}
		}
		catch(JSONException ex) {
			//does nothing
		}

		return retVal;
	}

	/**
	 * optBoolean also accepts the strings "true" and "false"; any other value, or an absent key,
	 * gives false.
	 */
	public boolean getVibrate() {
		boolean retVal = false;

		if (m_panicProfile != null) {
			retVal = m_panicProfile.optBoolean("vibrate", false);
		}

		return retVal;
	}

	/**
	 * Returns the first template whose "type" matches ignoring case, with its "id" stored as the
	 * template text. It returns null when "templates" is absent, no entry matches, or an entry
	 * checked along the way lacks a needed key. An earlier entry without "type" aborts the whole
	 * search with null.
	 */
	public Template getTemplateOfType(String type) {
		Template retVal =  new Template();

		try {
			JSONArray jsonArray = m_panicProfile.getJSONArray("templates");
			if (jsonArray == null)
				return null;

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				if (obj.getString("type").equalsIgnoreCase(type)) {
					String objType = obj.getString("type");
					retVal.setName(obj.getString("name"));
					retVal.setTemplate(obj.getString("id"));
					// Typed by the matched "type": panic, ok, or OTHER_TEMPLATE for any other.
					retVal.setType(objType.equalsIgnoreCase("panic") ? Template.PANIC_TEMPLATE :
									type.equalsIgnoreCase("ok") ? Template.OK_TEMPLATE : Template.OTHER_TEMPLATE);
					return retVal;
				}
			}
		}
		catch(JSONException ex) {
			//does nothing
		}

		return null;
	}

	public Template getPanicAmsTemplate() {
		return getTemplateOfType("panic");
	}

	public Template getOkAmsTemplate() {
		return getTemplateOfType("ok");
	}

	/**
	 * These URL and name getters return null when the key is absent. getString turns a non-string
	 * value such as a number into its text.
	 */
	public String getRequestUrl() {
		String url = null;
		try {
			url = m_panicProfile.getString("requestUrl");
		} catch(JSONException e) {}
		return url;
	}

	public String getPanicRequestUrl() {
		String url = null;
		try {
			url = m_panicProfile.getString("panicRequestUrl");
		} catch(JSONException e) {}
		return url;
	}

	public String getOkRequestUrl() {
		String url = null;
		try {
			url = m_panicProfile.getString("okRequestUrl");
		} catch(JSONException e) {}
		return url;
	}

	public String getConfiguredProfileName() {
		String name = null;
		try {
			name = m_panicProfile.getString("name");
		} catch(JSONException e) {}
		return name;
	}

	/**
	 * The user-info getters use optString, so a missing key gives an empty string rather than
	 * null.
	 */
	public String getProfileName() {
		return m_panicUserInfo.optString("name", "");
	}

	public String getProfileNumber() {
		return m_panicUserInfo.optString("phoneNumber", "");
	}

	public String getAltProfileNumber() {
		return m_panicUserInfo.optString("alternatePhoneNumber", "");
	}

	/**
	 * All or nothing: one contact missing any of its four keys discards the whole list and returns
	 * null. An absent "contacts" key also gives null, while an empty array gives an empty list.
	 */
	public ArrayList<ContactItem> getProfileContacts() {
		ArrayList<ContactItem> contactList = null;

		try {
			JSONArray jsonArray = m_panicUserInfo.getJSONArray("contacts");
			contactList = new ArrayList<ContactItem>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				ContactItem contact = new ContactItem(obj.getString("name"),
						obj.getString("number"),
						obj.getString("email"),
						obj.getBoolean("isEmergencyContact"));
				contactList.add(contact);
			}
		} catch(JSONException e) {
			contactList = null;
		}

		return contactList;
	}

	/**
	 * Same all-or-nothing rule as contacts. The argument order matches the EmailServerItem
	 * constructor: fromAddress comes before ssl.
	 */
	public ArrayList<EmailServerItem> getProfileEmailServers() {
		ArrayList<EmailServerItem> profileList = null;

		try {
			JSONArray jsonArray = m_panicProfile.getJSONArray("emailServers");
			profileList = new ArrayList<EmailServerItem>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				EmailServerItem profileObj = new EmailServerItem(
						obj.getString("hostname"),
						obj.getInt("port"),
						obj.getString("username"),
						obj.getString("password"),
						obj.getString("fromAddress"),
						obj.getBoolean("ssl")
				);
				profileList.add(profileObj);
			}
		} catch(JSONException e) {
			profileList = null;
		}

		return profileList;
	}

	/**
	 * Always returns a new empty map; nothing is read from the stored profile.
	 */
	public LinkedHashMap<String, ExtraField> getProfileExtraFields(){
		return new LinkedHashMap<String,ExtraField>();
	}

	public boolean getAlwaysSendSms() {
		boolean val = false;

		try {
			val = m_panicProfile.getBoolean("alwaysSendSms");
		} catch (JSONException e) {
		}
		return val;
	}

	public boolean getAlwaysSendEmail() {
		boolean val = false;

		try {
			val = m_panicProfile.getBoolean("alwaysSendEmail");
		} catch (JSONException e) {
		}
		return val;
	}

	public boolean getSendToUserContacts() {
		boolean val = false;

		try {
			val = m_panicProfile.getBoolean("sendToUserContacts");
		} catch (JSONException e) {
		}
		return val;
	}

	/**
	 * Collects entries up to the first one that cannot be read as a string. A missing "smsNumbers"
	 * key gives an empty list.
	 */
	public ArrayList<String> getSmsNumbers(boolean val) {
		ArrayList<String> smsNumbers = new ArrayList<String>();
		try {
			JSONArray jsonArray = m_panicProfile.getJSONArray("smsNumbers");
			for (int i = 0; i < jsonArray.length(); i++) {
				smsNumbers.add(jsonArray.getString(i));
			}
		} catch (JSONException e) {
		}
		return smsNumbers;
	}

	public ArrayList<String> getEmailAddresses() {
		ArrayList<String> emailAddresses = new ArrayList<String>();
		try {
			JSONArray jsonArray = m_panicProfile.getJSONArray("emailAddresses");
			for (int i = 0; i < jsonArray.length(); i++) {
				emailAddresses.add(jsonArray.getString(i));
			}
		} catch (JSONException e) {
		}
		return emailAddresses;
	}
	
	/**
	 * Writes under its own key, which getLocation does not read.
	 */
	public void setLocationAddress(String address) {
		m_editor.putString("lastLocationAddress", address);
		m_editor.commit();
	}
	
	/**
	 * Reads the same countdownTime key as getCountdown, with the same default of 10.
	 */
	public int getCountdownTime() {
		int val = 10;
		try {
			val = m_panicProfile.getInt("countdownTime");
		} catch (JSONException e) {
		}
		return val;
	}

	/**
	 * JSONObject.put rejects NaN or infinite doubles. Such a value skips the remaining puts, but
	 * the partly filled object is still saved.
	 */
	public void setLocation(LocationInfo info) {
		JSONObject locationdInfoJSON = new JSONObject();
		try {
			locationdInfoJSON.put("lat", info.getLat());
			locationdInfoJSON.put("long", info.getLong());
			locationdInfoJSON.put("address", info.getAddress());
			locationdInfoJSON.put("updateTime", info.getUpdateTime());
			locationdInfoJSON.put("accuracy", info.getAccuracy());
			locationdInfoJSON.put("bearing", info.getBearing());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		m_editor.putString("LAST_LOCATION", locationdInfoJSON.toString());
		m_editor.commit();
	}

	/**
	 * Always returns an object. Each missing field defaults to 0 or "". Accuracy and bearing come
	 * back through optLong, so a stored 12.8 reads as 12.
	 */
	public LocationInfo getLocation() {
		LocationInfo locationInfo = new LocationInfo();
		String infoStr = m_preferences.getString("LAST_LOCATION", null);
		if (infoStr != null) {
			try {
				JSONObject info = new JSONObject(infoStr);
				locationInfo.setLat(info.optDouble("lat", 0));
				locationInfo.setLong(info.optDouble("long", 0));
				locationInfo.setAddress(info.optString("address", ""));
				locationInfo.setUpdateTime(info.optLong("updateTime", 0));
				locationInfo.setAccuracy(info.optLong("accuracy", 0));
				locationInfo.setBearing(info.optLong("bearing", 0));
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return locationInfo;
	}

	/**
	 * Null only when its cached text failed to parse at construction.
	 */
	private JSONObject m_panicProfile;
	private JSONObject m_panicUserInfo;
	public Context m_context;
	public Activity m_activity;
	private SharedPreferences m_preferences;
	private SharedPreferences.Editor m_editor;
}
