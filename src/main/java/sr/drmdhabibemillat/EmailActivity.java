/*
 * Collects a complaint or opinion from a form, builds an HTML mail with an optional picked photo
 * attached, and sends it over SMTP on a background task. onCreate binds the views and fills both
 * spinners. onItemSelected shows, hides and relabels the recipient checkboxes, and records the
 * chosen thana in than_pos and thana. send validates the form, resolves one To and four CC
 * addresses into fields, checks connectivity and starts SendFeedbackTask, which reads those fields
 * and photo_path. The progress dialog opened in send is dismissed in onPostExecute or cancelled in
 * onDestroy.
 */
package sr.drmdhabibemillat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class EmailActivity extends Activity implements AdapterView.OnItemSelectedListener {

	Session session = null;
	ProgressDialog pdialog = null;
	Context context = null;
	EditText name = null;
	EditText mobile = null;
	EditText opinion = null;
	Spinner cat_spin, upo_spin;
	Uri uri;
	/**
	 * Filled by send and read by SendFeedbackTask; an unchecked option falls back to recipient, so
	 * every CC slot always holds a parseable address.
	 */
	String recipient, recipient2, dc_ad,uno_ad,oc_ad;
	String[] cat_list;
	String[] upo_list;
	String complain_type = "", thana;
	String message_send = null, name_sender = null, mobile_no = null;
	ArrayAdapter<String> cat_adap, upo_adap;
	/**
	 * Compared against "no" before sending; send sets it to "yes" only after the name, opinion and
	 * connectivity checks all pass.
	 */
	String allow = "no";
	/**
	 * Position in upo_spin; send picks the first pair of office addresses when this is 1 and the
	 * second pair for any other value, including 0.
	 */
	int than_pos;
	private final int SELECT_PHOTO = 1;

	CheckBox mp, dc, person,uno,oc;
	ImageView imageView;
	RelativeLayout r1, r2;
	ConnectivityManager cm;
	NetworkInfo activeNetwork;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email);
		context = this;
		name = (EditText) findViewById(R.id.name);
		mobile = (EditText) findViewById(R.id.mobile);
		opinion = (EditText) findViewById(R.id.opinion);
		mp = (CheckBox) findViewById(R.id.mp);
		dc = (CheckBox) findViewById(R.id.dc);
		person = (CheckBox) findViewById(R.id.person);
		uno = (CheckBox) findViewById(R.id.uno);
		oc = (CheckBox) findViewById(R.id.oc);
		r1 = (RelativeLayout) findViewById(R.id.r1);
		r2 = (RelativeLayout) findViewById(R.id.r2);
		imageView = (ImageView) findViewById(R.id.imageView);
		cat_spin = (Spinner) findViewById(R.id.cat_spin);
		upo_spin = (Spinner) findViewById(R.id.upo_spin);

		cat_list = getResources().getStringArray(R.array.cat_arr);
		cat_adap = new ArrayAdapter<String>(this, R.layout.spinner_row,
				cat_list);
		cat_spin.setAdapter(cat_adap);
		cat_spin.setOnItemSelectedListener(this);

		upo_list = getResources().getStringArray(R.array.upo_arr);
		upo_adap = new ArrayAdapter<String>(this, R.layout.spinner_row,
				upo_list);
		upo_spin.setAdapter(upo_adap);
		upo_spin.setOnItemSelectedListener(this);
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

		// Both spinners share this listener, so the view id decides which one changed.
		switch (parent.getId()) {

		case R.id.cat_spin:
			// Position 0 hides the whole r2 area, position 1 shows only mp, and any other position
			// shows all five boxes. per_arr is indexed by the same position, so it needs an entry
			// for every category.
			int pos = parent.getSelectedItemPosition();
			if (pos == 0) {
				r2.setVisibility(View.GONE);
			} else if (pos == 1) {
				person.setVisibility(View.GONE);
				r2.setVisibility(View.VISIBLE);
				mp.setVisibility(View.VISIBLE);
				uno.setVisibility(View.GONE);
				oc.setVisibility(View.GONE);
				dc.setVisibility(View.GONE);
			} else {
				mp.setVisibility(View.VISIBLE);
				person.setVisibility(View.VISIBLE);
				dc.setVisibility(View.VISIBLE);
				uno.setVisibility(View.VISIBLE);
				oc.setVisibility(View.VISIBLE);
				r2.setVisibility(View.VISIBLE);

				String per_info = getResources().getStringArray(R.array.per_arr)[pos];
				person.setText(per_info);
			}
			break;

		case R.id.upo_spin:
			than_pos = parent.getSelectedItemPosition();
			if (than_pos == 0) {
				r1.setVisibility(View.GONE);
			} else if (than_pos == 1) {
				r1.setVisibility(View.VISIBLE);
				oc.setText("ওসি, সদর");
				uno.setText("ইউএনও, সদর");
			} else {
				r1.setVisibility(View.VISIBLE);
				oc.setText("ওসি, কামারখন্দ");
				uno.setText("ইউএনও, কামারখন্দ");
			}
			// Stored as the displayed text, even for position 0, and later put into the mail body
			// as is.
			thana = parent.getSelectedItem().toString();
			break;

		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	public void selectPhoto(View v) {

		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, SELECT_PHOTO);

	}

	/**
	 * Empty means no attachment; set only after a successful pick.
	 */
	String photo_path = "";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case SELECT_PHOTO:
			if (resultCode == RESULT_OK) {
				// The picker returns a content Uri, which is turned into a file path so it can be
				// decoded for preview and attached later as a FileDataSource.
				Uri selectedImageUri = data.getData();

				photo_path = getRealPathFromURI(selectedImageUri);
				File imgFile = new File(photo_path);
				Bitmap myBitmap = BitmapFactory.decodeFile(imgFile
						.getAbsolutePath());
				imageView.setImageBitmap(myBitmap);

			}

		}
	}

	/**
	 * Queries MediaStore for the DATA column and returns its value from the first row of the
	 * cursor.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	public void send(View v) {
		// Every attempt has to pass the checks below again
		allow = "no";

		// Also used as an index into email_arr, so email_arr needs an entry for every category
		// position.
		int pos1 = cat_spin.getSelectedItemPosition();

		// For category 1, every header slot gets the same address from email_arr, so To and all
		// four CCs match.
		if (pos1 == 1) {

			recipient = getResources().getStringArray(R.array.email_arr)[pos1];
			recipient2 = getResources().getStringArray(R.array.email_arr)[pos1];
			dc_ad = recipient;
			uno_ad = recipient;
			oc_ad = recipient;
			complain_type = "মতামত/পরামর্শ ";
		} else {
			// For other categories, To is fixed and each CC is either the address for its checked
			// box or a copy of To. For example, if only dc is checked, the CC list holds that
			// address plus three copies of To.
			recipient = "feedback@office-mail.example";
			complain_type = cat_spin.getSelectedItem().toString()
					+ " সম্পর্কিত অভিযোগ";

			if (person.isChecked()) {
				recipient2 = getResources().getStringArray(R.array.email_arr)[pos1];
			} else {
				recipient2 = recipient;
			}
			
			if (dc.isChecked()) {
				dc_ad = "dcsirajganj@mopa.gov.bd";
			} else {
				dc_ad = recipient;
			}
			
			if (uno.isChecked()) {
				// For example, than_pos 2 with uno checked takes the second address. than_pos 0
				// also takes it, even though r1 is hidden then.
				if (than_pos == 1) {
					uno_ad = "unosirajganj@mopa.gov.bd";
				} else {
					uno_ad = "unokamarkhand@mopa.gov.bd";
				}
			} else {
				uno_ad = recipient;
			}
			
			if (oc.isChecked()) {
				if (than_pos == 1) {
					oc_ad = "ocsir.sir@police.gov.bd";
				} else {
					oc_ad = "ocsir.kam@police.gov.bd";
				}
			} else {
				oc_ad = recipient;
			}
		}

		// Checks run in order: name, then opinion, then connectivity. The first failure shows a
		// toast and leaves allow at "no". The mobile number is optional, and a blank one is
		// replaced by a fixed note.
		if (name.getText().toString().trim().equals("")) {
			Toast.makeText(getApplicationContext(),
					"দ\u09df\u09be করে আপনার নাম লিখুন", Toast.LENGTH_SHORT).show();
		} else if (opinion.getText().toString().trim().equals("")) {
			Toast.makeText(getApplicationContext(),
					"দ\u09df\u09be করে আপনার মনের কথা লিখুন!", Toast.LENGTH_SHORT).show();
		} else {
			name_sender = name.getText().toString();

			message_send = opinion.getText().toString();
			mobile_no = mobile.getText().toString();
			if (mobile_no.isEmpty()) {
				mobile_no = "মতামতদাতা মোবাইল নাম্বার দিতে ইচ্ছুক নন!";
			}
			activeNetwork = cm.getActiveNetworkInfo();
			// A network that is still connecting also counts as connected here.
			boolean isConnected = activeNetwork != null
					&& activeNetwork.isConnectedOrConnecting();
			if(!isConnected){

				Toast.makeText(getApplicationContext(),
						"দ\u09df\u09be করে ইন্টারনেট অন করুন!", Toast.LENGTH_LONG).show();
			}
			else{
				allow = "yes";
			}

		}

		if (allow != "no") {
			// SMTP with authentication over an SSL socket on port 465.
			Properties props = new Properties();
			props.put("mail.smtp.host", "smtp.mail.yahoo.com");
			props.put("mail.smtp.socketFactory.port", "465");
			props.put("mail.smtp.socketFactory.class",
					"javax.net.ssl.SSLSocketFactory");
			props.put("mail.smtp.auth", "true");
			props.put("mail.smtp.port", "465");

			// getDefaultInstance hands back the process-wide default session, so later sends reuse
			// the session set up by the first call.
			session = Session.getDefaultInstance(props,
					new Authenticator() {
						@Override
						protected PasswordAuthentication getPasswordAuthentication() {
							return new PasswordAuthentication(
									"sender@mailbox.example", "YOUR_PASSWORD");
						}
					});

			// DISPLAY PROGRESS DIALOG WHEN SENDING MESSAGE
			pdialog = ProgressDialog.show(context, "", "ফিডব্যাক যাচ্ছে...",
					true);

			// execute runs doInBackground on a worker thread, which reads the fields assigned
			// above.
			new SendFeedbackTask().execute();

		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling a dialog that is still showing keeps it from outliving the activity's window.
		if (pdialog != null && pdialog.isShowing())
			pdialog.cancel();
	}

	// Sends the feedback mail off the UI thread
	class SendFeedbackTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				// InternetAddress.parse accepts comma-separated lists. Each CC slot is added even
				// when it repeats To.
				MimeMessage message = new MimeMessage(session);
				message.setFrom(new InternetAddress("sender@mailbox.example"));
				message.setRecipients(Message.RecipientType.TO,
						InternetAddress.parse(recipient));
				message.addRecipients(Message.RecipientType.CC,
						InternetAddress.parse(recipient2));
				message.addRecipients(Message.RecipientType.CC,
						InternetAddress.parse(dc_ad));
				message.addRecipients(Message.RecipientType.CC,
						InternetAddress.parse(uno_ad));
				message.addRecipients(Message.RecipientType.CC,
						InternetAddress.parse(oc_ad));
				message.setSubject(complain_type);

				// photo_path is set only by a successful photo pick and is never cleared, so once an image
				// is chosen every later send in this activity attaches it.
				if (photo_path.isEmpty()) {

					// The typed name, mobile number and message are HTML-escaped. thana comes from
					// the resource array and is inserted unescaped.
					message.setContent("প্রশ্নকর্তার নামঃ " + TextUtils.htmlEncode(name_sender)
							+ ", থানাঃ " + thana + "\n, মোবাইলঃ " + TextUtils.htmlEncode(mobile_no)
							+ "\n, মেসেজঃ " + TextUtils.htmlEncode(message_send), "text/html; "
							+ "charset=utf-8");
				} else {
					// create MimeBodyPart object and set your message text
					BodyPart messageBodyPart1 = new MimeBodyPart();
					messageBodyPart1.setContent("প্রশ্নকর্তার নামঃ " + TextUtils.htmlEncode(name_sender)
							+ ", থানাঃ " + thana + "\n, মোবাইলঃ " + TextUtils.htmlEncode(mobile_no)
							+ "\n, মেসেজঃ " + TextUtils.htmlEncode(message_send), "text/html; "
							+ "charset=utf-8");

					// create new MimeBodyPart object and set DataHandler
					// object
					// to this object
					MimeBodyPart messageBodyPart2 = new MimeBodyPart();

					// FileDataSource reads the file when the message is sent, and the attachment
					// is named "Feedback" with no extension.
					DataSource source = new FileDataSource(photo_path);
					messageBodyPart2.setDataHandler(new DataHandler(source));
					messageBodyPart2.setFileName("Feedback");

					// create Multipart object and add MimeBodyPart objects
					// to this object
					Multipart multipart = new MimeMultipart();
					multipart.addBodyPart(messageBodyPart1);
					multipart.addBodyPart(messageBodyPart2);

					// set the multipart object to the message object
					message.setContent(multipart);

				}

				// Connects using the session properties and authenticator. Any MessagingException
				// is turned into a returned string below.
				Transport.send(message);

			} catch (MessagingException e) {
				e.printStackTrace();
				// A non-null return tells onPostExecute that the send failed.
				return e.toString();
			}

			// null marks success.
			return null;

		}

		@Override
		protected void onPostExecute(String error) {
			super.onPostExecute(error);
			// Runs on the UI thread. The dialog always closes, and the toast text depends only on
			// whether error is null.
			pdialog.dismiss();
			Toast.makeText(getApplicationContext(), error == null ? "ফিডব্যাক গেছে। ধন্যবাদ"
					: "ফিডব্যাক যা\u09dfনি। আবার চেষ্টা করুন", Toast.LENGTH_LONG).show();

		}

	}

}
