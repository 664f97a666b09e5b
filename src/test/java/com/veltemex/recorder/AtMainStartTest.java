package com.veltemex.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** Starts AtMain in its host, as the README's start command does, and checks its screen, then
 * pauses and destroys it with its banner. */
@RunWith(RobolectricTestRunner.class)
public class AtMainStartTest {

	@Test
	public void startsWithTimerRecordButtonListAndBanner() {
		ActivityController<AtMain> controller = Robolectric.buildActivity(AtMain.class).setup();
		AtMain main = controller.get();

		assertEquals("0 : 00 : 00", ((TextView) main.findViewById(R.id.timer)).getText().toString());
		ImageButton record = main.findViewById(R.id.btn_record);
		assertEquals(R.drawable.ic_action_mic, shadowOf(record.getDrawable()).getCreatedFromResId());
		ListView list = main.findViewById(R.id.record_list);
		assertTrue(list.getHeight() > 0);
		assertTrue(((ViewGroup) main.findViewById(R.id.ad_linearlayout)).getChildAt(0) instanceof AdView);

		// the banner follows the activity's pause and destroy
		controller.pause().stop().destroy();
	}
}
