/*
 * Lets the user pick recipients from a contact list and sends the typed text to each one as SMS,
 * splitting long text into parts. onCreate registers two receivers for the sent and delivered
 * broadcasts that each message's PendingIntents fire, and onDestroy unregisters them, so the two
 * calls must stay paired. The contact button opens ContactListView with the current numbers, and
 * onActivityResult writes the chosen comma-separated numbers back into the field. Before sending,
 * the number count is stored in UserMsgBean.sms_count and lowered once for each number whose send
 * throws.
 */
package com.zalribex.shakeFree;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zalribex.shakeBean.UserMsgBean;
import com.zalribex.shakeTool.SMSDeliveredBroadcastReceiver;
import com.zalribex.shakeTool.SMSSendBroadcastReceiver;

import java.util.Iterator;
import java.util.List;

public class Eoe_Contact extends Activity implements OnClickListener {
	/**
	 * Recipient field; holds one or more numbers joined by commas, normally filled from the
	 * contact picker result.
	 */
	EditText eMsisdn = null;
	EditText content = null;
	Button btn_send = null;
	ImageButton ib_back = null;
	/**
	 * Both receivers are created and registered in onCreate and unregistered in onDestroy.
	 */
	private SMSSendBroadcastReceiver sendRec = null;
	private SMSDeliveredBroadcastReceiver delRec = null;
	private ProgressDialog myDialog = null;
	private static final int CONTACT_REQUEST_CODE = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms);
		// Publishes this activity and sets the sms flag in the shared UserMsgBean before any send
		// starts.
		UserMsgBean.temp_activity = Eoe_Contact.this;
		UserMsgBean.str_isSms = "0";
		sendRec = new SMSSendBroadcastReceiver();
		delRec = new SMSDeliveredBroadcastReceiver();
		// These action strings must match the ones put on the intents in sendMSG, or the receivers
		// never get the send results.
		registerReceiver(sendRec, new IntentFilter("SMS_SEND_ACTION"));
		registerReceiver(delRec, new IntentFilter("SMS_DELIVERED_ACTION"));
		eMsisdn = (EditText) findViewById(R.id.msisdn);
		content = (EditText) findViewById(R.id.content);
		// TYPE_NULL keeps the soft keyboard from editing the recipients, so the numbers come from
		// the contact picker.
		eMsisdn.setInputType(InputType.TYPE_NULL);
		Button btn_contact = (Button) findViewById(R.id.Button01);
		btn_send = (Button) findViewById(R.id.btn_send);
		ib_back = (ImageButton) findViewById(R.id.ib_back);
		btn_contact.setOnClickListener(this);
		// The optional "content" extra pre-fills the message body.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String msg = bundle.getString("content");
			content.setText(msg);
		}
		ib_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		btn_send.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Blank or whitespace-only recipients stop here with a toast, before any dialog is
				// shown.
				if (eMsisdn.getEditableText().toString().trim().equals("")) {
					Toast.makeText(
							Eoe_Contact.this,
							getResources().getString(
									R.string.contact_numNull),
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Cancelable progress dialog; this class dismisses it only in onDestroy.
				myDialog = ProgressDialog.show(Eoe_Contact.this, null,
						getResources().getString(R.string.shake_quick), true,
						true);
				// For example, "123,456" gives two numbers and sms_count 2; if sending to "456"
				// throws, the count drops to 1 and a toast shows, while the loop goes on with the
				// rest.
				String[] array_number = eMsisdn
						.getText()
						.toString()
						.split(",");
				UserMsgBean.sms_count = array_number.length;
				for (int i = 0; i < array_number.length; i++) {
					try {
						sendMSG(array_number[i]);
					} catch (Exception e) {
						UserMsgBean.sms_count = UserMsgBean.sms_count - 1;
						Toast.makeText(Eoe_Contact.this,
								getResources().getString(R.string.contact_notNull),
								Toast.LENGTH_SHORT).show();
					}
				}

			}
		});
	}

	// 短信发送
	public void sendMSG(String telephone) {
		// Both PendingIntents are broadcasts for the actions registered in onCreate, so each
		// part's send and delivery outcome reaches sendRec and delRec.
		String SENT_SMS_ACTION = "SMS_SEND_ACTION";
		Intent sentIntent = new Intent(SENT_SMS_ACTION);
		String DELIVERED_SMS_ACTION = "SMS_DELIVERED_ACTION";
		Intent deliveredIntent = new Intent(DELIVERED_SMS_ACTION);
		SmsManager smsManager = SmsManager.getDefault();

		PendingIntent sendPendIntent = PendingIntent.getBroadcast(
				Eoe_Contact.this, 0, sentIntent, 0);
		PendingIntent deliveredPendIntent = PendingIntent.getBroadcast(
				Eoe_Contact.this, 0, deliveredIntent, 0);

		// 当发送的短信大于70个字符则拆分成多条发送
		if (content.length() > 70) {

			// divideMessage cuts the text into SMS-sized parts, and each part is sent with the
			// same PendingIntents, so a three-part message can fire three sent and three delivered
			// broadcasts.
			List<String> divideContents = smsManager.divideMessage(content
					.getEditableText().toString());

			Iterator<String> iter = divideContents.iterator();
			while (iter.hasNext()) {
				String msg = iter.next();
				smsManager.sendTextMessage(telephone, null, msg,
						sendPendIntent, deliveredPendIntent);
			}
		} else {
			smsManager.sendTextMessage(telephone, null, content
					.getEditableText().toString(), sendPendIntent,
					deliveredPendIntent);
		}
	}

	/**
	 * Contact button handler: passes the current numbers as "wNumberStr" and waits for a reply
	 * under CONTACT_REQUEST_CODE.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		intent.setClass(Eoe_Contact.this, ContactListView.class);
		Bundle bundle = new Bundle();
		String wNumberStr = eMsisdn.getText().toString();
		bundle.putString("wNumberStr", wNumberStr);
		intent.putExtras(bundle);
		startActivityForResult(intent, CONTACT_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case CONTACT_REQUEST_CODE: // 连系人
			// Only a RESULT_OK reply updates the field; a reply without extras leaves numberStr
			// null and the field is set to that.
			if (resultCode == RESULT_OK) {
				String numberStr = null;
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					numberStr = bundle.getString("numberStr");
				}
				eMsisdn.setText(numberStr);
			}
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Each unregister matches exactly one registerReceiver call in onCreate.
		unregisterReceiver(sendRec);
		unregisterReceiver(delRec);
		// Closes a dialog left open by a send so it is not left attached to the finished activity.
		if (myDialog != null) {
			myDialog.dismiss();
		}
	}
}
