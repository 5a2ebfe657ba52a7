/*
 * Lists the selectable calendar themes as rows, each with a radio button, a strip of colour
 * swatches previewing the theme and, for editable themes, an edit button that opens
 * PreferenceThemeActivity for that themeId. getView makes a vertical container once and
 * rebuildList fills it, reading widgetId from the extras and the current choice from that widget's
 * preferences under "pref_theme_id". The radio buttons sit in separate rows rather than one group,
 * so onCheckedChanged unchecks the others by hand and stores the checked button's id, which equals
 * its theme id.
 */
package com.fendavel.justeuncalendrier.settings.theme.liste;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fendavel.justeuncalendrier.common.CalendarUtils;
import com.fendavel.justeuncalendrier.pro.R;
import com.fendavel.justeuncalendrier.settings.pref.ThemeConstants;
import com.fendavel.justeuncalendrier.settings.theme.theme.PreferenceThemeActivity;
import com.fendavel.justeuncalendrier.theme.ThemeColors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("deprecation")
public class PreferenceChoixTheme
		extends Preference
		implements SharedPreferences.OnSharedPreferenceChangeListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Order of the rows; the first entry is whatever the default theme id is.
	 */
	List<Integer> themeIds = Arrays.asList(com.fendavel.common.CalendarUtils.getDefaultThemeId(), 2, 3, 4, 20, 21, 22, 23);
	/**
	 * Every radio button created, used by onCheckedChanged to keep a single one checked.
	 */
	List<RadioButton> radioButtons = new ArrayList<RadioButton>(); 
	private View container;
	

	public PreferenceChoixTheme(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void rebuildList() {
		// Does nothing until getView has created the container.
		if (container == null) return;
		((LinearLayout)container).removeAllViews();

		widgetId = getExtras().getInt("widgetId");
		int selectedTheme = CalendarUtils.getPreferences(getContext(), widgetId).getInt("pref_theme_id", com.fendavel.common.CalendarUtils.getDefaultThemeId());
		// A stored id that is not in themeIds falls back to the default theme, so one row is
		// checked.
		if (!themeIds.contains(selectedTheme)) {
			selectedTheme = com.fendavel.common.CalendarUtils.getDefaultThemeId();
		}
		
		LinearLayout bloc = new LinearLayout(getContext());
		bloc.setOrientation(LinearLayout.VERTICAL); 
		
		TextView explication = new TextView(getContext());
		explication.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		explication.setText(R.string.pref_theme_explication1);
		bloc.addView(explication);

		explication = new TextView(getContext());
		explication.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		explication.setText(R.string.pref_theme_explication2);
		bloc.addView(explication);
		
		((LinearLayout)container).addView(bloc);
		
		for(final int themeId : themeIds) {
			// The label is looked up by name, e.g. theme 20 reads the string pref_theme20_libelle;
			// getIdentifier returns 0 when no such string exists, and the button is then left
			// without text.
			int id = getContext().getResources().getIdentifier("pref_theme"+themeId+"_libelle", "string", getContext().getPackageName());

			// Container lign
			final LinearLayout ligne = new LinearLayout(getContext());
			ligne.setOrientation(LinearLayout.HORIZONTAL);    
			
			// Radio bouton
			final RadioButton button = new RadioButton(getContext());
			if(selectedTheme == themeId) {
				button.setChecked(true);
			}
			button.setPadding(10, 0, 10, 0);
			// The view id doubles as the theme id, which onCheckedChanged matches against and
			// stores.
			button.setId(themeId);
			if(id != 0) {
				button.setText(id);
			}
			button.setOnCheckedChangeListener(this);
			ligne.addView(button);
			radioButtons.add(button);

			// Preview
			View preview = createPreviewRow(themeId);
			ligne.addView(preview);
			
			// Bouton edit
			Button edit = new Button(getContext());
			edit.setBackgroundResource(android.R.drawable.ic_menu_edit);
			edit.setPadding(20, 0, 20, 0);
			// Only themes in ThemeConstants.themeIds can be edited; the others keep an INVISIBLE
			// button, which still takes its space so the rows stay aligned.
			if(ThemeConstants.themeIds.contains(themeId)) {
				edit.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getContext(), PreferenceThemeActivity.class);
						intent.putExtra("themeId", themeId);
						getContext().startActivity(intent);
					}
				});
			} else {
				edit.setVisibility(View.INVISIBLE);
			}
			ligne.addView(edit);
			
			((LinearLayout)container).addView(ligne);
		}
		
	}
	
    @Override
    public View getView(View view, ViewGroup parent) {
    	// A recycled view is returned as it is, without rebuilding; only a fresh container is
    	// filled by rebuildList.
    	container = view;
    	if (container == null) {
    		container = new LinearLayout(getContext());
    		((LinearLayout)container).setOrientation(LinearLayout.VERTICAL);
    		rebuildList();
    	}
		return container;
    }
    
    
    
	private View createPreviewRow(int themeId) {
		// Decides whether the Ferie swatch is shown, giving four or five swatches per row.
		boolean footApp = com.fendavel.common.CalendarUtils.isFootApp();

		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.HORIZONTAL);
	    layout.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
	    layout.setLayoutParams(params);
	    layout.setPadding(20, 0, 40, 0);
	    
	    ThemeColors colors;

	    SharedPreferences prefs = CalendarUtils.getSecondaryPreferences(getContext(), themeId);
	    // Colours come from the theme's secondary preferences, the same store
	    // PreferenceThemeDetail writes to.
	    colors = CalendarUtils.getThemeForId(themeId, prefs);

	    // Jour
	    layout.addView(createSwatch(colors.bgDay, colors.textDay, R.string.pref_theme_day));
	    layout.addView(createSwatch(colors.bgToday, colors.textToday, R.string.pref_theme_today));
	    if(!footApp) layout.addView(createSwatch(colors.bgFerie, colors.textFerie, R.string.pref_theme_ferie));
	    layout.addView(createSwatch(colors.bgWeekend1, colors.textWeekend1, R.string.pref_theme_weekend1));
	    layout.addView(createSwatch(colors.bgWeekend2, colors.textWeekend2, R.string.pref_theme_weekend2));
		
	    return layout;
	}
	
	private View createSwatch(int backgroundColor, int textColor, int text) {
	    TextView swatch = new TextView(getContext());
	    swatch.setTextColor(textColor);
	    swatch.setText(text);
	    swatch.setPadding(5, 0, 5, 0);
	    swatch.setGravity(Gravity.CENTER);
	    GradientDrawable d = new GradientDrawable();
	    d.setColor(backgroundColor);
	    // Outlines each swatch in a darker shade of its own fill.
	    d.setStroke(1, CalendarUtils.getDarkerColor(backgroundColor));
	    swatch.setBackground(d);
	    swatch.setMaxWidth(140);
	    swatch.setMaxHeight(60);
	    // Weight 1 makes the swatches share the row width equally, each capped at 140 pixels wide.
	    swatch.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
	    return swatch;
	}

	@Override    
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		RadioButton clicked = (RadioButton)buttonView;
		// Remove all listeners
		for(RadioButton button : radioButtons) {
			button.setOnCheckedChangeListener(null);
		}
		
		int selectedId = 0;
		for(RadioButton button : radioButtons) {
			if(button.getId() != clicked.getId()) {
				button.setChecked(false);
			} else {
				// The clicked button keeps its state, and its id becomes the stored theme id.
				selectedId = button.getId();
			}
		}

		// Restore listeners
		for(RadioButton button : radioButtons) {
			button.setOnCheckedChangeListener(this);
		}
		
        final SharedPreferences prefs = CalendarUtils.getPreferences(getContext(), widgetId);
		// Stored per widget under the same key rebuildList reads, so rebuilding the list checks
		// this theme.
		prefs.edit().putInt("pref_theme_id", selectedId).apply();
	}

	private int widgetId = 0;
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
	}

}
