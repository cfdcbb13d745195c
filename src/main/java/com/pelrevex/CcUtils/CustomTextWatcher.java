package com.pelrevex.CcUtils;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps the user's text in the field's info. Changes made while settingMyself is raised are the
 * code's own and do not count as an edit.
 */
public final class CustomTextWatcher implements TextWatcher
{
	public boolean settingMyself = false;
	CustomTextField field;
	
	CustomTextWatcher(CustomTextField field)
	{
		this.field = field;
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
	
	@Override
	public void afterTextChanged(Editable s)
	{
		if (settingMyself)
			return;
		
		field.selfInfo.text = s.toString();
		field.selfInfo.modifiedSinceLastUpdate = true;
	}
}
