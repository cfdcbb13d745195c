package com.pelrevex.CcUtils.InAppPurchases;

import com.pelrevex.CcUtils.CcUtils;
import com.pelrevex.CcUtils.EncryptionType;

/**
 * In-app purchases: the store's public key is handed to CcUtils.BASE64_PUBLIC_KEY.
 */
public class CcUtilsInAppPurchases extends CcUtils {
	
	public static void init2 (boolean isDebugBuild) {
		
		BASE64_PUBLIC_KEY = decryptData(activityInterface.getEncryptedData(EncryptionType.Base64));
	}

	public static void onDestroy () {}
}
