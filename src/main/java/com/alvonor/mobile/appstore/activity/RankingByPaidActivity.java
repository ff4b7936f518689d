package com.alvonor.mobile.appstore.activity;

import com.alvonor.mobile.appstore.ConstantValues;
import com.alvonor.mobile.appstore.network.NetworkManager;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Same paging as the parent but ranks paid apps. It does not increment nextPageRequests, so failed
 * next-page loads can also show the error dialog.
 */
public class RankingByPaidActivity extends RankingByFreeActivity{
	@Override
	protected HashMap<String, Object> getDataMap(int turnMode)
			throws IOException, JSONException {
		int page = 0;
		if (turnMode == TURN_NEXT) {
			page = currentPageNO + 1;
		} else {
			page = currentPageNO;
		}
		return NetworkManager.getAppRank(
				this, "yes", maxItemsOfPage + "", page + "", ConstantValues.SORT_TYPE[1], "paid");
	}
}
