/*
 * A spinner that, when tapped, opens a multi-choice dialog instead of a dropdown and then shows
 * one summary line of the chosen labels. setItems must run first: it stores the parallel label and
 * value lists, sizes the checked flags from values and shows the first summary. Each tick in the
 * dialog updates checked through onClick. Closing the dialog, by OK or back, goes through
 * onCancel, which rebuilds the summary and notifies the listener. getListSelectedItems reports
 * values, not labels.
 */
package com.fendavel.common.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class MultiSpinner extends AppCompatSpinner implements
        DialogInterface.OnCancelListener , DialogInterface.OnMultiChoiceClickListener {

    private List<String> items;
    private List<String> values;

    /**
     * One flag per row, sized from values. items is read with the same indices, so both lists are
     * expected to have the same length.
     */
    private boolean[] checked;
    private String defaultText;
    private String noneSelectedText;
    private OnSelectionListener listener;

    public MultiSpinner(Context context) {
        super(context);
    }

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Records each toggle in checked. The same array is handed to the dialog on the next open, so
     * choices persist between openings.
     */
    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if (isChecked)
            checked[which] = true;
        else
            checked[which] = false;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        StringBuffer spinnerBuffer = new StringBuffer();


        // Tells a partial selection apart from a full one, which decides the summary below.
        boolean someUnselected = false;
        for (int i = 0; i < items.size(); i++) {
            if (checked[i] == true) {
                spinnerBuffer.append(items.get(i));
                spinnerBuffer.append(", ");
            } else {
                someUnselected = true;
            }
        }

        String spinnerText;
        // Nothing checked shows noneSelectedText. Some checked shows the labels joined by ", "
        // with the trailing separator cut, e.g. A and C out of A, B, C gives "A, C". All checked
        // shows defaultText.
        if (spinnerBuffer.length() == 0) {
            spinnerText = noneSelectedText;
        } else if (someUnselected) {
            spinnerText = spinnerBuffer.toString();
            if (spinnerText.length() > 2)
                spinnerText = spinnerText.substring(0, spinnerText.length() - 2);
        } else //all selected
        {
            spinnerText = defaultText;
        }

        // The adapter holds only the summary string, so the spinner always displays exactly one
        // line.
        setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, new String[]{spinnerText}));
        // listener must be non-null by now. It receives the shared checked array itself, not a
        // copy.
        listener.onSelectionChanged(checked);
    }

    /**
     * Replaces the dropdown with the dialog and returns true to mark the click as handled. items
     * and checked must already be set by setItems.
     */
    @Override
    public boolean performClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), checked, this);
        builder.setPositiveButton(android.R.string.ok,
                (dialog,which) -> {
                        // cancel rather than dismiss, so the cancel listener also runs on OK and
                        // the summary and listener update in both cases.
                        dialog.cancel();
                });

        builder.setOnCancelListener(this);
        builder.show();
        return true;
    }

    /**
     * Stores the lists and listener, then checks every value named in selected and shows the
     * starting summary.
     */
    public void setItems(List<String> itemsLocal, List<String> values , List<String> selected, String noneSelectedText, String defaultText, OnSelectionListener listener) {
        this.items = itemsLocal;
        this.values = values;
        this.defaultText = defaultText;
        this.noneSelectedText = noneSelectedText;
        this.listener = listener;

        checked = new boolean[values.size()];
        for (int i = 0; i < values.size(); i++)
            checked[i] = false;

        String spinnerText = defaultText;

        // With selected null, nothing is checked and defaultText is shown. Otherwise the labels of
        // matched values are listed in the order of selected, and unknown values are skipped. An
        // empty list gives an empty summary, not noneSelectedText. Selecting every value lists all
        // labels here, whereas onCancel would show defaultText.
        if (selected != null) {
            spinnerText = "";
            for (String s: selected) {
                for (int i = 0; i < values.size(); i++) {
                    if (s.equals(values.get(i))) {
                        checked[i] = true;
                        spinnerText += (spinnerText.equals("") ? "" : ", ") + items.get(i);
                        // Stops at the first match, so if values holds duplicates only the first
                        // copy is checked.
                        break;
                    }
                }
            }
        }

        setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, new String[]{spinnerText}));

    }

    /**
     * Returns an empty list before setItems. The length check on checked guards against values
     * having grown since checked was sized.
     */
    public List<String> getListSelectedItems()
    {
        List<String> itemsSelected = new ArrayList<String>();
        if(items!=null && checked!=null) {
            for (int i = 0; i < values.size(); i++) {
                if (checked.length > i) {
                    if (checked[i])
                        itemsSelected.add(values.get(i));
                }
            }
        }
        return itemsSelected;
    }



    /**
     * Called after every dialog close with the live checked array, indexed like values.
     */
    public interface OnSelectionListener {
        public void onSelectionChanged(boolean[] checked);
    }

}
