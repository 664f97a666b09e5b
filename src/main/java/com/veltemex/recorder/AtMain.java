/*
 * Records microphone audio into a folder and lets the user play, rename, delete, share and inspect
 * the recordings listed beneath the record button. recordButton switches between turnOnRecord,
 * which configures and prepares a MediaRecorder and launches TimeCounterTask, and turnOffRecord,
 * which stops or discards the take. The task's progress updates run a three-second countdown, then
 * call start() once and show the elapsed recording time; a take of five hours is stopped by the
 * task itself. Quality index and channel count are static, read from shared preferences in
 * onCreate and written back in onPause. showListFile rebuilds the adapter after every save,
 * rename, delete or automatic stop.
 */
package com.veltemex.recorder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class AtMain extends Activity {

	/**
	 * Name of the latest take, "<millis>.amr" or "<millis>.mp3", set in turnOnRecord and offered
	 * as the default in the save dialog.
	 */
	private static String DEFAULT_NAME = "";
	/**
	 * Replaced in onCreate by the app's external files folder when this path does not exist.
	 */
	private static String DEFAULT_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Records";
	/**
	 * Channel count passed to setAudioChannels, used only in the AAC branch of turnOnRecord.
	 */
	private static int channel = 1;
	private static int qIdx = 0;
	/**
	 * The four quality indices: DEFAULT_Q picks AMR-WB at 16 kHz, while the other three pick AAC
	 * at 44.1 kHz with 24000, 48000 or 96000 bit/s.
	 */
	private static final int DEFAULT_Q = 0;
	private static final int NORMAL_Q = 1;
	private static final int HIGH_Q = 2;
	private static final int SUPERHIGH_Q = 3;
	private static final String RECORD_PREF = "record_pref";
	private static final String CHANNEL_KEY = "channel_key";
	private static final String QUALITY_KEY = "quality_key";
	private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

	private boolean isRecordOn = false;
	private String outputFile = null;
	private MediaRecorder recorder;
	private TextView timer;
	private ImageButton recordBtn;
	private ListView listView;
	private AdFilelist listAdapter;
	/**
	 * Handle to the running counter task, kept so turnOffRecord and onDestroy can cancel it.
	 */
	private AsyncTask<TimeCounter, Long, Void>mTask;
	/**
	 * Start time of the current take; turnOffRecord compares its elapsed time with the 3000 ms
	 * countdown.
	 */
	private TimeCounter tc;
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_atbar_new4);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Both settings persist across launches; the channel count defaults to 1 and the quality
		// to DEFAULT_Q.
		channel = getSharedPreferences(RECORD_PREF, Context.MODE_PRIVATE).getInt(CHANNEL_KEY, NORMAL_Q);
		qIdx = getSharedPreferences(RECORD_PREF, Context.MODE_PRIVATE).getInt(QUALITY_KEY, DEFAULT_Q);
		
		File f = new File(DEFAULT_FOLDER);
		if (!f.exists() && !f.isDirectory()) {
			// Only the parent of this File, the app's external files directory, is used; no file
			// is created under this name.
			File ws = new File(getExternalFilesDir(null), "rrrcccoood.txt");
			DEFAULT_FOLDER = ws.getParent();
		}
		
		timer = findViewById(R.id.timer);
		recordBtn = findViewById(R.id.btn_record);

		listView = findViewById(R.id.record_list);
		showListFile(DEFAULT_FOLDER);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

				// The position indexes the adapter's own file array, so the path matches the row
				// that was tapped.
				String filePath = listAdapter.getABSPath(position);
				File f = new File(filePath);
				Uri target = Uri.fromFile(f);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.setDataAndType(target, "audio/*");
				i.putExtra("oneshot", 0);
				i.putExtra("configchange", 0);

				startActivity(i);
			}
		});

		// Long-pressing a row opens menu_context, handled in onContextItemSelected.
		registerForContextMenu(listView);
		
		// create ad banner
		initAd();
		

	}

	public void showListFile(String path) {
		
		// A new adapter takes a fresh listing of the folder; this is the only way the list picks
		// up changes.
		listAdapter = new AdFilelist(this, path);
		listView.setAdapter(listAdapter);
	
	}
	
	private void initAd() {
		
		adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(AD_UNIT_ID);
		
		LinearLayout ll_ad = findViewById(R.id.ad_linearlayout);
		ll_ad.addView(adView);
		
		// The emulator and the ad unit string are registered as test devices before the banner
		// loads.
		AdRequest adRequest = new AdRequest.Builder()
			.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
			.addTestDevice(AD_UNIT_ID)
			.build();
			
		adView.loadAd(adRequest);
		
	}
	@Override
	protected void onResume() {
		if (adView != null)
			adView.resume();
		
		super.onResume();

	};
	
	@Override
	protected void onPause() {
		
		// Saves the quality the user may have changed in showQualitySelector, so onCreate restores
		// it next time.
		getSharedPreferences(RECORD_PREF, Context.MODE_PRIVATE).edit().putInt(CHANNEL_KEY, channel).apply();
		getSharedPreferences(RECORD_PREF, Context.MODE_PRIVATE).edit().putInt(QUALITY_KEY, qIdx).apply();
		
		super.onPause();
		
		if (adView != null)
			adView.pause();

	};
	
	@Override
	protected void onStop() {
		
		
		super.onStop();
	}

	@Override
	protected void onDestroy() {

		// Frees the banner's resources before the activity goes.
		if (adView != null)
			adView.destroy();
		// Ends the countdown and timer task, whose next update would start the released recorder.
		if (mTask != null)
			mTask.cancel(true);
		if (recorder != null) {
			// Releases a recorder still held when the activity ends mid-take.
			recorder.release();
			recorder = null;
		}

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_at_bar, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean b;
		
		// Menu ids not handled here fall through to the Activity default.
		switch(item.getItemId()) {
		
		case R.id.audio_quality:
				
			showQualitySelector();
			b = true;
			break;
		case R.id.check_storage:
			startActivity(new Intent(Settings.ACTION_MEMORY_CARD_SETTINGS));
			b = true;
			break;
		default:
			b = super.onOptionsItemSelected(item);
			break;
		}
		
		return b;
	}

	public void recordButton(View v) {

		if (isRecordOn) {
			turnOffRecord();
		} else {
			turnOnRecord();
		}

	}
	
	private void turnOnRecord() {
		
		// Set before preparing so the next tap goes to turnOffRecord; the catch blocks below set
		// it back when prepare fails.
		isRecordOn = true;
		recordBtn.setImageResource(R.drawable.ic_action_stop);

		recorder = new MediaRecorder();
		
		// MediaRecorder needs the audio source set before the output format, and the format before
		// the encoder, as done in both branches.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		
		if (qIdx == DEFAULT_Q) {
			
			// The millisecond timestamp gives each take its own name, for example
			// 1700000000000.amr.
			DEFAULT_NAME = System.currentTimeMillis() + ".amr";
			
			outputFile = DEFAULT_FOLDER + "/" + DEFAULT_NAME;
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
			recorder.setAudioEncodingBitRate(16000);
			recorder.setAudioSamplingRate(16000);

		} else {
			
			DEFAULT_NAME = System.currentTimeMillis() + ".mp3";
			
			outputFile = DEFAULT_FOLDER + "/" + DEFAULT_NAME;
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioChannels(channel);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			// Higher indices raise only the bit rate; the sampling rate stays at 44100 Hz for all
			// three AAC levels.
			if (qIdx == NORMAL_Q) {
				recorder.setAudioEncodingBitRate(24000);
				recorder.setAudioSamplingRate(44100);
			} else if (qIdx == HIGH_Q) {
				recorder.setAudioEncodingBitRate(48000);
				recorder.setAudioSamplingRate(44100);
			} else if (qIdx == SUPERHIGH_Q) {
				recorder.setAudioEncodingBitRate(96000);
				recorder.setAudioSamplingRate(44100);
			}
			
		}

		// A leftover file at the same path is removed before the recorder writes there.
		File f = new File(outputFile);

		if (f.exists())
			f.delete();

		recorder.setOutputFile(outputFile);

		try {
			// Only prepare happens here; start() is called from onProgressUpdate once the
			// three-second countdown is over.
			recorder.prepare();
			tc = new TimeCounter();
			// The counter is created right after prepare, so the countdown starts from this
			// moment.
			mTask = new TimeCounterTask().execute(tc);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			recorder.release();
			recorder = null;
			isRecordOn = false;
			recordBtn.setImageResource(R.drawable.ic_action_mic);
		} catch (IOException e) {
			e.printStackTrace();
			recorder.release();
			recorder = null;
			isRecordOn = false;
			recordBtn.setImageResource(R.drawable.ic_action_mic);
		}
		
		
	}
	
	private void turnOffRecord() {

		isRecordOn = false;
		// Cancelling first stops the task from calling start() on a recorder this method is about
		// to release.
		mTask.cancel(true);

		timer.setText("0 : 00 : 00");
		recordBtn.setImageResource(R.drawable.ic_action_mic);

		// At or under 3000 ms the countdown has not reached start(), so stop() is skipped, the
		// prepared recorder is released and any file at outputFile is removed.
		if (tc.countTime() <= 3000) {
			recorder.release();
			recorder = null;
			File f = new File(outputFile);
			if (f.exists()) {
				f.delete();
			}
		} else if (tc.countTime() > 3000) {

			// Past the countdown the take is finalised with stop(), and only on success is the
			// save dialog shown.
			try {
				recorder.stop();
				recorder.release();
				recorder = null;
				showSaveOption();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				recorder.release();
				recorder = null;
			} catch (RuntimeException e) {
				e.printStackTrace();
				recorder.release();
				recorder = null;
			}

		}
	}
	
	private void showSaveOption() {

		final Dialog dSave = new Dialog(this);

		dSave.setContentView(R.layout.dialog_save2);
		dSave.setTitle(getResources().getString(R.string.saveas));
		dSave.setCancelable(true);
		final EditText edit = dSave.findViewById(R.id.editText1);
		Button btnCancel = dSave.findViewById(R.id.button_cancel_save);
		Button btnOK = dSave.findViewById(R.id.button_ok_save);

		// The field holds the name of the take just finished, so the dialog opens with it.
		edit.setText(DEFAULT_NAME);
		// Selects only the timestamp part, so typing replaces it and keeps the extension; the name
		// always has a dot, as turnOnRecord sets it.
		edit.setSelection(0, DEFAULT_NAME.indexOf('.'));

		btnOK.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {

				File oldFile = new File(outputFile);

				// The typed text is the whole new file name, extension included, inside
				// DEFAULT_FOLDER.
				String newName = DEFAULT_FOLDER + "/" + edit.getText().toString();

				File newFile = new File(newName);

				// On failure the dialog stays open with an error, so the user can try another
				// name.
				if (!renameUnlessTaken(oldFile, newFile)) {
					edit.setError(getResources().getString(R.string.name_unusable));
					return;
				}
				showListFile(DEFAULT_FOLDER);
				dSave.dismiss();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Cancelling keeps the recording under its timestamp name.
				dSave.dismiss();
			}
		});
		
		dSave.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dSave.show();
	}
	 
	/**
	 * Renames oldFile to newFile unless another file has that name, which is then kept. External
	 * storage ignores case, so a name that differs only in case is the same file.
	 */
	private static boolean renameUnlessTaken(File oldFile, File newFile) {
		// A rename to the same path in another case, such as a.amr to A.amr, is allowed even
		// though the target exists; otherwise a taken name returns false without touching either
		// file.
		return (newFile.getPath().equalsIgnoreCase(oldFile.getPath()) || !newFile.exists()) && oldFile.renameTo(newFile);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_context, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean b;

		// The menu was registered on the list view, so the info is an AdapterContextMenuInfo with
		// the row position.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();

		switch(item.getItemId()) {

		case R.id.Delete:
			fileRemove(info.position);
			b = true;
			break;
		case R.id.Rename:
			fileRename(info.position);
			b = true;
			break;
		case R.id.Properties:
			
			String name = listAdapter.getName(info.position);
			
			String dirPath = listAdapter.getABSPath(info.position);
			
			File f = new File(dirPath);
			 
			// The size in bytes is passed on to be formatted in showDetail.
			long result = f.length();
			
			showDetail(result, name, dirPath);
			
			b = true;
			break;
		case R.id.Share:
			fileShare(info.position);
			b = true;
			break;
		default:
			b = super.onContextItemSelected(item);
			break;
		}

		return b;
	}
	
	private void showDetail(long result, String name, String dir) {
		String size;
		
		File f = new File(dir);
		
		String mTime = new StringBuilder().append(DateFormat.getDateFormat(this).
				format(f.lastModified())).append(" ").
				append(DateFormat.getTimeFormat(this).format(f.lastModified())).toString();
		
		String[] strs = new String[4];

		strs[0] = name;
		strs[2] = mTime;

		// Integer division truncates, so 1572864 bytes shows as 1MB and exactly 1048576 bytes as
		// 1024kB.
		if (result > 1024 * 1024) {

			size = "" + (result / 1024 / 1024) + "MB";
			strs[1] = size;

		} else if ((1024  <= result) && (result <= 1024 * 1024)) {

			size = "" + (result / 1024) + "kB";
			strs[1] = size;

		} else if (result < 1024) {

			// Below 1024 bytes the raw count is shown, for example 512B.
			size = "" + result + "B";
			strs[1] = size;

		}

		// Slots 0, 1 and 2 hold name, size and modified time, which showFileDetail reads.
		showFileDetail(strs);

	}
	
	private void showFileDetail(String[] strs) {

		final Dialog dDetail = new Dialog(this);

		dDetail.setTitle(getResources().getString(R.string.properties));
		dDetail.setCancelable(true);
		dDetail.setContentView(R.layout.dialog_file_detail);

		TextView tvName = dDetail.findViewById(R.id.textView_filename_summary);
		TextView tvSize = dDetail.findViewById(R.id.textView_filesize_summary);
		TextView tvM = dDetail.findViewById(R.id.textView_filemodified_summary);
		Button btn_OK_Properties = dDetail.findViewById(R.id.button_file_ok);

		tvName.setText(strs[0]);
		tvSize.setText(strs[1]);
		tvM.setText(strs[2]);

		btn_OK_Properties.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dDetail.dismiss();
			}
		});

		dDetail.show();

	}
	
	public void fileRename(final int position) {

		final Dialog dRename = new Dialog(this);
		dRename.setContentView(R.layout.dialog_rename2);
		dRename.setTitle(getResources().getString(R.string.rename));
		dRename.setCancelable(true);

		final EditText edit = dRename.findViewById(R.id.editText1);
		
		Button btnCancel = dRename.findViewById(R.id.button_cancel_rename);
		Button btnOK = dRename.findViewById(R.id.button_ok_rename);

		// The current name fills the edit field, as in the save dialog.
		String currentName = listAdapter.getName(position);
		edit.setText(currentName);
		// select the name part; a name without extension is selected whole
		int dot = currentName.indexOf('.');
		edit.setSelection(0, dot >= 0 ? dot : currentName.length());

		btnOK.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The path is read again when OK is tapped, using the position the menu was opened
				// for.
				String oldFileName = listAdapter.getABSPath(position);
				File oldFile = new File(oldFileName);

				String newName = DEFAULT_FOLDER + "/" + edit.getText().toString();
				File newFile = new File(newName);

				// The same check as the save dialog, so a taken name keeps the dialog open with an
				// error.
				if (!renameUnlessTaken(oldFile, newFile)) {
					edit.setError(getResources().getString(R.string.name_unusable));
					return;
				}
				
				showListFile(DEFAULT_FOLDER);

				dRename.dismiss();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dRename.dismiss();
			}
		});
		
		dRename.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dRename.show();
	}

	public void fileRemove(final int position) {

		final Dialog dDelete = new Dialog(this);
		dDelete.setContentView(R.layout.dialog_delete);
		// The dialog title shows the name of the file to be deleted.
		dDelete.setTitle(listAdapter.getName(position));
		dDelete.setCancelable(true);

		Button btnCancel = dDelete.findViewById(R.id.button_cancel_delete);
		Button btnOK = dDelete.findViewById(R.id.button_ok_delete);
	

		btnOK.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {

				File file = new File(listAdapter.getABSPath(position));
				
				// The list is rebuilt whatever delete returns.
				file.delete();
				showListFile(DEFAULT_FOLDER);

				dDelete.dismiss();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dDelete.dismiss();
			}
		});

		dDelete.show();
	}
	
	private void fileShare(final int position) {
		
		File f = new File(listAdapter.getABSPath(position));
		
		Intent i = new Intent(Intent.ACTION_SEND);
		
		// The wildcard type and a file URI as EXTRA_STREAM let the chooser offer any app that
		// accepts a shared stream.
		i.setType("*/*");
		i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
		String s = getResources().getString(R.string.shareto);
		
		startActivity(Intent.createChooser(i, s));
		
	}
	
	private void showQualitySelector() {
		
		
		final Dialog dSelector = new Dialog(this);

		dSelector.setTitle(getResources().getString(R.string.quality));
		dSelector.setContentView(R.layout.dialog_selector_quality);
		dSelector.setCancelable(true);
		RadioGroup radioGroup = dSelector.findViewById(R.id.rBtnGroup);
		Button btn_ok = dSelector.findViewById(R.id.button_ok_selector);
		Button btn_cancel = dSelector.findViewById(R.id.button_cancel_selector);
		RadioButton rBtn_default = dSelector.findViewById(R.id.rBtn_default);
		RadioButton rBtn_normal = dSelector.findViewById(R.id.rBtn_normal);
		RadioButton rBtn_high = dSelector.findViewById(R.id.rBtn_high);
		RadioButton rBtn_superhigh = dSelector.findViewById(R.id.rBtn_superhigh);
		
		// The radio button matching the current quality is checked before the listener is
		// attached, so this does not change qIdx.
		if (qIdx == DEFAULT_Q)
			rBtn_default.setChecked(true);
		else if (qIdx == NORMAL_Q)
			rBtn_normal.setChecked(true);
		else if (qIdx == HIGH_Q)
			rBtn_high.setChecked(true);
		else if (qIdx == SUPERHIGH_Q)
			rBtn_superhigh.setChecked(true);
		
		// Each change updates qIdx at once, so Cancel and OK both keep the last choice; it takes
		// effect on the next take.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup rGroup, int checkedId) {
				switch(checkedId) {
				case R.id.rBtn_default:
					qIdx = DEFAULT_Q;
					break;
				case R.id.rBtn_normal:
					qIdx = NORMAL_Q;
					break;
				case R.id.rBtn_high:
					qIdx = HIGH_Q;
					break;
				case R.id.rBtn_superhigh:
					qIdx = SUPERHIGH_Q;
					break;
				default:
					break;
				}
			}
		});
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dSelector.dismiss();
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dSelector.dismiss();
			}
		});

		dSelector.show();
		
	}

	
	 /**
	  * Wall-clock timer measured from its construction in milliseconds, including the three-second
	  * countdown.
	  */
	 public class TimeCounter {
	    private long startTime;
	    
	    public TimeCounter () {
	        startTime = new Date().getTime();
	    }
	    
	    public long countTime() {
	        return new Date ().getTime () - startTime;
	    }
	    
	}
	 
 	/**
 	 * Background loop that publishes elapsed time twice a second; the UI-thread callbacks run the
 	 * countdown, start the recorder and stop a take that reaches the time cap.
 	 */
 	public class TimeCounterTask extends AsyncTask<TimeCounter, Long, Void> {
 		private TimeCounter tc;
 		/**
 		 * Makes sure recorder.start() is called just once per task.
 		 */
 		private boolean startFlag = false;
 		/**
 		 * Set only when the loop reaches the cap, not when it ends by cancel or interrupt.
 		 */
 		private boolean maxTimeFlag = false;
 		 
        @Override
        protected Void doInBackground(TimeCounter... params) {
        	tc = params[0];
        	
            // The cap is 100 * 60 * 60 * 50 = 18000000 ms, five hours counted from the start of
            // the countdown.
            while (tc.countTime()< (100 *  60 * 60 * 50)) {
                publishProgress(tc.countTime());
                
                // Returning here leaves maxTimeFlag false, so onPostExecute does not stop the
                // recorder a second time.
                if (isCancelled()) return null;
                
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                	// The interrupt from cancel(true) also ends the loop without setting the
                	// time-cap flag.
                	return null;
                }
            }
            
            maxTimeFlag = true;

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        	
        	// Runs when the cap is reached; the recorder is stopped and released, and the file
        	// keeps its timestamp name because no save dialog is shown.
        	if (maxTimeFlag && AtMain.this.recorder != null) {
        		
        		AtMain.this.recorder.stop();
				AtMain.this.recorder.release();
				AtMain.this.recorder = null;
				AtMain.this.isRecordOn = false;
				AtMain.this.timer.setText("0 : 00 : 00");
				AtMain.this.recordBtn.setImageResource(R.drawable.ic_action_mic);
				
				AtMain.this.showListFile(AtMain.DEFAULT_FOLDER);
        		
        	}
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            
        	// An update queued before cancel(true) is dropped, as the recorder may be released.
        	if (values != null && !isCancelled()) {
        		// Elapsed milliseconds since the TimeCounter was created.
        		long mt = values[0];
        		
        		if (mt < 3000) {
        			// Shows 3 for 0 to 999 ms, 2 for 1000 to 1999 ms and 1 for 2000 to 2999 ms.
        			AtMain.this.timer.setText(String.valueOf(3 - (mt / 1000)));
        			
        		} else {
        			
        			// Recording starts on the first update at or past 3000 ms, up to 500 ms after
        			// the countdown ends.
        			if (!startFlag) {
            			AtMain.this.recorder.start();
            			startFlag = true;
            		}
        			
                	// The countdown is taken off first; for mt = 3725500, 3722 seconds give 1
                	// hour, 2 minutes and 2 seconds.
                	int mins = (int)((mt - 3000) / 1000 / 60 % 60);
                	int secs = (int)((mt - 3000) / 1000 % 60);
                	int hours = (int)((mt - 3000) / 1000 / 3600);
                	
                	// Minutes and seconds under 10 get a leading zero, so the example shows "1 :
                	// 02 : 02"; hours are never padded.
                	if (mins < 10 && secs < 10) {
                		String str = String.valueOf(hours) + " : " + "0" + String.valueOf(mins) + " : 0" + String.valueOf(secs);
                		AtMain.this.timer.setText(str);
                	} else if (mins >= 10 && secs < 10) {
                		String str = String.valueOf(hours) + " : " + String.valueOf(mins) + " : 0" + String.valueOf(secs);
                		AtMain.this.timer.setText(str);
                	} else if (mins < 10 && secs >= 10) {
                		String str = String.valueOf(hours) + " : " + "0" + String.valueOf(mins) + " : " + String.valueOf(secs);
                		AtMain.this.timer.setText(str);
                	} else {
                		String str = String.valueOf(hours) + " : " + String.valueOf(mins) + " : " + String.valueOf(secs);
                		AtMain.this.timer.setText(str);
                	}
        		}
        	}
        }
    }
	 
}
