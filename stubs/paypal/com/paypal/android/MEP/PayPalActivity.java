/*
 * Stand-in for the payment screen of the PayPal mobile payment library
 * (com.paypal.android.MEP), a billing service that can't be had here. No
 * payment can be made, so it always answers RESULT_CANCELED (unpaid) and
 * finishes.
 */
package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;

public class PayPalActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
