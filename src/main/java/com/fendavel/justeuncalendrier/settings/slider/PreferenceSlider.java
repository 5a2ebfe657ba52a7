/*
 * Edits a float setting through a dialog with a seek bar, storing the float but working internally
 * with an integer step index between minValue and maxValue. indexToValue and valueToIndex convert
 * between the two, and each read or write of the stored float goes through them. Opening the
 * dialog records the current index. Dragging changes only the in-memory index and the shown text,
 * and closing either persists it through setProgress or restores the recorded index. updateSummary
 * rebuilds the label and the preference title from the index.
 */
package com.fendavel.justeuncalendrier.settings.slider;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fendavel.justeuncalendrier.pro.R;

@SuppressWarnings("unused")
public class PreferenceSlider extends DialogPreference {

	/**
	 * -1 marks that no index has been set yet, so the first setProgress call differs from it and
	 * triggers notifyChanged.
	 */
	private int progress = -1;
	private int initialProgress;

	/**
	 * Base title read once at construction; updateSummary sets the row title to this plus the
	 * value, so a new value never stacks on an earlier suffix.
	 */
	private String title = "";
	
	private float minValue = 1;
	private float maxValue = 2;
	private float step = 0.1f;
	private float autoValue = 0;
	private String prefix = "";
	
	private String unitSingular = "";
	private String unitPlural = "";
	
	private String autoLabel = "";
	
	private TextView valueText;
	private TextView dialogTitleView;


	public PreferenceSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public PreferenceSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}
	

	/**
	 * Whole numbers drop the decimal part: 3.0 gives "3", while 2.5 gives "2.5".
	 */
	public static String formatValue(float value) {
		if (value == (long)value) {
	        return String.format("%d", (long)value);
		} else {
	        return String.format("%s", value);
		}
	}

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getFloat(index, 0);
    }

	@Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// Without a default, index 1 (one step above minValue) is used; restoreValue instead reads
		// the stored float back as an index, and either way setProgress persists it when
		// persistence is on.
		int nouveauProgress = 1;
		if(defaultValue != null) {
			nouveauProgress = valueToIndex((float)defaultValue);
		}
        setProgress(restoreValue ? getPersistedProgress() : nouveauProgress);
        updateSummary();
    }

	private void readAttributes(Context context, AttributeSet attrs) {
	    final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.PreferenceSlider);
		// An exception while reading is swallowed and the remaining fields keep their declared
		// values; string attributes absent from the XML come back null, which updateSummary checks
		// for.
		try {
			minValue = styledAttrs.getFloat(R.styleable.PreferenceSlider_sliderMin, 1);
			maxValue = styledAttrs.getFloat(R.styleable.PreferenceSlider_sliderMax, 10);
			step = styledAttrs.getFloat(R.styleable.PreferenceSlider_sliderPas, 0.1f);
			autoValue = styledAttrs.getFloat(R.styleable.PreferenceSlider_sliderAuto, 0);

			prefix = styledAttrs.getString(R.styleable.PreferenceSlider_sliderPrefix);
			
			unitSingular = styledAttrs.getString(R.styleable.PreferenceSlider_sliderUnitSingular);
			unitPlural = styledAttrs.getString(R.styleable.PreferenceSlider_sliderUnitPlural);

			autoLabel = styledAttrs.getString(R.styleable.PreferenceSlider_sliderAutoLabel);

			title = String.valueOf(getTitle());
			Log.d("slider", "init dialog ("+title+" : min="+minValue+",max="+maxValue+")");
		} catch(Exception e) {
		}
	    
	    styledAttrs.recycle();
	}

	public void setProgress(int progress) {
		// Writes the float even when the index is unchanged, but notifies listeners only on a real
		// change.
		if (shouldPersist()) {
			persistProgress(progress);
		}
		if (progress != this.progress) {
			this.progress = progress;
			notifyChanged();
		}
	}

	private void persistProgress(int progress) {
		persistFloat(indexToValue(progress));
	}
	
	private int getPersistedProgress() {
		return valueToIndex(getPersistedFloat(1));
	}


    @Override
    protected View onCreateDialogView() {
        initialProgress = progress;

        LinearLayout layout = new LinearLayout(getContext());
        
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(5, 5, 5, 5);

        dialogTitleView = new TextView(getContext());
        dialogTitleView.setPadding(20, 10, 20, 10);
        dialogTitleView.setText(getTitle());
        layout.addView(dialogTitleView);
        
        valueText = new TextView(getContext());
        valueText.setGravity(Gravity.CENTER_HORIZONTAL);
		valueText.setTextSize(22);
        layout.addView(valueText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        
        SeekBar seekBar = new SeekBar(getContext());
        layout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	        
	        @Override
	        public void onStopTrackingTouch(SeekBar seekBar) {}
	        
	        @Override
	        public void onStartTrackingTouch(SeekBar seekBar) {}
	        
	        @Override
	        public void onProgressChanged(SeekBar seekBar, int progress, 
	                boolean fromUser) {
	            
	            // Only user drags count; the programmatic setProgress below also reaches here,
	            // with fromUser false. The dragged index is kept in memory only until the dialog
	            // closes.
	            if (fromUser) {
	                PreferenceSlider.this.progress = progress;
	                updateSummary();
	            }
	        }
        });
        
        // The seek bar runs from 0 to getSteps(), so its position is the step index itself.
        seekBar.setMax(getSteps());
        seekBar.setProgress(progress);
        
    	updateSummary();
        
        return layout;
    }

    private void updateSummary() {
        Resources resources = getContext().getResources();
    	float value = indexToValue(progress);
    	String valueTextStr;
    	if(autoValue == value) {
    		if (autoLabel != null) {
    			valueTextStr = autoLabel;
    		} else {
    			valueTextStr = resources.getString(R.string.pref_slider_value_auto);
    		}
    	} else {
    		valueTextStr = (prefix != null) ? prefix : "";
    		valueTextStr += formatValue(value);
        	if(unitSingular != null) {
        		// Plural only above 1: 1 and 0.5 take the singular unit, 1.5 takes the plural;
        		// with no singular unit nothing is appended.
        		if(unitPlural != null && (value > 1)) {
            		valueTextStr += " "+unitPlural;
        		} else {
            		valueTextStr += " "+unitSingular;
        		}
        	}
    	}
    	if(valueText != null) {
    		valueText.setText(valueTextStr);
    	}
    	setTitle(title+" ("+valueTextStr+")");
        if (dialogTitleView != null) dialogTitleView.setText(title+" ("+valueTextStr+")");
    }
    
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        int newProgress = progress;
        // The listener receives the index as an Integer, not the float value; returning false
        // takes the revert branch.
        if (positiveResult && callChangeListener(Integer.valueOf(newProgress))) {
        	setProgress(newProgress);
        } else {
            setProgress(initialProgress);
            // setProgress does not refresh the label, which would otherwise still show the dragged
            // value.
            updateSummary();
        }
        
        super.onDialogClosed(positiveResult);
    }
    
    
    public int getSteps() {
    	// Truncated to an int: min 1, max 10, step 0.5 gives 18 steps. maxValue - minValue must
    	// span at least one step, since indexToValue and valueToIndex divide by this count.
    	return (int)((maxValue - minValue) / step);
    }
    
    private float indexToValue(int index) {
    	// Linear map from index to value: with 1..10 in 18 steps, index 4 gives 4 * 9 / 18 + 1 =
    	// 3.0.
    	return index * (maxValue - minValue) / getSteps() + minValue;
    }
    
    /**
     * The inverse of indexToValue, rounded to the nearest index, so a stored value that float
     * rounding left just below its step still gives that step.
     */
    private int valueToIndex(float value) {
    	return Math.round((value - minValue) * getSteps() / (maxValue - minValue));
    }
}
