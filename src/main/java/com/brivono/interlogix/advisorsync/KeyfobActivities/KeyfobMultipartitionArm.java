/*
 * Builds one table row per panel partition, showing its current arm state and Stay, Away and Night
 * checkboxes, and sends a force-arm request when Continue is pressed. The row loop in onCreate
 * wires checkbox listeners that clear the other boxes of the same row, depending on the
 * partition's stored state. btnContinue_Click sends the request through the shared panel client,
 * then starts ArmTask, whose poll timer watches AppGlobals.panelResponse and writes armStatus and
 * errorCode. A second timer in this activity reads armStatus to navigate, finish or time out, and
 * errors reach the user through a Handler that shows a toast.
 */
package com.brivono.interlogix.advisorsync.KeyfobActivities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.brivono.interlogix.advisorsync.Classes.ErrorMessages;
import com.brivono.interlogix.advisorsync.Classes.Helper;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This activity is used to perform an arm operation for a multi-partition alarm panel.
 * Each partition is shown with its current state and checkboxes for the arm modes
 * Stay, Away and Night.
 */
public class KeyfobMultipartitionArm extends ExitMenuActivity
{
	/**
	 * Shared client used both to send the force-arm request and to parse the panel's reply.
	 */
	private PanelXmlClient keyfobApi = PanelXmlClient.getInstance();
	
	private TableLayout partitionTable;
	private LayoutInflater inflater;
	private TableRow tableRow;
	private RadioGroup partitionRadios;
	
	// The inflated row that holds the partition labels and arm checkboxes
	private View[] rowViews = new View[AppGlobals.partitionCount];
	// Shows the arm mode of each partition
	private ImageView[] logoViews = new ImageView[AppGlobals.partitionCount];
	/**
	 * Per-partition checkboxes, indexed like AppGlobals.partitions; each array is sized once from
	 * partitionCount when the activity is constructed.
	 */
	private CheckBox[] stayChecks = new CheckBox[AppGlobals.partitionCount];
	private CheckBox[] awayChecks = new CheckBox[AppGlobals.partitionCount];
	private CheckBox[] nightChecks = new CheckBox[AppGlobals.partitionCount];
	// The number and name labels of the partition
	private TextView partitionNumView, partitionNameView;

	/**
	 * Id given to each new TableRow and incremented once per row, so the rows get 300, 301, 302
	 * and so on.
	 */
	private int rowIdBase = 300;
	/**
	 * Field loop counter that ends at partitionCount after onCreate, which is why the listeners
	 * recover their row from the checkbox tag instead of reading it.
	 */
	private int rowIndex = 0;

	/**
	 * Counts 300 ms ticks without an arm result; reaching AppGlobals.timeoutLimit ends the wait
	 * with error code 3.
	 */
	private int timeoutTicks = 0;
	private String lastMessage = "";
	
	/**
	 * Its reset is called when the arm request is not accepted, before the app is relaunched at
	 * the splash screen.
	 */
	private Helper sessionState = new Helper();

	/**
	 * Reused by the handler to hold the error text shown in the toast.
	 */
	private String partitionName = "";
	private Handler handler;

	/**
	 * Row index decoded from a checkbox tag; all three kinds of listener share this one field.
	 */
	int selectedIndex;
	/**
	 * Mode chosen in btnContinue_Click; the status timer copies it into partition 0 on success.
	 */
	String armMode;

	String deviceKey = "";

	/**
	 * Created by the ArmTask constructor and dismissed by the poll, onPause or onDestroy; it stays
	 * null until a request is accepted.
	 */
	public ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.multipartition_arm);
		overridePendingTransition(0,0);

		RelativeLayout layout = (RelativeLayout)findViewById(R.id.settings_back);
		layout.setBackgroundResource(AppGlobals.backgroundResource);

		partitionTable = (TableLayout) findViewById(R.id.partitons_arm_tbl_data);

		// Builds one row per partition; AppGlobals.partitions must hold at least partitionCount
		// entries.
		for (rowIndex = 0; rowIndex < AppGlobals.partitionCount; rowIndex++)
		{
			tableRow = new TableRow(this);

			inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, then wrapped in its own TableRow further down.
			rowViews[rowIndex] = inflater.inflate(R.layout.multipartition_arm_row, null);

			partitionNumView = (TextView) rowViews[rowIndex].findViewById(R.id.armScreen_mp_txtView_partitionNum);
			partitionNumView.setText(AppGlobals.appContext.getString(R.string.partition)+AppGlobals.partitions[rowIndex].number);

			partitionNameView = (TextView) rowViews[rowIndex].findViewById(R.id.armScreen_mp_txtView_partitionName);
			// The name label is filled only when the partition has a known arm state.
			if (AppGlobals.partitions[rowIndex].armState != null)
			partitionNameView.setText(AppGlobals.partitions[rowIndex].name);

			partitionRadios = (RadioGroup) rowViews[rowIndex].findViewById(R.id.partitions_radio);
			partitionRadios.setTag(rowIndex);

			// The tags encode the row index so the listeners can find their row
			stayChecks[rowIndex] = (CheckBox) rowViews[rowIndex].findViewById(R.id.armScreen_mp_chkBox_armStay);			
			// For row 1 the tags are 200 for Stay, 400 for Night and 600 for Away; each listener
			// divides by its own factor and subtracts one, giving back 1.
			stayChecks[rowIndex].setTag((rowIndex+1)*100);
			
			awayChecks[rowIndex] = (CheckBox) rowViews[rowIndex].findViewById(R.id.armScreen_mp_chkBox_armAway);
			awayChecks[rowIndex].setTag((rowIndex+1)*300);
			
			nightChecks[rowIndex] = (CheckBox) rowViews[rowIndex].findViewById(R.id.armScreen_mp_chkBox_armNight);
			nightChecks[rowIndex].setTag((rowIndex+1)*200);
			
			logoViews[rowIndex] = (ImageView) rowViews[rowIndex].findViewById(R.id.armScreen_mp_imgView_logo);
			// The current state decides which boxes start checked and which are locked: Stay locks
			// Stay, Away locks all three, Night locks Stay and Night, and any other state only
			// sets the disarm icon.
			if (AppGlobals.partitions[rowIndex].armState != null)
			{
				
				if (AppGlobals.partitions[rowIndex].armState.equals(AppGlobals.armStay))
				{
					logoViews[rowIndex].setImageResource(R.drawable.for_arm_stay);
					stayChecks[rowIndex].setChecked(true);
										stayChecks[rowIndex].setEnabled(false);
				}
				else if (AppGlobals.partitions[rowIndex].armState.equals(AppGlobals.armAway))
				{
					logoViews[rowIndex].setImageResource(R.drawable.for_arm_away);
					awayChecks[rowIndex].setChecked(true);
										stayChecks[rowIndex].setEnabled(false);
										awayChecks[rowIndex].setEnabled(false);
										nightChecks[rowIndex].setEnabled(false);
				}
				else if (AppGlobals.partitions[rowIndex].armState.equals(AppGlobals.armNight))
				{
					logoViews[rowIndex].setImageResource(R.drawable.for_arm_night);
					nightChecks[rowIndex].setChecked(true);
					stayChecks[rowIndex].setEnabled(false);
										nightChecks[rowIndex].setEnabled(false);
				}
				else
				{
				    	logoViews[rowIndex].setImageResource(R.drawable.for_disarm);
				}
			}

			// Checking Stay clears Night and Away only while the partition is disarmed; in any
			// other state the row is left as is.
			stayChecks[rowIndex].setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					selectedIndex = (Integer) buttonView.getTag();
					selectedIndex = (selectedIndex/100) -1;
				
					// The constant is on the left of equals, so a null armState just skips the
					// branch.
					if (AppGlobals.disarmed.equals(AppGlobals.partitions[selectedIndex].armState))
					{							
					if(isChecked)
					{
						nightChecks[selectedIndex].setChecked(false);
						awayChecks[selectedIndex].setChecked(false);
					}
					}				
				}
			});
			
			// When the partition is in Stay, checking Night clears Away; when it is disarmed, it
			// clears Stay and Away; any other state changes nothing.
			nightChecks[rowIndex].setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					selectedIndex = (Integer) buttonView.getTag();
					selectedIndex = (selectedIndex/200) -1;
				
					if (AppGlobals.armStay.equals(AppGlobals.partitions[selectedIndex].armState))
					{
					if(isChecked)
					{
						awayChecks[selectedIndex].setChecked(false);
					}
					}
					else if (AppGlobals.disarmed.equals(AppGlobals.partitions[selectedIndex].armState))
				    {
					
					if(isChecked)
					{
					stayChecks[selectedIndex].setChecked(false);
						awayChecks[selectedIndex].setChecked(false);
					}
				    }
				}
			});
			
			// Mirrors the Night listener: in Stay it clears Night, and when disarmed it clears
			// Night and Stay.
			awayChecks[rowIndex].setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					selectedIndex = (Integer) buttonView.getTag();
					selectedIndex = (selectedIndex/300) -1;

					if (AppGlobals.armStay.equals(AppGlobals.partitions[selectedIndex].armState))
					{
					if(isChecked)
					{
						nightChecks[selectedIndex].setChecked(false);
					}
					}
					else if (AppGlobals.disarmed.equals(AppGlobals.partitions[selectedIndex].armState))
				    	{					
					if(isChecked)
					{
						nightChecks[selectedIndex].setChecked(false);
                                      stayChecks[selectedIndex].setChecked(false);
					}
				    	}
				}
			});

			tableRow.setId(rowIdBase);
			tableRow.addView(rowViews[rowIndex]);
			partitionTable.addView(tableRow);

			rowIdBase++;
		}
                
		// Created on the UI thread, so messages sent from timer threads show their toast here;
		// nothing is shown while errorCode is -1.
		handler = new Handler()
		{	
			@Override
			public void handleMessage(Message msg)
			{
				if (AppGlobals.errorCode != -1)
				{
					partitionName = ErrorMessages
							.getInstance().getErrorMessage(AppGlobals.errorCode);
					Toast.makeText(AppGlobals.appContext, partitionName, Toast.LENGTH_LONG).show();
				}
			}
		};
                AppGlobals.currentActivity = this;
	}
	
	/**
	 * Finishes this screen and opens the mixed home screen, passing on AppGlobals.comingFrom.
	 */
	public void btnCancel_Click(View v)
	{
		finish();
		// Return to the home screen
		Intent intent = new Intent(this, KeyfobHomeMixed.class);
		intent.putExtra("ComingFrom", AppGlobals.comingFrom);
		startActivity(intent);
	}
	
	/**
	 * Only partition 0's checkboxes decide the mode: Stay if checked and not already Stay, else
	 * Night under the same test, else Away. For example, if Stay is already armed and Night is
	 * checked, the mode is Night. Partition 0's armState must not be null here.
	 */
	public void btnContinue_Click(View v)
	{
		String session;

	
		// Pick the arm mode from the first partition's checkboxes
		if (stayChecks[0].isChecked() && !AppGlobals.partitions[0].armState.equals(AppGlobals.armStay))
			armMode = AppGlobals.armStay;
		else if (nightChecks[0].isChecked() && !AppGlobals.partitions[0].armState.equals(AppGlobals.armNight))   
			armMode = AppGlobals.armNight;
		else
			armMode = AppGlobals.armAway;

		// The timestamp serves as the command code that ArmTask later passes when parsing the
		// reply.
		session = keyfobApi.currentTimestamp();
		deviceKey = AppGlobals.deviceKey;

		// Create arm request and send it to the panel
		if((keyfobApi.forceArm(armMode, session, deviceKey)).compareTo(AppGlobals.requestSuccess) == 0)
		{
			// The task must exist before the status timer starts, because the timeout branch
			// cancels its pollTimer.
			final ArmTask armTask = new ArmTask(session,armMode);
			armTask.execute();

			final Timer timer = new Timer();

			TimerTask timerTask = new TimerTask()
			{
				@Override
				public void run()
				{
					// armStatus is set by ArmTask.handleResult, with 1 for success and 2 for
					// failure, and it is put back to 0 after either, so the next request starts
					// clean.
					if (AppGlobals.armStatus == 1)
					{
						timer.cancel();

						AppGlobals.partitions[0].armState = armMode; 

						Intent intent = new Intent(KeyfobMultipartitionArm.this, KeyfobHomeMixed.class);
						intent.putExtra("ComingFrom","MIXED");
						startActivity(intent);
						AppGlobals.armStatus = 0;
					}
					else if (AppGlobals.armStatus == 2)
					{
						AppGlobals.armStatus = 0;
						timer.cancel();
						finish();
					}
					else
					{
						timeoutTicks++;

						// With ticks every 300 ms, a timeoutLimit of 20 waits about 6 seconds
						// before giving up.
						if (timeoutTicks == AppGlobals.timeoutLimit)
						{
							timeoutTicks = 0;

							timer.cancel();
							armTask.pollTimer.cancel();
							AppGlobals.errorCode = 3;
							handler.sendEmptyMessage(0);
							finish();
						}
					}
				}
			};
			// The first check runs after 300 ms and then every 300 ms on the Timer's own thread.
			timer.scheduleAtFixedRate(timerTask, 300,300);
		}
		else
		{
			// Clears the session, relaunches the splash screen with EXIT set and the back stack
			// cleared, then ends the process.
			sessionState.reset();
			Intent intent = new Intent(this, SplashScreen_Keyfob.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("EXIT", true);
			startActivity(intent); 
			System.exit(0);
		}
	}

	/**
	 * Shows a progress dialog and polls for the panel's response to the arm request.
	 */
	private class ArmTask extends AsyncTask<String, Void, String>
	{
		/**
		 * Timestamp from btnContinue_Click, used to match the panel reply to this request.
		 */
		private String commandCode;
		private String mode = "";
		private String result;
		/**
		 * Runs the 300 ms poll; it is cancelled by handleResult once a reply arrives or by the
		 * activity's timeout.
		 */
		Timer pollTimer = new Timer();

		public ArmTask(String code, String m)
		{
			commandCode = code;
			mode = m;
			progressDialog = new ProgressDialog(KeyfobMultipartitionArm.this);
		}

		@Override
		public void onPreExecute()
		{
			// Shows the disarming text for DISARM or MIXED_DISARM and the arming text for any
			// other mode.
			if (mode.equals("DISARM")||(mode.equals("MIXED_DISARM")))
				progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_disarming));
			else
				progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_arming));

			progressDialog.setIndeterminate(true);
			Resources res = getResources();
			Drawable drawable = res.getDrawable(R.drawable.rotate);
			progressDialog.setIndeterminateDrawable(drawable);
			// The user cannot dismiss the dialog; only the poll, onPause or onDestroy close it.
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}

		@Override
		public String doInBackground(String... params)
		{
			try
			{
				// doInBackground only schedules this task and returns at once; the actual wait
				// runs on pollTimer's thread.
				TimerTask timerTask = new TimerTask()
				{
					@Override
					public void run()
					{
						// A reply longer than two characters counts as arrived; anything shorter
						// keeps the poll going.
						if(AppGlobals.panelResponse.length() > 2)
						{
							// Close the progress dialog
							if (progressDialog.isShowing())
								progressDialog.dismiss();

							handleResult(AppGlobals.panelResponse);
						}
					}
				};

				pollTimer.scheduleAtFixedRate(timerTask, 300,300);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * Ignores null, which is what onPostExecute passes because doInBackground returns null, so
		 * only the poll's call does any work.
		 */
		public void handleResult(String resultString)
		{
			if (resultString != null)
			{
				pollTimer.cancel();

				// Parses the shared reply with this request's command code, then clears it so the
				// next poll does not parse it again.
				result = keyfobApi.parseResponseStatus(AppGlobals.panelResponse, commandCode, AppGlobals.responseKey);
				
				AppGlobals.panelResponse = "";
				try 
				{
					// On success armStatus becomes 1 and no toast is sent. An empty result becomes
					// error 2, other codes are stored as numbers, and a non-numeric code lands in
					// the catch with error 3.
					if (result.compareTo(AppGlobals.responseSuccess) == 0)
					{
						AppGlobals.armStatus = 1;
						AppGlobals.errorCode = Integer.parseInt(result);
					}
					else
					{
						AppGlobals.armStatus = 2;
						
						if (result.equals(""))
						{
							AppGlobals.errorCode = 2;
							
							handler.sendEmptyMessage(0);
						}
						else
						{
							AppGlobals.errorCode = Integer.parseInt(result);
							
							handler.sendEmptyMessage(0);
						}
					}
				}
				catch (Exception e) 
				{
					e.printStackTrace();
					AppGlobals.errorCode = 3;
					handler.sendEmptyMessage(0);
				}
			}
		}

		@Override
		public void onPostExecute(String aresult)
		{
			handleResult(aresult);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Closes the progress dialog
		if (progressDialog != null)
		{
			if (progressDialog.isShowing())
				progressDialog.dismiss();
		}
	}

	/**
	 * Left empty so the back key does nothing; Cancel is the way out.
	 */
	@Override
	public void onBackPressed() 
	{
	}
	@Override
	public void onPause()
	{
		super.onPause();

		// Also closes the dialog when the screen loses focus, such as when the success path starts
		// the home screen.
		if (progressDialog != null)
		{
			if (progressDialog.isShowing())
				progressDialog.dismiss();
		}
	}
}
