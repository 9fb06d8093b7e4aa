/*
 * Fills a RecyclerView with a user's cloud backups and drives the restore, delete and rename
 * actions that each row offers. onBindViewHolder copies the backup's name, google id and extras
 * (device, time, size, latest restore) into a UserBackupViewHolder and attaches a popup menu to
 * the row's restore area. Restore asks for confirmation through newAskOption and then posts an
 * OnDoRestoreEvent, and rename opens UpdateBackupnameDialog. Delete confirms through
 * newAskOptionDelete; its ConfirmDeletedItem handler removes the record remotely on a worker
 * thread, then from the list on the UI thread. Row 0 is treated as the latest backup, gets its own
 * menu and cannot be deleted from the menu.
 */
package com.nortazo.tamarind.ui.activity.backup.listview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.UserBackup;
import com.nortazo.tamarind.model.event.OnDoRestoreEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.service.IFirebaseRealtimeService;
import com.nortazo.tamarind.service.INewsSearchService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.RealtimeServiceFactory;
import com.nortazo.tamarind.ui.activity.backup.UpdateBackupnameDialog;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.DataUtils;
import com.nortazo.tamarind.utils.DateTimeUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.rejowan.cutetoast.CuteToast;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class UserBackupAdapter extends RecyclerView.Adapter<UserBackupViewHolder> {

	/**
	 * Values sent as Message.what by the confirmation dialogs; the handlers act only on CONFIRM.
	 */
	public static final int		CONFIRM	= 0;
	public static final int		CANCEL	= 1;

	/**
	 * Cast to FragmentActivity for the rename dialog and to Activity for the UI-thread step after
	 * deletion, so it has to be an activity of that kind.
	 */
	private Context				context;
	private LayoutInflater		mInflater;
	private List<UserBackup>	dataList;

	// data is passed into the constructor
	public UserBackupAdapter(Context context, List<UserBackup> data) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		this.dataList = data;
	}

	@NonNull
	@Override
	public UserBackupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.backup_item, parent, false);
		return new UserBackupViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull UserBackupViewHolder holder, @SuppressLint("RecyclerView") int position) {

		try {
			// Get current data row by position
			UserBackup userBackup = dataList.get(position);

			// Extras may lack a key or be null; MapUtils then returns null, and each field below
			// falls back to "", "-" or "- MB".
			Map extra = userBackup.getExtras();
			String backupDeviceName = MapUtils.getString(extra, "BACKUP_DEVICE_NAME");
			Long backupTime = MapUtils.getLong(extra, "BACKUP_TIME");
			Long backupSize = MapUtils.getLong(extra, "BACKUP_SIZE");
			if (userBackup.getName() != null) {
				holder.txtBackupName.setText(userBackup.getName());
			} else {
				holder.txtBackupName.setText("");
			}

			if (StringUtils.isNotBlank(backupDeviceName)) {
				holder.txtBackupDevice.setText(backupDeviceName);
			} else {
				holder.txtBackupDevice.setText("-");
			}

			if (backupTime != null) {
				// Times are passed as longs to DateTimeUtils.formatTime with the shared pattern
				// constant.
				holder.txtBackupTime.setText(DateTimeUtils.formatTime(backupTime, Const.YYYY__MM__DD__HH__MM));
			} else {
				holder.txtBackupTime.setText("");
			}

			if (backupSize != null) {
				holder.txtBackupSize.setText(DataUtils.getFileSize(backupSize));
			} else {
				holder.txtBackupSize.setText("- MB");
			}

			if (StringUtils.isNotBlank(userBackup.getGoogleId())) {
				holder.txtBackupGoogleId.setText(userBackup.getGoogleId());
			} else {
				holder.txtBackupGoogleId.setText("");
			}

			// The latest-restore block is shown only when a restore record exists, and it reads
			// its own extras keys.
			if (userBackup.getLatestRestore() != null) {
				holder.layoutLatestRestore.setVisibility(View.VISIBLE);
				Map lastRestore = userBackup.getLatestRestore().getExtras();
				String restoreDeviceName = MapUtils.getString(lastRestore, "RESTORE_DEVICE_NAME");
				Long restoreTime = MapUtils.getLong(lastRestore, "RESTORE_TIME");
				if (StringUtils.isNotBlank(restoreDeviceName)) {
					holder.txtLatestRestoreDevice.setText(restoreDeviceName);
				} else {
					holder.txtLatestRestoreDevice.setText("-");
				}

				if (restoreTime != null) {
					holder.txtLatestRestoreTime.setText(DateTimeUtils.formatTime(restoreTime, Const.YYYY__MM__DD__HH__MM));
				} else {
					holder.txtLatestRestoreTime.setText("");
				}
			} else {
				holder.layoutLatestRestore.setVisibility(View.GONE);
			}

			holder.layoutRestore.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AlphaAnimationUtils.start(v);

					// The position is read from the tag at click time rather than captured at
					// bind, so it follows the tag that later binds refresh.
					int deletedPosition = (int) v.getTag();
					Object deletedObject = dataList.get(deletedPosition);
					// The first row counts as the latest backup and gets a menu resource of its
					// own.
					boolean isLatest = deletedPosition == 0;
					int menuId = isLatest ? R.menu.backup_google_restore_in_backup_item_first_item
							: R.menu.backup_google_restore_in_backup_item;
					try {
						PopupMenu popup = new PopupMenu(context, holder.txtBackupName);

						// Inflating the Popup using xml file
						popup.getMenuInflater().inflate(menuId, popup.getMenu());

						// Registering popup with OnMenuItemClickListener
						popup.setOnMenuItemClickListener(
								new PopupMenu.OnMenuItemClickListener() {
									@Override
									public boolean onMenuItemClick(MenuItem item) {
										switch (item.getItemId()) {
											case R.id.btnRestore:
												// This Handler runs on the UI thread that creates
												// it; only a CONFIRM message posts the restore
												// event, which carries the record bound here and the
												// latest flag.
												newAskOption(new Handler(new Handler.Callback() {
													@Override
													public boolean handleMessage(@NonNull Message msg) {
														if (msg.what == CONFIRM) {
															EventBusUtils.post(new OnDoRestoreEvent(userBackup, isLatest));
														}
														return false;
													}
												})).show();
												break;

											case R.id.btnDelete:
												// The first row cannot be deleted from this menu; a
												// warning toast is posted and the click is reported
												// as not handled.
												if (deletedPosition == 0) {
													EventBusUtils.post(
															OnShowToastEvent.fromMsgId(
																	"title_backup_restore_can_not_delete_latest",
																	CuteToast.WARN));
													return false;
												}
												// Passes the list object and its position to the
												// handler that performs the delete once the user
												// confirms.
												newAskOptionDelete(new ConfirmDeletedItem(deletedObject, deletedPosition)).show();
												break;

											case R.id.btnRename:
												UpdateBackupnameDialog dialog = new UpdateBackupnameDialog(
														(Activity) context, userBackup);
												// Not cancelable, so the dialog closes only through
												// its own close or send paths.
												dialog.setCancelable(false);
												dialog.setLatest(isLatest);
												dialog.show(((FragmentActivity) context).getSupportFragmentManager(),
														"updateBackupnameDialog");
										}

										return true;
									}
								});

						// Showing the popup menu
						popup.setGravity(Gravity.RIGHT);
						popup.show();

					} catch (Exception e) {
						// Menu errors are logged under "TAMARIND" and the popup is not shown.
						Log.e("TAMARIND", e.getLocalizedMessage(), e);
					}
				}
			});
			// The tag is set on each bind, so a recycled row carries its current position.
			holder.layoutRestore.setTag(position);
		} catch (Exception e) {
			Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
		}
	}

	// total number of rows
	@Override
	public int getItemCount() {
		// A null list counts as empty.
		return dataList == null ? 0 : dataList.size();
	}

	/**
	 * Builds the restore confirmation: strings are looked up by name through LangUtils on the main
	 * activity instance, the message is parsed as compact HTML, and each button sends its code to
	 * the handler before closing.
	 */
	private AlertDialog newAskOption(Handler handler) {
		String msg = new LangUtils(MainActivity.mainActivityInstance)
				.getStringResourceByName("title_backup_restore_ask_for_delete");

		String YES = new LangUtils(MainActivity.mainActivityInstance)
				.getStringResourceByName("title_backup_restore_ask_for_delete_yes");

		String NO = new LangUtils(MainActivity.mainActivityInstance)
				.getStringResourceByName("title_backup_restore_ask_for_delete_no");

		return new AlertDialog.Builder(context).setMessage(Html.fromHtml(msg, Html.FROM_HTML_MODE_COMPACT)).setPositiveButton(YES,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.sendEmptyMessage(CONFIRM);
						dialog.dismiss();
					}
				}).setNegativeButton(NO, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.sendEmptyMessage(CANCEL);
						dialog.dismiss();
					}
				})
				.create();
	}

	/**
	 * Same shape as newAskOption but with the delete strings and a plain-text message.
	 */
	private AlertDialog newAskOptionDelete(Handler handler) {
		String msg = new LangUtils(MainActivity.mainActivityInstance)
				.getStringResourceByName("title_ask_for_delete");

		String YES = new LangUtils(MainActivity.mainActivityInstance)
				.getStringResourceByName("title_ask_for_delete_yes");

		String NO = new LangUtils(MainActivity.mainActivityInstance)
				.getStringResourceByName("title_ask_for_delete_no");

		return new AlertDialog.Builder(context).setMessage(msg).setPositiveButton(YES, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handler.sendEmptyMessage(CONFIRM);
				dialog.dismiss();
			}
		}).setNegativeButton(NO, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handler.sendEmptyMessage(CANCEL);
				dialog.dismiss();
			}
		})
				.create();
	}

	/**
	 * Replaces the list without notifying observers, so the caller triggers the refresh.
	 */
	public void setDataList(List<UserBackup> dataList) {
		this.dataList = dataList;
	}

	/**
	 * Handler bound to the thread that creates it, here the UI thread in onMenuItemClick; it
	 * deletes one backup once the user confirms.
	 */
	private class ConfirmDeletedItem extends Handler {
		private Object	object;
		private Integer	position;

		public ConfirmDeletedItem(Object object, Integer position) {
			this.object = object;
			this.position = position;
		}

		@Override
		public void handleMessage(Message message) {
			// Both services are fetched for every message, though only CONFIRM uses them.
			INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
			IFirebaseRealtimeService firebaseRealtimeService = RealtimeServiceFactory.pickService();

			if (message.what == CONFIRM) {
				try {
					UserBackup userBackup = (UserBackup) object;

					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								newsSearchService.deleteUserBackup(userBackup.getId());

								// For the first row the user's realtime record, keyed by user id,
								// is deleted as well.
								if (position == 0) {
									firebaseRealtimeService.deleteUserBackup(userBackup.getUserId());
								}

								((Activity) context).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// remove(Object) matches by equals and runs on the UI thread
										// together with the notify.
										dataList.remove(userBackup);
										// The removal and the notifications run together on the UI
										// thread, so the RecyclerView sees the list change and its
										// notice in one step.
										notifyItemRemoved(position);
										// Rebinds every row from this position on so their tags
										// shift: deleting row 2 of 5 leaves 4 rows, and the former
										// row 3 now carries tag 2.
										notifyItemRangeChanged(position, dataList.size());
										new Handler(Looper.getMainLooper()).post(() -> {
											EventBusUtils.post(OnShowToastEvent.fromMsgId("title_delete_comment_success", CuteToast.SUCCESS));
										});
									}
								});
							} catch (Exception e) {
								// A failed remote delete is only logged; the row stays in the list
								// and no toast is shown.
								Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
							}
						}
					}).start();

				} catch (Exception e) {
					Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
				}
			}
		}
	}

	@Override
	public void onViewRecycled(@NonNull UserBackupViewHolder holder) {
		// Exceptions from the base recycle step are logged instead of thrown.
		try {
			super.onViewRecycled(holder);
		} catch (Exception e) {
			Log.e("TAMARIND", "Unexpected error: " + e.getMessage(), e);
		}
	}
}
