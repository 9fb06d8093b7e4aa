package com.nortazo.tamarind.favourite;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.impl.FirebaseConfigServiceImpl;
import com.nortazo.tamarind.ui.favourite.FavouriteParentFragment;
import com.nortazo.tamarind.ui.favourite.favourite.FavouriteFragment;
import com.nortazo.tamarind.ui.favourite.favouritecollection.FavouriteCollectionFragment;
import com.nortazo.tamarind.ui.favourite.mycollection.MyCollectionFragment;
import com.nortazo.tamarind.ui.favourite.quotations.FavouriteQuotationsFragment;
import com.nortazo.tamarind.ui.home.HomeFragment;
import com.nortazo.tamarind.ui.notification.NotificationParentFragment;
import com.nortazo.tamarind.ui.search.SearchFragment;
import com.nortazo.tamarind.ui.setting.SettingFragment;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One JVM runs every test, and the app keeps state in static fields that a new process would
 * start without: Remote Config as fetched, the tab fragments handed out as single instances
 * (each still attached to the previous test's activity), the event bus subscribers of earlier
 * tests' apps and screens, the tabs last chosen and the favourite
 * pages' lists, cursors and scroll states.
 */
public final class NewProcess {

    private NewProcess() {
    }

    public static void reset() throws Exception {
        unregisterScreens();
        // Remote Config is fetched once per process, when these classes load.
        FirebaseConfigServiceImpl.firebaseRemoteConfig = null;
        ConfigCacheService.commonConfig = new HashMap<>();
        ConfigCacheService.filterCopyrightCondition = new HashMap<>();
        for (Class<?> tab : new Class<?>[]{HomeFragment.class, FavouriteParentFragment.class, SearchFragment.class,
                NotificationParentFragment.class, SettingFragment.class}) {
            set(tab, "INSTANCE", null);
        }
        for (Class<?> page : new Class<?>[]{FavouriteFragment.class, MyCollectionFragment.class,
                FavouriteCollectionFragment.class, FavouriteQuotationsFragment.class}) {
            Field list = page.getDeclaredField("dataList");
            list.setAccessible(true);
            ((List<?>) list.get(null)).clear();
            set(page, "lastDocument", null);
            set(page, "recyclerViewState", null);
        }
        set(FavouriteFragment.class, "countOfBooks", 0L);
        set(FavouriteParentFragment.class, "lastTab", 0);
        set(HomeFragment.class, "lastTab", 0);
        set(MainActivity.class, "lastMenuId", -1);
    }

    /** Unregisters every event bus subscriber but the application: earlier tests' screens. */
    @SuppressWarnings("unchecked")
    public static void unregisterScreens() throws Exception {
        EventBus bus = EventBus.getDefault();
        Field subscribers = EventBus.class.getDeclaredField("typesBySubscriber");
        subscribers.setAccessible(true);
        for (Object subscriber : new ArrayList<>(((Map<Object, ?>) subscribers.get(bus)).keySet())) {
            if (subscriber != RuntimeEnvironment.getApplication()) {
                bus.unregister(subscriber);
            }
        }
    }

    public static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
