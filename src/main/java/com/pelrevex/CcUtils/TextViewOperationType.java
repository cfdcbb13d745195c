/*
 * Kinds of text field operation that a queued TextViewOperation carries in its type.
 */
package com.pelrevex.CcUtils;

public enum TextViewOperationType {
	Add,
	Visibility,
	Remove,
	SetText,
	SetPassword,
}
