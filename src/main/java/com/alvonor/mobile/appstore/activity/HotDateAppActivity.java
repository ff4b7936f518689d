/*
 * Fetches one page of the inherited category's list, passing "yes" and SORT_TYPE[0].
 */
package com.alvonor.mobile.appstore.activity;

import com.alvonor.mobile.appstore.ConstantValues;
import com.alvonor.mobile.appstore.network.NetworkManager;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Date hot app download list.
 */
public class HotDateAppActivity extends HotDownloadAppActivity {
	
	@Override
	protected HashMap<String,Object> getDataMap(int turnMode) 
	throws IOException, JSONException 
	{
		// TURN_NEXT asks for the page after currentPageNO (3 gives 4); any other mode fetches the
		// current page again.
		int pageNO = turnMode == TURN_NEXT ? currentPageNO + 1 : currentPageNO;
		return NetworkManager.getAppMotoPicks(this, loadCat1, loadCat2, "yes", 
			maxItemsOfPage + "", pageNO + "", ConstantValues.SORT_TYPE[0]);
	}
}
