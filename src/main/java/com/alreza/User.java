/*
 * Holds the signed-in player's profile data and flags in static fields shared across the app. It
 * also has helpers that detect the Facebook app and load friends into a name-sorted map.
 */
package com.alreza;

import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.appevents.AppEventsLogger;

import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class User {

	public static String email = "";
	public static String firstname = "";
	public static String lastname = "";
	public static String nation;
	public static String nextStep = "";
	public static String googleAccount = "";
	public static String marketId;
	private static HashMap<String, Integer> map = new HashMap<String, Integer>();
	public static int actions = 0;
	public static int payUser = 0;
	public static int VIP = 0;
	public static int userid = 0;
	public static int stepFriends  = 0;
	public static int specialOffer = 0;
	public static int showAds = 0;
	public static int invitesAvailable = 0;
	public static String facebookId = "";
	public static AppEventsLogger FacebookLogger;
	public static long pageLoadStartTime = 0;
	public static int subscriptionRenewal = 0;
	public static int firstLogin = 0;
	public static String chosePremium = "";
	public static int latestAppVersion;
	public static boolean isFirstLogin = false;
	public static boolean oldVersion = false;
	/**
	 * Keyed and sorted by name, so two friends with the same name keep only the id read last.
	 */
	public static TreeMap<String, String> facebookFriends = new TreeMap<String, String>();
	public static boolean inviteButtonShown = false;
	public static boolean isMediationInit = false;
	
	public static boolean hasFacebook(Context ctx) {
	    try {
	        // Throws NameNotFoundException when the package is not installed, which becomes false.
	        ctx.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
	        return true;
	    } catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }
	}
	
	public static void fillFacebookFriendsList(JSONArray friendsData){
		try{
			// Adds to the existing map without clearing it. Entries lacking id or name are
			// skipped; any exception ends the loop silently, keeping the friends added so far.
			for(int i=0;i<friendsData.length();i++){
				JSONObject friend = friendsData.getJSONObject(i);
				if(!friend.has("id") || !friend.has("name")) continue;
				String friendsId = friend.getString("id");
				String friendsName = friend.getString("name");
				facebookFriends.put(friendsName, friendsId);
			}
		} catch(Exception e){
			
		}
	}
}
