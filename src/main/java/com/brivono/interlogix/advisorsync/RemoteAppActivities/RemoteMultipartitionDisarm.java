/*
 * Shows the panel's partitions as checkbox rows so the user can pick which ones to arm in stay,
 * night or away mode, or to disarm. onCreate reads the "ComingFrom" extra to choose armMode and
 * the titles, then builds one row per entry of AppGlobals.partitions, with a logo and lock state
 * set from each partition's current armStatus, plus a "Select All" row. btnContinue_Click joins
 * the chosen partition numbers, sends the request through PanelXmlClient, then starts ArmTask and
 * a 300 ms timer. ArmTask polls AppGlobals.pendingResponse and turns the parsed answer into
 * AppGlobals.armFlag. The activity's timer reads armFlag to move to the home or protest screen, or
 * gives up after maxPollCount ticks.
 */
package com.brivono.interlogix.advisorsync.RemoteAppActivities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.Classes.ErrorMessages;
import com.brivono.interlogix.advisorsync.Classes.Helper;
import com.brivono.interlogix.advisorsync.Globals.AdvisorApp;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.KeyfobActivities.SplashScreen_Keyfob;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.sitedb.AdvisorDatabase;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RemoteMultipartitionDisarm extends ExitMenuActivity
{
	private CheckBox selectAllCheck;
	private TableLayout partitionTable;
	private TableRow partitionRow;
	private LayoutInflater inflater;
	private TextView partitionNumView, armTitleView, armModeView;
	/**
	 * Each array has one slot more than there are partitions: index partitionCount holds the
	 * "Select All" row built after the loop.
	 */
	private CheckBox[] partitionChecks = new CheckBox[AppGlobals.partitionCount+1];
	private ImageView[] partitionLogos = new ImageView[AppGlobals.partitionCount+1];
	private View[] partitionRows = new View[AppGlobals.partitionCount+1];
	/**
	 * partitionIndex is a field, not a loop local: after the loop it equals partitionCount, and
	 * the Select All listeners compare tags against it. nextRowId gives each TableRow a distinct
	 * id, starting at 400.
	 */
	private int partitionIndex, retryCount, nextRowId=400;
	int clickedIndex;
	private PanelXmlClient service = PanelXmlClient.getInstance();
	/**
	 * armMode keeps the disarm default unless onCreate picks a stay, night or away mode.
	 * armedPartitions is the partition list read from the database and is only tested with
	 * contains().
	 */
	private String selectedPartitions="", statusMessage="", comingFrom="", armMode=AppGlobals.disarm, armedPartitions;
	private List<String> partition = new ArrayList<String>();
	private Helper sessionCloser = new Helper();
	private Handler handler;
	
	public ProgressDialog progressDialog;
	String partitionCode = "";
	
	@SuppressWarnings("deprecation")
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multipartition_disarm);
		overridePendingTransition(0, 0);
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.settings_back);
		rl.setBackgroundResource(AppGlobals.backgroundResource);
		
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras with a "ComingFrom" string, otherwise getExtras()
		// or the equals calls below throw NullPointerException.
		comingFrom = extras.getString("ComingFrom");
		
		armTitleView=(TextView)findViewById(R.id.tvArmSystem);
		armModeView=(TextView)findViewById(R.id.armScreen_mp_txtView_armStay);
		
		DebugLog.logInfo("RemoteMultipartitionDisarm","RemoteMultiPartitionDisarm"+comingFrom);
		// Each mixed-mode value sets the title, the mode label and armMode. Any value not matched
		// falls through to the same disarm setup as mixedDisarm.
		if(comingFrom.equals(AppGlobals.mixedStay)){
			armTitleView.setText(AppGlobals.appContext.getString(R.string.arm_system));
			armModeView.setText(AppGlobals.appContext.getString(R.string.arm_stay));
			armMode=AppGlobals.armStay;
		}else if(comingFrom.equals(AppGlobals.mixedNight)){
			armTitleView.setText(AppGlobals.appContext.getString(R.string.arm_system));
			armModeView.setText(AppGlobals.appContext.getString(R.string.arm_night));
			armMode=AppGlobals.armNight;
		}else if(comingFrom.equals(AppGlobals.mixedAway)){
			armTitleView.setText(AppGlobals.appContext.getString(R.string.arm_system));
			armModeView.setText(AppGlobals.appContext.getString(R.string.arm_away));
			armMode=AppGlobals.armAway;
		}else if(comingFrom.equals(AppGlobals.mixedDisarm)){
			armTitleView.setText(AppGlobals.appContext.getString(R.string.disarm_system));
			armModeView.setText("DISARM");
			armMode=AppGlobals.disarm;
		}else{
			
			armTitleView.setText(AppGlobals.appContext.getString(R.string.disarm_system));
			armModeView.setText("DISARM");
			armMode=AppGlobals.disarm;
		}
		
		
		partitionTable = (TableLayout) findViewById(R.id.partitons_disarm_tbl_data);
		
		AdvisorDatabase db=AdvisorDatabase.getInstance(AdvisorApp.getAppContext());
		// contains() on this string matches substrings, so a test for "1" also succeeds when the
		// string holds "12".
		armedPartitions=db.getSensorsTable().getPartitionsForPanel(AppGlobals.panelSettings.getPanelId());
		
		for (partitionIndex = 0; partitionIndex < AppGlobals.partitionCount; partitionIndex++) {		
			partitionRow=new TableRow(this);
			
			inflater=(LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Rows are inflated without a parent and wrapped in a new TableRow further down, so
			// each row gets its own view tree.
			partitionRows[partitionIndex]= inflater.inflate(R.layout.multipartition_disarm_row, null);
			
			partitionNumView = (TextView) partitionRows[partitionIndex].findViewById(R.id.armScreen_mp_txtView_partitionNum);
			partitionNumView.setText(AppGlobals.appContext.getString(R.string.partition) + AppGlobals.partitions[partitionIndex].number);
 			DebugLog.logInfo("RemoteMultipartitionDisarm","Partition_value  "+ armedPartitions + comingFrom+partitionIndex);
			partitionChecks[partitionIndex] = (CheckBox) partitionRows[partitionIndex].findViewById(R.id.armScreen_mp_chkBox_disarm);
			// The tag stores the array index so a shared listener can tell which checkbox fired.
			partitionChecks[partitionIndex].setTag(Integer.valueOf(partitionIndex));
			partitionLogos[partitionIndex] = (ImageView)partitionRows[partitionIndex].findViewById(R.id.armScreen_mp_imgView_logo);
		// A partition with a null armStatus keeps the layout's default logo and an unlocked
		// checkbox. btnContinue_Click skips it anyway.
		if(AppGlobals.partitions[partitionIndex].armStatus != null){
		
			if(AppGlobals.partitions[partitionIndex].armStatus.equals(AppGlobals.armStay)){
				partitionLogos[partitionIndex].setImageResource(R.drawable.for_arm_stay);
				 {
					 DebugLog.logInfo("RemoteMultipartitionDisarm","Partition_value  "+ armedPartitions + comingFrom+partitionIndex +" Globals.partitionStatus[count].armStatus "+ AppGlobals.partitions[partitionIndex].armStatus);
				// In stay mode, a partition already in stay is hidden entirely: its row, checkbox,
				// logo and label are all set to GONE, so it can't be chosen again.
				if(AppGlobals.partitions[partitionIndex].armStatus.equals(AppGlobals.armStay) && comingFrom.equals(AppGlobals.mixedStay)) {
					
						if (partitionIndex==0){
							partitionRows[partitionIndex].setVisibility(View.GONE);
							partitionChecks[partitionIndex].setVisibility(View.GONE);
							partitionLogos[partitionIndex].setVisibility(View.GONE);
							partitionNumView.setVisibility(View.GONE);
						} else{
							partitionRows[partitionIndex].setVisibility(View.GONE);
							partitionLogos[partitionIndex].setVisibility(View.GONE);
							partitionChecks[partitionIndex].setVisibility(View.GONE);
							partitionNumView.setVisibility(View.GONE);
						}	
					
			}else if (comingFrom.equals(AppGlobals.mixedStay)){
				DebugLog.logInfo("RemoteMultipartitionDisarm","Partition_value Globals.MIXED_STAY "+ armedPartitions + comingFrom+partitionIndex);
				if(armedPartitions.contains(Integer.toString(partitionIndex)))
				{
					partitionChecks[partitionIndex].setButtonDrawable(R.drawable.for_checkbox_disabled);
					partitionChecks[partitionIndex].setChecked(true);
					partitionChecks[partitionIndex].setEnabled(false);
				}
			}
				}
			}else {
				// In away mode an away partition is shown checked but disabled with the greyed
				// drawable. It stays visible, but btnContinue_Click skips it because its status
				// equals the target mode.
				if(AppGlobals.partitions[partitionIndex].armStatus.equals(AppGlobals.armAway)){
					partitionLogos[partitionIndex].setImageResource(R.drawable.for_arm_away);
						if(comingFrom.equals(AppGlobals.mixedAway))
						{
							partitionChecks[partitionIndex].setButtonDrawable(R.drawable.for_checkbox_disabled);
							partitionChecks[partitionIndex].setChecked(true);
							partitionChecks[partitionIndex].setEnabled(false);
						}
					}
				else if(AppGlobals.partitions[partitionIndex].armStatus.equals(AppGlobals.armNight)){
					// Night status is handled the same way as away: the box is locked and checked
					// only when the screen was opened for night mode.
					partitionLogos[partitionIndex].setImageResource(R.drawable.for_arm_night);
						if(comingFrom.equals(AppGlobals.mixedNight))
						{
							partitionChecks[partitionIndex].setButtonDrawable(R.drawable.for_checkbox_disabled);
							partitionChecks[partitionIndex].setChecked(true);
							partitionChecks[partitionIndex].setEnabled(false);
						}
					}
				else {
						// Any status other than stay, away or night is shown with the disarm logo.
						partitionLogos[partitionIndex].setImageResource(R.drawable.for_disarm);
						int partitionNumber=partitionIndex+1;
						DebugLog.logInfo("RemoteMultipartitionDisarm","Partitionvalue in if " +armedPartitions + " comming from "+comingFrom );
						// Here the 1-based number is tested: for index 0, partitionNumber is 1.
						if(armedPartitions.contains(Integer.toString(partitionNumber)) && comingFrom.equals(AppGlobals.mixedStay)){
							DebugLog.logInfo("RemoteMultipartitionDisarm","Partitionvalue in if"+ armedPartitions +" comming from "+ partitionIndex+ " temp  "+partitionNumber);
							DebugLog.logInfo("RemoteMultipartitionDisarm","Partitionvalue in if Partition_value "+ armedPartitions + " result ");
						}else if (comingFrom.equals(AppGlobals.mixedStay)){
								DebugLog.logInfo("RemoteMultipartitionDisarm","Partitionvalue in if before else"+ armedPartitions +" comming from "+ partitionIndex+ " temp  "+partitionNumber);
								if (partitionIndex==0){
									partitionRows[partitionIndex].setVisibility(View.GONE);
									partitionChecks[partitionIndex].setVisibility(View.GONE);
									partitionLogos[partitionIndex].setVisibility(View.GONE);
									partitionNumView.setVisibility(View.GONE);
								} else{
									partitionRows[partitionIndex].setVisibility(View.GONE);
									partitionLogos[partitionIndex].setVisibility(View.GONE);
									partitionChecks[partitionIndex].setVisibility(View.GONE);
									partitionNumView.setVisibility(View.GONE);
								}							
							}
						// When disarming, already-disarmed partitions are shown checked and
						// locked.
						if(comingFrom.equals(AppGlobals.mixedDisarm))
						{
							partitionChecks[partitionIndex].setButtonDrawable(R.drawable.for_checkbox_disabled);
							partitionChecks[partitionIndex].setChecked(true);
							partitionChecks[partitionIndex].setEnabled(false);						
						}
					}
				}
		}
			
		partitionChecks[partitionIndex].setOnCheckedChangeListener(new OnCheckedChangeListener() {
				  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					  
				  }
			  	});
			
			// Row ids follow the loop order. With three partitions the rows get 400, 401 and 402,
			// and the Select All row gets 403.
			partitionRow.setId(nextRowId);
			partitionRow.addView(partitionRows[partitionIndex]);
			partitionTable.addView(partitionRow);
			nextRowId++;
		}
		
		// In stay mode the Select All row is added only when armedPartitions contains "8". In
		// every other mode it is always added. Without it, slot partitionCount stays null.
		if(armedPartitions.contains("8") && comingFrom.equals(AppGlobals.mixedStay)){
			partitionRow=new TableRow(this);
			
			inflater=(LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			partitionRows[partitionIndex]= inflater.inflate(R.layout.multipartition_disarm_row, null);
			
			partitionNumView = (TextView) partitionRows[partitionIndex].findViewById(R.id.armScreen_mp_txtView_partitionNum);
			partitionNumView.setText("Select All");
		
			partitionChecks[partitionIndex] = (CheckBox) partitionRows[partitionIndex].findViewById(R.id.armScreen_mp_chkBox_disarm);
			partitionChecks[partitionIndex].setTag(Integer.valueOf(partitionIndex));
			partitionChecks[partitionIndex].setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				clickedIndex = (Integer)buttonView.getTag();        	
				// Only the Select All checkbox carries the tag partitionCount, so this branch runs
				// just for that box. setChecked applies to every partition box, hidden and
				// disabled ones included.
				if(clickedIndex==partitionIndex){
					if(partitionChecks[clickedIndex].isChecked())
					{ for (int i=0;i<AppGlobals.partitionCount;i++)
					{
						partitionChecks[i].setChecked(true);
					} } else{ for (int i=0;i<AppGlobals.partitionCount;i++){ partitionChecks[i].setChecked(false); } }}
			}
			  });
			
			partitionRow.setId(nextRowId);
			partitionRow.addView(partitionRows[partitionIndex]);
			partitionTable.addView(partitionRow);
			nextRowId++;
			
		}else if(!comingFrom.equals(AppGlobals.mixedStay)){
			
			partitionRow=new TableRow(this);
			
			inflater=(LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			partitionRows[partitionIndex]= inflater.inflate(R.layout.multipartition_disarm_row, null);
			
			partitionNumView = (TextView) partitionRows[partitionIndex].findViewById(R.id.armScreen_mp_txtView_partitionNum);
			partitionNumView.setText("Select All");
		
			partitionChecks[partitionIndex] = (CheckBox) partitionRows[partitionIndex].findViewById(R.id.armScreen_mp_chkBox_disarm);				
			partitionChecks[partitionIndex].setTag(Integer.valueOf(partitionIndex));
			partitionChecks[partitionIndex].setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				clickedIndex = (Integer)buttonView.getTag();
				
				// Same behaviour as the stay-mode Select All listener above: checking ticks every
				// partition box and unchecking clears them all.
				if(clickedIndex==partitionIndex){
					if(partitionChecks[clickedIndex].isChecked())
					{ for (int i=0;i<AppGlobals.partitionCount;i++)
					{
						partitionChecks[i].setChecked(true);
					} } else{ for (int i=0;i<AppGlobals.partitionCount;i++){ partitionChecks[i].setChecked(false); } }}
			}
			  });
			
			partitionRow.setId(nextRowId);
			partitionRow.addView(partitionRows[partitionIndex]);
			partitionTable.addView(partitionRow);
			nextRowId++;
			
			}
		
		DebugLog.logInfo("Coming From", "Coming From remote"+comingFrom);
		
		// Drops the first six characters of comingFrom to get the mode code compared against each
		// armStatus. A comingFrom shorter than six characters makes substring throw here.
		partitionCode=comingFrom.substring(6);
		// This is a separate Select All checkbox taken from the layout. Unchecking it leaves boxes
		// whose armStatus equals partitionCode checked. A null armStatus throws inside the try,
		// which leaves that box as it is and lets the loop go on.
		selectAllCheck=(CheckBox)findViewById(R.id.chk_selectAll);
		selectAllCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
			if(selectAllCheck.isChecked())
			{
			for (int i=0; i<AppGlobals.partitionCount; i++)				
			{
			partitionChecks[i].setChecked(true);
			}
			}
			else{ 
				for (int i=0; i<AppGlobals.partitionCount; i++)				
				{
					try{
						if(!AppGlobals.partitions[i].armStatus.equals(partitionCode)){
								partitionChecks[i].setChecked(false);
						}
					}catch(Exception e){
						e.printStackTrace();
					}					
			    }
			  }
			}
			});
		
		// Created on the main thread, so handleMessage runs there. ArmTask sends message 0 on
		// success. When armResult is not -1, statusMessage is refreshed from ErrorMessages for
		// that code.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (AppGlobals.armResult != -1)
				{
					statusMessage=ErrorMessages.getInstance().getErrorMessage(AppGlobals.armResult);	
			
						if(AppGlobals.armResult==0)
						{
							if( !comingFrom.equals(AppGlobals.disarm) && !comingFrom.equals(AppGlobals.mixedDisarm)  && AppGlobals.armFlag == 1 )
							{
							}
						}
						else
						{
							if(!comingFrom.equals(AppGlobals.disarm) && comingFrom.equals(AppGlobals.mixedDisarm) )
							{
							}
						}
				}
			}
		};
		
		// The arm timer calls runOnUiThread through this global to show its toast.
		AppGlobals.currentActivity = this;
	}

	/**
	 * Back is swallowed. The screen is left only through Cancel, a result from the panel, or the
	 * exit path.
	 */
	@Override public void onBackPressed(){}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The dialog is dismissed before the window goes away, so it is not leaked. Finishing the
		// activity after a result also passes through onPause.
		if(progressDialog!=null && progressDialog.isShowing())
			progressDialog.dismiss();
	}
	@Override
	public void onPause()
	{
		super.onPause();
		if(progressDialog!=null && progressDialog.isShowing())
			progressDialog.dismiss();
	}
	
	public void btnCancel_Click(View v)
	{
		finish();
		Intent intent = new Intent(RemoteMultipartitionDisarm.this,RemoteHomeMixed.class);
		// Goes back to the mixed home screen with the same homeComingFrom value used on every
		// return path.
		intent.putExtra("ComingFrom", AppGlobals.homeComingFrom);
		startActivity(intent);
	}
	
	public void btnContinue_Click(View v)
	{
		// One timestamp goes both into the request and into ArmTask, which receives it as its
		// partitionCode and passes it to parseArmResponse.
		String currentTimestamp = service.currentTimestamp();
		
		String currentMode=comingFrom.substring(6);    

		int counter=0;
		selectedPartitions="";
		for(int i=0;i<AppGlobals.partitionCount;i++)
		{
			// A partition is sent only when its status is non-null, its box is visible and
			// checked, and it is not already in currentMode. For example, if partitions numbered 1
			// and 3 qualify, selectedPartitions becomes "1,3,".
			if((AppGlobals.partitions[i].armStatus!=null) && (partitionChecks[i].getVisibility()==View.VISIBLE)&& partitionChecks[i].isChecked() && (!AppGlobals.partitions[i].armStatus.equals(currentMode)) ){
					counter=counter+1;
					selectedPartitions=selectedPartitions +AppGlobals.partitions[i].number +",";
			}
		}
		if(counter == 0)
		{
			Toast toast=Toast.makeText(this, AppGlobals.appContext.getString(R.string.toast_select_partition), Toast.LENGTH_SHORT);			
			toast.show();
		}else
		{
			// counter is at least 1 here, so at least one trailing comma exists. Removing it turns
			// "1,3," into "1,3".
			selectedPartitions=selectedPartitions.substring(0, selectedPartitions.length() - 1);
			AppGlobals.lastArmedPartitions = selectedPartitions;
			DebugLog.logInfo("RemoteMultipartitionDisarm","nmp.armsession.arm:"+selectedPartitions);
			
			// compareTo returns 0 only when the reply equals armSuccessCode. Any other reply
			// resets the session, sends the splash screen an EXIT request with CLEAR_TOP, and ends
			// the process with System.exit(0).
			if(service.requestArmState(armMode, currentTimestamp, selectedPartitions, AppGlobals.armRequestMode).compareTo(AppGlobals.armSuccessCode) == 0)
			{
				new ArmTask(currentTimestamp, armMode).execute();
				// The Timer runs on its own background thread, first after 300 ms and then every
				// 300 ms. The toast therefore goes through runOnUiThread, while finish and
				// startActivity are called directly from that thread.
				final Timer timer = new Timer();
				TimerTask task = new TimerTask() {
					@Override
					public void run() {				
						DebugLog.logInfo("Globals.IS_ARMED", "Globals.IS_ARMED"+ AppGlobals.armFlag);	    
						// armFlag 1 comes from handleResult on an OK response. Each outcome resets
						// the flag to 0 before leaving, so a later request does not see a stale
						// value.
						if(AppGlobals.armFlag == 1){// armed
							AppGlobals.armFlag=0;
							timer.cancel();									
							finish();
							Intent intent = new Intent(RemoteMultipartitionDisarm.this,RemoteHomeMixed.class);
							intent.putExtra("ComingFrom", AppGlobals.homeComingFrom);
							startActivity(intent);				
						}				
						else if(AppGlobals.armFlag == 10)// protest
						{
							AppGlobals.armFlag=0;
							timer.cancel();				
							finish();
							Intent intent = new Intent(RemoteMultipartitionDisarm.this,RemoteProtest.class);
							intent.putExtra("ComingFrom", comingFrom);
							intent.putExtra("protestStatus", AppGlobals.protestStatus);					
							startActivity(intent);					
						}
						else if(AppGlobals.armFlag == 2)// unable to arm
						{
							AppGlobals.currentActivity.runOnUiThread(new Runnable() { 
		                        public void run() { 
		                        	Toast.makeText(AdvisorApp.getAppContext(), R.string.unable_to_arm, Toast.LENGTH_LONG).show();
		                        } 
							});					
							AppGlobals.armFlag=0;
							timer.cancel();					
							finish();
							Intent intent = new Intent(RemoteMultipartitionDisarm.this,RemoteHomeMixed.class);
							intent.putExtra("ComingFrom", AppGlobals.homeComingFrom);
							startActivity(intent);					
						}
						else
						{
							// retryCount is a field and is reset only when it reaches
							// maxPollCount. The wait lasts maxPollCount × 300 ms, for example 100
							// ticks make 30 s, and then armResult is set to 3.
							retryCount++;	
							if(retryCount==AppGlobals.maxPollCount)
							{					
								retryCount = 0;
								timer.cancel();
								AppGlobals.armResult=3;												
								finish();
								Intent intent = new Intent(RemoteMultipartitionDisarm.this,RemoteHomeMixed.class);
								intent.putExtra("ComingFrom", AppGlobals.homeComingFrom);
								startActivity(intent);												
							}
						}
					}
				};
				timer.scheduleAtFixedRate(task, 300L, 300L);
			}
			else
			{
				sessionCloser.reset();
				Intent exit = new Intent(RemoteMultipartitionDisarm.this, SplashScreen_Keyfob.class);
				exit.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				exit.putExtra("EXIT", true);
				startActivity(exit);
				System.exit(0);
			}
		}
	}
	
	/**
	 * onPreExecute shows the dialog on the main thread. doInBackground only schedules pollTimer
	 * and returns null at once, so onPostExecute receives null. The real result arrives when the
	 * timer thread calls handleResult.
	 */
	private class ArmTask extends AsyncTask<String, Void, String>
	{
		/**
		 * lastStatus keeps the raw response so parseEvents can read it after parseArmResponse.
		 */
		private String partitionCode, result, armMode="", lastStatus="";
		
		public ArmTask(String partitionCode, String armMode)
		{
			this.partitionCode = partitionCode;
			this.armMode = armMode;
			// The dialog is stored in the outer field so onPause and onDestroy can dismiss it.
			progressDialog=new ProgressDialog(RemoteMultipartitionDisarm.this);			
		}
		
		Timer pollTimer = new Timer();
		private int pollCount = 0;
		
		public String startPolling(String... urls)
		{
			try
			{
				TimerTask task = new TimerTask()
				{					
					public void run()
					{
						// Any pending response longer than two characters counts as arrived. The
						// timer is stopped first, so the response is handled only once.
						if(AppGlobals.pendingResponse.length() > 2)
						{
							pollTimer.cancel();						
							handleResult(AppGlobals.pendingResponse);
						}
						else
						{
							pollCount++;
							// Here polling stops without changing armFlag. The activity's own
							// timer then runs out its count and returns home.
							if(pollCount == AppGlobals.maxPollCount)
								pollTimer.cancel();
						}
					}
				};
				pollTimer.scheduleAtFixedRate(task, 300L, 300L);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * The response is parsed with the timestamp and session key. pendingResponse is then
		 * cleared so a later poll does not pick it up again. A result that matches none of the
		 * cases leaves armFlag at 0, and the activity's timer times out.
		 */
		public void handleResult(String result)
		{
			if(result != null)
			{
				pollTimer.cancel();
				lastStatus = result;
				this.result = service.parseArmResponse(result, partitionCode, AppGlobals.sessionKey);
				AppGlobals.pendingResponse = "";
				try
				{
					if(this.result.compareTo(AppGlobals.okResponse) == 0)
					{
						AppGlobals.armFlag = 1;
						AppGlobals.armResult=0;
						// Success sets armFlag, which the activity's timer picks up, and also
						// notifies the main-thread handler.
						handler.sendEmptyMessage(0);				
					}
					else if(this.result.compareTo(AppGlobals.alternateResponseA) == 0 || this.result.compareTo(AppGlobals.alternateResponseB) == 0  || this.result.compareTo(AppGlobals.alternateResponseC) == 0)
					{
						// armFlag is set to 10 before parseInt runs. If parseInt throws, the catch
						// sets armResult to 2 while armFlag stays 10, and the protest screen still
						// opens.
						service.parseEvents(lastStatus, partitionCode, AppGlobals.sessionKey);
						AppGlobals.protestStatus=this.result;	
						AppGlobals.armFlag = 10;
						AppGlobals.armResult=Integer.parseInt(this.result);
					}
					else if(this.result.equalsIgnoreCase("8"))
					{
						DebugLog.logInfo("Login","Login_status"+this.result);
						AppGlobals.armFlag=2;	
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					AppGlobals.armResult=2;
				}
			}
		}
		
		@Override
		public void onPostExecute(String result)
		{
			// doInBackground always returns null, so this call leaves handleResult with nothing to
			// do.
			handleResult(result);
		}
		
		@Override
		public void onCancelled()
		{
			
		}
		
		@Override
		public void onPreExecute()
		{
			// execute() runs this before btnContinue_Click creates its timer, so the timer never
			// sees a flag left over from an earlier request.
			AppGlobals.armFlag=0;
			
				if (comingFrom.equals(AppGlobals.mixedDisarm)){
					progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_disarming));
				}
				else
				{
					progressDialog.setMessage(AppGlobals.appContext.getString(R.string.dialog_arming));
				}
			
			progressDialog.setIndeterminate(true);
			progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.rotate));
			// The dialog can't be dismissed by the user. It stays until the activity pauses or is
			// destroyed, which happens when a result makes the screen finish.
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
		
		@Override public String doInBackground(String... params)
		{
			return startPolling(params);
		}
	}   
}
