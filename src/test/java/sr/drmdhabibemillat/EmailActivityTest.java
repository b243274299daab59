package sr.drmdhabibemillat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmailActivityTest {

	EmailActivity activity;

	@Before
	public void setUp() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("sr.drmdhabibemillat");
		assertEquals(EmailActivity.class.getName(), launch.getComponent().getClassName());
		activity = Robolectric.buildActivity(EmailActivity.class, launch).setup().get();
	}

	@Test
	public void opensFromLauncherWithPromptsSelected() {
		assertArrayEquals(activity.getResources().getStringArray(R.array.cat_arr),
				items(activity.cat_spin.getAdapter()));
		assertArrayEquals(activity.getResources().getStringArray(R.array.upo_arr),
				items(activity.upo_spin.getAdapter()));
		assertEquals(View.GONE, activity.r2.getVisibility());
		assertEquals(View.GONE, activity.r1.getVisibility());
	}

	@Test
	public void categoryShowsItsRecipientBoxes() {
		select(activity.cat_spin, 1);
		assertEquals(View.VISIBLE, activity.r2.getVisibility());
		assertEquals(View.VISIBLE, activity.mp.getVisibility());
		for (View box : new View[] { activity.dc, activity.person, activity.uno, activity.oc })
			assertEquals(View.GONE, box.getVisibility());

		select(activity.cat_spin, 3);
		for (View box : new View[] { activity.mp, activity.dc, activity.person, activity.uno, activity.oc })
			assertEquals(View.VISIBLE, box.getVisibility());
		assertEquals(activity.getResources().getStringArray(R.array.per_arr)[3],
				activity.person.getText().toString());
	}

	@Test
	public void upazilaLabelsItsOfficers() {
		select(activity.upo_spin, 1);
		assertEquals(View.VISIBLE, activity.r1.getVisibility());
		assertEquals("ইউএনও, সদর", activity.uno.getText().toString());
		assertEquals("ওসি, সদর", activity.oc.getText().toString());

		select(activity.upo_spin, 2);
		assertEquals("ইউএনও, কামারখন্দ", activity.uno.getText().toString());
		assertEquals("ওসি, কামারখন্দ", activity.oc.getText().toString());

		select(activity.upo_spin, 0);
		assertEquals(View.GONE, activity.r1.getVisibility());
	}

	void select(android.widget.Spinner spinner, int position) {
		spinner.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String[] items(android.widget.SpinnerAdapter adapter) {
		String[] items = new String[adapter.getCount()];
		for (int i = 0; i < items.length; i++)
			items[i] = (String) adapter.getItem(i);
		return items;
	}
}
