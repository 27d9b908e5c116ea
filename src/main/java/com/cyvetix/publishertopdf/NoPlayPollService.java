/*
 * Polls the conversion server for every job stored as "processing" and moves each one on by the
 * status it reports. RUNNING jobs older than the stuck limit, FAILED jobs, and finished jobs that
 * can't be saved are marked failed, taken off the processing list and announced with a
 * notification. FULL or TRIAL jobs get a collision-checked output name and move to the downloading
 * list, and DownloadFileService is started. The persisted lists in PersistantStorage are the
 * shared state, and each change is written back in this same run. With no jobs left, the alarm
 * that would restart this service is cancelled; when offline, a one-time connection notification
 * is sent instead.
 */
package com.cyvetix.publishertopdf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class NoPlayPollService extends IntentService {
	private static final String TAG = "ConversionApp";
	/**
	 * Broadcast action sent after a job moves to downloading, so listeners can reload from
	 * storage.
	 */
	public static final String ACTION_REFRESH_UI = "com.cyvetix.publishertopdf.ACTION_REFRESH_UI";
	public static final String ACTION_SHOW_NOTIFICATION = "com.cyvetix.publishertopdf.ACTION_SHOW_NOTIFICATION";
	public static final String ACTION_SHOW_NETWORK_NOTIFICATION = "com.cyvetix.publishertopdf.ACTION_SHOW_NETWORK_NOTIFICATION";
	/**
	 * Request code for the offline notification; failure notifications use the item's list index
	 * instead.
	 */
	private static final int NETWORK_NOTIFICATION_REQUEST_CODE = 11;

	/**
	 * Every broadcast here is sent with this permission, so only receivers holding it get them.
	 */
	public static final String PERM_PRIVATE = "com.cyvetix.publishertopdf.PRIVATE";
	/**
	 * Stuck limits in whole minutes, compared against the integer minutes since conversion start;
	 * both tiers use the same 179.
	 */
	public static final int CONVERSION_STUCK_CHECK_TIME_PAYING_USER = 179;
	public static final int CONVERSION_STUCK_CHECK_TIME_FREE_USER = 179;

	/**
	 * Builds the explicit intent for this service; the no-jobs branch rebuilds it so its
	 * PendingIntent matches one registered with AlarmManager.
	 */
	public static Intent newIntent(Context context) {
		return new Intent(context, NoPlayPollService.class);
	}

	/**
	 * IntentService runs onHandleIntent on a single worker thread, one intent at a time; TAG names
	 * that thread.
	 */
	public NoPlayPollService() {
		super(TAG);
		// With redelivery on, an intent whose handling is cut off by process death is delivered
		// again, so a poll interrupted midway runs again.
		setIntentRedelivery(true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		 // Initialises Crashlytics for this intent so the log call below and any crash during the
		 // poll are recorded.
		 Fabric.with(this, new Crashlytics());
		 Crashlytics.log("NoPlayPollService started");
        PersistantStorage persistantStorage = new PersistantStorage(this);
        SoapHelper soapHelper = new SoapHelper(this);

		// Loaded once per run; the items are changed in memory and each one is written back on its
		// own as it is handled.
		ArrayList<FileItem> fileItemsInProcess = persistantStorage.loadFileItemsProcessing();

		// Offline, no server call is made and no job changes state; the list is left as is for the
		// next run.
		if (Utils.isNetworkAvailableAndConnected(getApplicationContext()))
		{

        if(fileItemsInProcess.size() > 0)
        {
            // The returned count is compared with the list size below, and the statuses are read
            // back from these same items.
            int resultList = soapHelper.checkMobileStatutes(fileItemsInProcess);

            // Jobs are handled only when the count equals the list size; any other count skips
            // them all this run and leaves storage unchanged.
            if(fileItemsInProcess.size() == resultList)
            {
                for(int i = 0; i < fileItemsInProcess.size(); i++)
                {
                    fileItemsInProcess.get(i).setConversionStatus(fileItemsInProcess.get(i).getConversionStatus());
					// A job that was cancelled, or that is no longer in the file item list,
					// is simply dropped from the processing list.
					boolean cancelled = false;
					// Reloaded for each job, so cancellations stored since the run began are still
					// seen.
					ArrayList<FileItem> currentFileItemsList = persistantStorage.loadFileItems();

					boolean inFileItems = false;
					for(int j = 0; j < currentFileItemsList.size(); j++) {
						// Job IDs are matched with equals, so a null job ID on a processing item
						// would throw here.
						if(fileItemsInProcess.get(i).getJobID().equals(currentFileItemsList.get(j).getJobID())) {
							inFileItems = true;

							// status 7: cancelled
							if(currentFileItemsList.get(j).getFileStatus() == FileItem.CANCELED) {
								cancelled = true;
							}
						}
					}

					// A job whose ID matches no stored file item counts as cancelled, the same as
					// one in CANCELED status.
					if(!inFileItems) {
						cancelled = true;
					}

					if(cancelled) {
						// Only the processing entry is removed; the file item itself is left as it
						// is, and the continue skips all status handling.
						persistantStorage.deleteFileItemProcessing(fileItemsInProcess.get(i));
						continue;

					} else {
						// Statuses other than RUNNING, FULL, TRIAL or FAILED change nothing, so
						// the job stays in processing and is polled again next run.
						if(fileItemsInProcess.get(i).getConversionStatus().equals("RUNNING"))
						{
							Intent intentNotifi;
							PendingIntent pendingNotifi;
							Notification notifyNotifi;
							// The list index is the notification request code, so codes are
							// distinct within one run but repeat across runs.
							int notifiRequestCode = i;

							long timeStart = fileItemsInProcess.get(i).getConversionStartedAt();
							long timeNow = System.currentTimeMillis();

							// Elapsed whole minutes by integer division: 10,800,000 ms gives
							// 10,800 s and then 180 min, which passes 179; 179.9 minutes truncates
							// to 179, which also passes.
							Long timeLong = ((timeNow - timeStart) / 1000) / 60;
							// The two stuck checks differ only in the subscription flag and the
							// threshold they test.
							if (!persistantStorage.loadSubscribed() && timeLong >= CONVERSION_STUCK_CHECK_TIME_FREE_USER) {
								intentNotifi = new Intent(this, MainActivity.class);
								// Request code 0 with FLAG_UPDATE_CURRENT gives every notification
								// here one shared PendingIntent to MainActivity.
								pendingNotifi = PendingIntent.getActivity(this, 0, intentNotifi, PendingIntent.FLAG_UPDATE_CURRENT);

								notifyNotifi = new NotificationCompat.Builder(this)
										.setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
										.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
										.setSmallIcon(R.drawable.notification_icon)
										.setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
										.setContentText(fileItemsInProcess.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
										.setContentIntent(pendingNotifi)
										.setAutoCancel(true)
										.build();

								// send signal to main activity
								showBackgroundNotification(notifiRequestCode, notifyNotifi);
								// status 5: conversion failed
								fileItemsInProcess.get(i).setFileStatus(FileItem.FAILED);
								// The processing entry is deleted before the FAILED status is
								// written to the main file item, and then the stored in-process
								// flag is cleared.
								persistantStorage.deleteFileItemProcessing(fileItemsInProcess.get(i));
								persistantStorage.updateFileItem(fileItemsInProcess.get(i));
								persistantStorage.storeFileInProcess(false);

								// Each stuck failure logs one failure event and then one more
								// event tagged with the user tier.
								Answers.getInstance().logCustom(new CustomEvent("Conversions")
										.putCustomAttribute("Output", "Fail")
										.putCustomAttribute("Failure reason", "Conversion stuck"));

								if (persistantStorage.loadSubscribed()) {
									Answers.getInstance().logCustom(new CustomEvent("Conversions")
											.putCustomAttribute("Users", "Paying"));
								} else {
									Answers.getInstance().logCustom(new CustomEvent("Conversions")
											.putCustomAttribute("Users", "Free"));
								}
							}

							// Same steps as the free-user block, for subscribed users at the
							// paying threshold.
							if (persistantStorage.loadSubscribed() && timeLong >= CONVERSION_STUCK_CHECK_TIME_PAYING_USER) {
								intentNotifi = new Intent(this, MainActivity.class);
								pendingNotifi = PendingIntent.getActivity(this, 0, intentNotifi, PendingIntent.FLAG_UPDATE_CURRENT);

								notifyNotifi = new NotificationCompat.Builder(this)
										.setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
										.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
										.setSmallIcon(R.drawable.notification_icon)
										.setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
										.setContentText(fileItemsInProcess.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
										.setContentIntent(pendingNotifi)
										.setAutoCancel(true)
										.build();

								// send signal to main activity
								showBackgroundNotification(notifiRequestCode, notifyNotifi);
								fileItemsInProcess.get(i).setFileStatus(FileItem.FAILED);
								persistantStorage.deleteFileItemProcessing(fileItemsInProcess.get(i));
								persistantStorage.updateFileItem(fileItemsInProcess.get(i));
								persistantStorage.storeFileInProcess(false);

								Answers.getInstance().logCustom(new CustomEvent("Conversions")
										.putCustomAttribute("Output", "Fail")
										.putCustomAttribute("Failure reason", "Conversion stuck"));

								if (persistantStorage.loadSubscribed()) {
									Answers.getInstance().logCustom(new CustomEvent("Conversions")
											.putCustomAttribute("Users", "Paying"));
								} else {
									Answers.getInstance().logCustom(new CustomEvent("Conversions")
											.putCustomAttribute("Users", "Free"));
								}
							}
						}
						else if(fileItemsInProcess.get(i).getConversionStatus().equals("FULL")  || fileItemsInProcess.get(i).getConversionStatus().equals("TRIAL"))
						{
							// Logged as soon as the server reports success, before the save
							// checks, so it also counts jobs that later fail to save.
							Answers.getInstance().logCustom(new CustomEvent("Conversions")
									.putCustomAttribute("Server output", "Success"));


							// Runtime storage permission exists only from Android M; on older
							// versions it is granted at install, so the else branch goes straight
							// to saving.
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
							{
								int hasWriteStoragePermission = ContextCompat.checkSelfPermission(NoPlayPollService.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
								// A denied permission isn't requested here, since a service can't
								// show the dialog; the job fails with reason "Storage permission".
								if (hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED) {
									// We have permission, do the thing!
									String filenameWithOutExtension = fileItemsInProcess.get(i).getFilename()
											.substring(0, fileItemsInProcess.get(i).getFilename().lastIndexOf('.'));
									// The name must contain a dot: "report.pub" gives "report",
									// then the output extension is added for the job.
									String fileNameWithNewExtension = filenameWithOutExtension + SoapHelper.getOutputExtenstion(fileItemsInProcess.get(i));

									// A null result is handled as storage unavailable; any other
									// value becomes the job's file name.
									String checkFilename = Utils.checkForNameCollision(fileNameWithNewExtension, fileItemsInProcess.get(i), this);

									if (checkFilename != null)
									{

										fileItemsInProcess.get(i).setFilename(checkFilename);
										fileItemsInProcess.get(i).setUrl(fileItemsInProcess.get(i).getUrl());

										// status 3: ready to download
										fileItemsInProcess.get(i).setFileStatus(FileItem.DOWNLOADING);

                                        long timeFinish = System.currentTimeMillis();
                                        // The stored file item supplies the conversion start time;
                                        // a job started 95,000 ms ago logs 95 seconds.
                                        FileItem originalItem = Utils.findFileItemByJobIdInArray(fileItemsInProcess.get(i).getJobID(), persistantStorage.loadFileItems());
                                        if (originalItem != null) {
                                            Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                    .putCustomAttribute("Conversion time",
                                                            (timeFinish - originalItem.getConversionStartedAt()) / 1000));

											// Record when downloading started.
											fileItemsInProcess.get(i).setDownloadStartedAt(System.currentTimeMillis());
                                        }

										// The job is written to storage before the refresh
										// broadcast and the service start, so anything reading
										// storage after them sees it as downloading.
										persistantStorage.updateFileItem(fileItemsInProcess.get(i));
										persistantStorage.deleteFileItemProcessing(fileItemsInProcess.get(i));
										persistantStorage.insertFileItemDownloading(fileItemsInProcess.get(i));
										Crashlytics.log("NoPlayPollService converted file:" + fileItemsInProcess.get(i).getFilename());
										sendBroadcast(new Intent(ACTION_REFRESH_UI), PERM_PRIVATE);

										// start the download service
										Intent downloadIntent = DownloadFileService.newIntent(this);
										// DownloadFileService is started once for each finished
										// job; each start passes it another intent.
										startService(downloadIntent);
									}
									else
									{
										// A toast must be shown from the main thread, and this
										// method runs on the worker thread, so it is posted to the
										// main looper.
										Handler mHandler = new Handler(getMainLooper());
										Runnable myRunnable = new Runnable() {
											@Override
											public void run() {
												Toast.makeText(NoPlayPollService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
											}
										};
										mHandler.post(myRunnable);

										// couldn't save file
										Intent intentNotifi;
										PendingIntent pendingNotifi;
										Notification notifyNotifi;
										int notifiRequestCode = i;

										intentNotifi = new Intent(this, MainActivity.class);
										pendingNotifi = PendingIntent.getActivity(this, 0, intentNotifi, PendingIntent.FLAG_UPDATE_CURRENT);

										notifyNotifi = new NotificationCompat.Builder(this)
												.setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
												.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
												.setSmallIcon(R.drawable.notification_icon)
												.setContentTitle(getString(R.string.storage_not_available))
												.setContentText(fileItemsInProcess.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
												.setContentIntent(pendingNotifi)
												.setAutoCancel(true)
												.build();

										// send signal to main activity
										showBackgroundNotification(notifiRequestCode, notifyNotifi);
										fileItemsInProcess.get(i).setFileStatus(FileItem.FAILED);
										persistantStorage.deleteFileItemProcessing(fileItemsInProcess.get(i));
										persistantStorage.updateFileItem(fileItemsInProcess.get(i));
										persistantStorage.storeFileInProcess(false);

										Answers.getInstance().logCustom(new CustomEvent("Conversions")
												.putCustomAttribute("Output", "Fail")
												.putCustomAttribute("Failure reason", "Storage not available"));
									}

								} else {

									// Reached on M and above when write permission is not granted.
									Handler mHandler = new Handler(getMainLooper());
									Runnable myRunnable = new Runnable() {
										@Override
										public void run() {
											Toast.makeText(NoPlayPollService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
										}
									};
									mHandler.post(myRunnable);

									// send signal to main activity
									Intent intentNotifi;
									PendingIntent pendingNotifi;
									Notification notifyNotifi;
									int notifiRequestCode = i;

									intentNotifi = new Intent(this, MainActivity.class);
									pendingNotifi = PendingIntent.getActivity(this, 0, intentNotifi, PendingIntent.FLAG_UPDATE_CURRENT);

									notifyNotifi = new NotificationCompat.Builder(this)
											.setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
											.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
											.setSmallIcon(R.drawable.notification_icon)
											.setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
											.setContentText(fileItemsInProcess.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
											.setContentIntent(pendingNotifi)
											.setAutoCancel(true)
											.build();

									showBackgroundNotification(notifiRequestCode, notifyNotifi);
									fileItemsInProcess.get(i).setFileStatus(FileItem.FAILED);
									persistantStorage.deleteFileItemProcessing(fileItemsInProcess.get(i));
									persistantStorage.updateFileItem(fileItemsInProcess.get(i));
									persistantStorage.storeFileInProcess(false);

									Answers.getInstance().logCustom(new CustomEvent("Conversions")
											.putCustomAttribute("Output", "Fail")
											.putCustomAttribute("Failure reason", "Storage permission"));
								}

							}
							else
							{
								// Pre-M path: the same naming, status change and storage order as
								// the granted branch above.
								String filenameWithOutExtension = fileItemsInProcess.get(i).getFilename()
										.substring(0, fileItemsInProcess.get(i).getFilename().lastIndexOf('.'));
								String fileNameWithNewExtension = filenameWithOutExtension + SoapHelper.getOutputExtenstion(fileItemsInProcess.get(i));

								String checkFilename = Utils.checkForNameCollision(fileNameWithNewExtension, fileItemsInProcess.get(i), this);
								// A null name fails the job with reason "Storage not available",
								// as in the M and above branch.
								if (checkFilename != null)
								{
									fileItemsInProcess.get(i).setFilename(checkFilename);
									fileItemsInProcess.get(i).setUrl(fileItemsInProcess.get(i).getUrl());

									fileItemsInProcess.get(i).setFileStatus(FileItem.DOWNLOADING);

                                    long timeFinish = System.currentTimeMillis();
                                    FileItem originalItem = Utils.findFileItemByJobIdInArray(fileItemsInProcess.get(i).getJobID(), persistantStorage.loadFileItems());
                                    if (originalItem != null) {
                                        Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                .putCustomAttribute("Conversion time",
                                                        (timeFinish - originalItem.getConversionStartedAt()) / 1000));

										// Record when downloading started.
										fileItemsInProcess.get(i).setDownloadStartedAt(System.currentTimeMillis());
                                    }

									persistantStorage.updateFileItem(fileItemsInProcess.get(i));
									persistantStorage.deleteFileItemProcessing(fileItemsInProcess.get(i));
									persistantStorage.insertFileItemDownloading(fileItemsInProcess.get(i));
									Crashlytics.log("NoPlayPollService converted file:" + fileItemsInProcess.get(i).getFilename());
									sendBroadcast(new Intent(ACTION_REFRESH_UI), PERM_PRIVATE);

									// start the download service
									Intent downloadIntent = DownloadFileService.newIntent(this);
									startService(downloadIntent);
								}
								else
								{
									// Same failure handling as the null-name case in the M and
									// above branch.
									Handler mHandler = new Handler(getMainLooper());
									Runnable myRunnable = new Runnable() {
										@Override
										public void run() {
											Toast.makeText(NoPlayPollService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
										}
									};
									mHandler.post(myRunnable);

									// send signal to main activity
									Intent intentNotifi;
									PendingIntent pendingNotifi;
									Notification notifyNotifi;
									int notifiRequestCode = i;

									intentNotifi = new Intent(this, MainActivity.class);
									pendingNotifi = PendingIntent.getActivity(this, 0, intentNotifi, PendingIntent.FLAG_UPDATE_CURRENT);

									notifyNotifi = new NotificationCompat.Builder(this)
											.setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
											.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
											.setSmallIcon(R.drawable.notification_icon)
											.setContentTitle(getString(R.string.storage_not_available))
											.setContentText(fileItemsInProcess.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
											.setContentIntent(pendingNotifi)
											.setAutoCancel(true)
											.build();

									showBackgroundNotification(notifiRequestCode, notifyNotifi);
									fileItemsInProcess.get(i).setFileStatus(FileItem.FAILED);
									persistantStorage.deleteFileItemProcessing(fileItemsInProcess.get(i));
									persistantStorage.updateFileItem(fileItemsInProcess.get(i));
									persistantStorage.storeFileInProcess(false);

									Answers.getInstance().logCustom(new CustomEvent("Conversions")
											.putCustomAttribute("Output", "Fail")
											.putCustomAttribute("Failure reason", "Storage not available"));
								}
							}

						}
						else if(fileItemsInProcess.get(i).getConversionStatus().equals("FAILED"))
						{

							// Server-reported failure: the job is marked failed, removed from
							// processing and announced the same way as a stuck job.
							Intent intentNotifi;
							PendingIntent pendingNotifi;
							Notification notifyNotifi;
							int notifiRequestCode = i;

							intentNotifi = new Intent(this, MainActivity.class);
							pendingNotifi = PendingIntent.getActivity(this, 0, intentNotifi, PendingIntent.FLAG_UPDATE_CURRENT);

							notifyNotifi = new NotificationCompat.Builder(this)
									.setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
									.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
									.setSmallIcon(R.drawable.notification_icon)
									.setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
									.setContentText(fileItemsInProcess.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
									.setContentIntent(pendingNotifi)
									.setAutoCancel(true)
									.build();

							// send signal to main activity
							showBackgroundNotification(notifiRequestCode, notifyNotifi);
							fileItemsInProcess.get(i).setFileStatus(FileItem.FAILED);
							persistantStorage.deleteFileItemProcessing(fileItemsInProcess.get(i));
							persistantStorage.updateFileItem(fileItemsInProcess.get(i));
							persistantStorage.storeFileInProcess(false);

							// Two events are logged: a failure with reason "Conversion", and a
							// server failure counterpart to the "Success" event logged for FULL or
							// TRIAL.
							Answers.getInstance().logCustom(new CustomEvent("Conversions")
									.putCustomAttribute("Output", "Fail")
									.putCustomAttribute("Failure reason", "Conversion"));
							Answers.getInstance().logCustom(new CustomEvent("Conversions")
									.putCustomAttribute("Server output", "Fail"));

						}
					}
                }
            }
        }
        else
        {
            // Nothing left to poll: this rebuilds the service PendingIntent with request code 0
            // and no flags to cancel any alarm registered with an equal one.
            Intent i = NoPlayPollService.newIntent(this);
            PendingIntent pi = PendingIntent.getService(this,0, i, 0);
            AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
            alarmManager.cancel(pi);
            // Also cancels the PendingIntent itself, so a later equal request makes a new one.
            pi.cancel();
        }
		}
		else
		{
			// Shown once while jobs are pending; the stored flag suppresses repeats, and it is
			// only set here, never cleared.
			if (fileItemsInProcess.size() > 0 && !persistantStorage.loadNetworkNotificationShown())
			{
				Intent intentNotifi = new Intent(this, MainActivity.class);
				// Extras don't count when PendingIntents are matched, so this shares the
				// request-code-0 MainActivity PendingIntent, and FLAG_UPDATE_CURRENT replaces its
				// extras.
				intentNotifi.putExtra("NETWORK_NOTIFICATION", true);
				PendingIntent pendingNotifi = PendingIntent.getActivity(this, 0, intentNotifi, PendingIntent.FLAG_UPDATE_CURRENT);
				Notification notifyNotifi = new NotificationCompat.Builder(this)
						.setTicker(getString(R.string.connection_required))
						.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
						.setSmallIcon(R.drawable.notification_icon)
						.setContentTitle(getString(R.string.connection_required))
						.setContentText(getString(R.string.network_connection_dialog_text))
						.setContentIntent(pendingNotifi)
						.setAutoCancel(true)
						.build();

				// send signal to main activity
				showNetworkNotification(NETWORK_NOTIFICATION_REQUEST_CODE,notifyNotifi);
				// The flag is stored after the broadcast is sent.
				persistantStorage.storeNetowrkNotificationShown(true);
			}
		}
	}

	/**
	 * Gives the failure notification to receivers through a broadcast; it doesn't post it itself,
	 * and the notification travels as a Parcelable extra with its request code.
	 */
	void showBackgroundNotification(int requestCode, Notification notification) {
		Intent i = new Intent(ACTION_SHOW_NOTIFICATION);
		i.putExtra("REQUEST_CODE", requestCode);
		i.putExtra("NOTIFICATION", notification);
		i.putExtra("intent_status", "failed");
		// Ordered delivery starting at RESULT_OK means receivers run one after another and each
		// may change the result code that the next one sees; no final receiver is given.
		sendOrderedBroadcast(i, PERM_PRIVATE, null, null,
				Activity.RESULT_OK, null, null);
	}

	/**
	 * Same ordered, permission-limited delivery as the failure broadcast, under the network action
	 * and without the status extra.
	 */
	void showNetworkNotification(int requestCode, Notification notification) {
		Intent i = new Intent(ACTION_SHOW_NETWORK_NOTIFICATION);
		i.putExtra("REQUEST_CODE", requestCode);
		i.putExtra("NOTIFICATION", notification);
		sendOrderedBroadcast(i, PERM_PRIVATE, null, null,
				Activity.RESULT_OK, null, null);
	}
}
