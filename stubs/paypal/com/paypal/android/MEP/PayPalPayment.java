/*
 * Stand-in for the payment of the PayPal mobile payment library
 * (com.paypal.android.MEP), a billing service that can't be had here. It holds
 * only the members that PaymentActivity calls.
 */
package com.paypal.android.MEP;

import java.io.Serializable;

public class PayPalPayment implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mAmount;
	private String mCurrency;
	private String mRecipient;
	private String mMerchantName;

	public void setAmount(String amount) {
		mAmount = amount;
	}

	public void setCurrency(String currency) {
		mCurrency = currency;
	}

	public void setRecipient(String recipient) {
		mRecipient = recipient;
	}

	public void setMerchantName(String merchantName) {
		mMerchantName = merchantName;
	}
}
