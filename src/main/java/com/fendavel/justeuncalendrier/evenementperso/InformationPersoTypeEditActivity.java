/*
 * Edits one personal event type, either a model that needs a label or a one-off event that carries
 * a date, and stores it through InformationPersoDao. onCreate loads the type named by the intent,
 * or starts a blank one, possibly turned into an unsaved copy. It then builds the view, date and
 * style sections in that order. Every listener writes straight into the shared persoType field,
 * and the date spinners are read back through getUniqueDay, getUniqueMonth and getUniqueYear both
 * while editing and at save time. save validates, writes the type and its dated instances, updates
 * the cached CalendarState and returns the id, label and creation flag to the caller; the font
 * chooser and model picker come back through onActivityResult.
 */
package com.fendavel.justeuncalendrier.evenementperso;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fendavel.common.AnalyticsTracker;
import com.fendavel.common.CalendarUtils;
import com.fendavel.common.FontStyler;
import com.fendavel.common.database.InformationPersoDao;
import com.fendavel.justeuncalendrier.font.FontChooserActivity;
import com.fendavel.justeuncalendrier.objet.CalendarState;
import com.fendavel.justeuncalendrier.objet.GlobalDataApplication;
import com.fendavel.justeuncalendrier.pro.R;
import com.fendavel.justeuncalendrier.settings.colorpreference.ColorIcon;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This screen edits one personal event type. Models need a label. Non-models are
 * one-off events with a date, and analytics track them as "modele" and "unique".
 */
public class InformationPersoTypeEditActivity extends AppCompatActivity {

    // Parametres
    PersonalEvent persoType;
    /**
     * Index of the type being copied, kept by prepareCopy before it clears the index; save hands
     * it to replaceInformationPersoType together with copyDate and the new index.
     */
    Integer originalId;
    /**
     * Stays null unless an id was passed in the intent; in that case it holds the copy extra, or 0
     * when the extra is absent, so save's null check passes even for 0.
     */
    Integer copyDate;
    /**
     * Spinner backgrounds saved by setupDateSection, so each spinner listener can put its original
     * background back after save has painted a missing date part red.
     */
    private Drawable daySpinnerBackground;
    private Drawable monthSpinnerBackground;
    private Drawable yearSpinnerBackground;
    /**
     * Original text color of the model-select view; save resets the view to it before re-checking
     * the style choice, undoing an earlier red marking. Only setupDateSection sets it, and only
     * save's non-model branch reads it.
     */
    private int defaultTextColor;

    /**
     * While true, text typed in the text field is copied into the label whenever the label has no
     * focus; it starts true only for a type with no stored name and no stored text.
     */
    boolean labelAutoFill = true;
    /**
     * Set from the copy extra only when an existing type id was passed; it makes save call
     * replaceInformationPersoType and report IS_CREATION as false.
     */
    boolean isCopy = false;

    /**
     * Spinner entries for the year: a placeholder string first, then years from the current year
     * plus five down to 1920, so for current year Y it holds Y-1914 entries. setupDateSection may
     * append one preset year that falls outside this range.
     */
    final List<String> yearChoices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.information_perso_type_edit);

        Intent intent = this.getIntent();
        if (intent != null) {
            // An id of 0, the default when the extra is absent, means a brand new event; any other
            // id is looked up in the database.
            int persoTypeId = intent.getIntExtra("ID_INFO_PERSO_TYPE", 0);
            if (persoTypeId != 0) {
                persoType = InformationPersoDao.findInformationPersoType(this, persoTypeId);
                // An id with no stored row falls back to a blank event, but the copy extras are
                // still read, so such a blank event can still be prepared as a copy.
                if (persoType == null) {
                    persoType = new PersonalEvent(null);
                }
                isCopy = intent.getBooleanExtra("DATA_INFO_COPY_INSTANCE", false);
                copyDate = intent.getIntExtra("DATA_INFO_COPY_INSTANCE_AAAAMMJJ", 0);
                if (persoType != null && isCopy) {
                    prepareCopy();
                }
            } else {
                persoType = new PersonalEvent(null);
                // A forced one-off event starts as a non-model, which hides the label and shows the
                // date section.
                boolean forceIsUnique = intent.getBooleanExtra("FORCE_IS_UNIQUE", false);
                if (forceIsUnique) {
                    persoType.setModele(false);
                }
            }
        }

        // A preset value of 0 means "not given"; setupDateSection replaces each missing part with
        // the matching part of today's date on its own.
        int preset_day = intent.getIntExtra("jour", 0);
        int preset_month = intent.getIntExtra("mois", 0);
        int preset_year = intent.getIntExtra("annee", 0);

        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        yearChoices.add(getString(R.string.annee));
        // Years are added in descending order, so the newest years appear at the top of the
        // spinner right under the placeholder.
        for (int i = currentYear + 5; i >= 1920; i--) {
            yearChoices.add("" + i);
        }

        // yearChoices must be filled before setupDateSection builds its year adapter, and
        // setupDateSection stores the spinner backgrounds and default text color that save later
        // uses.
        setupViews();
        setupDateSection(preset_day, preset_month, preset_year);
        setupStyleSection();

        getSupportActionBar().setTitle(R.string.evenement_perso_type_edit_titre);
    }

    /**
     * Moves the index into originalId and clears it, so the next save inserts a new type instead
     * of updating the original. Forcing non-model gives the copy the date section and hides the
     * label, and the null index also hides the delete action in the menu.
     */
    private void prepareCopy() {
        originalId = persoType.getIndex();
        persoType.setIndex(null);
        persoType.setModele(false);
    }

    /**
     * Each handled item returns true; any other id goes to the superclass and its answer is
     * returned as is.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_save:
                save();
                break;
            case R.id.action_delete:
                confirmDelete();
                break;
            case R.id.action_cancel:
                InformationPersoTypeEditActivity.this.finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.information_perso_type_edit_menu, menu);
        MenuItem item = menu.findItem(R.id.action_delete);
        // An unsaved type (new or a fresh copy) has no index, so there is no stored row to delete
        // and the action is hidden.
        if (persoType.getIndex() == null) {
            item.setVisible(false);
        }
        return true;
    }

    /**
     * First copies the event's stored values into the widgets, then attaches listeners that write
     * each change back into persoType. A color's checkbox is checked only when that color string
     * is non-empty; the text color has no checkbox. Checkboxes and the picto views are used
     * without null checks further down, so they must exist in the layout.
     */
    private void setupViews() {
        final ColorIcon backgroundColorIcon = findViewById(R.id.info_perso_type_background_color);
        final ColorIcon pictoBackgroundColorIcon = findViewById(R.id.info_perso_type_picto_background_color);
        final ColorIcon barColorIcon = findViewById(R.id.info_perso_type_barre_color);
        final ColorIcon pictoColorIcon = findViewById(R.id.info_perso_type_picto_color);
        final ColorIcon textColorIcon = findViewById(R.id.info_perso_type_texte_color);

        final EditText labelEdit = findViewById(R.id.info_perso_type_libelle);
        final EditText textEdit = findViewById(R.id.info_perso_type_texte);

        final CheckBox backgroundCheckBox = findViewById(R.id.info_perso_type_background_checkbox);
        final CheckBox pictoColorCheckBox = findViewById(R.id.info_perso_type_picto_color_checkbox);
        final CheckBox pictoBackgroundCheckBox = findViewById(R.id.info_perso_type_picto_background_checkbox);
        final CheckBox barCheckBox = findViewById(R.id.info_perso_type_barre_checkbox);
        final CheckBox pictoIconCheckBox = findViewById(R.id.info_perso_type_picto_icon_checkbox);

        final TextView pictoIconView = findViewById(R.id.info_perso_type_picto_icon);
        final TextView pictoTextView = findViewById(R.id.info_perso_type_picto_text);

        final CheckBox alignRightCheckBox = findViewById(R.id.info_perso_type_align_right_checkbox);
        final CheckBox notifInAdvanceCheckBox = findViewById(R.id.info_perso_type_notif_en_avance_checkbox);
        final CheckBox notifSameDayCheckBox = findViewById(R.id.info_perso_type_notif_jour_meme_checkbox);
        final CheckBox ageCheckBox = findViewById(R.id.info_perso_type_age_checkbox);
        final CheckBox remainingTimeCheckBox = findViewById(R.id.info_perso_type_remaining_time_checkbox);

        final PersonalEvent event = persoType;

        // Label
        if (!event.isModele()) {
            TextInputLayout valueLayout = findViewById(R.id.info_perso_type_libelle_layout);
            valueLayout.setVisibility(View.GONE);
        }

        if (isNotEmpty(event.getBackgroundColor())) {
            if (backgroundColorIcon != null) {
                backgroundColorIcon.setColor(event.getBackgroundColor());
            }
            if (backgroundCheckBox != null) {
                backgroundCheckBox.setChecked(true);
            }
        }
        if (isNotEmpty(event.getPicto())) {
            if (pictoIconCheckBox != null) {
                pictoIconCheckBox.setChecked(true);
            }
        }
        if (isNotEmpty(event.getPictoBackgroundColor())) {
            if (pictoBackgroundColorIcon != null) {
                pictoBackgroundColorIcon.setColor(event.getPictoBackgroundColor());
            }
            if (pictoBackgroundCheckBox != null) {
                pictoBackgroundCheckBox.setChecked(true);
            }
        }
        if (isNotEmpty(event.getBarColor())) {
            if (barColorIcon != null) {
                barColorIcon.setColor(event.getBarColor());
            }
            if (barCheckBox != null) {
                barCheckBox.setChecked(true);
            }
        }
        if (isNotEmpty(event.getPictoColor())) {
            if (pictoColorIcon != null) {
                pictoColorIcon.setColor(event.getPictoColor());
            }
            if (pictoColorCheckBox != null) {
                pictoColorCheckBox.setChecked(true);
            }
        }
        if (isNotEmpty(event.getTextColor())) {
            if (textColorIcon != null) {
                textColorIcon.setColor(event.getTextColor());
            }
        }
        if (event.isAlignRight()) {
            if (alignRightCheckBox != null) {
                alignRightCheckBox.setChecked(true);
            }
        }
        if (event.isNotifInAdvance()) {
            if (notifInAdvanceCheckBox != null) {
                notifInAdvanceCheckBox.setChecked(true);
            }
        }
        if (event.isNotifSameDay()) {
            if (notifSameDayCheckBox != null) {
                notifSameDayCheckBox.setChecked(true);
            }
        }
        if (event.isShowAge()) {
            if (ageCheckBox != null) {
                ageCheckBox.setChecked(true);
            }
        }
        if (event.isShowRemainingTime()) {
            if (remainingTimeCheckBox != null) {
                remainingTimeCheckBox.setChecked(true);
            }
        }

        if (backgroundColorIcon != null) {
            backgroundColorIcon.setOnChangeListener(new ColorIcon.ColorChangeListener() {
                @Override
                public void onColorChanged(int c) {
                    // A picked value of 0 leaves both the checkbox and the stored color unchanged;
                    // any other value is stored as a hex string, checks the box and redraws the
                    // picto preview.
                    if ((backgroundCheckBox != null) && (c != 0)) {
                        backgroundCheckBox.setChecked(true);
                        event.setBackgroundColor(CalendarUtils.toHexColor(c));
                        refreshPicto();
                    }
                }
            });
        }

        if (pictoBackgroundColorIcon != null) {
            pictoBackgroundColorIcon.setOnChangeListener(new ColorIcon.ColorChangeListener() {
                @Override
                public void onColorChanged(int c) {
                    if ((pictoBackgroundCheckBox != null) && (c != 0)) {
                        pictoBackgroundCheckBox.setChecked(true);
                        event.setPictoBackgroundColor(CalendarUtils.toHexColor(c));
                        refreshPicto();
                    }
                }
            });
        }

        if (barColorIcon != null) {
            barColorIcon.setOnChangeListener(new ColorIcon.ColorChangeListener() {
                @Override
                public void onColorChanged(int c) {
                    // The bar color is stored like the others but does not call refreshPicto, so
                    // the preview is not redrawn for it.
                    if ((barCheckBox != null) && (c != 0)) {
                        barCheckBox.setChecked(true);
                        event.setBarColor(CalendarUtils.toHexColor(c));
                    }
                }
            });
        }

        if (pictoColorIcon != null) {
            pictoColorIcon.setOnChangeListener(new ColorIcon.ColorChangeListener() {
                @Override
                public void onColorChanged(int c) {
                    if ((pictoIconCheckBox != null) && (c != 0)) {
                        pictoColorCheckBox.setChecked(true);
                        event.setPictoColor(CalendarUtils.toHexColor(c));
                        refreshPicto();
                    }
                }
            });
        }

        if (textColorIcon != null) {
            textColorIcon.setOnChangeListener(new ColorIcon.ColorChangeListener() {
                @Override
                public void onColorChanged(int c) {
                    // The text color has no checkbox and no zero check, so every value reported by
                    // the icon, 0 included, is written as a hex string.
                    event.setTextColor(CalendarUtils.toHexColor(c));
                }
            });
        }

        if (labelEdit != null){
            // A stored name turns autofill off, so the text field will not overwrite a name the
            // user already has.
            if (isNotEmpty(event.getName())) {
                labelEdit.setText(event.getName());
                labelAutoFill = false;
            }

            labelEdit.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The name is updated on every edit. labelAutoFill only changes while the
                    // label has focus, so the setText made by the text watcher, which runs without
                    // label focus, keeps autofill on. Clearing the label by hand turns autofill
                    // back on, and typing into it turns it off.
                    event.setName(s.toString());
                    if (labelEdit.hasFocus()) {
                        labelAutoFill = TextUtils.isEmpty(s.toString());
                    }
                }
            });
        }

        if (textEdit != null){
            if (isNotEmpty(event.getText())) {
                // An existing text also stops the label from being autofilled.
                labelAutoFill = false;
                textEdit.setText(event.getText());
            }

            textEdit.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    event.setText(s.toString());
                    // The copy only happens while autofill is on and the label is not being
                    // edited; for example, typing "Party" in the text field with autofill on sets
                    // both text and name to "Party".
                    if (labelAutoFill) {
                        if (!labelEdit.hasFocus()) {
                            // Libere doit prendre la valeur !
                            event.setName(s.toString());
                            labelEdit.setText(event.getName());
                        }
                    }
                }
            });
        }

        // Unchecking clears the stored color and the icon, and the preview is redrawn. Checking
        // the box by itself stores nothing; a color is only set through the color icon.
        backgroundCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!backgroundCheckBox.isChecked()) {
                    persoType.setBackgroundColor(null);
                    backgroundColorIcon.setColor(null);
                    refreshPicto();
                }
            }
        });

        pictoBackgroundCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!pictoBackgroundCheckBox.isChecked()) {
                    persoType.setPictoBackgroundColor(null);
                    pictoBackgroundColorIcon.setColor(null);
                    refreshPicto();
                }
            }
        });

        barCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!barCheckBox.isChecked()) {
                    persoType.setBarColor(null);
                    barColorIcon.setColor(null);
                }
            }
        });

        // Removing the picto clears both the glyph and its font type, so FontStyler never gets a
        // type without a glyph.
        pictoIconCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!pictoIconCheckBox.isChecked()) {
                    persoType.setPicto(null);
                    persoType.setPictoType(null);
                    refreshPicto();
                }
            }
        });

        pictoColorCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!pictoColorCheckBox.isChecked()) {
                    persoType.setPictoColor(null);
                    pictoColorIcon.setColor(null);
                    refreshPicto();
                }
            }
        });

        // Unlike the color boxes, these flags follow the box in both directions, so each click
        // writes the current checked state.
        alignRightCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                persoType.setAlignRight(alignRightCheckBox.isChecked());
            }
        });

        notifInAdvanceCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                persoType.setNotifInAdvance(notifInAdvanceCheckBox.isChecked());
            }
        });

        notifSameDayCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                persoType.setNotifSameDay(notifSameDayCheckBox.isChecked());
            }
        });

        ageCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                persoType.setShowAge(ageCheckBox.isChecked());
            }
        });

        remainingTimeCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                persoType.setShowRemainingTime(remainingTimeCheckBox.isChecked());
            }
        });

        // Both the picto label and the icon open the same chooser; its answer is applied in
        // onActivityResult.
        pictoTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openFontChooser();
            }
        });

        pictoIconView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openFontChooser();
            }
        });

        // Draws the initial preview from the loaded event, after all listeners are in place.
        refreshPicto();
    }

    /**
     * Passes the current font type and glyph as extras; the chosen pair comes back through
     * onActivityResult under the same keys.
     */
    private void openFontChooser() {
        Intent intent = new Intent(this, FontChooserActivity.class);
        intent.putExtra("FONT_TYPE", persoType.getPictoType());
        intent.putExtra("FONT_CARACTERE", persoType.getPicto());
        // Request code 45855 is matched in onActivityResult. The picto type is the font style and
        // the picto is the glyph.
        this.startActivityForResult(intent, 45855);
    }

    /**
     * Only one-off events (non-models) get the date section. For models, these fields and
     * the stored backgrounds are left unset.
     */
    private void setupDateSection(final int preset_day, final int preset_month, final int preset_year) {
        if (persoType.isModele()) {
            return;
        }

        final CheckBox eachYearCheckBox = findViewById(R.id.info_perso_type_each_year_checkbox);

        final Spinner daySpinner = findViewById(R.id.info_perso_type_unique_date_day);
        final Spinner monthSpinner = findViewById(R.id.info_perso_type_unique_date_month);
        final Spinner yearSpinner = findViewById(R.id.info_perso_type_unique_date_year);
        final LinearLayout uniqueDateLayout = findViewById(R.id.info_perso_type_unique_date_layout);
        final LinearLayout eachYearLayout = findViewById(R.id.info_perso_type_each_year_layout);
        final TextView styleSelectView = findViewById(R.id.info_perso_type_style_choix_modele_select);

        // Only non-models reach this point, so this is where the yearly option and the date
        // spinners are made visible.
        eachYearLayout.setVisibility(View.VISIBLE);
        uniqueDateLayout.setVisibility(View.VISIBLE);

        // On garde les references
        daySpinnerBackground = daySpinner.getBackground();
        monthSpinnerBackground = monthSpinner.getBackground();
        yearSpinnerBackground = yearSpinner.getBackground();
        // The references are taken before any save attempt, so they hold the normal look and not
        // the red marking.
        defaultTextColor = styleSelectView.getCurrentTextColor();

        final Calendar calendar = Calendar.getInstance();

        int overrideYear = 0;
        int overrideMonth = 0;
        int overrideDay = 0;
        // Each part falls back on its own; for example, a preset day of 14 with month and year at
        // 0 gives the 14th of the current month and year.
        if (preset_year != 0) {
            overrideYear = preset_year;
        } else {
            overrideYear = calendar.get(Calendar.YEAR);
        }
        if (preset_month != 0) {
            overrideMonth = preset_month;
        } else {
            overrideMonth = (calendar.get(Calendar.MONTH) + 1);
        }
        if (preset_day != 0) {
            overrideDay = preset_day;
        } else {
            overrideDay = calendar.get(Calendar.DAY_OF_MONTH);
        }

        // findIndex returns 0 when a value is not found, so an unmatched day or month selects the
        // first entry of the array.
        String[] days = getResources().getStringArray(R.array.info_perso_type_each_year_day_list_values);
        String[] months = getResources().getStringArray(R.array.info_perso_type_each_year_month_list_values);
        int indexDay;
        int indexMonth;
        // A yearly event keeps its day and month in mmjj. Otherwise the preset or today's date
        // picks the starting values.
        if (persoType.isEachYear()) {
            indexDay = findIndex(days, "" + persoType.getMmjjDay());
            indexMonth = findIndex(months, "" + persoType.getMmjjMonth());
            eachYearCheckBox.setChecked(true);
        } else {
            indexDay = findIndex(days, "" + overrideDay);
            indexMonth = findIndex(months, "" + overrideMonth);
            // A preset year outside the built range is appended at the end of the list so it can
            // still be selected; for example, a preset of 1900 becomes the last entry.
            if ((overrideYear != 0) && !yearChoices.contains("" + overrideYear)) {
                yearChoices.add("" + overrideYear);
            }
        }

        int indexYear = 0;
        // A year origin of null or 0 means no year is stored, so the preset or current year is
        // preselected.
        if ((persoType.getYearOrigin() == null) || persoType.getYearOrigin().equals(0)) {
            // A stored year origin wins over the preset or current year; a stored year not found
            // in the list selects index 0, the placeholder.
            indexYear = findIndex(yearChoices.toArray(new String[yearChoices.size()]), "" + overrideYear);
        } else {
            indexYear = findIndex(yearChoices.toArray(new String[yearChoices.size()]), "" + persoType.getYearOrigin());
        }

        // The adapter is built over yearChoices itself, so positions reported by the year listener
        // index straight into that list.
        ArrayAdapter yearAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1,
                yearChoices);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearSpinner.setAdapter(yearAdapter);

        daySpinner.setSelection(indexDay);
        monthSpinner.setSelection(indexMonth);
        yearSpinner.setSelection(indexYear);

        // Sets the yearly description from the initial state before the listeners are attached.
        updateEachYearText();

        daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // While the yearly box is checked, each pick writes the day part of mmjj right
                // away and an empty entry clears it. Otherwise the spinner value is only read at
                // save time. Either way the original background is restored, clearing a red error
                // marking.
                if (isEachYearChecked()) {
                    String[] days = getResources().getStringArray(R.array.info_perso_type_each_year_day_list_values);
                    if (TextUtils.isEmpty(days[position])) {
                        persoType.setMmjjDay(null);
                    } else {
                        persoType.setMmjjDay(Integer.valueOf(days[position]));
                    }

                    updateEachYearText();
                }

                daySpinner.setBackground(daySpinnerBackground);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (isEachYearChecked()) {
                    String[] months = getResources().getStringArray(R.array.info_perso_type_each_year_month_list_values);
                    if (TextUtils.isEmpty(months[position])) {
                        persoType.setMmjjMonth(null);
                    } else {
                        persoType.setMmjjMonth(Integer.valueOf(months[position]));
                    }

                    updateEachYearText();
                }

                monthSpinner.setBackground(monthSpinnerBackground);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The year origin only follows the spinner while the yearly box is checked; the
                // selected string is read from yearChoices at the same position.
                if (isEachYearChecked()) {
                    String year = yearChoices.get(position);

                    if (TextUtils.isEmpty(year)) {
                        persoType.setYearOrigin(null);
                    } else {
                        persoType.setYearOrigin(Integer.valueOf(year));
                    }
                }

                yearSpinner.setBackground(yearSpinnerBackground);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Checking the box takes the day, month and year currently shown. Unchecking clears both
        // mmjj and the year origin.
        eachYearCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eachYearCheckBox.isChecked()) {
                    persoType.setMmjjDay(getUniqueDay());
                    persoType.setMmjjMonth(getUniqueMonth());
                    persoType.setYearOrigin(getUniqueYear());
                } else {
                    persoType.setMmjj(null);
                    persoType.setYearOrigin(null);
                }
                updateEachYearText();
            }
        });
    }

    /**
     * Models always use their own style. One-off events can switch between their own style
     * and a model chosen from the list.
     */
    private void setupStyleSection() {
        final LinearLayout styleLayout = findViewById(R.id.info_perso_type_style_layout);
        final CheckBox styleCheckBox = findViewById(R.id.info_perso_type_style_checkbox);
        final LinearLayout uniqueChoiceLayout = findViewById(R.id.info_perso_type_style_choix_unique);
        final LinearLayout modeleChoiceLayout = findViewById(R.id.info_perso_type_style_choix_modele);
        final TextView styleSelectView = findViewById(R.id.info_perso_type_style_choix_modele_select);

        if (persoType.isModele()) {
            styleLayout.setVisibility(View.GONE);
            styleCheckBox.setVisibility(View.GONE);
            uniqueChoiceLayout.setVisibility(View.VISIBLE);
        } else {
            // Rafraichissement
            styleLayout.setVisibility(View.VISIBLE);
            // Opens the type list in model-select mode; the chosen model's id and label come back
            // through onActivityResult.
            styleSelectView.setClickable(true);

            // Listener sur l'entree
            styleSelectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(InformationPersoTypeEditActivity.this, InformationPersoTypeListeActivity.class);
                    intent.putExtra("IS_MODE_SELECT_MODELE", true);
                    InformationPersoTypeEditActivity.this.startActivityForResult(intent, 8512);
                }
            });

            // The checkbox only switches which layout is shown. The model id is set in
            // onActivityResult, and the event's own style fields are cleared in save when this box
            // is checked.
            styleCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (styleCheckBox.isChecked()) {
                        uniqueChoiceLayout.setVisibility(View.GONE);
                        modeleChoiceLayout.setVisibility(View.VISIBLE);
                    } else {
                        uniqueChoiceLayout.setVisibility(View.VISIBLE);
                        modeleChoiceLayout.setVisibility(View.GONE);
                    }
                }
            });
        }

        // Entree
        if ((persoType.getStyleModeleId() != null) && (persoType.getStyleModeleId() != 0)) {
            uniqueChoiceLayout.setVisibility(View.GONE);
            modeleChoiceLayout.setVisibility(View.VISIBLE);
            styleCheckBox.setChecked(true);

            CalendarState state = ((GlobalDataApplication) getApplicationContext()).getCalendarState(null);
            if (state != null) {
                if (state.getPersonalEvents() != null) {
                    PersonalEvent type = state.getPersonalEvents().get(persoType.getStyleModeleId());
                    if (type == null) {
                        type = InformationPersoDao.findInformationPersoType(getApplicationContext(), persoType.getStyleModeleId());
                    }
                    if (type != null) {
                        String label = type.getName();
                        if (label != null) {
                            showModeleLabel(label);
                        }
                    }
                }
            }
        }
    }

    /**
     * A null or empty label is shown as " - " so the select view never ends up blank.
     */
    private void showModeleLabel(String label) {
        TextView tv = findViewById(R.id.info_perso_type_style_choix_modele_select);
        tv.setText(TextUtils.isEmpty(label) ? " - " : label);
    }

    private boolean isEachYearChecked() {
        CheckBox eachYearCheckBox = findViewById(R.id.info_perso_type_each_year_checkbox);
        return eachYearCheckBox.isChecked();
    }

    private boolean isStyleChecked() {
        CheckBox styleCheckBox = findViewById(R.id.info_perso_type_style_checkbox);
        return styleCheckBox.isChecked();
    }

    /**
     * Returns 0 when nothing is selected or the selected entry is empty; save treats 0 as a
     * missing day. getUniqueMonth works the same way on the month array.
     */
    private int getUniqueDay() {
        Spinner daySpinner = findViewById(R.id.info_perso_type_unique_date_day);
        int pselected = daySpinner.getSelectedItemPosition();
        String[] days = getResources().getStringArray(R.array.info_perso_type_each_year_day_list_values);
        if ((pselected != Spinner.INVALID_POSITION) && (!TextUtils.isEmpty(days[pselected]))) {
            return Integer.parseInt(days[pselected]);
        } else {
            return 0;
        }
    }

    private int getUniqueMonth() {
        Spinner monthSpinner = findViewById(R.id.info_perso_type_unique_date_month);
        int pselected = monthSpinner.getSelectedItemPosition();
        String[] months = getResources().getStringArray(R.array.info_perso_type_each_year_month_list_values);
        if ((pselected != Spinner.INVALID_POSITION) && (!TextUtils.isEmpty(months[pselected]))) {
            return Integer.parseInt(months[pselected]);
        } else {
            return 0;
        }
    }

    /**
     * Any parse failure, such as the placeholder entry or no selection at all, returns 0, which
     * save treats as a missing year.
     */
    private int getUniqueYear() {
        Spinner yearSpinner = findViewById(R.id.info_perso_type_unique_date_year);
        String year = (String) yearSpinner.getSelectedItem();
        try {
            return Integer.parseInt(year);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the position of the first exact string match, or 0 when none matches, so a missing
     * value lands on the first entry rather than failing.
     */
    private int findIndex(final String[] values, final String value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * The date text is shown only when the box is checked and the event also reports itself as
     * yearly; otherwise the generic title is shown.
     */
    private void updateEachYearText() {
        TextView description = findViewById(R.id.info_perso_type_each_year);
        CheckBox eachYear = findViewById(R.id.info_perso_type_each_year_checkbox);

        if (eachYear.isChecked() && persoType.isEachYear()) {
            // getMmjj() is read as month * 100 + day, with the month turned into a zero-based
            // index for getMonthLabel. For example, mmjj 1225 shows day 25 and month index 11.
            String label = getString(R.string.info_perso_type_each_year_title_le, persoType.getMmjj() % 100, com.fendavel.justeuncalendrier.common.CalendarUtils.getMonthLabel(getResources(), (persoType.getMmjj() / 100) - 1));
            description.setText(label);
        } else {
            description.setText(getString(R.string.info_perso_type_each_year_title));
        }
    }

    private boolean isNotEmpty(final String text) {
        return !TextUtils.isEmpty(text);
    }

    /**
     * Validates first and leaves the activity open when anything fails. On success it writes the
     * type, replaces the stored instances of a one-off event, refreshes the cached type, handles
     * the copy case and returns the result. For models only the name is checked; for one-off
     * events every missing date part is marked red in the same pass, so all errors show at once.
     */
    private void save() {
        boolean isNew = true;
        boolean isOK = true;

        TextInputLayout valueLayout = findViewById(R.id.info_perso_type_libelle_layout);

        if (persoType.isModele()) {
            if (TextUtils.isEmpty(persoType.getName())) {
                valueLayout.setError(getString(R.string.info_perso_type_libelle_error));
                isOK = false;
            }
        } else {
            if (getUniqueDay() == 0) {
                Spinner daySpinner = findViewById(R.id.info_perso_type_unique_date_day);
                daySpinner.setBackgroundColor(Color.RED);
                isOK = false;
            }
            if (getUniqueMonth() == 0) {
                Spinner monthSpinner = findViewById(R.id.info_perso_type_unique_date_month);
                monthSpinner.setBackgroundColor(Color.RED);
                isOK = false;
            }
            if (getUniqueYear() == 0) {
                Spinner yearSpinner = findViewById(R.id.info_perso_type_unique_date_year);
                yearSpinner.setBackgroundColor(Color.RED);
                isOK = false;
            }
            final TextView styleSelectView = findViewById(R.id.info_perso_type_style_choix_modele_select);
            // The select view is reset to its normal color first, so only a still-missing model
            // turns it red again.
            styleSelectView.setTextColor(defaultTextColor);

            if (isStyleChecked()) {
                // A model must have been picked (styleModeleId not null and not 0) before the style
                // option can be saved.
                if ((persoType.getStyleModeleId() == null) || (persoType.getStyleModeleId() == 0)) {
                    isOK = false;
                    styleSelectView.setTextColor(Color.RED);
                }
                // Choosing a model drops every style field of this event, so the style comes from
                // the model referenced by styleModeleId. The wipe happens before the isOK check, so
                // a failed save has already cleared these fields on the object.
                persoType.setBackgroundColor(null);
                persoType.setBarColor(null);
                persoType.setPictoColor(null);
                persoType.setPictoBackgroundColor(null);
                persoType.setPictoType(null);
                persoType.setPicto(null);
                persoType.setTextColor(null);
                persoType.setNotifInAdvance(false);
                persoType.setNotifSameDay(false);
                persoType.setShowAge(false);
                persoType.setShowRemainingTime(false);
            }
        }

        // Without isOK nothing is saved and finish is not called; the red markings stay until the
        // spinners are changed.
        if (isOK) {
            // This rewrites the yearly fields from the spinners even if listeners already set
            // them; for example, 25, 12 and 1990 store mmjj day 25, month 12 and year origin 1990.
            // An unchecked box clears both mmjj and the year origin.
            if (isEachYearChecked()) {
                persoType.setMmjjDay(getUniqueDay());
                persoType.setMmjjMonth(getUniqueMonth());
                persoType.setYearOrigin(getUniqueYear());
            } else {
                persoType.setMmjj(null);
                persoType.setYearOrigin(null);
            }

            // Déjà existant
            isNew = (persoType.getIndex() == null);

            // After this call, getIndex() is used as the stored id for the instance row, the cache
            // entry and the returned result.
            InformationPersoDao.saveInformationPersoType(getApplicationContext(), persoType);

            // One-off events keep their dates in separate instance rows. An existing one first
            // loses all its rows, and a non-yearly one then gets exactly one row; a yearly one
            // keeps none.
            if (!persoType.isModele()) {
                if (!isNew) {
                    // On nettoie les donnees anterieures s'il y a besoin
                    InformationPersoDao.deleteInformationPersosByType(getApplicationContext(), persoType.getIndex());
                }

                if (!persoType.isEachYear()) {
                    // On ajoute en information unique
                    Map<Integer, InformationPerso> tmpInfos = new HashMap<Integer, InformationPerso>();
                    InformationPerso tmpInfo = new InformationPerso(persoType.getIndex());
                    tmpInfo.setState(InformationPerso.Etat.ADDING);
                    // The instance key packs the date as yyyymmdd; for example, year 1990, month
                    // 12 and day 25 give 1990*10000 + 12*100 + 25 = 19901225.
                    tmpInfos.put(
                            (getUniqueYear() * 10000) + (getUniqueMonth() * 100)
                                    + getUniqueDay(), tmpInfo);
                    InformationPersoDao.saveInformationPersos(getApplicationContext(), tmpInfos);
                }

                // For one-off events the creation flag is forced false, so IS_CREATION is only
                // true for a newly created model.
                isNew = false;
            }

            CalendarState state = ((GlobalDataApplication) getApplicationContext()).getCalendarState(null);
            if (state != null) {
                // The cached map is keyed by the type index, so an updated type replaces its old
                // entry and a new one is added.
                state.getPersonalEvents().put(persoType.getIndex(), persoType);
            }

            // Si c'est une copie ...
            if (isCopy) {
                // copyDate is only null when no type id came in; a copy started without a date
                // extra passes 0 here.
                if (copyDate != null) {
                    // Mise à jour
                    InformationPersoDao.replaceInformationPersoType(getApplicationContext(), copyDate, originalId, persoType.getIndex());
                }
            }

            AnalyticsTracker.getInstance().trackEvent("infoperso",
                    "save", persoType.isModele() ? "modele" : "unique");

            // On renvoie une information sur l'enregistrement
            Intent intentReturn = new Intent();
            // A copy always reports false, even though a new row was inserted.
            isNew = (isCopy) ? false : isNew;
            intentReturn.putExtra("ID_INFO_PERSO_TYPE", persoType.getIndex());
            intentReturn.putExtra("LIBELLE_MODELE", persoType.getName());
            intentReturn.putExtra("IS_CREATION", isNew);
            // The result carries the saved id, its name and the creation flag; deleteInfo returns
            // the same result code with no extras.
            setResult(123456, intentReturn);

            finish();
        }
    }

    /**
     * The message depends on how many instances the type has. A count of 0 shows only the base
     * text. A count above 1 shows the count and the first and last dates, and 1 or a negative
     * count shows one date. Each yyyymmdd value gets four zero digits appended before
     * longToLocalDate, e.g. 19901225 becomes 199012250000L.
     */
    private void confirmDelete() {
        PersonalEventLayout count = InformationPersoDao.countInformationPersos(getApplicationContext(), persoType.getIndex());
        String countText = "";
        if (count.instanceCount != 0) {
            if ((count.instanceCount != 1) && (count.instanceCount >= 0)) {
                countText = getString(R.string.info_perso_type_delete_2_nx_msg, count.instanceCount,
                        CalendarUtils.formatDate(getApplicationContext(), CalendarUtils.longToLocalDate(count.minAaaammjj * 10000L)), CalendarUtils
                                .formatDate(getApplicationContext(), CalendarUtils.longToLocalDate(count.maxAaaammjj * 10000L))) + " ";
            } else {
                countText = getString(R.string.info_perso_type_delete_2_1x_msg,
                        CalendarUtils.formatDate(getApplicationContext(), CalendarUtils.longToLocalDate(count.minAaaammjj * 10000L))) + " ";
            }
        }

        String msg = countText + getString(R.string.info_perso_type_delete_1_msg);

        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setTitle(
                        getString(R.string.info_perso_type_delete_title) + " " + persoType.getName() + " ?")
                .setPositiveButton(getString(R.string.info_perso_type_delete_confirm_bt_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                InformationPersoTypeEditActivity.this.deleteInfo();
                            }
                        })
                .setNegativeButton(getString(R.string.info_perso_type_delete_confirm_bt_ko),
                        new DialogInterface.OnClickListener() {
                            // The negative button does nothing beyond closing the dialog.
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).show();
    }

    /**
     * Deletes the type in the database, reports the event, shows a toast and finishes with the
     * shared result code and no extras. finish() only schedules the close, so the cache cleanup
     * after it still runs: the type id is removed from every day map in the cached informations
     * and the calendar data is then recomputed.
     */
    private void deleteInfo() {
        InformationPersoDao.deleteInformationPersoType(getApplicationContext(), persoType.getIndex());
        AnalyticsTracker.getInstance().trackEvent("infoperso",
                "delete", persoType.isModele() ? "modele" : "unique");
        Toast.makeText(getApplicationContext(), getString(R.string.info_perso_type_deleted_toast),
                Toast.LENGTH_LONG).show();

        Intent intentReturn = new Intent();
        setResult(123456, intentReturn);
        finish();
        CalendarState state = ((GlobalDataApplication) getApplicationContext()).getCalendarState(null);
        if (state != null) {
            if (state.getInformations() != null) {
                for (Map<Integer, Map<Integer, InformationPerso>> monthInformations : state
                        .getInformations().values()) {
                    if (monthInformations != null) {
                        for (Map<Integer, InformationPerso> dayInformations : monthInformations
                                .values()) {
                            if (dayInformations != null) {
                                dayInformations.remove(persoType.getIndex());
                            }
                        }
                    }
                }
            }
            // On fait le recalcul
            com.fendavel.justeuncalendrier.common.CalendarUtils.resetCalendarData(state);
        }
    }

    /**
     * With a glyph, FontStyler draws the icon from the event's font type, glyph and colors,
     * passing 25 and Color.BLACK. Without one, the icon goes back to a plain grey 14 size default
     * typeface on a transparent background and the no-picto text is shown.
     */
    private void refreshPicto() {
        final PersonalEvent event = persoType;

        final TextView pictoIconView = findViewById(R.id.info_perso_type_picto_icon);
        final TextView pictoTextView = findViewById(R.id.info_perso_type_picto_text);

        if (!TextUtils.isEmpty(event.getPicto())) {
            // Find Icon
            FontStyler.applyStyle(InformationPersoTypeEditActivity.this, pictoIconView, event, 25, Color.BLACK);
            pictoTextView.setText(getString(R.string.info_perso_type_picto_title));
        } else {
            pictoIconView.setTypeface(Typeface.DEFAULT);
            pictoIconView.setTextSize(14);
            pictoIconView.setBackgroundColor(Color.TRANSPARENT);
            pictoIconView.setTextColor(Color.GRAY);
            pictoTextView.setText(getString(R.string.info_perso_type_edit_no_picto));
        }
    }

    /**
     * The result code is not checked; any non-null data is applied. A font answer sets both glyph
     * and type and checks the icon box. A model answer with id 0 is ignored; otherwise its label
     * is shown and its id becomes the styleModeleId that save requires when the style box is
     * checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (45855 == requestCode) {
            if (data != null) {
                String iconName = data.getStringExtra("FONT_CARACTERE");
                String iconStyle = data.getStringExtra("FONT_TYPE");
                persoType.setPicto(iconName);
                persoType.setPictoType(iconStyle);

                CheckBox iconCheckBox = findViewById(R.id.info_perso_type_picto_icon_checkbox);
                iconCheckBox.setChecked(true);
                refreshPicto();
            }
        } else if (8512 == requestCode) {
            if (data != null) {
                int modeleId = data.getIntExtra("ID_INFO_PERSO_TYPE", 0);
                String modeleLabel = data.getStringExtra("LIBELLE_MODELE");
                if (modeleId != 0) {
                    showModeleLabel(modeleLabel);
                    persoType.setStyleModeleId(modeleId);
                }
            }
        }
    }
}
