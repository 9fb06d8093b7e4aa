package com.nortazo.tamarind.service;

import android.content.Context;
import android.util.Log;

import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.utils.AppUtils;

public class CopyrightService {

	private Context context;

	public CopyrightService(Context context) {
		this.context = context;
	}

	public void runCheck() {
		try {
			StateRepository repo = new StateRepository(context.getApplicationContext());
			Boolean lastCheck = repo.isExists("LAST_FILTER_COPYRIGHT") ?
					Boolean.valueOf(repo.getValueById("LAST_FILTER_COPYRIGHT")) : false;
			Boolean check = ConfigCacheService.isFilterCopyright(AppUtils.getVersion());
			// Both sides come from Boolean.valueOf or autoboxing, which return the shared TRUE and
			// FALSE instances, so this reference comparison acts as a value comparison.
			if (check != lastCheck) {
				repo.delete("LAST_DATA_HIGHLIGHT");
				repo.delete("LAST_DATA_BO_SUU_TAP");
				repo.delete("LAST_DATA_TODAY");
				repo.delete("LAST_DATA_TRUYEN");
				repo.delete("LAST_DATA_KINHTE");
				repo.delete("LAST_DATA_YHOC");
				repo.delete("LAST_DATA_VANHOCTRONGNUOC");
				repo.delete("LAST_DATA_VANHOCNUOCNGOAI");
				repo.delete("LAST_DATA_TOP");
				repo.delete("LAST_DATA_RECENT");

				repo.deleteBeginsWith("LAST_DATA_DANH_NGON_HIGHLIGHT");
				repo.deleteBeginsWith("LAST_DATA_DANH_NGON_CATEGORY_DETAIL");
				repo.deleteBeginsWith("LAST_DATA_RELATED_");

				// The flag is saved after the deletes, so if any delete throws, the next check
				// still sees the old flag and repeats them.
				repo.save(new RealmState("LAST_FILTER_COPYRIGHT", check.toString()));
			}
		} catch (Exception e) {
			Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
		}
	}
}
