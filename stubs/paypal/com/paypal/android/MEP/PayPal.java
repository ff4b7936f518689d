/*
 * Stand-in for the PayPal mobile payment library (com.paypal.android.MEP), a
 * billing service that can't be had here. It holds only the members that
 * PaymentActivity calls; a payment through it is never made (see
 * PayPalActivity).
 */
package com.paypal.android.MEP;

import android.content.Context;

public class PayPal {
	private static PayPal sInstance = null;

	private String mAppId;
	private int mServer;
	private String mLang;
	private boolean mShippingEnabled;

	private PayPal(String appId, int server) {
		mAppId = appId;
		mServer = server;
	}

	public static PayPal initWithAppID(Context context, String appId, int server) {
		sInstance = new PayPal(appId, server);
		return sInstance;
	}

	public static PayPal getInstance() {
		return sInstance;
	}

	public void setLang(String lang) {
		mLang = lang;
	}

	public void setShippingEnabled(boolean shippingEnabled) {
		mShippingEnabled = shippingEnabled;
	}
}
