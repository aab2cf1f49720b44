/*
 * Works as a pass-through screen that opens a Settings fingerprint screen for result and reports
 * back by broadcast. On first creation it reads previousStage, ownName and index from the
 * launching intent and starts that screen. When the result for request code 1000 arrives, it
 * broadcasts ENROLL_FINISHED with the same three values, plus enrollResult when given, and then
 * finishes. These values are saved and restored across recreation so the broadcast still carries
 * them.
 */
package com.samsung.android.fingerprint.service.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.samsung.android.fingerprint.service.util.FingerprintLog;

public class StartEnrollActivity extends Activity {

	protected static final String TAG = "StartEnrollActivity";
	private String ownName;
	private int mIndex = -1;
	private static final String ENROLL_FINISHED = "com.samsung.android.fingerprint.action.ENROLL_FINISHED";
	private static final int REQUESTCODE = 1000;
	private String mFingerprintPreviousStage = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// Only a fresh start launches Settings; after recreation the child screen is already
		// running, so the fields are just restored and no second launch happens.
		if(savedInstanceState == null) {
			Bundle myBundle = getIntent().getExtras();
			if(myBundle != null) {
				mFingerprintPreviousStage = myBundle.getString("previousStage");
				ownName = myBundle.getString("ownName", null);
				mIndex = myBundle.getInt("index", -1);
			}

			FingerprintLog.w(TAG,
					"onCreate: previousStage=" + mFingerprintPreviousStage
					+ ", ownName= " + ownName
					+ ", index=" + mIndex);

			Intent newIntent = new Intent();
			// A null or empty ownName opens the manager screen instead, and only the disclaimer
			// screen gets ownName.
			if (ownName != null && ownName.length() > 0) {
				newIntent.setClassName("com.android.settings", "com.android.settings.fingerprint.FingerprintDisclaimer");
				newIntent.putExtra("ownName", ownName);
			} else
				newIntent.setClassName("com.android.settings", "com.android.settings.Settings$FingerPrintManagerUIActivity");
			newIntent.putExtra("previousStage", mFingerprintPreviousStage);
			newIntent.putExtra("fingerIndex", mIndex);
			startActivityForResult(newIntent, REQUESTCODE);
		} else {
			mFingerprintPreviousStage = savedInstanceState.getString("previousStage");
			ownName = savedInstanceState.getString("ownName", null);
			mIndex = savedInstanceState.getInt("index", -1);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("previousStage",	mFingerprintPreviousStage);
		outState.putString("ownName", ownName);
		outState.putInt("index", mIndex);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results for any other request code are ignored, and the activity stays open.
		switch(requestCode) {
		case REQUESTCODE:
			FingerprintLog.d(TAG, 
					"Send broadCast to: previousStage=" + mFingerprintPreviousStage
					+ ", ownName=" + ownName
					+ ", index=" + mIndex);

			Intent newIntent = new Intent(ENROLL_FINISHED);
			newIntent.putExtra("previousStage",	mFingerprintPreviousStage);
			newIntent.putExtra("ownName", ownName);
			newIntent.putExtra("index", mIndex);

			if (data != null) {
				// A missing extra yields 1; if data is null, the broadcast has no enrollResult at
				// all.
				final int result = data.getIntExtra("enrollResult", 1);
				FingerprintLog.da(TAG, "onActivityResult: enrollResult=" + result);
				newIntent.putExtra("enrollResult", result);
			}
			sendBroadcast(newIntent);
			finish();
			break;
		default:
			break;
		}
	}
}
