/*
 * Static, stateless helpers for screen geometry and layout. They read screen, status bar and
 * navigation bar sizes from display metrics, window insets or platform dimension resources, build
 * weighted LinearLayout params, and derive grid and row counts from tablet and landscape flags.
 * Further helpers check scroll position in a RecyclerView backed by a LinearLayoutManager. The
 * navigation-bar overloads chain: the two-argument form applies the default tablet ratio, and the
 * three-argument form falls back to the View-based inset lookup.
 */
package com.nortazo.tamarind.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.BookType;

import java.lang.reflect.Method;

public final class UIUtils {

    /**
     * Percentage added to the measured navigation bar height on tablets; with 20, a 48 px bar
     * becomes 57.6 px.
     */
    private final static int NAVIGATION_TABLET_PADDING_RATIO_PERCENT = 20;

    public final static int NAVIGATION_TABLET_IN_SNAP_PADDING_RATIO_PERCENT = 26;

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Returns true only when both views are non-null and shown, and the child's on-screen visible
     * rectangle overlaps the parent's.
     */
    public static boolean isVisible(View childView, View parentView) {
        if (null != childView && null != parentView) {
            if (childView.isShown() && parentView.isShown()) {
                Rect childRect = new Rect();
                childView.getGlobalVisibleRect(childRect);
                Rect parentRect = new Rect();
                parentView.getGlobalVisibleRect(parentRect);
                // Rect.intersect both tests for overlap and clips childRect in place; the clipped
                // rectangle is not used afterwards.
                return childRect.intersect(parentRect);//intersection
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * A zero width with a weight lets the parent LinearLayout share horizontal space by weight, as
     * with the 100-point triples in UIConst.
     */
    public static LinearLayout.LayoutParams createWeightHorizontalLayout(float weight) {
        return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight);
    }

    public static LinearLayout.LayoutParams createWeightVerticalLayout(float weight) {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, weight);
    }

    /**
     * Scales dp by display density and truncates: 10 dp at density 2.75 gives 27.5, returned as
     * 27.
     */
    public static int dpiToPixel(Context ctx, int dpi) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpi, ctx.getResources().getDisplayMetrics());
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Returns two columns only for comic books on a tablet or in landscape, and one otherwise. Any
     * exception, such as from a null book, leaves the result at 1.
     */
    public static int calcSpanCountToc(Context ctx, Book book) {
        int spanCount = 1;
        try {
            if ((isTablet(ctx) || isLandscape(ctx))
                    && BookType.comic.equals(book.getBookType())) {
                spanCount = 2;
            }
        } catch (Exception e) {
        }
        return spanCount;
    }

    public static int calcNumOfItemsFavourite(Context ctx) {
        // Phone portrait 3, phone landscape 6, tablet portrait 5, tablet landscape 8.
        return isTablet(ctx) ? isLandscape(ctx) ? 8 : 5 : isLandscape(ctx) ? 6 : 3;
    }

    public static float getNavigationBarHeight(Context context, View view) {
        return getNavigationBarHeight(context, view, NAVIGATION_TABLET_PADDING_RATIO_PERCENT);
    }

    public static float getNavigationBarHeight(Context context, View view, int ratio) {
        // Phones in landscape use a fixed dimension resource instead of the inset, and the ratio
        // is not applied.
        if (!isTablet(context) && isLandscape(context)) {
            return context.getResources().getDimension(R.dimen.navigation_bar_height_landscape);
        }
        float height = getNavigationBarHeight(view);
        // A 100 px bar on a tablet with ratio 20 becomes 100 + 20 * 100 / 100 = 120. The 1f keeps
        // the division in floating point.
        return isTablet(context) ? height + (ratio * height * 1f / 100) : height;
    }

    public static int getNavigationBarHeight(View view) {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(view);
        // Above API 29, with insets available, the bottom navigation-bar inset is used. Otherwise,
        // including for a detached view whose insets are null, the platform navigation_bar_height
        // dimension is read, giving 0 when it is missing.
        if (Build.VERSION.SDK_INT > 29 && insets != null) {
            int deprecatedDimension = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            return deprecatedDimension;
        }

        int resourceIdPhone = view.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return resourceIdPhone > 0 ? view.getResources().getDimensionPixelSize(resourceIdPhone) : 0;
    }

    public static float getNavigationBarHeightXiaomi(Context context) {
        return context.getResources().getDimension(R.dimen.navigation_bar_height_xiaomi);
    }

    /**
     * The platform config_showNavigationBar flag can be flipped by the override string: "1" forces
     * false, "0" forces true, and any other value keeps the flag. Without that resource, a bar is
     * assumed when there is no permanent menu key.
     */
    private static boolean hasNavBar(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("config_showNavigationBar", "bool", "android");

        if (resourceId != 0) {
            boolean hasNav = resources.getBoolean(resourceId);

            String navBarOverride = getNavBarOverride();
            if (navBarOverride != null) {
                if ("1".equals(navBarOverride)) {
                    hasNav = false;
                } else if ("0".equals(navBarOverride)) {
                    hasNav = true;
                }
            }
            return hasNav;
        } else {
            return !ViewConfiguration.get(context).hasPermanentMenuKey();
        }
    }

    /**
     * Calls the hidden SystemProperties.get through reflection. On any failure it logs and returns
     * null, which hasNavBar treats as no override.
     */
    private static String getNavBarOverride() {
        String result = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method m = c.getDeclaredMethod("get", String.class);
            m.setAccessible(true);
            result = (String) m.invoke(null, "qemu.hw.mainkeys");
        } catch (Exception e) {
            Log.e("TAMARIND", "getNavBarOverride error", e);
        }
        return result;
    }

    public static int getRealScreenHeight(Context context) {
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Point size = new Point();
        if (wm != null) {
            // If there is no WindowManager, the Point stays at 0,0 and 0 is returned.
            wm.getDefaultDisplay().getRealSize(size);
        }
        return size.y;
    }

    public static int getScreenHeight(Context context) {
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics metrics = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(metrics);
        }
        return metrics.heightPixels;
    }

    /**
     * Reads the platform status_bar_height dimension; a null context or a missing resource gives
     * 0.
     */
    public static int getStatusBarHeight(Context context) {
        if (context != null) {
            Context applicationContext = context.getApplicationContext();
            int resourceId = applicationContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                return applicationContext.getResources().getDimensionPixelSize(resourceId);
            }
            return 0;
        }
        return 0;
    }

    public static int getScreenShowHeight(Context context) {
        return getScreenHeight(context) - getStatusBarHeight(context);
    }

    private static boolean hasNotchXiaoMi(android.app.Activity activity) {
        // 判断小米手机是否有刘海屏
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("getInt", String.class, int.class);
            // Reads an integer system property through reflected SystemProperties.getInt,
            // defaulting to 0. Only the value 1 gives true, and any reflection failure gives
            // false.
            return 1 == (int) (get.invoke(c, "ro.miui.notch", 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 在RecycleView滚动列表中判断是否滚动到六成的位置
     */
    public static boolean hasScrollOverSixPerTenListView(RecyclerView listView, int firstVisibleItem, int visibleItemCount) {
        // Checked only while the first visible item is 0. The last visible position modulo
        // visibleItemCount must exceed six tenths of it in integer math: with 10 visible items the
        // bar is 6, so 7 to 9 pass. A non-linear layout manager, or a count of 0, throws, the
        // exception is swallowed and the result is false.
        if (firstVisibleItem == 0) {
            try {
                int lastPosition = ((LinearLayoutManager) listView.getLayoutManager()).findLastVisibleItemPosition() % visibleItemCount;
                if (lastPosition > visibleItemCount * 6 / 10) {
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * 在RecycleView滚动列表中判断是否滚动到九成的位置
     */
    public static boolean hasScrollOverNinePerTenListView(RecyclerView listView, int firstVisibleItem, int visibleItemCount) {
        // With 10 visible items only a remainder of 9 passes. With 5, the bar is 5 * 9 / 10 = 4
        // and no remainder can exceed it.
        if (firstVisibleItem == 0) {
            try {
                int lastPosition = ((LinearLayoutManager) listView.getLayoutManager()).findLastVisibleItemPosition() % visibleItemCount;
                if (lastPosition > visibleItemCount * 9 / 10) {
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * 在RecycleView滚动列表中判断是否滚动到一半的位置
     */
    public static boolean hasScrollOverHalfListView(RecyclerView listView, int firstVisibleItem, int visibleItemCount) {
        // The bar is the count halved and rounded down: with 7 visible items, remainders 4 to 6
        // return true.
        if (firstVisibleItem == 0) {
            try {
                int lastPosition = ((LinearLayoutManager) listView.getLayoutManager()).findLastVisibleItemPosition() % visibleItemCount;
                if (lastPosition > visibleItemCount / 2) {
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }
}
