/*
 * Visual styles a text field can take: the default look or a transparent one.
 */
package com.pelrevex.CcUtils;

public enum TextFieldStyle {
	Default,
	Transparent,
}
