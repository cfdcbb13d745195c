/*
 * Gives the utilities the host activity's app name and encrypted data.
 */
package com.pelrevex.CcUtils;

public interface CcUtilsActivityInterface {
	public String getAppName();	
	public byte[] getEncryptedData(EncryptionType type);
}
