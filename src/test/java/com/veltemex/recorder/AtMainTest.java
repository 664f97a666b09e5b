/*
 * Drives AtMain under Robolectric as a user would, by clicking views, menu items, context-menu
 * rows and dialog buttons, then checking the shadowed MediaRecorder, the timer text, the record
 * button's drawable, files on external storage and the intents it starts. Reflection helpers reach
 * AtMain's private fields: newProcess resets its static folder and quality before each test, and
 * endRecording cancels a task left running after it. elapse moves a recording's clock by rewriting
 * TimeCounter's startTime, then sleeps and idles the main looper so the update reaches the views.
 * Every call to recorder() and elapse() here comes after tapRecord, since both read fields used
 * during a recording.
 */
package com.veltemex.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

/** Runs each job of AtMain as a user would: through its views, menus and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class AtMainTest {

	/**
	 * The controller is kept so tests can drive pause, stop and destroy; main is what every view
	 * helper queries and stays null until launch() runs.
	 */
	private ActivityController<AtMain> controller;
	private AtMain main;

	@Before
	public void newProcess() throws Exception {
		// AtMain keeps its folder and quality in static fields: each test starts them as a new process does.
		field("DEFAULT_FOLDER").set(null, Environment.getExternalStorageDirectory() + "/Records");
		field("qIdx").setInt(null, 0);
	}

	@After
	public void endRecording() throws Exception {
		// a recording left running holds AsyncTask's serial executor and stalls the next test's timer
		AsyncTask<?, ?, ?> task = main == null ? null : (AsyncTask<?, ?, ?>) field("mTask").get(main);
		if (task != null)
			task.cancel(true);
	}

	/**
	 * getDeclaredField finds only members declared on AtMain itself, private ones included;
	 * setAccessible lets get and set pass the private modifier, and static fields take null as
	 * their object.
	 */
	private static Field field(String name) throws Exception {
		Field f = AtMain.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private void launch() {
		// setup() runs create, start, postCreate, resume and visible, so the layout is attached
		// and measured before a test reads any view.
		controller = Robolectric.buildActivity(AtMain.class).setup();
		main = controller.get();
	}

	/** A file of the given size in the folder that AtMain lists when no Records folder exists. */
	private static File stored(String name, long size) throws Exception {
		// setLength grows or cuts the file to the exact size without writing content; called again
		// on an existing name it resizes that same file, which later tests use to change a file's
		// size or bring back a renamed one.
		File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
		try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
			r.setLength(size);
		}
		return f;
	}

	private static void idle() {
		// Runs every task queued on the main looper so far, such as posted timer updates and list
		// refreshes.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowMediaRecorder recorder() throws Exception {
		return shadowOf((MediaRecorder) field("recorder").get(main));
	}

	/** Moves the recording's clock to ms past its start and lets the task report it. */
	private void elapse(long ms) throws Exception {
		// Setting startTime to now minus ms makes the counter read ms elapsed; the sleep gives the
		// task's thread time to see it and post an update, and idle() delivers that update. Each
		// call is relative to the current time, not added to the last one.
		Object tc = field("tc").get(main);
		Field start = AtMain.TimeCounter.class.getDeclaredField("startTime");
		start.setAccessible(true);
		start.setLong(tc, System.currentTimeMillis() - ms);
		Thread.sleep(800);
		idle();
	}

	private void tapRecord() {
		main.findViewById(R.id.btn_record).performClick();
	}

	/** Starts a recording past its countdown with a file at its output path, as the microphone writes it. */
	private File recordPastCountdown() throws Exception {
		tapRecord();
		// 4000 ms is past the three-second countdown, so the recorder is running when this
		// returns.
		elapse(4000);
		// The shadow recorder writes nothing, so the file is created here for stop, save and list
		// code to find.
		File out = new File(recorder().getOutputPath());
		out.createNewFile();
		return out;
	}

	private String timer() {
		return ((TextView) main.findViewById(R.id.timer)).getText().toString();
	}

	private int recordImage() {
		return shadowOf(((ImageButton) main.findViewById(R.id.btn_record)).getDrawable()).getCreatedFromResId();
	}

	private ListView list() {
		return main.findViewById(R.id.record_list);
	}

	private String rowName(int row) {
		return ((AdFilelist) list().getAdapter()).getName(row);
	}

	/** Long-presses a row and picks an item of its context menu: Delete 0, Rename 1, Properties 2, Share 3. */
	private Dialog contextItem(int row, int item) {
		// Idling first lets the list lay out its rows; getChildAt would return null before that.
		idle();
		list().showContextMenuForChild(list().getChildAt(row));
		// Robolectric shows the context menu as an AlertDialog, so the menu item is picked by its
		// index in that dialog.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		return ShadowDialog.getLatestDialog();
	}

	private String dateAndTime(File f) {
		// Uses the activity's locale date and time formats joined by a space, the same text AtMain
		// shows in rows and in properties.
		return DateFormat.getDateFormat(main).format(f.lastModified()) + " "
				+ DateFormat.getTimeFormat(main).format(f.lastModified());
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/**
	 * A tap prepares a 16 kHz AMR-WB recording into a digits-only .amr name in the app's external
	 * files folder and switches the button to stop; recording begins only after a countdown.
	 */
	@Test
	public void recordCountsDownStartsAndStops() throws Exception {
		launch();
		tapRecord();

		assertEquals(R.drawable.ic_action_stop, recordImage());
		ShadowMediaRecorder rec = recorder();
		assertEquals(MediaRecorder.AudioSource.MIC, rec.getAudioSource());
		assertEquals(MediaRecorder.OutputFormat.THREE_GPP, rec.getOutputFormat());
		assertEquals(MediaRecorder.AudioEncoder.AMR_WB, rec.getAudioEncoder());
		assertEquals(16000, rec.getAudioEncodingBitRate());
		assertEquals(16000, rec.getAudioSamplingRate());
		File out = new File(rec.getOutputPath());
		assertEquals(main.getExternalFilesDir(null), out.getParentFile());
		assertTrue(out.getName().matches("\\d+\\.amr"));
		assertEquals(ShadowMediaRecorder.STATE_PREPARED, rec.getState());

		Set<String> shown = new LinkedHashSet<>();
		// Polls up to 50 times at 100 ms steps until recording starts; the LinkedHashSet keeps
		// each timer text once in first-seen order, so once the zero text is removed the countdown
		// must read 3, 2, 1.
		for (int i = 0; i < 50 && rec.getState() != ShadowMediaRecorder.STATE_RECORDING; i++) {
			Thread.sleep(100);
			idle();
			shown.add(timer());
		}
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
		assertEquals("0 : 00 : 00", timer());
		shown.remove("0 : 00 : 00");
		assertEquals(Arrays.asList("3", "2", "1"), Arrays.asList(shown.toArray()));

		out.createNewFile();
		tapRecord();
		assertEquals(R.drawable.ic_action_mic, recordImage());
		assertEquals("0 : 00 : 00", timer());
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
		// Stopping after the countdown releases the recorder, resets the timer and button, and
		// opens a dialog.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void stoppedWithinCountdownSavesNothing() throws Exception {
		launch();
		tapRecord();
		ShadowMediaRecorder rec = recorder();
		File out = new File(rec.getOutputPath());
		out.createNewFile();
		tapRecord();

		assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
		assertFalse(out.exists());
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(R.drawable.ic_action_mic, recordImage());
	}

	/** Lets MediaRecorder.prepare() open its output file as on a device. */
	@Implements(MediaRecorder.class)
	public static class ShadowOpeningRecorder {
	}

	@Test
	@Config(shadows = ShadowOpeningRecorder.class)
	public void failedPrepareLeavesRecordButtonReady() throws Exception {
		launch();
		// With the output folder deleted, prepare cannot open its file; the button must stay on
		// the mic, the recorder field must be null, and a second tap must act the same.
		main.getExternalFilesDir(null).delete();
		tapRecord();
		assertEquals(R.drawable.ic_action_mic, recordImage());
		assertNull(field("recorder").get(main));
		tapRecord();
		assertEquals(R.drawable.ic_action_mic, recordImage());
	}

	@Test
	public void destroyDuringCountdownEndsTheTimer() throws Exception {
		launch();
		tapRecord();
		controller.pause().stop().destroy();
		elapse(4000);
		assertTrue(((AsyncTask<?, ?, ?>) field("mTask").get(main)).isCancelled());
	}

	@Test
	public void elapsedTimeShowsHoursAndPaddedMinutesAndSeconds() throws Exception {
		launch();
		tapRecord();
		elapse(3000 + 3722_050);
		assertEquals("1 : 02 : 02", timer());
		elapse(3000 + 665_050);
		assertEquals("0 : 11 : 05", timer());
		elapse(3000 + 132_050);
		assertEquals("0 : 02 : 12", timer());
		elapse(3000 + 672_050);
		assertEquals("0 : 11 : 12", timer());
		tapRecord();
	}

	@Test
	public void saveRenamesToTypedNameOrKeepsNameOnCancel() throws Exception {
		launch();
		File out = recordPastCountdown();
		tapRecord();

		Dialog save = ShadowDialog.getLatestDialog();
		EditText name = save.findViewById(R.id.editText1);
		assertEquals(out.getName(), name.getText().toString());
		assertEquals(0, name.getSelectionStart());
		assertEquals(out.getName().indexOf('.'), name.getSelectionEnd());
		name.setText("memo.amr");
		shadowOf(save).clickOn(R.id.button_ok_save);
		assertFalse(save.isShowing());
		assertFalse(out.exists());
		assertTrue(new File(out.getParentFile(), "memo.amr").exists());
		assertEquals("memo.amr", rowName(0));

		out = recordPastCountdown();
		tapRecord();
		save = ShadowDialog.getLatestDialog();
		name = save.findViewById(R.id.editText1);
		name.setText("memo.amr");
		shadowOf(save).clickOn(R.id.button_ok_save);
		assertTrue(save.isShowing());
		assertEquals(main.getString(R.string.name_unusable), name.getError().toString());
		shadowOf(save).clickOn(R.id.button_cancel_save);
		assertFalse(save.isShowing());
		assertTrue(out.exists());
	}

	@Test
	public void fiveHoursStopRecordingAndRefreshList() throws Exception {
		launch();
		File out = recordPastCountdown();
		ShadowMediaRecorder rec = recorder();
		elapse(5 * 3600 * 1000);

		assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
		assertNull(field("recorder").get(main));
		assertEquals("0 : 00 : 00", timer());
		assertEquals(R.drawable.ic_action_mic, recordImage());
		assertEquals(out.getName(), rowName(0));
	}

	@Test
	public void listShowsRecordsFolderWithNameAndDate() throws Exception {
		File records = new File(Environment.getExternalStorageDirectory(), "Records");
		records.mkdirs();
		File f = new File(records, "talk.amr");
		f.createNewFile();
		launch();
		idle();

		View row = list().getChildAt(0);
		assertEquals("talk.amr", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		assertEquals(dateAndTime(f), ((TextView) row.findViewById(R.id.tv_time)).getText().toString());
	}

	@Test
	public void tapOnRowPlaysFile() throws Exception {
		File f = stored("talk.amr", 10);
		launch();
		idle();
		list().performItemClick(list().getChildAt(0), 0, 0);

		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(Uri.fromFile(f), play.getData());
		assertEquals("audio/*", play.getType());
	}

	@Test
	public void deleteRemovesFileOnOkOnly() throws Exception {
		File f = stored("talk.amr", 10);
		launch();

		Dialog delete = contextItem(0, 0);
		assertEquals("talk.amr", shadowOf(delete).getTitle().toString());
		shadowOf(delete).clickOn(R.id.button_cancel_delete);
		assertFalse(delete.isShowing());
		assertTrue(f.exists());

		shadowOf(contextItem(0, 0)).clickOn(R.id.button_ok_delete);
		assertFalse(f.exists());
		assertEquals(0, list().getAdapter().getCount());
	}

	@Test
	public void renameSelectsNameBeforeDotAndRenamesFile() throws Exception {
		File f = stored("talk.amr", 10);
		launch();

		Dialog rename = contextItem(0, 1);
		EditText name = rename.findViewById(R.id.editText1);
		assertEquals("talk.amr", name.getText().toString());
		assertEquals(4, name.getSelectionEnd());
		name.setText("notes");
		shadowOf(rename).clickOn(R.id.button_ok_rename);
		assertFalse(f.exists());
		assertTrue(new File(f.getParentFile(), "notes").exists());
		assertEquals("notes", rowName(0));

		name = contextItem(0, 1).findViewById(R.id.editText1);
		assertEquals(0, name.getSelectionStart());
		assertEquals(5, name.getSelectionEnd());

		// a name in use keeps both files and the dialog
		stored("talk.amr", 20);
		main.showListFile(f.getParent());
		Dialog clash = contextItem(0, 1);
		name = clash.findViewById(R.id.editText1);
		name.setText(rowName(1));
		shadowOf(clash).clickOn(R.id.button_ok_rename);
		assertTrue(clash.isShowing());
		assertEquals(main.getString(R.string.name_unusable), name.getError().toString());
		assertTrue(f.exists() && new File(f.getParentFile(), "notes").exists());
	}

	@Test
	public void propertiesShowNameSizeInUnitsAndDate() throws Exception {
		File f = stored("talk.amr", 1023);
		launch();

		Dialog props = contextItem(0, 2);
		assertEquals("talk.amr", text(props, R.id.textView_filename_summary));
		assertEquals("1023B", text(props, R.id.textView_filesize_summary));
		assertEquals(dateAndTime(f), text(props, R.id.textView_filemodified_summary));
		shadowOf(props).clickOn(R.id.button_file_ok);
		assertFalse(props.isShowing());

		long[] sizes = {1024 + 1023, 1024 * 1024, 1024 * 1024 + 1};
		String[] shown = {"1kB", "1024kB", "1MB"};
		for (int i = 0; i < sizes.length; i++) {
			stored("talk.amr", sizes[i]);
			assertEquals(shown[i], text(contextItem(0, 2), R.id.textView_filesize_summary));
		}
	}

	@Test
	public void shareOffersFileToChooser() throws Exception {
		File f = stored("talk.amr", 10);
		launch();
		contextItem(0, 3);

		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(main.getString(R.string.shareto), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("*/*", send.getType());
		assertEquals(Uri.fromFile(f), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void qualitySetsNextRecordingAndIsKeptAcrossRestart() throws Exception {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("record_pref", 0);
		prefs.edit().putInt("channel_key", 2).commit();
		launch();
		int[] buttons = {R.id.rBtn_normal, R.id.rBtn_superhigh, R.id.rBtn_high};
		int[] bitRates = {24000, 96000, 48000};
		int checked = R.id.rBtn_default;
		for (int i = 0; i < buttons.length; i++) {
			shadowOf(main).clickMenuItem(R.id.audio_quality);
			Dialog quality = ShadowDialog.getLatestDialog();
			assertTrue(((RadioButton) quality.findViewById(checked)).isChecked());
			quality.findViewById(checked = buttons[i]).performClick();
			shadowOf(quality).clickOn(R.id.button_ok_selector);

			tapRecord();
			ShadowMediaRecorder rec = recorder();
			assertEquals(MediaRecorder.OutputFormat.MPEG_4, rec.getOutputFormat());
			assertEquals(MediaRecorder.AudioEncoder.AAC, rec.getAudioEncoder());
			assertEquals(bitRates[i], rec.getAudioEncodingBitRate());
			assertEquals(44100, rec.getAudioSamplingRate());
			assertEquals(2, rec.getAudioChannels());
			assertTrue(rec.getOutputPath().endsWith(".mp3"));
			tapRecord();
		}

		controller.pause().stop().destroy();
		assertEquals(2, prefs.getInt("quality_key", -1));
		field("qIdx").setInt(null, 0);
		launch();
		shadowOf(main).clickMenuItem(R.id.audio_quality);
		assertTrue(((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.rBtn_high)).isChecked());
	}

	@Test
	public void checkStorageOpensMemoryCardSettings() {
		launch();
		shadowOf(main).clickMenuItem(R.id.check_storage);
		assertEquals(Settings.ACTION_MEMORY_CARD_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}
}
