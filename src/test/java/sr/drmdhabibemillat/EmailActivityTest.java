/*
 * Robolectric tests that drive EmailActivity, started from the package's launcher intent, against
 * a GreenMail SMTPS server on loopback port 465 that stores whatever the send button mails. Each
 * test picks spinner positions, fills the text fields, clicks buttons found by their position in
 * the form, and then checks either the stored message or the latest toast. setUp requires the mail
 * host name to resolve to loopback, so every send reaches the local server. A fresh server is
 * started before each test and stopped after it. Sends are awaited by queuing an empty task behind
 * the activity's AsyncTask on the serial executor.
 */
package sr.drmdhabibemillat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmailActivityTest {

	/**
	 * Recreated for each test, so the received messages always come from the current test only.
	 */
	GreenMail server;
	EmailActivity activity;

	@Before
	public void setUp() throws Exception {
		// No run may ever reach the real mail server
		assertTrue(InetAddress.getByName("smtp.mail.yahoo.com").isLoopbackAddress());
		// With SMTPS the connection is TLS from the start, on the same port the activity dials.
		server = new GreenMail(new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
		// The From address asserted later must equal this account's login.
		server.setUser("sender@mailbox.example", "YOUR_PASSWORD");
		server.start();

		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("sr.drmdhabibemillat");
		// This also proves that the manifest's launcher entry is EmailActivity.
		assertEquals(EmailActivity.class.getName(), launch.getComponent().getClassName());
		// setup() runs the activity through create, start and resume, so the spinners and boxes
		// exist before any test touches them.
		activity = Robolectric.buildActivity(EmailActivity.class, launch).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void opensFromLauncherWithPromptsSelected() {
		// Both spinners must list their resource arrays in order, and both recipient rows start
		// hidden.
		assertArrayEquals(activity.getResources().getStringArray(R.array.cat_arr),
				items(activity.cat_spin.getAdapter()));
		assertArrayEquals(activity.getResources().getStringArray(R.array.upo_arr),
				items(activity.upo_spin.getAdapter()));
		assertEquals(View.GONE, activity.r2.getVisibility());
		assertEquals(View.GONE, activity.r1.getVisibility());
	}

	@Test
	public void categoryShowsItsRecipientBoxes() {
		// Position 1 shows only the mp box, while position 3 shows all five boxes.
		select(activity.cat_spin, 1);
		assertEquals(View.VISIBLE, activity.r2.getVisibility());
		assertEquals(View.VISIBLE, activity.mp.getVisibility());
		for (View box : new View[] { activity.dc, activity.person, activity.uno, activity.oc })
			assertEquals(View.GONE, box.getVisibility());

		select(activity.cat_spin, 3);
		for (View box : new View[] { activity.mp, activity.dc, activity.person, activity.uno, activity.oc })
			assertEquals(View.VISIBLE, box.getVisibility());
		// The person box is labelled with per_arr at the same index as the chosen category.
		assertEquals(activity.getResources().getStringArray(R.array.per_arr)[3],
				activity.person.getText().toString());
	}

	@Test
	public void upazilaLabelsItsOfficers() {
		// Each upazila position relabels the uno and oc boxes, and position 0 hides the row again.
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

	@Test
	public void sendsComplaintToTickedOfficials() throws Exception {
		// Category 2 with upazila 1, with only the person and uno boxes ticked.
		select(activity.cat_spin, 2);
		select(activity.upo_spin, 1);
		activity.person.setChecked(true);
		activity.uno.setChecked(true);
		fill("রহিম & করিম", "01712345678", "রাস্তা <ভাঙা>");

		MimeMessage mail = sendAndReceive();
		assertEquals("sender@mailbox.example", mail.getFrom()[0].toString());
		assertEquals("[feedback@office-mail.example]", recipients(mail, Message.RecipientType.TO));
		// The CC list is compared exactly: four entries in this order, with the feedback address
		// appearing twice.
		assertEquals("[acland@sirajganj.example, feedback@office-mail.example, unosirajganj@mopa.gov.bd, "
				+ "feedback@office-mail.example]", recipients(mail, Message.RecipientType.CC));
		assertEquals("ভূমি সম্পর্কিত অভিযোগ", mail.getSubject());
		// Ampersand and angle brackets arrive as HTML entities, and the upazila part ends in a
		// newline before its comma.
		assertEquals("প্রশ্নকর্তার নামঃ রহিম &amp; করিম, থানাঃ সিরাজগঞ্জ সদর\n, মোবাইলঃ 01712345678"
				+ "\n, মেসেজঃ রাস্তা &lt;ভাঙা&gt;", mail.getContent());
		assertEquals("ফিডব্যাক গেছে। ধন্যবাদ", ShadowToast.getTextOfLatestToast());

		// A send the server never takes must not be reported as sent
		server.stop();
		sendAndWait();
		assertEquals("ফিডব্যাক যা\u09dfনি। আবার চেষ্টা করুন", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sendsOpinionToMpWithoutMobile() throws Exception {
		// With category 1 and no mobile, all four CC entries repeat the mp address.
		select(activity.cat_spin, 1);
		fill("রহিম", "", "ভালো কাজ");

		MimeMessage mail = sendAndReceive();
		assertEquals("[mp@sirajganj.example]", recipients(mail, Message.RecipientType.TO));
		assertEquals("[mp@sirajganj.example, mp@sirajganj.example, mp@sirajganj.example, "
				+ "mp@sirajganj.example]", recipients(mail, Message.RecipientType.CC));
		// The trailing space is part of the expected subject.
		assertEquals("মতামত/পরামর্শ ", mail.getSubject());
		assertTrue(mail.getContent().toString().contains("মোবাইলঃ মতামতদাতা মোবাইল নাম্বার দিতে ইচ্ছুক নন!"));
	}

	@Test
	public void attachesPickedPhoto() throws Exception {
		// A real 4 by 3 PNG lets the activity decode a bitmap and attach true bytes.
		File png = new File(activity.getCacheDir(), "picked.png");
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		Uri picked = Uri.parse("content://gallery/images/7");
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
		cursor.setResults(new Object[][] { { png.getPath() } });
		// The cursor answers the DATA query for the picked URI with the file path, which is how
		// the activity finds the file.
		shadowOf(activity.getContentResolver()).setCursor(picked, cursor);

		// Button 2 must ask for an image pick with request code 1.
		button(2).performClick();
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		assertEquals(1, pick.requestCode);
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		// A width of 4 shows the bitmap was decoded from the written file.
		assertEquals(4, ((BitmapDrawable) activity.imageView.getDrawable()).getBitmap().getWidth());

		fill("রহিম", "01712345678", "ছবি দেখুন");
		// A photo turns the content into a multipart with a text part and an attachment.
		MimeMultipart parts = (MimeMultipart) sendAndReceive().getContent();
		assertEquals(2, parts.getCount());
		assertEquals("Feedback", parts.getBodyPart(1).getFileName());
		assertArrayEquals(Files.readAllBytes(png.toPath()),
				parts.getBodyPart(1).getInputStream().readAllBytes());
	}

	@Test
	public void refusesWithoutNameMessageOrNetwork() {
		// A name of only a space is refused like an empty one.
		fill(" ", "", "কথা");
		button(1).performClick();
		assertEquals("দ\u09df\u09be করে আপনার নাম লিখুন", ShadowToast.getTextOfLatestToast());

		fill("রহিম", "", "");
		button(1).performClick();
		assertEquals("দ\u09df\u09be করে আপনার মনের কথা লিখুন!", ShadowToast.getTextOfLatestToast());

		fill("রহিম", "", "কথা");
		// A null active network must block sending, and across all three refusals nothing may
		// reach the server.
		shadowOf(activity.cm).setActiveNetworkInfo(null);
		button(1).performClick();
		assertEquals("দ\u09df\u09be করে ইন্টারনেট অন করুন!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.getReceivedMessages().length);
	}

	void select(android.widget.Spinner spinner, int position) {
		spinner.setSelection(position);
		// Idling the main looper lets the selection listener run before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void fill(String name, String mobile, String opinion) {
		activity.name.setText(name);
		activity.mobile.setText(mobile);
		activity.opinion.setText(opinion);
	}

	// The buttons have no id: counted from the end of the form, send is 1 and the photo button 2
	View button(int fromEnd) {
		LinearLayout form = (LinearLayout) activity.imageView.getParent();
		// The index is childCount minus fromEnd, so with 10 children fromEnd 1 gives index 9, the
		// last child.
		return form.getChildAt(form.getChildCount() - fromEnd);
	}

	// Clicks send and waits for the AsyncTask behind it
	void sendAndWait() throws Exception {
		button(1).performClick();
		FutureTask<Void> after = new FutureTask<>(() -> null);
		// SERIAL_EXECUTOR runs one task at a time in queue order, so once this empty task finishes
		// the send's background work has finished too.
		AsyncTask.SERIAL_EXECUTOR.execute(after);
		after.get(20, TimeUnit.SECONDS);
		// This runs the main-thread completion that posts the toast.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Sends and returns the first copy the server stored
	MimeMessage sendAndReceive() throws Exception {
		sendAndWait();
		MimeMessage[] received = server.getReceivedMessages();
		// An empty array means the send never arrived, so the test fails here and not on an index
		// error.
		assertTrue(received.length > 0);
		return received[0];
	}

	static String recipients(MimeMessage mail, Message.RecipientType type) throws Exception {
		// Arrays.toString yields the bracketed, comma-separated form used in the expected strings.
		return Arrays.toString(mail.getRecipients(type));
	}

	static String[] items(android.widget.SpinnerAdapter adapter) {
		String[] items = new String[adapter.getCount()];
		for (int i = 0; i < items.length; i++)
			items[i] = (String) adapter.getItem(i);
		return items;
	}
}
