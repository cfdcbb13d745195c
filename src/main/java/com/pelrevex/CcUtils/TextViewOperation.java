package com.pelrevex.CcUtils;

import android.view.ViewGroup;

/**
 * One text field operation, queued by the engine's calls and carried out by processTextViewOps.
 */
public final class TextViewOperation
{
	public InternalTextFieldInfo info;
	public TextViewOperationType type;
	public int fontSize;
	public String fontName;
	public ViewGroup.LayoutParams params;
}
