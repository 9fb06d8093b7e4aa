/*
 * Runs a background housekeeping pass that, once per CLEAN_CACHE_INTERVAL_IN_DAYS interval, clears
 * the file cache while keeping downloaded books and purges older rows from several repositories
 * and prefixed state keys. The time of the last pass is kept in the state store under
 * LAST_CLEAN_DATA_TIME. The first call only records that time, so the first purge happens one full
 * interval later. Every step sits inside try blocks that log and swallow errors, so runCheck never
 * reports failure to its caller.
 */
package com.nortazo.tamarind.service;

import android.content.Context;
import android.util.Log;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.repository.DownloadingFileRepository;
import com.nortazo.tamarind.repository.FavouriteCategoryRepository;
import com.nortazo.tamarind.repository.FavouriteSubjectRepository;
import com.nortazo.tamarind.repository.KeywordRepository;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.repository.SuggestionBookRepository;
import com.nortazo.tamarind.utils.FileCacheUtils;

public class CacheCleanerService {

	public static final int CLEAN_CACHE_INTERVAL_IN_DAYS = 10;

	private Context context;

	public CacheCleanerService(Context context) {
		this.context = context;
	}

	public void runCheck() {
		 // Work happens on a new thread, so runCheck returns at once and the caller gets no signal
		 // when cleaning ends.
		 new Thread(new Runnable() {
		      public void run() {
		    	  try {
			    	  StateRepository repo = new StateRepository(context.getApplicationContext());
			    	  Long now = System.currentTimeMillis();
			    	  if (repo.isExists("LAST_CLEAN_DATA_TIME")) {
			    		  Long lastTime = Long.valueOf(repo.getValueById("LAST_CLEAN_DATA_TIME"));
			    		  // Elapsed time must exceed the whole interval. The stored value is
			    		  // parsed with Long.valueOf, which throws on non-numeric text; that
			    		  // exception lands in the outer catch.
			    		  if (now - lastTime > Const.ONE_DAY * CLEAN_CACHE_INTERVAL_IN_DAYS) {
			    			  try {
			    				  FileCacheUtils.deleteCacheIgnoreDownloadedBooks(context);
				    			  // The timestamp is saved only after the cache delete succeeds,
				    			  // so a failed delete keeps the old time and the next call
				    			  // retries; the repository purge below still runs either way.
				    			  repo.save(new RealmState("LAST_CLEAN_DATA_TIME", String.valueOf(now)));
			    			  } catch (Exception e) {
			    				  Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
			    			  }
				    		  try {
				    			  // Rows and state keys older than the same interval are removed,
				    			  // measured from a fresh clock reading.
				    			  long timeFrom = System.currentTimeMillis() - Const.ONE_DAY * CLEAN_CACHE_INTERVAL_IN_DAYS;
				    			  new FavouriteCategoryRepository(context.getApplicationContext()).deleteBeforeTime(timeFrom);
				    			  new FavouriteSubjectRepository(context.getApplicationContext()).deleteBeforeTime(timeFrom);
				    			  new KeywordRepository(context.getApplicationContext()).deleteBeforeTime(timeFrom);
				    			  new SuggestionBookRepository(context.getApplicationContext()).deleteBeforeTime(timeFrom);
				    			  new DownloadingFileRepository(context.getApplicationContext()).deleteBeforeTime(timeFrom);
				    			  repo.deleteBeforeTime("LAST_COMMENT_BOOK_DATA_", timeFrom);
				    			  repo.deleteBeforeTime("BOOK_REVIEW_COUNT_", timeFrom);
				    			  repo.deleteBeforeTime("REALTIME_COMMENT_READ_", timeFrom);
				    			  repo.deleteBeforeTime("SEARCH_KEYWORD_", timeFrom);

				    			  // The open book and review services get a shorter one-day
				    			  // cutoff.
				    			  long timeOneDayAgo = System.currentTimeMillis() - Const.ONE_DAY;
				    		      OpenBookService.getInstance().cleanBeforeTime(timeOneDayAgo);
				    		      OpenReviewService.getInstance().cleanBeforeTime(timeOneDayAgo);
			    			  } catch (Exception e) {
			    				  Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
			    			  }
			    		  }
			    	  } else {
		    			  repo.save(new RealmState("LAST_CLEAN_DATA_TIME", String.valueOf(now)));
			    	  }
		    	  } catch (Exception e) {
		    		  Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
		    	  }
		      }
		    }).start();
	}
}
