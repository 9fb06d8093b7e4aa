/*
 * Shows one download as a bottom sheet with its file name, cover, colored status label and a size
 * progress bar, plus a link to the download manager screen. init binds the views, sets the link
 * and runs checkImage, checkStatus and checkProgression once. While the sheet is started it
 * listens on the event bus. Each update event for this download reloads the stored record, copies
 * its status, note and downloaded size into downloadingFile, and reruns the progress and status
 * renderers. A finished download closes the sheet ten seconds later, and every dismissal notifies
 * a host activity that implements DownloadItemDialogDismissListener.
 */
package com.nortazo.tamarind.ui.activity.bookdetail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.nortazo.tamarind.GlideConst;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.download.DownloadStatus;
import com.nortazo.tamarind.model.download.DownloadingFile;
import com.nortazo.tamarind.model.event.OnUpdateDownloadingFileEvent;
import com.nortazo.tamarind.repository.DownloadingFileRepository;
import com.nortazo.tamarind.ui.activity.downloadmanager.DownloadManagerActivity;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.BookCoverUtils;
import com.nortazo.tamarind.utils.DataUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.reflect.TypeToken;
import com.mackhartley.roundedprogressbar.RoundedProgressBar;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DownloadItemBottomDialog extends BottomSheetDialogFragment {
	private Activity activity;
	/**
	 * This field is public and onMessageEvent changes it in place, so any other holder of the same
	 * object sees the refreshed status and sizes.
	 */
	public DownloadingFile downloadingFile;
	private View root;
	
	//region Views
	private TextView txtDialogTitle;
	private LinearLayout layoutGoToManager;
	public LinearLayout layoutImage;
	public ImageView imgCover;
	public TextView txtTitle;
	public LinearLayout layoutStatus;
	public TextView txtStatus;
	public TextView txtProgress;
	public RoundedProgressBar progressBar;
	//endregion
	
	public DownloadItemBottomDialog() {
	}
	
	/**
	 * The activity and download are kept only in fields. With the empty constructor they are null,
	 * and init's first read of downloadingFile throws into its catch.
	 */
	@SuppressLint("ValidFragment")
	public DownloadItemBottomDialog(Activity activity, DownloadingFile downloadingFile) {
		this.activity = activity;
		this.downloadingFile = downloadingFile;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.ThemeOverlay_App_BottomSheetDialogDownloadItem);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.dialog_current_download_item, container, false);
		init(root);
		return root;
	}
	
	private void init(View view) {
		try {
			txtDialogTitle = view.findViewById(R.id.txtDialogTitle);
			layoutGoToManager = view.findViewById(R.id.layoutGoToManager);
			layoutImage = view.findViewById(R.id.layoutImage);
			imgCover = view.findViewById(R.id.imgCover);
			txtTitle = view.findViewById(R.id.txtTitle);
			layoutStatus = view.findViewById(R.id.layoutStatus);
			txtStatus = view.findViewById(R.id.txtStatus);
			txtProgress = view.findViewById(R.id.txtProgress);
			progressBar = view.findViewById(R.id.progressBar);
			
			layoutGoToManager.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						AlphaAnimationUtils.start(view);
						Bundle bundle = new Bundle();
						Intent intent = new Intent(activity, DownloadManagerActivity.class);
						intent.putExtras(bundle);
						activity.startActivity(intent);
					} catch (Exception ex) {
						Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
					}
				}
			});
			
			if (downloadingFile.getFileName() != null) {
				txtTitle.setText(downloadingFile.getFileName());
			} else {
				txtTitle.setText("");
			}
			
			checkImage();
			checkStatus();
			checkProgression();
		} catch (Exception ex) {
			Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
		}
	}
	
	private void checkImage() {
		try {
			// The cover comes from the book JSON stored with the download, parsed back into a
			// Book. Glide shows default_image while loading, on error, and when the URL is null.
			Book book = JsonUtils.jsonToObject(downloadingFile.getBookData(), new TypeToken<Book>(){});
			// Loading through the application context ties the request to the application
			// lifecycle rather than to this sheet's.
			Glide.with(activity.getApplicationContext())
					.load(BookCoverUtils.getCoverUrl(book))
					.apply(GlideConst.defaultRequestOptions())
					.placeholder(R.drawable.default_image)
					.error(R.drawable.default_image)
					.fallback(R.drawable.default_image)
					.into(imgCover);
		} catch (Exception ex) {
			Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
		}
	}
	
	private void checkStatus() {
		try {
			// The stored status text must match a DownloadStatus constant name exactly. Otherwise
			// valueOf throws and the catch leaves the previous background and label unchanged.
			DownloadStatus downloadStatus = DownloadStatus.valueOf(downloadingFile.getStatus());
			switch (downloadStatus) {
				case pending:
					layoutStatus.setBackgroundResource(R.drawable.background_download_status_pending);
					break;
				case downloading:
					layoutStatus.setBackgroundResource(R.drawable.background_download_status_downloading);
					break;
				case downloaded:
					layoutStatus.setBackgroundResource(R.drawable.background_download_status_downloaded);
					break;
				case cancelled:
					layoutStatus.setBackgroundResource(R.drawable.background_download_status_cancelled);
					break;
				case failed:
					layoutStatus.setBackgroundResource(R.drawable.background_download_status_failed);
					break;
			}
			String statusNote = getStatusNote(downloadStatus);
			txtStatus.setText(statusNote);
		} catch (Exception ex) {
			Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
		}
	}
	
	private String getStatusNote(DownloadStatus downloadStatus) {
		// "-" is returned only for a status that no case below handles.
		String statusNote = "-";
		
		switch (downloadStatus) {
			case pending:
				statusNote = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloading_file_status_pending");
				break;
			case downloading:
				statusNote = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloading_file_status_downloading");
				break;
			case downloaded:
				statusNote = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloading_file_status_downloaded");
				break;
			case cancelled:
				statusNote = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloading_file_status_cancelled");
				break;
			case failed:
				statusNote = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloading_file_status_failed");
				break;
			default:
				break;
		}
		
		return statusNote;
	}
	
	private void checkProgression() {
		try {
			// Example: 524288 bytes downloaded of 2097152 shows both sizes formatted by
			// DataUtils.getFileSize and sets the bar to 25.0 (524288 / 2097152 × 100).
			String progress = String.format("%s / %s", DataUtils.getFileSize(downloadingFile.getDownloadSize()), DataUtils.getFileSize(downloadingFile.getFileSize()));
			txtProgress.setText(progress);
			final double value = (((downloadingFile.getDownloadSize() * 1.0) / (downloadingFile.getFileSize() * 1.0)) * 100.0);
			progressBar.setProgressPercentage(value, true);
		} catch (Exception ex) {
			Log.e("TAMARIND", ex.getLocalizedMessage(), ex);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Registering in onStart and unregistering in onStop limits update events to the time the
		// sheet is started. Non-sticky events sent while stopped are not delivered later, so the
		// view keeps the state from the last event it received.
		EventBusUtils.register(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EventBusUtils.unregister(this);
	}
	
	/**
	 * ThreadMode.MAIN delivers on the main thread, so the renderers called below can change the
	 * widgets directly.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(OnUpdateDownloadingFileEvent event) {
		try {
			// Events for other downloads are ignored. A null event id throws into the catch and
			// the event is dropped.
			if (!event.getId().equals(downloadingFile.getId())) {
				return;
			}
			
			DownloadingFileRepository downloadingFileRepository = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext());
			// The handler uses only the event's id and reads the current values from the
			// repository.
			DownloadingFile updatedFile = DownloadingFile.fromRealm(downloadingFileRepository.getOne(event.getId()));
			
			// Only status, note and downloaded size are copied. File name, total size and book
			// data keep their values from construction, so the title and cover are not redrawn.
			downloadingFile.setStatus(updatedFile.getStatus());
			downloadingFile.setNote(updatedFile.getNote());
			downloadingFile.setDownloadSize(updatedFile.getDownloadSize());
			
			// Progress is redrawn before the status label. Each renderer catches its own errors,
			// so one failing does not stop the other.
			checkProgression();
			checkStatus();
			
			// Each matching event posts its own ten-second check using the status read at that
			// moment. Once an event reports downloaded, the sheet is dismissed ten seconds later,
			// and any exception from dismiss is swallowed.
			new Handler(Looper.getMainLooper()).postDelayed(() -> {
				try {
					if (DownloadStatus.downloaded.name().equals(updatedFile.getStatus())) {
						dismiss();
					}
				} catch (Exception ex) {}
			}, 10000L);  // Đợi 10 giây
		} catch (Exception ex) {
			Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
		}
	}
	
	@Override
	public void onDismiss(@NonNull DialogInterface dialog) {
		super.onDismiss(dialog);
		
		// The host is told 100 ms after the dismissal instead of during it. A host that does not
		// implement DownloadItemDialogDismissListener gets no call.
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			try {
				if (activity instanceof DownloadItemDialogDismissListener) {
					((DownloadItemDialogDismissListener) activity).onDownloadItemDialogDissmiss();
				}
			} catch (Exception ex) {}
		}, 100L); // Delay for 100 milliseconds
	}
}
