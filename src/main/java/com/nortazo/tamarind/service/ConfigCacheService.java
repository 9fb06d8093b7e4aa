package com.nortazo.tamarind.service;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.exception.IMaintenanceException;
import com.nortazo.tamarind.service.impl.FirebaseConfigServiceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

public class ConfigCacheService {
	
	private static final ConfigCacheService INSTANCE = new ConfigCacheService();
	
	public static volatile String maxAdContentRating = "G";
	public static volatile Map<String, Boolean> filterCopyrightCondition = new HashMap<>();
	public static volatile Map<String, Object> commonConfig = new HashMap<>();
	static {
		// The static block runs on first use of the class. Because init creates a Handler without
		// a Looper argument, that first use must happen on a thread that has a Looper, or the
		// Handler constructor throws.
		init();
	}
	
	public static ConfigCacheService getInstance() {
		return INSTANCE;
	}
	
	private static void init() {
		loadMaxAdContentRating();
		loadFilterCopyrightCondition(new Handler(), null);
		loadCommonConfig();
	}
	
	private static void loadMaxAdContentRating() {
		new Thread(new Runnable() {
		      public void run() {
		    	  try {
		    		  maxAdContentRating = new FirebaseConfigServiceImpl().getMaxAdContentRating();
		    	  } catch (IMaintenanceException e) {
		    		  Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
		    	  }
		      }
		    }).start();
	}
	
	public static void loadFilterCopyrightCondition(final Handler handler, final CopyrightService copyrightService) {
		 new Thread(new Runnable() {
		      public void run() {
		    	  try {
		    		  filterCopyrightCondition = new FirebaseConfigServiceImpl().getFilterCopyrightCondition();
		    	  } catch (IMaintenanceException e) {
		    		  Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
		    	  } finally {
		    		  if (copyrightService != null) {
		    			  // Runs on the background thread after the map is replaced, so the check
		    			  // sees the fresh values before the handler is told.
		    			  copyrightService.runCheck();
		    		  }
		    		  // An empty Message is the only completion signal, and it is sent whether or
		    		  // not loading succeeded.
		    		  handler.sendMessage(new Message());
		    	  }
		      }
		    }).start();
	}
	
	public static void loadCommonConfig() {
		 new Thread(new Runnable() {
		      public void run() {
		    	  try {
		    		  commonConfig = new FirebaseConfigServiceImpl().getCommonConfig();
		    	  } catch (IMaintenanceException e) {
		    		  Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
		    	  }
		      }
		    }).start();
	}
	
	public static String getMaxAdContentRating() {
		return maxAdContentRating;
	}

	public static Map<String, Boolean> getFilterCopyrightCondition() {
		return filterCopyrightCondition;
	}
	
	/**
	 * True only when the version is a key mapped to true; an absent version gives false.
	 */
	public static Boolean isFilterCopyright(String version) {
		return getFilterCopyrightCondition().containsKey(version) && getFilterCopyrightCondition().get(version);
	}
	
	/**
	 * Takes the newest version as the greatest key whose value is false, with keys compared as
	 * plain strings, and reports any other version as old. With {"1.2": false, "1.3": false,
	 * "1.4": true} the newest is "1.3", so "1.2" and "1.4" are old and "1.3" is not. String order
	 * ranks "1.9" above "1.10". An empty map or any exception gives false.
	 */
	public static boolean isOldVersion(String version) {
		boolean result = false;
		try {
			Map<String, Boolean> filterCopyright = getFilterCopyrightCondition();
			Optional<String> newestVersion = filterCopyright.keySet()
					.stream()
					.filter(key -> filterCopyright.containsKey(key) && !filterCopyright.get(key))
					.sorted((x, y) -> {
						// Negating compareTo sorts in descending order, so findFirst yields the
						// greatest qualifying key.
						return x.compareTo(y) * -1;
					})
					.findFirst();
			result = newestVersion.isPresent() && !newestVersion.get().equalsIgnoreCase(version);
		} catch (Exception e) {}
		return result;
	}
	
	/**
	 * Same selection as isOldVersion; returns empty when no key maps to false or on any exception.
	 */
	public static Optional<String> getNewestVersion(){
		try {
			Map<String, Boolean> filterCopyright = getFilterCopyrightCondition();
			return filterCopyright.keySet()
					.stream()
					.filter(key -> filterCopyright.containsKey(key) && !filterCopyright.get(key))
					.sorted((x, y) -> {
						return x.compareTo(y) * -1;
					})
					.findFirst();
		} catch (Exception e) {}
		return Optional.empty();
	}
	
	public static boolean hasSettingKey(String key) {
		// A null map counts as having no keys; getSettingValue applies the same guard and returns
		// null.
		return commonConfig != null && commonConfig.containsKey(key);
	}
	
	public static Object getSettingValue(String key) {
		return commonConfig != null && commonConfig.containsKey(key) ? commonConfig.get(key) : null;
	}
	
	/**
	 * Each boolean flag getter returns the stored Boolean, or false when the key is absent.
	 */
	public static Boolean getSettingEnableVerifyDevMode() {
		return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_VERIFY_DEV_MODE") ?
				(Boolean) commonConfig.get("SETTING_ENABLE_VERIFY_DEV_MODE") : false;
	}
	
	public static Boolean getSettingEnableRealtimeDb() {
		return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_REALTIME_DB") ?
				(Boolean) commonConfig.get("SETTING_ENABLE_REALTIME_DB") : false;
	}
	
	public static Boolean getSettingEnableRealtimeComment() {
		return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_REALTIME_COMMENT") ?
				(Boolean) commonConfig.get("SETTING_ENABLE_REALTIME_COMMENT") : false;
	}
	
	/**
	 * Unlike most flags, this one defaults to true when the key is missing.
	 */
	public static Boolean getSettingEnableSaveCommentInRealtimeDb() {
		return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_SAVE_COMMENT_IN_REALTIME_DB") ?
				(Boolean) commonConfig.get("SETTING_ENABLE_SAVE_COMMENT_IN_REALTIME_DB") : true;
	}
	
	public static Boolean getSettingEnableRealtimeUserProfile() {
		return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_REALTIME_USER_PROFILE") ?
				(Boolean) commonConfig.get("SETTING_ENABLE_REALTIME_USER_PROFILE") : false;
	}
	
	public static Boolean getSettingEnableSaveUserProfileInFirestore() {
		return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_SAVE_USER_PROFILE_IN_FIRESTORE") ?
				(Boolean) commonConfig.get("SETTING_ENABLE_SAVE_USER_PROFILE_IN_FIRESTORE") : false;
	}
	
	/**
	 * This flag also defaults to true when absent.
	 */
	public static Boolean getSettingEnableSaveUserProfileInRealtimeDb() {
		return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_SAVE_USER_PROFILE_IN_REALTIME_DB") ?
				(Boolean) commonConfig.get("SETTING_ENABLE_SAVE_USER_PROFILE_IN_REALTIME_DB") : true;
	}
	
	public static Boolean getSettingEnableVerifyPurchaseOrder() {
		return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_VERIFY_PURCHASE_ORDER") ?
				(Boolean) commonConfig.get("SETTING_ENABLE_VERIFY_PURCHASE_ORDER") : false;
	}
	
	public static Boolean getSettingEnableBlockAds() {
		return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_BLOCK_ADS") ?
				(Boolean) commonConfig.get("SETTING_ENABLE_BLOCK_ADS") : false;
	}
	
	public static Boolean getSettingEnableBlockAdsInReview() {
		return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_BLOCK_ADS_IN_REVIEW") ?
				(Boolean) commonConfig.get("SETTING_ENABLE_BLOCK_ADS_IN_REVIEW") : false;
	}
	
	public static Boolean getSettingEnableReview() {
		return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_REVIEW") ?
				(Boolean) commonConfig.get("SETTING_ENABLE_REVIEW") : false;
	}
	
	public static Boolean getSettingEnableShare() {
		return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_SHARE") ?
				(Boolean) commonConfig.get("SETTING_ENABLE_SHARE") : false;
	}
	
	public static Boolean getSettingEnableRequest() {
		return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_REQUEST") ?
				(Boolean) commonConfig.get("SETTING_ENABLE_REQUEST") : false;
	}
	
	public static Boolean getSettingEnableGuide() {
		return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_GUIDE") ?
				(Boolean) commonConfig.get("SETTING_ENABLE_GUIDE") : false;
	}
	
	public static Boolean getSettingEnablePolicy() {
		return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_POLICY") ?
				(Boolean) commonConfig.get("SETTING_ENABLE_POLICY") : false;
	}
	
	/**
	 * String getters return an empty string, not null, when the key is missing.
	 */
	public static String getSettingEnablePolicyUrl() {
		return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_POLICY_URL") ?
				(String) commonConfig.get("SETTING_ENABLE_POLICY_URL") : "";
	}
	
	public static Boolean getSettingEnableCleanStorage() {
		return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_CLEAN_STORAGE") ?
				(Boolean) commonConfig.get("SETTING_ENABLE_CLEAN_STORAGE") : false;
	}
	
	public static String getSettingShareIconUrl() {
		return commonConfig != null && commonConfig.containsKey("SETTING_SHARE_ICON_URL") ?
				(String) commonConfig.get("SETTING_SHARE_ICON_URL") : "";
	}
	
	public static String getSettingAppIconUrl() {
		return commonConfig != null && commonConfig.containsKey("SETTING_APP_ICON_URL") ?
				(String) commonConfig.get("SETTING_APP_ICON_URL") : "";
	}
	
	public static String getSettingPoemImageUrl() {
		return commonConfig != null && commonConfig.containsKey("SETTING_POEM_IMAGE_URL") ?
				(String) commonConfig.get("SETTING_POEM_IMAGE_URL") : "";
	}
	
	public static String getSettingUserImageUrl() {
		return commonConfig != null && commonConfig.containsKey("SETTING_USER_IMAGE_URL") ?
				(String) commonConfig.get("SETTING_USER_IMAGE_URL") : "";
	}
	
	/**
	 * The ad id itself is the config key, so an unlisted ad id gives false.
	 */
	public static Boolean getSettingShowAds(String adId) {
		return commonConfig != null && commonConfig.containsKey(adId) ?
				(Boolean) commonConfig.get(adId) : false;
	}
	
	public static Boolean getSettingEnableBookVerifyHash() {
		return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_BOOK_VERIFY_HASH") ?
				(Boolean) commonConfig.get("SETTING_ENABLE_BOOK_VERIFY_HASH") : false;
	}
	
	/**
	 * Numbers in the map are expected as Double and are truncated toward zero, so 7.9 gives 7; a
	 * missing key gives Const.PAGE_SIZE_5.
	 */
	public static int getSettingAutoCompleteSize() {
		return commonConfig != null && commonConfig.containsKey("SETTING_AUTOCOMPLETE_SEARCH_SIZE") ?
				((Double) commonConfig.get("SETTING_AUTOCOMPLETE_SEARCH_SIZE")).intValue() : Const.PAGE_SIZE_5;
	}
	
	public static Double getSettingAdsOffIntervalMillis() {
		// The int default and the Double branch unify to double, so a missing key yields a Double
		// of 30000.0; a present value must be a Double.
		return hasSettingKey("SETTING_ADS_OFF_INTERVAL_MILLIS") ? ((Double)getSettingValue("SETTING_ADS_OFF_INTERVAL_MILLIS")) : 30000;
	}
	
	/**
	 * True only when SETTING_ADMIN_LIST is a list holding an entry equal to email under exact,
	 * case-sensitive comparison. An exception from a missing list or a null entry ends the scan
	 * and returns false.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static boolean isAdmin(String email) {
		boolean result = false;
		try{
			ArrayList<String> adminList = (ArrayList) getSettingValue("SETTING_ADMIN_LIST");
			Iterator<String> it = adminList.iterator();
			while(it.hasNext()){
				String admin = it.next();
				if(admin.equals(email)){
					result = true;
					break;
				}
			}
		}catch(Exception e){}
		return result;
	}
}
