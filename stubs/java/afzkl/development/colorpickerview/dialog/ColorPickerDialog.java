// Stand-in for the colour picker library's ColorPickerDialog (library not served by the registries): opacity/red/green/blue sliders and a preview built in code; callers add the OK/cancel buttons with setButton.
package afzkl.development.colorpickerview.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Builds the picker from four 0–255 sliders (opacity, red, green, blue) and a preview strip,
 * unlike the library's hue and saturation-value panels. getColor reads the sliders back and forces
 * alpha to 255 while the opacity slider is hidden. The constructor hides that slider before
 * applying the start colour.
 */
public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {
    private final View preview;
    private final SeekBar alpha;
    private final SeekBar red;
    private final SeekBar green;
    private final SeekBar blue;
    private boolean alphaVisible;

    public ColorPickerDialog(Context context, int color) {
        this(context, color, 0, false);
    }

    public ColorPickerDialog(Context context, int color, int defaultColor) {
        this(context, color, defaultColor, true);
    }

    private ColorPickerDialog(Context context, int color, int defaultColor, boolean withReset) {
        super(context);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, 0);
        this.preview = new View(context);
        layout.addView(this.preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3 * pad));
        this.alpha = addSlider(layout, "Opacit\u00e9");
        this.red = addSlider(layout, "Rouge");
        this.green = addSlider(layout, "Vert");
        this.blue = addSlider(layout, "Bleu");
        if (withReset) {
            Button reset = new Button(context);
            reset.setText("Par d\u00e9faut");
            reset.setOnClickListener(v -> setColor(defaultColor));
            layout.addView(reset);
        }
        setAlphaSliderVisible(false);
        setColor(color);
        setView(layout);
    }

    private SeekBar addSlider(LinearLayout layout, String label) {
        LinearLayout row = new LinearLayout(layout.getContext());
        TextView text = new TextView(layout.getContext());
        text.setText(label);
        text.setMinEms(4);
        row.addView(text);
        SeekBar bar = new SeekBar(layout.getContext());
        bar.setMax(255);
        bar.setOnSeekBarChangeListener(this);
        row.addView(bar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(row);
        return bar;
    }

    private void setColor(int color) {
        this.alpha.setProgress(Color.alpha(color));
        this.red.setProgress(Color.red(color));
        this.green.setProgress(Color.green(color));
        this.blue.setProgress(Color.blue(color));
        this.preview.setBackgroundColor(getColor());
    }

    /** Hidden, the opacity slider leaves every picked colour opaque. */
    public void setAlphaSliderVisible(boolean visible) {
        this.alphaVisible = visible;
        ((View) this.alpha.getParent()).setVisibility(visible ? View.VISIBLE : View.GONE);
        this.preview.setBackgroundColor(getColor());
    }

    public int getColor() {
        return Color.argb(this.alphaVisible ? this.alpha.getProgress() : 255,
                this.red.getProgress(), this.green.getProgress(), this.blue.getProgress());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.preview.setBackgroundColor(getColor());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
