/*
 * Shows the signed-in user's notifications in a pull-to-refresh list that loads more pages as the
 * user scrolls. onResume fills the static list once, from a 15-minute cache or from the first
 * remote page. Reaching the bottom fetches the next page after the static lastDocument cursor and
 * appends it. A pull-to-refresh fetches page 0 with no cursor and puts new items on top. Each
 * fetch runs on a worker thread, builds the same id list from the Firebase uid and a hashed stored
 * FCM token, and hands its rows back to the UI thread. A logout event clears the list and the
 * cursor, and the scroll position saved in onPause is restored when the view is built again.
 */
package com.nortazo.tamarind.ui.notification.myself;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Notification;
import com.nortazo.tamarind.model.NotificationTypeEnum;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.event.OnLogoutSuccessEvent;
import com.nortazo.tamarind.model.event.OnScrollAtEndEvent;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.BookCacheService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.common.NoCrashGridLayoutManager;
import com.nortazo.tamarind.ui.notification.listview.NotificationAdapter;
import com.nortazo.tamarind.utils.AppDialog;
import com.nortazo.tamarind.utils.DataUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyselfNotificationFragment extends Fragment
		implements SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Marks ids that come from a messaging token rather than an account uid; userIdFromToken puts
	 * it in front of the token's MD5 hash.
	 */
	public static final String TOKEN_AS_USER_ID_PREFIX = "USER_ID_TOKEN_";
	private MyselfNotificationViewModel viewModel;
	private Activity activity;
	private View root;

	private FloatingActionButton btnMoveToTop;

	private LinearLayout layoutSearchResult;

	private ProgressBar progressSearchResult;
	private TextView txtNoData;
	private ProgressBar progressLoadMore;
	private AlertDialog progressDialog;
	private SwipeRefreshLayout swipeLayout;
	private Gson gson = new Gson();

	private RecyclerView recyclerView;
	/**
	 * These fields are static, so the list, the paging cursor and the saved scroll state outlive
	 * a single fragment instance and are shared by every instance.
	 */
	private static DocumentSnapshot lastDocument;

	private static List<Notification> dataList = new ArrayList<>();

	private NotificationAdapter recyclerViewAdapter;
	private RecyclerView.LayoutManager recyclerViewLayoutManager;
	private static Parcelable recyclerViewState;
	/**
	 * Index of the last page requested: fetchDataList resets it to 0 and load-more increments it
	 * before each call, so the first load-more asks for page 1; onRefresh leaves it alone.
	 */
	private int page=0;
	/**
	 * Set on the UI thread before a load-more thread starts and cleared by loadMoreHandler after
	 * that thread ends, so only one load-more runs at a time.
	 */
	private boolean loadingMore = false;

	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		this.viewModel =
				ViewModelProviders.of(this).get(MyselfNotificationViewModel.class);
		root = inflater.inflate(R.layout.fragment_notification, container, false);
		this.activity = getActivity();

		// Runs after activity is assigned, because initDataList passes it to the layout manager
		// and the adapter.
		init(root);

		return root;
	}

	private void init(View root) {
		btnMoveToTop = root.findViewById(R.id.btnMoveToTop);
		layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
		progressSearchResult = root.findViewById(R.id.progressSearchResult);

		txtNoData = root.findViewById(R.id.txtNoData);
		progressLoadMore = root.findViewById(R.id.progressLoadMore);

		// On Refresh
		swipeLayout = root.findViewById(R.id.swipeLayout);
		swipeLayout.setOnRefreshListener(this);

		initDataList(root);

		// Shows a list kept by an earlier instance right away; an empty list hides the result
		// layout but does not show the no-data text yet, since the fetch in onResume has not
		// answered.
		showResult(false);

		checkMoveToTopBtn();
	}

	/**
	 * showNoData only decides whether txtNoData is touched; with false its visibility is left as
	 * it was.
	 */
	private void showResult(boolean showNoData) {
		if (CollectionUtils.isEmpty(dataList)) {
			layoutSearchResult.setVisibility(View.GONE);

			if (showNoData) {
				txtNoData.setVisibility(View.VISIBLE);
			}
		} else {
			recyclerViewAdapter.setDataList(dataList);
			// The recycled view pool is emptied before the full rebind, so no holder bound to old
			// data is reused.
			recyclerView.getRecycledViewPool().clear();
			recyclerViewAdapter.notifyDataSetChanged();

			layoutSearchResult.setVisibility(View.VISIBLE);

			if (showNoData) {
				txtNoData.setVisibility(View.GONE);
			}
		}
	}

	private void initDataList(View root) {
		// This is data view
		recyclerView = root.findViewById(R.id.recyclerView);
		// Span count 1 gives a single-column list.
		NoCrashGridLayoutManager mLayoutManager = new NoCrashGridLayoutManager(activity, 1);
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setHasFixedSize(true);

		recyclerViewAdapter = new NotificationAdapter(activity, dataList);

		recyclerView.setAdapter(recyclerViewAdapter);

		recyclerViewLayoutManager = recyclerView.getLayoutManager();

		// A Handler built with no Looper is bound to the creating thread, the UI thread here, so
		// handleMessage may touch views.
		final Handler loadMoreHandler = new Handler() {
			public void handleMessage(Message msg) {
				progressLoadMore.setVisibility(View.GONE);
				loadingMore = false;
			}
		};

		//---------------------------Load more------------------------------
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// canScrollVertically(1) is false once the list is at its bottom, so a
				// scroll-state change there starts one more page load unless one is running.
				if (!recyclerView.canScrollVertically(1) && !loadingMore) {
					loadingMore = true;
					progressLoadMore.setVisibility(View.VISIBLE);
					Thread thread = new Thread() {

						@Override
						public void run() {

							try {

								// We try to fetch data from local state repository
								List<String> userIdList = new ArrayList<>();

								// The id list holds the uid when signed in, plus the token-based
								// id when a token is stored; if it stays empty, an empty page is
								// built and no remote call is made.
								if (FirebaseAuth.getInstance().getCurrentUser() != null) {
									userIdList.add(FirebaseAuth.getInstance().getUid());
								}

								StateRepository stateRepository =
										new StateRepository(MyApplication.getAppContext()
												.getApplicationContext());

								if (stateRepository.isExists("LAST_FCM_TOKEN")) {

									userIdList.add(userIdFromToken(
											stateRepository.getValueById("LAST_FCM_TOKEN")));
								}

								Page<Notification> data;
								if (CollectionUtils.isEmpty(userIdList)) {
									data = new Page<>(0, Const.PAGE_SIZE_10);

									data.setRows(new ArrayList<>());
								} else {

									data =
											NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
													.searchNotification(NotificationTypeEnum.user,
															userIdList, ++page,
															getPageSize(), lastDocument);

									// The cursor only moves when rows arrive, so after an empty
									// page the next scroll asks again from the same place.
									if (data.getRows().size() > 0) {
										lastDocument = data.getLast();
									}
								}

								// List, adapter and view updates are posted to the UI thread.
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										addDataItem(data.getRows(), false);
										recyclerViewAdapter.notifyDataSetChanged();

										showResult(false);
									}
								});

							} catch (Exception e) {
								Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
							} finally {
								// Sent in finally, so the spinner is hidden and loadingMore
								// cleared even when the fetch throws.
								loadMoreHandler.sendEmptyMessage(0);
							}
						}
					};

					thread.start();
				}

				//Move to top button
				EventBusUtils.post(new OnScrollAtEndEvent());
			}
		});
		//--------------------End load more-----------------------------

		// Try to load old state
		try {
			// Applies the scroll state that onPause of an earlier instance saved in the static
			// field.
			if (recyclerViewState != null) {
				recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
			}
		} catch (Exception e) {
			Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
		}
	}

	/**
	 * A click jumps to the top at once and hides the button 2000 ms later.
	 */
	private void checkMoveToTopBtn() {
		btnMoveToTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					recyclerView.scrollToPosition(0);

					Handler mainHandler = new Handler(Looper.getMainLooper());

					mainHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								btnMoveToTop.setVisibility(View.GONE);
							} catch (Exception e) {
								Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
							}
						}
					}, 2000);

				} catch (Exception e) {
					Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * Returns null when there is no active network, which fetchDataList treats as offline.
	 */
	private NetworkInfo getNetwork(Activity activity) {
		ConnectivityManager connectivityManager =
				(ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		return activeNetworkInfo;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Try to save state
		try {
			if (recyclerViewLayoutManager != null) {
				recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
			}
		} catch (Exception e) {
			Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Try to load data in resume state
		fetchDataList();
	}

	private void fetchDataList() {
		// A non-empty list was already filled, possibly by an earlier instance, so nothing is
		// fetched; after a logout clears it, the next resume loads again.
		if(!CollectionUtils.isEmpty(dataList)){
			return;
		}

		progressDialog = new SpotsDialog(activity, R.style.Custom);
		progressSearchResult.setVisibility(View.VISIBLE);

		Thread thread = new Thread() {

			@Override
			public void run() {
				try {
					// 1. Check network before loading data
					NetworkInfo networkInfo = getNetwork(getActivity());

					if (networkInfo != null) {
						// The first page is 0, so a later load-more continues with page 1.
						page = 0;
						// We try to fetch data from local state repository
						List<String> userIdList = new ArrayList<>();

						if (FirebaseAuth.getInstance().getCurrentUser() != null) {
							userIdList.add(FirebaseAuth.getInstance().getUid());
						}

						StateRepository stateRepository =
								new StateRepository(MyApplication.getAppContext()
										.getApplicationContext());


						if (stateRepository.isExists("LAST_FCM_TOKEN")) {

							userIdList.add(userIdFromToken(
									stateRepository.getValueById("LAST_FCM_TOKEN")));
						}

						Page<Notification> data;

						if (CollectionUtils.isEmpty(userIdList)) {
							data = new Page<>(0, Const.PAGE_SIZE_10);

							data.setRows(new ArrayList<>());
						} else {
							// The key depends only on the notification type, not on the ids in
							// userIdList.
							final String CACHE_KEY = "LAST_NOTIFICATION_DATA_" + NotificationTypeEnum.user.name();
							// A null result means no usable cache entry and falls through to a
							// remote fetch; on a cache hit lastDocument is left unchanged.
							data = BookCacheService.getInstance()
									.loadCacheData(activity, CACHE_KEY, Const._15_MINUTES,
											new TypeToken<List<Notification>>() {
											});

							if(data == null) {
								data = NewsSearchFactory
										.pickService(NewsProvider.TAMARIND_FIREBASE)
										.searchNotification(NotificationTypeEnum.user, userIdList,
												page,
												getPageSize(), lastDocument);

								if (data.getRows().size() > 0) {
									lastDocument = data.getLast();
								}

								// Only the rows are cached, not the cursor.
								BookCacheService.getInstance().saveCacheData(activity, CACHE_KEY, data.getRows());
							}
						}
						// Copied into a final local so the Runnable below can use it.
						final List<Notification> fetchedRows = data.getRows();

						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								addDataItem(fetchedRows, false);
								recyclerViewAdapter.notifyDataSetChanged();

								// Passing true lets an empty result show the no-data text.
								showResult(true);

								progressSearchResult.setVisibility(View.GONE);
							}
						});
					} else {
						progressDialog.dismiss();
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AppDialog.showDialog(activity, "title_error_no_internet");
							}
						});
					}

				} catch (Exception e) {
					Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
				} finally {
					progressDialog.dismiss();
					// finally runs on the worker thread, so hideProgressBar posts the change to
					// the UI thread.
					hideProgressBar(progressSearchResult);
				}
			}
		};

		thread.start();
	}

	@Override
	public void onRefresh() {

		// what 0 carries rows in obj; what 1 means no rows or a failure, and only the refresh
		// spinner is stopped.
		final Handler fetchNewsDone = new Handler() {
			public void handleMessage(Message msg) {
				try {
					if (msg.what == 0) {
						List<Notification> data = (List<Notification>) msg.obj;

						// Need to reverse for revert to start from POSITION_0 to
						// POSITION_X
						for (int i = data.size() - 1; i >= 0; i--) {
							addDataItem(data.get(i), true);
						}

						recyclerViewAdapter.notifyDataSetChanged();

						showResult(false);
					}
				} catch (Exception e) {
					Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
				} finally {
					// Cancel
					swipeLayout.setRefreshing(false);
				}
			}
		};

		Thread workThread = new Thread(new Runnable() {

			public void run() {

				try {
					List<String> userIdList = new ArrayList<>();

					if (FirebaseAuth.getInstance().getCurrentUser() != null) {
						userIdList.add(FirebaseAuth.getInstance().getUid());
					}

					StateRepository stateRepository =
							new StateRepository(MyApplication.getAppContext()
									.getApplicationContext());

					if (stateRepository.isExists("LAST_FCM_TOKEN")) {

						userIdList.add(userIdFromToken(
								stateRepository.getValueById("LAST_FCM_TOKEN")));
					}

					Page<Notification> data;
					if (CollectionUtils.isEmpty(userIdList)) {
						data = new Page<>(0, Const.PAGE_SIZE_10);

						data.setRows(new ArrayList<>());
					} else {

						// Always the first page with no cursor, so page and lastDocument stay as
						// load-more left them.
						data = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
								.searchNotification(NotificationTypeEnum.user, userIdList, 0,
										getPageSize(), null);

					}

					// Hand the fetched rows to the UI handler
					Message msg = new Message();
					// An empty page sends what 1, so the handler adds nothing.
					msg.what = data.getRows().size() > 0 ? 0 : 1;
					msg.obj = data.getRows();
					fetchNewsDone.sendMessage(msg);
				} catch (Exception e) {
					Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
					fetchNewsDone.sendEmptyMessage(1);
				}
			}
		});

		workThread.start();
	}

	/**
	 * contains compares with equals across the whole list, so a row that is already shown, for
	 * example one returned again by a refresh, is skipped.
	 */
	private void addDataItem(Notification item, boolean fromTop) {
		if (dataList == null) {
			return;
		}

		if (dataList.contains(item)) {
			return;
		}

		if (fromTop) {
			dataList.add(0, item);
		} else {
			dataList.add(item);
		}
	}

	/**
	 * The parameter hides the static field of the same name: the loop walks the passed rows, and
	 * the single-item overload adds each to the static list.
	 */
	private void addDataItem(List<Notification> dataList, boolean fromTop) {
		for (Notification item : dataList) {
			addDataItem(item, fromTop);
		}
	}

	/**
	 * Safe to call from a worker thread because the visibility change is posted to the UI thread.
	 */
	private void hideProgressBar(final ProgressBar progress) {
		try {
			// 2. Hide
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progress.setVisibility(View.GONE);
				}
			});
		} catch (Exception ex) {
		}
	}

	private int getPageSize() {
		// Both branches of the tablet check and the fallback give Const.PAGE_SIZE_10, so the
		// result is that value in every case.
		int pageSize = Const.PAGE_SIZE_10;

		try {
			pageSize = getResources().getBoolean(R.bool.isTablet) ? Const.PAGE_SIZE_10 : Const.PAGE_SIZE_10;
		} catch (Exception e) {}

		return pageSize;
	}

	private String userIdFromToken(String tokenString) {
		// The same token always hashes to the same id, so notifications sent to it can be found
		// again across sessions.
		return TOKEN_AS_USER_ID_PREFIX + DataUtils.MD5Hash(tokenString);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(OnLogoutSuccessEvent event) {
		// The list, the cursor and the page are reset, so the next account starts afresh.
		dataList.clear();
		lastDocument = null;
		page = 0;
		// The adapter shares the cleared list, so it only needs to be told to redraw.
		recyclerViewAdapter.notifyDataSetChanged();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered from onStart to onStop, so scroll and logout events reach only a started
		// fragment.
		EventBusUtils.register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBusUtils.unregister(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(OnScrollAtEndEvent event) {
		try {
			// canScrollVertically(-1) is false at the very top, where the button has nothing to
			// do.
			if (!recyclerView.canScrollVertically(-1)) {
				btnMoveToTop.setVisibility(View.GONE);
			} else {
				btnMoveToTop.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
		}
	}
}
