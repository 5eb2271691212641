/*
 * Ties a Flurry analytics session to the activity lifecycle and turns incentivized installs
 * reported by the Flurry rewards service into item unlocks. Default shared preferences hold
 * REWARDS_VALUE, the number of installs last parsed, plus a per-item snapshot of that number taken
 * when the catalogue is opened; untracked items sit at Integer.MAX_VALUE. On resume,
 * requestRewards parses the installs on a background thread, stores the count, and check unlocks,
 * through ZunaInAppPurchase.register, any item whose snapshot is below it. For example, opening
 * the catalogue for "puzzlearcade" at count 2 stores 2; a later fetch of 3 installs unlocks it.
 */
package com.welberex.sparky;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Xml;

import com.flurry.android.FlurryAgent;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;

class ZunaFlurry {

	private static final String ZunaAPIkey = "YOUR_FLURRY_API_KEY";

	private static final String WelberexAPIAccessCode = "YOUR_FLURRY_API_ACCESS_CODE";

	/**
	 * One parsed incentivizedInstall element; parseRewards fills the two timestamps and
	 * dumpRewards logs each entry.
	 */
	private class Reward {
		private long installTime = 0;
		private long referralTime = 0;
		private String cookieName = null;
		private String cookieValue = null;

		public Reward() {
		}
		
		public void setInstallTime(long t) {
			installTime = t;
		}
		
		public long getInstallTime() {
			return installTime;
		}
		
		public void setReferralTime(long t) {
			referralTime = t;
		}
		
		public long getReferralTime() {
			return referralTime;
		}
		
		public void dump() {
			ZunaActivity.Log("REWARD:=================");
			ZunaActivity.Log("installTime: " + installTime);
			ZunaActivity.Log("referralTime: " + referralTime);
			ZunaActivity.Log("cookie name: " + cookieName);
			ZunaActivity.Log("cookie value: " + cookieValue);
			ZunaActivity.Log("========================");
		}
	}
	

	private static ZunaFlurry instance = null;
	private ZunaFlurry() {
		
	}
	
	public static ZunaFlurry getInstance() {
		if (instance == null) {
			instance = new ZunaFlurry();
		}
		
		return instance;
	}
	
	/**
	 * Rebuilt on every parseRewards call; its size after a successful parse becomes REWARDS_VALUE.
	 */
	private List<Reward> rewardsContainer = new ArrayList<Reward>();
	
	/**
	 * Runs the work on a thread but joins it at once, so the caller blocks until the first-start
	 * values are committed.
	 */
	public void checkFirstStart( final Context context ) {
		Thread thread = new Thread() {
			public void run() {
				int firstStart = getPreferenceValue(context, "FIRST_START");
				// A missing FIRST_START key reads as 0 through getPreferenceValue, so this branch
				// runs only until the flag is written.
				if (firstStart == 0) {
					setPreferenceValue(context, "FIRST_START", 1);
					setPreferenceValue(context, "REWARDS_VALUE", 0);
					
					// Puts every item snapshot at Integer.MAX_VALUE so no item can unlock before
					// its catalogue has been opened.
					clearPreferences(context);
					ZunaActivity.Log("Application first start.");
				}
			}
		};
		
		thread.start();
		try {
			thread.join();
		} catch (Exception e) {
			ZunaActivity.Log("Exception: " + e);
		}
	}
	
	public void onStart(Context context) {
		// set catalog intent name for flurry
		FlurryAgent.setCatalogIntentName("svg");
		
		// enable HTTPS
		FlurryAgent.setUseHttps(true);
		
		// enable app circle
		FlurryAgent.enableAppCircle();

		// auto session by start
		FlurryAgent.onStartSession(context, ZunaAPIkey);
		
		// enable logging
		FlurryAgent.setLogEnabled(true);
		
		// set user ID
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		FlurryAgent.setUserId(deviceId);
		
		checkFirstStart(context);
	}
	
	public void onPause(Context context) {
	}
	
	public void onResume(Context context) {
		requestRewards(context);
	}
	
	public void onStop(Context context) {
		// auto session end by app exit
		FlurryAgent.onEndSession(context);
	}
	
	/**
	 * Opens the catalogue and, on a background thread, snapshots the current REWARDS_VALUE under
	 * itemId so a later rise in the install count unlocks that item.
	 */
	public void openCatalogue(final Context context, final String itemId) {
		// Opens flurry catalogue
		FlurryAgent.getAppCircle().openCatalog(context, "default");
		
		// Start saving params there
		new Thread() {
				public void run() {
					int rewardsCurValue = getPreferenceValue(context, "REWARDS_VALUE");
				
					// Clearing must come first: if itemId is one of the tracked keys, the reverse
					// order would overwrite its snapshot with MAX_VALUE; it also leaves only the
					// latest opened item armed.
					clearPreferences(context);
				
					setPreferenceValue(context, itemId, rewardsCurValue);
					ZunaActivity.Log("Saving RewardsValue - " + rewardsCurValue + " - for item: " + itemId);		
				}
			}.start();
	}
	
	/**
	 * Checks the itemId to be purchased
	 * @param context
	 * @param itemId
	 * @return true if item IS purchased from Flurry, false otherwise
	 */
	public boolean check(Context context, final String itemId) {
		// Worked case: snapshot 2 and current 3 gives true; a snapshot of Integer.MAX_VALUE is
		// never below any int, so cleared items return false.
		boolean success = false;
		ZunaActivity.Log("Checking item: " + itemId + "...");
		
		int rewardsOldValue = getPreferenceValue(context, itemId);
		int rewardsCurValue = getPreferenceValue(context, "REWARDS_VALUE");
		
		ZunaActivity.Log("RewardsOldValue: " + rewardsOldValue);
		ZunaActivity.Log("RewardsCurValue: " + rewardsCurValue);
		
		if (rewardsOldValue < rewardsCurValue) {
			success = true;
		}
		
		// mark item as checked
		new Thread() {
				public void run() {
					// Disarms the item after every check, success or not, so one rise in the count
					// unlocks it once; this write lands after the result is returned.
					setPreferenceValue(context, itemId, Integer.MAX_VALUE);
				}
			}.start();
		
		return success;
	}
	
	public void trackEvent(String event) {
		FlurryAgent.logEvent(event);
	}
	
	private void dumpRewards() {
		int i = 0;
		
		ZunaActivity.Log("Parsed REWARDS count: " + rewardsContainer.size());
		
		for (i = 0; i < rewardsContainer.size(); i++) {
			rewardsContainer.get(i).dump();
		}
	}
	
	private void requestRewards(final Context context) {
		new Thread() {
				public void run() {
					// A failed parse returns before REWARDS_VALUE is touched, so snapshots keep
					// comparing against the last good count.
					if (parseRewards(context)) {
						dumpRewards();
					} else {
						ZunaActivity.Log("Rewards NOT parsed.");
						return;
					}
					
					setPreferenceValue(context, "REWARDS_VALUE", rewardsContainer.size());
					
					// These checks run only after REWARDS_VALUE is committed, because check reads
					// it back from preferences.
					checkItemPurchased(context, "journeyandgutters");
					checkItemPurchased(context, "puzzlearcade");
					checkItemPurchased(context, "survivalinfinity");
				}
			}.start();
	}
	
	/**
	 * Requests the incentivized installs from Flurry and parses them
	 * into the rewards container with a pull parser.
	 * @param context
	 * @return true if the rewards were parsed, false on any error
	 */
	private boolean parseRewards(Context context) {
		// Cleared first so the count reflects only this response, not earlier fetches.
		rewardsContainer.clear();
		
		Reward reward = null;
		ZunaActivity.Log("Parsing rewards...");
		reward = new Reward();
		
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		ZunaActivity.Log("DeviceID: " + deviceId);
		
		try {		
			HttpClient request = new DefaultHttpClient();
			String url = "http://api.flurry.com/rewards/Installs?apiAccessCode=" + WelberexAPIAccessCode + "&apiKey=" + ZunaAPIkey 
							+ "&" + "UDID=" + deviceId + "&phoneIdPrefix=AND";

			HttpGet get = new HttpGet(url);
			get.addHeader("Accept", "application/xml");			
			
			HttpResponse response = request.execute(get);

			int eventType;

			XmlPullParser parser = Xml.newPullParser();
			InputStreamReader isr = new InputStreamReader(response.getEntity().getContent()); 
			
			try {
				parser.setInput(isr);
				parser.next();
				
				parsing:
				while((eventType = parser.nextTag()) != XmlPullParser.END_DOCUMENT) {
					switch(eventType){
					case XmlPullParser.END_TAG:
						// The closing list element ends the loop; reaching END_DOCUMENT without it
						// also ends it.
						if(parser.getName().equalsIgnoreCase("incentivizedInstalls"))
							break parsing;
						else
						if(parser.getName().equalsIgnoreCase("incentivizedInstall")) {
							// A Reward is stored only when its closing incentivizedInstall tag is
							// seen, then a fresh object collects the next entry.
							rewardsContainer.add(reward);
						    reward = new Reward();
						}	
						break;
					case XmlPullParser.START_TAG:
						if(parser.getName().equalsIgnoreCase("installTimestamp")) {
							// A non-numeric timestamp throws NumberFormatException, caught below,
							// which makes the whole parse return false.
							long t = Long.parseLong(parser.nextText());
							reward.setInstallTime(t);
						} else
						if(parser.getName().equalsIgnoreCase("referralTimestamp")) {
							long t = Long.parseLong(parser.nextText());
							reward.setReferralTime(t);
						} else
						if(parser.getName().equalsIgnoreCase("udid")) {
							// The device id text is read and discarded so the parser moves past
							// that element.
							parser.nextText();
						}
						break;
					}
				}
			} catch (Exception e) {
				ZunaActivity.Log("Exception: " + e);
				return false;
			} 
			
			

		} catch (Exception e) {		
			ZunaActivity.Log("Exception: " + e);
			return false;
		}
		
		ZunaActivity.Log("Rewards parsed succesfully.");
		return true;
	}
	
	// Preferences
	private boolean setPreferenceValue(Context context, String preference, int value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(preference, value);
		
		// commit writes synchronously and reports whether the write succeeded; callers here ignore
		// the result.
		return editor.commit();
	}
	
	private int getPreferenceValue(Context context, String preference) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt(preference, 0);
	}
	
	private void clearPreferences(Context context) {
		setPreferenceValue(context, "journeyandgutters", Integer.MAX_VALUE);
		setPreferenceValue(context, "puzzlearcade", Integer.MAX_VALUE);
		setPreferenceValue(context, "survivalinfinity", Integer.MAX_VALUE);
	}
	
	private void checkItemPurchased(Context context, String itemId) {
		if (check(context, itemId)) {
			ZunaInAppPurchase.getInstance().register(itemId);
		}
	}
}
