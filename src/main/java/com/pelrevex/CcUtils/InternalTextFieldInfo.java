/*
 * A mutable record for one text field, keyed by ref in TextFieldManager's map, holding its text,
 * colors, screen-scaled and unscaled geometry, and its view once created.
 */
package com.pelrevex.CcUtils;

import android.graphics.Point;

public final class InternalTextFieldInfo
{
	public boolean isPassword;
	
	public boolean visible;
	
	public String placeholderText = new String();	
	public String text = new String();
	public CustomTextField field;	

	public int foregroundColor;
	public int backgroundColor;
	public int foregroundPlaceholderColor;
	
	public boolean modifiedSinceLastUpdate = false;
	
	public int ref;
	
	public int unscaledFontSize;
	
	public Point position;
	public Point size;

	public Point unscaledPosition;
	public Point unscaledSize;
}
