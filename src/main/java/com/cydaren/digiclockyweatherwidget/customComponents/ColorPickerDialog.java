/*
 * The chosen colour lives only in the four slider positions. The constructor splits initialColor
 * into them, getColor packs them back into an ARGB int, and every change repaints the swatch from
 * getColor. The layout is built in code and handed to the dialog with setView.
 */
package com.cydaren.digiclockyweatherwidget.customComponents;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A colour picker: one slider each for alpha, red, green and blue under a swatch that shows the
 * colour being set.
 */
public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {
    private static final int ALPHA = 0;
    /**
     * These tint each slider's track, in slider order: alpha, red, green, blue.
     */
    private static final int[] SLIDER_COLORS = {Color.LTGRAY, Color.RED, Color.GREEN, Color.BLUE};

    /**
     * Indexes 0 to 3 are alpha, red, green and blue. This order matches ALPHA and the argument
     * order of Color.argb in getColor.
     */
    private final SeekBar[] sliders = new SeekBar[4];
    private final View swatch;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels serves as the padding. Times three, 48 dp, it is the height of the
        // swatch and of each slider.
        int padding = (int) GfxCreator.convertDpToPixel(16, context);
        layout.setPadding(padding, padding, padding, padding);

        swatch = new View(context);
        layout.addView(swatch, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, padding * 3));

        // Slider i holds the byte that starts at bit 24 - 8 * i: alpha, red, green, blue.
        for (int i = 0; i < sliders.length; i++) {
            sliders[i] = new SeekBar(context);
            sliders[i].setMax(255);
            // Example: initialColor 0x80FF0000 gives 128 at i = 0, 255 at i = 1, and 0 for green
            // and blue. The unsigned shift and the 0xFF mask keep alpha within 0 to 255.
            sliders[i].setProgress((initialColor >>> (24 - 8 * i)) & 0xFF);
            sliders[i].getProgressDrawable().setColorFilter(SLIDER_COLORS[i], PorterDuff.Mode.SRC_IN);
            // The listener is attached after setProgress, so the starting values trigger no
            // callback. The swatch is painted once after the loop instead.
            sliders[i].setOnSeekBarChangeListener(this);
            layout.addView(sliders[i], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, padding * 3));
        }
        swatch.setBackgroundColor(getColor());
        setView(layout);
    }

    /**
     * Hiding the alpha slider leaves its value in place. getColor still reads it, so the alpha
     * taken from initialColor remains in the result.
     */
    public void setAlphaSliderVisible(boolean visible) {
        sliders[ALPHA].setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public int getColor() {
        // Color.argb needs each part within 0 to 255, and setMax(255) keeps every slider in that
        // range.
        return Color.argb(sliders[0].getProgress(), sliders[1].getProgress(), sliders[2].getProgress(), sliders[3].getProgress());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is ignored, so changes made in code repaint the swatch too.
        swatch.setBackgroundColor(getColor());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
