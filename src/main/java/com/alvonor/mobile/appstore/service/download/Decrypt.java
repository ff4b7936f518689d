package com.alvonor.mobile.appstore.service.download;

import java.nio.charset.Charset;

/**
 * RC4 keyed by the UTF-8 bytes of the key. The stream state is kept across
 * calls, so a file can be decrypted chunk by chunk.
 */
public class Decrypt {
	private int[] mState = new int[256];
	private int mI = 0;
	private int mJ = 0;

	public Decrypt(String key) {
		byte[] keyBytes = key.getBytes(Charset.forName("UTF-8"));
		for (int i = 0; i < 256; i++) {
			mState[i] = i;
		}
		int j = 0;
		for (int i = 0; i < 256; i++) {
			j = (j + mState[i] + (keyBytes[i % keyBytes.length] & 0xff)) & 0xff;
			swap(i, j);
		}
	}

	/**
	 * Decrypts len bytes of buf from off in place.
	 */
	public void decryptData(byte[] buf, int off, int len) {
		for (int n = off; n < off + len; n++) {
			mI = (mI + 1) & 0xff;
			mJ = (mJ + mState[mI]) & 0xff;
			swap(mI, mJ);
			buf[n] ^= mState[(mState[mI] + mState[mJ]) & 0xff];
		}
	}

	private void swap(int i, int j) {
		int temp = mState[i];
		mState[i] = mState[j];
		mState[j] = temp;
	}
}
