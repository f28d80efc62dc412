/*
 * Shows one table row per door from AppGlobals.doorList, each with lock and unlock buttons that
 * send a lock-mode command through PanelXmlClient. After a send succeeds, an UnlockRequestTask
 * polls AppGlobals.panelResponse every 300 ms, parses it and sets AppGlobals.requestState to 1 on
 * success or 2 on failure. A separate per-click Timer polls requestState at the same rate and then
 * updates that row's buttons and the door's lockMode. Errors go through AppGlobals.errorCode and
 * are shown as toasts by uiHandler. A failed send ends the process after starting the splash
 * screen.
 */
package com.brivono.interlogix.advisorsync.HomeAutomation;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.Classes.ErrorMessages;
import com.brivono.interlogix.advisorsync.Classes.Helper;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.KeyfobActivities.KeyfobHome;
import com.brivono.interlogix.advisorsync.KeyfobActivities.KeyfobHomeMixed;
import com.brivono.interlogix.advisorsync.KeyfobActivities.SplashScreen_Keyfob;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHome;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHomeMixed;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import java.util.Timer;
import java.util.TimerTask;

public class Doors extends ExitMenuActivity {

	private PanelXmlClient lockController = PanelXmlClient.getInstance();
	/**
	 * These arrays are sized from AppGlobals.doorCount when the activity object is built, and
	 * onCreate reads doorList up to the same count, so doorList must hold at least doorCount
	 * entries.
	 */
	private View[] rowViews = new View[AppGlobals.doorCount];
	private ImageView[] statusImages = new ImageView[AppGlobals.doorCount];
	public ProgressDialog progressDialog;
	private Button[] lockButtons = new Button[AppGlobals.doorCount];
	private Button[] unlockButtons = new Button[AppGlobals.doorCount];

	/**
	 * Row ids run 200, 201, … in door order, one per created TableRow.
	 */
	private int rowId = 200;
	/**
	 * index is the onCreate loop counter; the click listeners only log it, by which time it equals
	 * doorCount.
	 */
	private int index = 0, retryCount = 0;

	private TableRow currentRow;
	private Handler uiHandler;
	private TextView titleView;

	private TableLayout doorsTable;
	private LayoutInflater inflater;

	/**
	 * Written by every click listener before use; the timers copy it so a later click on another
	 * row cannot redirect an earlier timer.
	 */
	int doorIndex;

	private String comingFrom = "";

	private Helper session=new Helper();

	private String statusText="";
	
	/**
	 * Returns to the home screen that matches connectionType and the screen this one was opened
	 * from. connectionType values outside 2 to 5 only finish.
	 */
	public void btnClose_Click(View v) {
		// The activity is finished first, so the started home screen replaces it rather than
		// stacking above it.
		finish();
		
		// Keyfob connections (2, 3) and remote connections (4, 5) each pick the plain or the mixed
		// home screen depending on ComingFrom.
		if (AppGlobals.connectionType == 2 || AppGlobals.connectionType == 3) {
			if (comingFrom.equals("KeyfobHome")) {
				Intent intent = new Intent(Doors.this,KeyfobHome.class);
				intent.putExtra("ComingFrom", AppGlobals.comingFrom);
				startActivity(intent);
			} else {
				Intent intent = new Intent(Doors.this, KeyfobHomeMixed.class);
				intent.putExtra("ComingFrom", AppGlobals.comingFrom);
				startActivity(intent);
			}
		} else if (AppGlobals.connectionType == 4 || AppGlobals.connectionType == 5) {
			if (comingFrom.equals("RemoteHome")) {
				Intent intent = new Intent(Doors.this, RemoteHome.class);
				intent.putExtra("ComingFrom", AppGlobals.comingFrom);
				startActivity(intent);
			} else {
				Intent intent = new Intent(Doors.this, RemoteHomeMixed.class);
				intent.putExtra("ComingFrom", AppGlobals.comingFrom);
				startActivity(intent);
			}
		}
	}

	public void onCreate(Bundle savedInstanceState) {

		DebugLog.logInfo("Doors.java", "OnCreateOnDestroy");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.doors);
		overridePendingTransition(0, 0);

		RelativeLayout layout =  (RelativeLayout)findViewById(R.id.settings_back);
		layout.setBackgroundResource(AppGlobals.backgroundResource);

		// The intent must carry extras, since getExtras() returns null when none were put.
		comingFrom = getIntent().getExtras().getString("ComingFrom");

		doorsTable = (TableLayout) findViewById(R.id.doors_tbl_data);

		DebugLog.logInfo("Doors.java", "OnCreateOnDestroy1");

		for (index = 0; index < AppGlobals.doorCount; index++) {

			currentRow = new TableRow(this);

			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			
			DebugLog.logInfo("Doors.java", "OnCreateOnDestroy2 " + index);
			// Status "0" uses the normal row layout; any other status uses the disabled layout.
			if (AppGlobals.doorList.get(index).status.equals("0")) {
			rowViews[index] = inflater.inflate(R.layout.doors_row, null);
			}
			else {
				rowViews[index] = inflater.inflate(R.layout.doors_row_disabled, null);	
			}
			
			statusImages[index] = (ImageView) rowViews[index].findViewById(R.id.door_imageView_status);
			

			// Set status image according to the status of door
			if (AppGlobals.doorList.get(index).status.equals("0")) {
				statusImages[index].setImageResource(R.drawable.status_green);
			} else if(AppGlobals.doorList.get(index).status.equals("2")) {
				statusImages[index].setImageResource(R.drawable.status_ash);
			}

			titleView = (TextView) rowViews[index].findViewById(R.id.door_txtView_title);
			titleView.setText(AppGlobals.doorList.get(index).name);

			lockButtons[index] = (Button) rowViews[index].findViewById(R.id.doors_btn_lock);
			
			// The tag encodes the row so the shared listener can recover it: lock tags are
			// (index+1)*100, e.g. index 2 gives 300, and 300/100-1 = 2.
			lockButtons[index].setTag((index + 1) * 100);


			unlockButtons[index] = (Button) rowViews[index].findViewById(R.id.doors_btn_unlock);
			// Unlock tags use 200 instead, e.g. index 2 gives 600, and 600/200-1 = 2.
			unlockButtons[index].setTag((index + 1) * 200);


			DebugLog.logInfo("Doors.java", "OnCreateOnDestroy3  " + index);
			
			// lockMode "0" means unlocked, so only lock is clickable; any other value is treated
			// as locked and only unlock is clickable.
			if (AppGlobals.doorList.get(index).lockMode.equals("0")) {
				unlockButtons[index].setBackgroundResource(R.drawable.door_unlock_enabled);
				unlockButtons[index].setEnabled(false);
				lockButtons[index].setBackgroundResource(R.drawable.door_lock_disabled);
			} else {
				unlockButtons[index].setBackgroundResource(R.drawable.door_unlock_disabled);
				lockButtons[index].setBackgroundResource(R.drawable.door_lock_enabled);
				lockButtons[index].setEnabled(false);
			} 
			
			
			DebugLog.logInfo("Doors.java", "OnCreateOnDestroy4  " + index);
			
			// Status "1" overrides the lock-mode setup above, blurring and disabling both buttons.
			if (AppGlobals.doorList.get(index).status.equals("1")) {
				statusImages[index].setImageResource(R.drawable.status_orange);
				unlockButtons[index].setBackgroundResource(R.drawable.light_disabled_blurred);
				lockButtons[index].setBackgroundResource(R.drawable.light_disabled_blurred);
				lockButtons[index].setEnabled(false);
				unlockButtons[index].setEnabled(false);
			}
			
			DebugLog.logInfo("Doors.java", "OnCreateOnDestroy5  " + index);

			unlockButtons[index].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					// doorIndex and retryCount are fields shared by every row's listeners; each
					// timer below keeps its own copy of the door index taken at the click.
					doorIndex = (Integer) v.getTag();
					doorIndex = (doorIndex / 200) - 1;
					// retryCount is shared too, so a new click restarts the count for any timer
					// still running.
					retryCount=0;

					// get the timestamp of the request
					String timestamp = lockController.currentTimestamp();

					// get the device and section ids of the door
					String deviceID = AppGlobals.doorList.get(doorIndex).deviceId;
					String sectionID=AppGlobals.doorList.get(doorIndex).sectionId;

					// send the unlock command
					String requestResult = lockController.setDoorLockMode(deviceID,sectionID,timestamp, "0");
					// A send result other than sendSuccess falls to the exit path below.
					if (requestResult.compareTo(AppGlobals.sendSuccess) == 0) {

						DebugLog.logInfo("Doors.java", "OnCreateOnDestroy6 " + index);
						
						// wait for the panel's response
						
						new UnlockRequestTask(timestamp).execute();
						
						DebugLog.logInfo("Doors.java", "OnCreateOnDestroy7 " + index);

						// Each accepted click gets its own Timer, which cancels itself on success,
						// failure or timeout.
						final Timer timer = new Timer();

						TimerTask timerTask = new TimerTask() {
							private final int doorIndex = Doors.this.doorIndex;
							public void run() {
								// requestState is set by UnlockRequestTask.handleResponse: 1 means
								// success, 2 failure, and 0 still pending.
								if (AppGlobals.requestState == 1) {
									timer.cancel();
									// The new mode is stored in doorList so the row is built the
									// same way the next time this screen opens.
									AppGlobals.doorList.get(doorIndex).lockMode = "0";

									// TimerTask runs on the timer's thread, so the view changes
									// are posted to the UI thread.
									runOnUiThread(new Runnable() {
										public void run() {
											unlockButtons[doorIndex].setBackgroundResource(R.drawable.door_unlock_enabled);
											unlockButtons[doorIndex].setEnabled(false);
											lockButtons[doorIndex].setBackgroundResource(R.drawable.door_lock_disabled);
											lockButtons[doorIndex].setEnabled(true);
										  }
								    });
									// Reset to 0 so the next request starts from pending.
									AppGlobals.requestState = 0;
								} else if (AppGlobals.requestState == 2) {
									AppGlobals.requestState = 0;
									timer.cancel();
								} else {
									 // One tick every 300 ms; if maxPollCount were 100, the wait
									 // would end after about 30 seconds.
									 retryCount = retryCount + 1;
							          if(retryCount==AppGlobals.maxPollCount){
							           retryCount=0;
							           timer.cancel();
							           // No message is sent here; the toast for this timeout comes
							           // from the task's own poll, which uses the same period and
							           // count.
							           AppGlobals.errorCode=3;
							          }
								}
							}
						};
						
						DebugLog.logInfo("Doors.java", "OnCreateOnDestroy8");
						
						// The first check runs 300 ms after scheduling, then every 300 ms.
						timer.scheduleAtFixedRate(timerTask, 300, 300);
						
					}
					else {
						// A send failure resets the session, starts the splash screen with EXIT on
						// a cleared stack, and then ends the whole process.
						session.reset();
						
						Intent intent=new Intent(Doors.this,SplashScreen_Keyfob.class);
						
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("EXIT", true);
						startActivity(intent);
						System.exit(0);
					}

				}
			});

		    DebugLog.logInfo("Doors.java", "OnCreateOnDestroy9 " + index);
		    
			lockButtons[index].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					doorIndex = (Integer) v.getTag();
					doorIndex = (doorIndex / 100) - 1;
					retryCount=0;
					
					// get the timestamp of the request
					String timestamp = lockController.currentTimestamp();
					// get the device and section ids of the door
					String deviceID = AppGlobals.doorList.get(doorIndex).deviceId;
					String sectionID=AppGlobals.doorList.get(doorIndex).sectionId;
					// send the lock command
					String requestResult = lockController.setDoorLockMode(deviceID,sectionID,timestamp, "256");
					if (requestResult.compareTo(AppGlobals.sendSuccess) == 0) {

						DebugLog.logInfo("Doors.java", "OnCreateOnDestroy10");
						
						// wait for the panel's response
						new UnlockRequestTask(timestamp).execute();
						// Same polling as the unlock branch, but on success the door is marked
						// "256" and only unlock becomes clickable.
						final Timer timer = new Timer();

						TimerTask timerTask = new TimerTask() {
							private final int doorIndex = Doors.this.doorIndex;
							public void run() {
									if (AppGlobals.requestState == 1) {
										timer.cancel();
										AppGlobals.doorList.get(doorIndex).lockMode = "256";
										runOnUiThread(new Runnable() {
											public void run() {
												unlockButtons[doorIndex].setBackgroundResource(R.drawable.door_unlock_disabled);
												unlockButtons[doorIndex].setEnabled(true);
												lockButtons[doorIndex].setBackgroundResource(R.drawable.door_lock_enabled);
												lockButtons[doorIndex].setEnabled(false);
											}
										});
										AppGlobals.requestState = 0;
									} else if (AppGlobals.requestState == 2) {
										AppGlobals.requestState = 0;
										timer.cancel();
									} else {
										 retryCount = retryCount + 1;
								          if(retryCount==AppGlobals.maxPollCount){
								           retryCount=0;
								           timer.cancel();
								           AppGlobals.errorCode=3;
								          }
									}
								}
						};
						
						timer.scheduleAtFixedRate(timerTask, 300, 300);
						DebugLog.logInfo("Doors.java", "OnCreateOnDestroy11 " + index);
					}
					else {
						
						DebugLog.logInfo("Doors.java", "OnCreateOnDestroy12 " + index);
						
						session.reset();
						
						Intent intent=new Intent(Doors.this,SplashScreen_Keyfob.class);
						
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("EXIT", true);
						startActivity(intent);
						System.exit(0);
					}

				}
			});
			
			DebugLog.logInfo("Doors.java", "OnCreateOnDestroy13 " + index);

			currentRow.setId(rowId);
			currentRow.addView(rowViews[index]);
			doorsTable.addView(currentRow);
			rowId++;
		}
		
		DebugLog.logInfo("Doors.java", "OnCreateOnDestroyLastButone");
		
		// Created on the main thread, so toasts are shown there; the message contents are ignored
		// and only errorCode matters, with -1 showing nothing.
		uiHandler = new Handler() {
	           @Override
	           public void handleMessage(Message msg) {
	   			if (AppGlobals.errorCode!=-1) {
	                statusText = ErrorMessages.getInstance().getErrorMessage(AppGlobals.errorCode);
	                Toast.makeText(getApplicationContext(), statusText, Toast.LENGTH_SHORT).show();
	                }
	           }
	     };	
	     	
	     // Publishes this screen in AppGlobals as the current activity.
	     AppGlobals.currentActivity=this;
		
	     DebugLog.logInfo("Doors.java", "OnCreateOnDestroyLast");


	}
	
	/**
	 * Used for both lock and unlock requests; the timestamp passed in identifies which panel
	 * response belongs to this request.
	 */
	private class UnlockRequestTask extends AsyncTask<String, Void, String> {
		private String result;
		/**
		 * Each task owns one timer, cancelled when a response arrives or polling times out.
		 */
		Timer timer = new Timer();
		private String requestKey;

		// constructor
		public UnlockRequestTask(String timestamp) {
			requestKey = timestamp;
			// A new request starts with no outcome pending.
			AppGlobals.requestState = 0;
			// Replaces the shared progressDialog field, so onPause and onDestroy dismiss only the
			// most recent task's dialog.
			progressDialog = new ProgressDialog(Doors.this);
		}

		// polls for the panel's response until it arrives or times out
		public String sendRequest(String... params) {
			TimerTask timerTask;
			try {

				timerTask = new TimerTask() {
					int count = 0;

					public void run() {
						// A response longer than two characters counts as arrived; shorter or
						// empty values keep polling.
						if (AppGlobals.panelResponse.length() > 2) {
							timer.cancel();
							if (progressDialog != null	&& progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							// This runs on the timer thread, not the UI thread.
							handleResponse(AppGlobals.panelResponse);
						} else {
							count++;
							if (count == AppGlobals.maxPollCount) {
								count = 0;
								timer.cancel();

								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								AppGlobals.errorCode=3;
								// Posting to uiHandler moves the error toast onto the main thread.
								uiHandler.sendEmptyMessage(0);
							} 
						}
					}

				};

				timer.scheduleAtFixedRate(timerTask, 300, 300);

			} catch (Exception e) {
				e.printStackTrace();

			}
			// The method returns right after scheduling, so doInBackground ends at once and
			// onPostExecute receives null; the real result comes from the timer calling
			// handleResponse.
			return null;
		}

		// function to handle the response of the request
		public void handleResponse(String resultVal) {
			// The null check makes the onPostExecute call a no-op, leaving the timer's call as the
			// one that does the work.
			if (resultVal != null) {

				timer.cancel();
				// The response is matched against this request's timestamp and the global
				// responseKey.
				result = lockController.parseResponseStatus(AppGlobals.panelResponse,requestKey,AppGlobals.responseKey);
				// Cleared so later polls, including those for the next request, do not reread this
				// response.
				AppGlobals.panelResponse = "";
				
				try {

					// if the response reports success
					
					if (result.compareTo(AppGlobals.successCode) == 0) {

							AppGlobals.requestState = 1;
							// Success sends no handler message, so no toast is shown for it.
							AppGlobals.errorCode = Integer.parseInt(result);
					}

					else {
						// State 2 makes the button timer stop without changing the row.
						AppGlobals.requestState = 2;
						// An empty parsed result keeps requestState 2 and reports errorCode 2.
						if (result.equals("")) {
							AppGlobals.errorCode = 2;
							uiHandler.sendEmptyMessage(0);
						} else {

							// A non-numeric result throws here and is reported below as error 3.
							AppGlobals.errorCode = Integer.parseInt(result);
							uiHandler.sendEmptyMessage(0);

						}
					}

				}

				catch (Exception e) {
					// if error occurs
					e.printStackTrace();
					AppGlobals.errorCode=3;
					uiHandler.sendEmptyMessage(0);
				}
			}
		}

		// doInBackground function of AsyncTask
		// which invoke sendRequest()

		protected String doInBackground(String... args0) {
			return sendRequest(args0);
		}

		// on post execute
		protected void onPostExecute(String resultVal) {
			// Always receives the null returned by sendRequest.
			handleResponse(resultVal);
		}

		// on pre execute

		protected void onPreExecute() {
			// Show dialog
			progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_sending_req));
			// onPreExecute runs on the UI thread before doInBackground, so the dialog shows before
			// polling starts.
			progressDialog.setIndeterminate(true);
			progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.rotate));
			progressDialog.show();
		}

	}

	public void onDestroy() {
		
		DebugLog.logInfo("Doors.java", "OnDestroy");
		
		super.onDestroy();
		// Dismisses a dialog still showing when the activity is destroyed; the polling timers are
		// not cancelled here.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Back is swallowed, so this screen is left only through btnClose_Click or the exit path.
	 */
	public void onBackPressed() {
	}

	public void onPause() {

		DebugLog.logInfo("Doors.java", "OnPauseOnDestroy");
		
		super.onPause();
		
		// Pausing only hides the dialog; any running polls continue and can still update the rows.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

	}
}
