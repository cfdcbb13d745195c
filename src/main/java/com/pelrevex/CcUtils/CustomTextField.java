/*
 * An EditText bound to one InternalTextFieldInfo, which reports an edit to CcUtils by the info's
 * ref when editing ends, through Done, Search, Enter or losing focus. A report is sent only while
 * modifiedSinceLastUpdate is set, and that flag is cleared first. On each focus change it records
 * the new focus in hasFocus and, when a placeholder exists, swaps between the placeholder in its
 * own color and the real text. Each programmatic setText is bracketed by the watcher's
 * settingMyself flag.
 */
package com.pelrevex.CcUtils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public final class CustomTextField extends EditText
{
	/**
	 * Mirrored from onFocusChanged; TextFieldManager.processFocusChanges reads this field, not
	 * View.hasFocus(), to find the focused field.
	 */
	public boolean hasFocus = true;
	public InternalTextFieldInfo selfInfo;
	public CustomTextWatcher watcher;
	
	CustomTextField(Context context, InternalTextFieldInfo info)
	{
		super(context);
		selfInfo = info;
		
		// In Default style the info's colors are overwritten with black on white before they are
		// applied, replacing any colors set on the info earlier.
		if (TextFieldManager.Instance.textFieldStyle == TextFieldStyle.Default)
		{
			info.foregroundColor = Color.BLACK;
			info.backgroundColor = Color.WHITE;
		}
		
		setBackgroundColor(info.backgroundColor);
		setTextColor(info.foregroundColor);

		setInputType(InputType.TYPE_CLASS_TEXT);
		setImeOptions(EditorInfo.IME_ACTION_DONE);
			
		watcher = new CustomTextWatcher(this);
		addTextChangedListener(watcher);
	
		this.setOnEditorActionListener(new OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				
				// The event is null for soft-keyboard actions, so the null check keeps the Enter
				// test from throwing; only ACTION_DOWN counts, so one Enter press is handled once.
				if (actionId == EditorInfo.IME_ACTION_DONE 
				||  actionId == EditorInfo.IME_ACTION_SEARCH 
				||  (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				{
					// Clearing the flag first means a repeated Done with no new typing sends
					// nothing.
					if (selfInfo.modifiedSinceLastUpdate)
					{
						selfInfo.modifiedSinceLastUpdate = false;
						CcUtils.informTextChange(selfInfo.ref);
					}

					// The keyboard is hidden on every finishing action, even when no change was
					// reported.
					CcUtils.inputMethodManager.hideSoftInputFromWindow(CcUtils.activity.findViewById(android.R.id.content).getWindowToken(), 0);
					handled = true;
				}
				
				return handled;
			}
		});
	}
	
	public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) 
	{
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		
		hasFocus = focused;
		
		if (hasFocus)
		{
			// The most recent field to gain focus becomes the manager's focusedTextField; losing
			// focus does not reset it here.
			TextFieldManager.Instance.focusedTextField = this;
			CcUtils.awaitingForKeyboardDisplay = true;
		}
		
		else
		{
			// Losing focus commits a pending edit in the same way as Done.
			if (selfInfo.modifiedSinceLastUpdate)
			{
				selfInfo.modifiedSinceLastUpdate = false;
				CcUtils.informTextChange(selfInfo.ref);
			}
		}
		
		// With an empty placeholder the displayed text is left alone on focus changes.
		if (selfInfo.placeholderText.length() > 0)
		{
			// Example: placeholder "Name" and text "": losing focus shows "Name" in the
			// placeholder color, and gaining focus shows "" in the foreground color.
			if (!hasFocus && selfInfo.text.length() == 0) // if lost focus and no text has been entered, show placeholder
			{
				if (!CcUtils.isReleaseBuild) Log.d("CcUtils CustomTextField", "Setting Placeholder Text '" + selfInfo.placeholderText + "'");
				// settingMyself is true only while this setText runs, so the watcher callbacks
				// that setText fires synchronously see it set.
				watcher.settingMyself = true;
				setText(selfInfo.placeholderText);
				watcher.settingMyself = false;
				setTextColor(selfInfo.foregroundPlaceholderColor);
			}
			
			else
			{
				if (!CcUtils.isReleaseBuild) Log.d("CcUtils CustomTextField", "Setting regular Text '" + selfInfo.text + "'");
				watcher.settingMyself = true;
				setText(selfInfo.text);
				watcher.settingMyself = false;
				setTextColor(selfInfo.foregroundColor);
			}
		}
	}
}
