/*
 * Shows one colour pair of a theme as a preference row: a preview label drawn in that pair and a
 * button per colour that opens a ColorPickerDialog. Colours live in the secondary preferences for
 * themeId, under the keys given by the themeBgKey and themeTextKey attributes. themeId stays 0
 * until loadTheme reads it from the extras and calls notifyChanged to have the row redrawn. A
 * colour confirmed in the picker is written straight to those preferences and copied into the
 * colour fields, the preview and its button.
 */
package com.fendavel.justeuncalendrier.settings.theme.detail;

import afzkl.development.colorpickerview.dialog.ColorPickerDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.fendavel.justeuncalendrier.common.CalendarUtils;
import com.fendavel.justeuncalendrier.pro.R;

public class PreferenceThemeDetail extends Preference implements SharedPreferences.OnSharedPreferenceChangeListener {

	private String backgroundKey;
	private String textKey;
	/**
	 * Last colours read in getView or picked in a dialog; the buttons and the picker start from
	 * these.
	 */
	private int textColor;
	private int backgroundColor;

	/**
	 * Preview of the most recently built row, the one the picker's OK handler recolours.
	 */
	TextView previewView = null;
	

	public PreferenceThemeDetail(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}

	public PreferenceThemeDetail(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs);
	}

	
	private void readAttributes(AttributeSet attrs) {
	    final TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.PreferenceThemeDetail);

	    backgroundKey = styledAttrs.getString(R.styleable.PreferenceThemeDetail_themeBgKey);
	    textKey = styledAttrs.getString(R.styleable.PreferenceThemeDetail_themeTextKey);
	    styledAttrs.recycle();

		setPersistent(true);
	}
	
	private int themeId = 0;
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
	}
	

	@Override
	public View getView(View currentView, ViewGroup parent) {
    	View view;
    	// The row is built and its colours read on every call: a recycled view may hold another
    	// row's keys or the colours of the theme shown before.
    	{
			SharedPreferences prefs = CalendarUtils.getSecondaryPreferences(getContext(), themeId);
        	// Color.WHITE is the read default and is also treated below as "not set", so a stored
        	// pure white is shown the same as no value.
        	backgroundColor = prefs.getInt(backgroundKey, Color.WHITE);
        	textColor = prefs.getInt(textKey, Color.WHITE);
    		
			LinearLayout layout = new LinearLayout(getContext());
			layout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120));
			layout.setGravity(Gravity.CENTER_VERTICAL);
			layout.setLayoutParams(layoutParams);

			// Example: background unset and text set to some colour gives a background of that
			// text's contrast colour; both unset gives a transparent background.
			int bg = backgroundColor;
			if (bg == Color.WHITE) {
				// Not set, define depending on text color
				if (this.textColor != Color.WHITE) bg = CalendarUtils.getContrastTextColor(this.textColor);
				else bg = Color.TRANSPARENT;
			}
			int fg = this.textColor; 
			// Uses the bg computed above, which may be the derived or transparent colour rather
			// than the stored one.
			if (fg == Color.WHITE) {
				// Not set, define depending on background color
				if (bg != Color.WHITE) fg = CalendarUtils.getContrastTextColor(bg);
			}
			
			previewView = new TextView(getContext());
			previewView.setTextColor(fg);
			previewView.setBackgroundColor(bg);
			previewView.setText(getTitle());
			previewView.setPadding(10, 2, 10, 2);
			layout.addView(previewView);
			
			Space space = new Space(getContext());
			space.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
			layout.addView(space);

			// A row without themeBgKey shows only the text-colour button.
			if (backgroundKey != null) {
				TextView butBg = createColorButton(R.string.pref_color_bg, prefs, backgroundKey, true, backgroundKey == null);
				layout.addView(butBg);
			}
			
			TextView butText = createColorButton(R.string.pref_color_text, prefs, textKey, false, textKey == null);
			layout.addView(butText);
			
			view = layout;
    	}
    	
    	return view;
    }
    
    
	private TextView createColorButton(final int titre, final SharedPreferences prefs, final String key, final boolean background, final boolean textForbidden) {
		final TextView button = new TextView(getContext());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParams.setMargins(10, 5, 10, 5);
		button.setLayoutParams(layoutParams);
		styleView(button, titre, background, textForbidden);
		
		button.setMinWidth(50);
		button.setGravity(Gravity.CENTER_VERTICAL);
		button.setPadding(20, 6, 20, 6);

		// With textForbidden (a null key) the button keeps the transparent styling from styleView
		// and opens no picker.
		if(!textForbidden) {
		
			button.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// The picker starts from the colour field, not from the preferences; alpha is
					// offered only for backgrounds.
					int initialColor = background ? backgroundColor : textColor;
					final ColorPickerDialog colorPickerDialog = new ColorPickerDialog(getContext(), initialColor);
					if (background) {
						colorPickerDialog.setAlphaSliderVisible(true);
					}
					colorPickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {}});
					colorPickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	int selectedColor = colorPickerDialog.getColor();
			            	// apply() writes asynchronously, so the fields and views are updated
			            	// directly rather than from the stored value.
			            	prefs.edit().putInt(key, selectedColor).apply();
							if (background) backgroundColor = selectedColor; else textColor = selectedColor;
							if (background) previewView.setBackgroundColor(selectedColor); else previewView.setTextColor(selectedColor);
							styleView(button, titre, background, textForbidden);
			            }
			        });
					colorPickerDialog.show();
				}});
			
		} else {
			button.setTextIsSelectable(false);
		}
		return button;
	}

	private void styleView(TextView button, int titre, boolean background, boolean textForbidden) {
		int selectedColor;
		// The button shows the colour it edits as its fill, with a contrasting text colour so its
		// label stays readable.
		if(background) selectedColor = backgroundColor; else selectedColor = textColor;
		button.setText(titre);
		
		if (!textForbidden) {
			button.setBackgroundColor(selectedColor);
			button.setTextColor(CalendarUtils.getContrastTextColor(selectedColor));
		} else {
			button.setBackgroundColor(Color.TRANSPARENT);
			button.setTextColor(Color.TRANSPARENT);
		}
	}
	
	public void loadTheme() {
		// Must run after the "themeId" extra is set; a missing extra reads as 0.
		themeId = getExtras().getInt("themeId");
		notifyChanged();
	}
}
