/*
 * Selects which encrypted value getEncryptedData returns from the host activity.
 */
package com.pelrevex.CcUtils;

public enum EncryptionType {
	Base64,
	SALT,
	TapjoyKey,
	TapjoySecret,
	AdmobKey,
	FacebookKey,
	MoPubKey,
	MiniclipNewsKey,
}
