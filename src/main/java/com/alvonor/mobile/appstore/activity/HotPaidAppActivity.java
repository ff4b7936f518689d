package com.alvonor.mobile.appstore.activity;

import com.alvonor.mobile.appstore.ConstantValues;
import com.alvonor.mobile.appstore.network.NetworkManager;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;

public class HotPaidAppActivity extends HotUploadAppActivity {

	@Override
	protected HashMap<String, Object> getDataMap(int turnMode)
			throws IOException, JSONException {
		// TURN_NEXT asks for the page after currentPageNO, and any other mode reloads it.
		// Results are sorted by SORT_TYPE[2].
		int pageIndex = currentPageNO;
		if (turnMode == TURN_NEXT) {
			pageIndex++;
		}

		return NetworkManager.getAppList(this, loadCat1, loadCat2, "yes", ""
				+ maxItemsOfPage, pageIndex + "",
				ConstantValues.SORT_TYPE[2]);
	}

}
