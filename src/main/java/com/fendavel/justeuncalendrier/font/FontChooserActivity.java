/*
 * Shows a screen of pictogram choices and returns the one the user taps. onCreate fills two maps
 * that share group keys 1 to 3: one holds each group's title and the other its list of FontItem
 * glyphs. Only after setContentView does populateGroups walk the groups in insertion order, adding
 * a title header and then a grid for each to the layout. A tap on a grid cell puts the glyph and
 * its font key in the result intent, logs the pictogram name to analytics and closes the activity.
 */
package com.fendavel.justeuncalendrier.font;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendavel.common.AnalyticsTracker;
import com.fendavel.common.FontStyler;
import com.fendavel.justeuncalendrier.common.widget.CustomGridView;
import com.fendavel.justeuncalendrier.pro.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FontChooserActivity extends AppCompatActivity {

	/**
	 * Raw pixel sizes, not dp. Each cell is built this size, and the grid uses columnWidth as the
	 * requested column width.
	 */
	int columnWidth = 200;
	int itemHeight = 200;
	
	/**
	 * LinkedHashMap keeps insertion order, so groups are drawn in the order onCreate puts them.
	 * Each key must also exist in groupTitles for its header to get a title.
	 */
	Map<Integer, List<FontItem>> groups = new LinkedHashMap<Integer, List<FontItem>>();
	Map<Integer, String> groupTitles = new LinkedHashMap<Integer, String>();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// Transport
		groupTitles.put(1, getString(R.string.font_group_transport));
		List<FontItem> transportList = new ArrayList<FontItem>();
		// Each item pairs a FontStyler font key with one glyph string and a readable name, which
		// is used only for analytics.
		transportList.add(new FontItem(FontStyler.fontAwesomeKey, "\uf072", "fa-plane"));
		transportList.add(new FontItem(FontStyler.fontAwesomeKey, "\uf1ba", "fa-cab"));
		transportList.add(new FontItem(FontStyler.fontAwesomeKey, "\uf239", "fa-subway"));
		transportList.add(new FontItem(FontStyler.fontAwesomeKey, "\uf206", "fa-bicycle"));
		transportList.add(new FontItem(FontStyler.fontAwesomeKey, "\uf21a", "fa-ship"));
		transportList.add(new FontItem(FontStyler.fontAwesomeKey, "\uf21c", "fa-motorcycle"));
		transportList.add(new FontItem(FontStyler.fontAwesomeKey, "\uf0d1", "fa-truck"));
		transportList.add(new FontItem(FontStyler.fontAwesomeKey, "\uf207", "fa-bus"));
		groups.put(1, transportList);

		// Weather
		groupTitles.put(2, getString(R.string.font_group_meteo));
		List<FontItem> weatherList = new ArrayList<FontItem>();
		weatherList.add(new FontItem(FontStyler.weatherKey, "\uf00d", "wi-day-sunny"));
		weatherList.add(new FontItem(FontStyler.weatherKey, "\uf099", "wi-moon-waxing-crescent-4"));
		weatherList.add(new FontItem(FontStyler.weatherKey, "\uf00c", "wi-day-sunny-overcast"));
		weatherList.add(new FontItem(FontStyler.weatherKey, "\uf002", "wi-day-cloudy"));
		weatherList.add(new FontItem(FontStyler.weatherKey, "\uf041", "wi-cloud"));
		weatherList.add(new FontItem(FontStyler.weatherKey, "\uf008", "wi-day-rain"));
		weatherList.add(new FontItem(FontStyler.weatherKey, "\uf019", "wi-rain"));
		weatherList.add(new FontItem(FontStyler.weatherKey, "\uf005", "wi-day-lightning"));
		weatherList.add(new FontItem(FontStyler.weatherKey, "\uf065", "wi-day-snow-wind"));
		weatherList.add(new FontItem(FontStyler.weatherKey, "\uf01b", "wi-snow"));
		groups.put(2, weatherList);
		
		// Others
		groupTitles.put(3, getString(R.string.font_group_others));
		List<FontItem> othersList = new ArrayList<FontItem>();
		othersList.add(new FontItem(FontStyler.fontAwesomeKey, "\uf164", "fa-thumbs-up"));
		othersList.add(new FontItem(FontStyler.fontAwesomeKey, "\uf1fd", "fa-birthday-cake"));
		othersList.add(new FontItem(FontStyler.fontAwesomeKey, "\uf0f3", "fa-bell"));
		othersList.add(new FontItem(FontStyler.fontAwesomeKey, "\uf05d", "fa-check-circle-o"));
		othersList.add(new FontItem(FontStyler.fontAwesomeKey, "\uf057", "fa-times-circle"));
		othersList.add(new FontItem(FontStyler.fontAwesomeKey, "\uf14a", "fa-check-square"));
		othersList.add(new FontItem(FontStyler.fontAwesomeKey, "\uf00c", "fa-check"));
		othersList.add(new FontItem(FontStyler.fontAwesomeKey, "\uf0f4", "fa-coffee"));
		othersList.add(new FontItem(FontStyler.fontAwesomeKey, "\uf0e0", "fa-envelope"));
		othersList.add(new FontItem(FontStyler.fontAwesomeKey, "\uf06b", "fa-gift"));
		othersList.add(new FontItem(FontStyler.fontAwesomeKey, "\uf11b", "fa-gamepad"));
		othersList.add(new FontItem(FontStyler.fontAwesomeKey, "\uf004", "fa-heart"));
		othersList.add(new FontItem(FontStyler.fontAwesomeKey, "\uf07a", "fa-shopping-cart"));
		othersList.add(new FontItem(FontStyler.fontAwesomeKey, "\uf236", "fa-hotel"));
		othersList.add(new FontItem(FontStyler.fontAwesomeKey, "\uf095", "fa-phone"));
		othersList.add(new FontItem(FontStyler.fontAwesomeKey, "\uf073", "fa-calendar"));
		othersList.add(new FontItem(FontStyler.fontAwesomeKey, "\uf0a3", "fa-certificate"));
		othersList.add(new FontItem(FontStyler.fontAwesomeKey, "\uf005", "fa-star"));
		othersList.add(new FontItem(FontStyler.fontAwesomeKey, "\uf071", "fa-warning"));
		othersList.add(new FontItem(FontStyler.fontAwesomeKey, "\uf000", "fa-glass"));
		othersList.add(new FontItem(FontStyler.fontAwesomeKey, "\uf1e3", "fa-soccer-ball-o"));
		othersList.add(new FontItem(FontStyler.fontAwesomeKey, "\uf02c", "fa-tags"));
		othersList.add(new FontItem(FontStyler.fontAwesomeKey, "\uf0f5", "fa-cutlery"));
		othersList.add(new FontItem(FontStyler.fontAwesomeKey, "\uf118", "fa-smile-o"));
		othersList.add(new FontItem(FontStyler.fontAwesomeKey, "\uf119", "fa-frown-o"));
		othersList.add(new FontItem(FontStyler.fontAwesomeKey, "\uf015", "fa-home"));
		othersList.add(new FontItem(FontStyler.fontAwesomeKey, "\uf001", "fa-music"));
		groups.put(3, othersList);
		
		// The content view must be set before populateGroups, because populateGroups looks up
		// font_chooser_layout in it.
		setContentView(R.layout.font_chooser);
		// The up arrow enabled here is handled in onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		populateGroups();
		
	}

	
	/*
	 * Create pictogram groups : header and grid view.
	 */
	private void populateGroups() {

		LinearLayout ll = findViewById(R.id.font_chooser_layout);

		// for each group, create a header and a grid
		for (Map.Entry<Integer, List<FontItem>> entry : groups.entrySet()) {
			final Integer groupId = entry.getKey();
			final List<FontItem> items = entry.getValue();
			
			GridView gv = createGroupGrid(groupId, items);
			// The header is added to the layout before its grid, so each title sits directly above
			// its own pictograms.
			ll.addView(createGroupHeader(groupTitles, groupId, gv));
			ll.addView(gv);
		}
	}
	
	/*
	 * Create the grid for a pictogram group.
	 */
	private GridView createGroupGrid(final Integer groupId, final List<FontItem> items) {
		// Uses the application context, while the cells inside use the activity as their context.
		GridView gv = new CustomGridView(getApplicationContext());
		
		gv.setAdapter(new BaseAdapter() {
			@Override
			public FontItem getItem(int position) {
				return getFontItem(position);
			}
			@Override
			public long getItemId(int id) {
				// Every item reports id 0, so item ids cannot tell the pictograms apart.
				return 0;
			}
			@Override
			public int getCount() {
				return items.size();
			}
			public FontItem getFontItem(int position) {
				return items.get(position);
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				float pixelDensity = getResources().getDisplayMetrics().density;
						
				final FontItem item = getFontItem(position);

				TextView tv = new TextView(FontChooserActivity.this);
				tv.setLayoutParams(new AbsListView.LayoutParams(columnWidth, itemHeight));

				// Converts 12sp to pixels using the display's scaled density, then truncates it.
				// At a scaled density of 2 this gives 24, which is set in pixel units below.
				float fontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
				tv.setGravity(Gravity.CENTER);
				// A null or empty glyph hides the cell. Its click handler is still attached.
				if (!TextUtils.isEmpty(item.character)) {
					tv.setTypeface(FontStyler.getTypeface(FontChooserActivity.this, item.fontType));
					tv.setText(item.character);
					tv.setTextColor(Color.BLACK);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)fontSize);
				}
				else
					tv.setVisibility(View.GONE);
				tv.setClickable(true);
				tv.setBackgroundResource(R.drawable.action_bar_bouton_bleu_leger);
				tv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent resultIntent = new Intent();
						// The caller gets the glyph under FONT_CARACTERE and the font key under
						// FONT_TYPE. Both come from the tapped item.
						resultIntent.putExtra("FONT_CARACTERE", item.character);
						resultIntent.putExtra("FONT_TYPE", item.fontType);
						// The result is set before finish so it reaches the caller when the
						// activity closes.
						setResult(45855, resultIntent);
						AnalyticsTracker.getInstance().trackEvent("modele", "picto", item.pictoName);
						finish();
					}
				});
				
				return tv;
			}
		});
		gv.setColumnWidth(columnWidth);
		// With AUTO_FIT and STRETCH_COLUMN_WIDTH, GridView fits as many 200 px columns as it can
		// with 10 px gaps and spreads the spare width across them. For example, 1060 px of width
		// inside the padding gives (1060 + 10) / 210 = 5 columns. The 20 px left over adds 4 px to
		// each column, making them 204 px wide.
		gv.setNumColumns(GridView.AUTO_FIT);
		gv.setVerticalSpacing(10);
		gv.setHorizontalSpacing(10);
		gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gv.setPadding(10, 10, 10, 10);
			
		return gv;
	}

	
	/*
	 * Create the group title, to be displayed as a header.
	 */
	private View createGroupHeader(final Map<Integer, String> titles, final Integer groupId, final GridView gv) {

		// main layout
		LinearLayout ll = new LinearLayout(getApplicationContext());
		ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.HORIZONTAL);

		// title
		TextView tv = new TextView(getApplicationContext());
		tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		tv.setText(titles.get(groupId));
		tv.setTextColor(Color.WHITE);
		tv.setBackgroundColor(Color.parseColor("#FFAAAAAA"));
		tv.setPadding(10, 10, 10, 10);
		ll.addView(tv);

		return ll;
	}		
	

	/**
	 * Leaving through the up arrow calls finish without setResult. The caller then gets the
	 * default cancelled result with no extras.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Plain holder for one grid cell. It is an inner class, so each instance is tied to an
	 * activity instance.
	 */
	public class FontItem {
		/**
		 * Key handed to FontStyler.getTypeface to draw the glyph, and also returned to the caller
		 * as FONT_TYPE.
		 */
		String fontType;
		String character;
		String pictoName;
		FontItem(final String fontType, final String character, final String pictoName) {
			this.fontType = fontType;
			this.character = character;
			this.pictoName = pictoName;
		}
	}
}
