/*
 * A single shared registry of text-field records, keyed by integer ref in a TreeMap, so every pass
 * over the fields runs in ascending ref order. getTextField creates a record with default colors
 * on first use, and disposeTextField removes only the map entry. rescaleTextFields recomputes each
 * view's layout from its unscaled geometry, and clearTextFields removes the views from topView
 * while keeping their records. processFocusChanges handles touch-down: a touch outside the focused
 * field clears that field's focus, and the keyboard is hidden unless the touch lands inside it.
 */
package com.pelrevex.CcUtils;

import android.graphics.Color;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import java.util.TreeMap;

public final class TextFieldManager
{
	public static final TextFieldManager Instance = new TextFieldManager();
	
	public TreeMap<Integer, InternalTextFieldInfo> map;
	/**
	 * Incremented by each record that getTextField creates; disposeTextField does not decrement
	 * it.
	 */
	public int counter;
	
	public CustomTextField focusedTextField;
	
	public TextFieldStyle textFieldStyle;
	
	public TextFieldManager()
	{
    	map = new TreeMap<Integer, InternalTextFieldInfo>();
    	counter = 0;
    	
    	focusedTextField = null;
		// Transparent is the default; CustomTextField changes its colors only for Default.
		textFieldStyle = TextFieldStyle.Transparent;
	}
	
	public void rescaleTextFields()
	{
		Object[] values = map.values().toArray();
		for (Object value : values)
		{
			InternalTextFieldInfo info = (InternalTextFieldInfo)value;
			if (info.field != null)
			{
				// This cast requires each field's layout params to be RelativeLayout's, the type
				// topView uses.
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)info.field.getLayoutParams();
				layoutParams.width = (int)(info.unscaledSize.x*CcUtils.screenFactorX());
				layoutParams.height = (int)(info.unscaledSize.y*CcUtils.screenFactorY());
				layoutParams.leftMargin = (int)(info.unscaledPosition.x*CcUtils.screenFactorX());
				// Example: unscaled y 40, screenFactorY 2, extraTopMargin 24 gives a topMargin of
				// 104; the extra margin is added after scaling.
				layoutParams.topMargin = (int)(info.unscaledPosition.y*CcUtils.screenFactorY() + CcUtils.extraTopMargin);
				// The font is set in pixels at 90% of the scaled size: 20 * 0.9 * 2 = 36 px.
				info.field.setTextSize(TypedValue.COMPLEX_UNIT_PX, info.unscaledFontSize*0.9f*CcUtils.screenFactorY());
			}
		}
	}
	
	public void clearTextFields()
    {
        // clear textfields
        synchronized(CcUtils.context)
        {
			// Queued operations are dropped while holding the CcUtils.context monitor; map entries
			// stay, and each info.field still refers to its removed view.
			CcUtils.queuedTextViewOps.clear();			
			Object[] values = map.values().toArray();

			for (Object value : values)
			{
				InternalTextFieldInfo info = (InternalTextFieldInfo)value; 
				CcUtils.topView.removeView(info.field);			
			}
						
			CcUtils.inputMethodManager.hideSoftInputFromWindow(CcUtils.activity.findViewById(android.R.id.content).getWindowToken(), 0);
        }
    }
	
    public InternalTextFieldInfo getTextField(Integer key) 
    {
		// Example: the first getTextField(7) creates a record with ref 7 and raises counter from 0
		// to 1, and later calls return that same object.
		if (!map.containsKey(key))
		{
			InternalTextFieldInfo info = new InternalTextFieldInfo();
			info.isPassword = false;
			info.visible = true;
			// The view stays null until it is created elsewhere; the loops in this class skip
			// records without one.
			info.field = null;
			info.foregroundColor = Color.WHITE;
			info.backgroundColor = Color.TRANSPARENT;
			info.foregroundPlaceholderColor = Color.GRAY;
			info.ref = key;
			
			map.put(key, info);
			
			++counter;			
			return info;
		}
		
		else
		{
			return map.get(key);
		}
    }
    
    public void disposeTextField(Integer key)
    {
		if (map.containsKey(key))
		{
			// Only the record goes; a view already in topView stays there.
			map.remove(key);
		}
    }
    
    public boolean processFocusChanges(int x, int y)
    {
    	// Remains true unless a field with focus contains the touch.
    	boolean safeToRemoveKeyboard = true;
		
		Object[] values = map.values().toArray();
		for (Object value : values)
    	{
			InternalTextFieldInfo info = (InternalTextFieldInfo)value;
			
			if (info.field == null)
				continue;
			
			if (info.field.hasFocus)
    		{    			
    			// touch outside the focused field: drop focus and hide the keyboard
    			if (x < info.position.x
    			||  x > info.position.x + info.size.x
    			||  y < info.position.y
    			||  y > info.position.y + info.size.y)
    			{   				
    				// Bounds are inclusive: with position (10,20) and size (100,30), x = 110
    				// counts as inside and x = 111 as outside.
    				info.field.clearComposingText();
    				info.field.clearFocus();
    				CcUtils.inputMethodManager.hideSoftInputFromWindow(info.field.getWindowToken(), 0);
    				// Returns at once, hiding the keyboard through the field's own window token.
    				return true;    				    			
    			}
    			
    			else
    			{
    				safeToRemoveKeyboard = false;
    			}
    			
    			// Only the first field marked as focused, in ascending ref order, is examined.
    			break;
    		}
    	}
		
    	// Reached when no field with a view is focused, or when the touch is inside the focused
    	// one; only the first case hides the keyboard.
    	if (safeToRemoveKeyboard)
    	{
        	CcUtils.inputMethodManager.hideSoftInputFromWindow(CcUtils.activity.findViewById(android.R.id.content).getWindowToken(), 0); 
    	}
    	
    	return false;    	
    }	
}
