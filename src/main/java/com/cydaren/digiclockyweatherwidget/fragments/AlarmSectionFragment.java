/*
 * Shows a time picker, a label field and a button that hands the chosen time to the system alarm
 * app through an ACTION_SET_ALARM intent. onCreateView sets up the picker from the saved 24-hour
 * preference and measures the views before layout. findNewScale then computes one factor from the
 * container's measured size and the screen width. That factor is applied to the picker's scale and
 * to both text sizes. setUserVisibleHint also relabels the activity's setAllBtn while this page is
 * the visible one.
 */
package com.cydaren.digiclockyweatherwidget.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.cydaren.digiclockyweatherwidget.R;
import com.cydaren.digiclockyweatherwidget.customComponents.GfxCreator;

import java.util.Calendar;

public class AlarmSectionFragment extends Fragment {
    private RelativeLayout alarmContainer;
    private EditText alarmEditText;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alarm, container, false);
        alarmContainer = view.findViewById(R.id.alarmTimePickerContainer);
        alarmEditText = view.findViewById(R.id.alarmEditText);
        TimePicker timePicker = view.findViewById(R.id.alarmTimePicker);

        // Reads the Is24Hour flag from the AppPrefs preferences; a missing flag follows the phone's
        // 12/24 hour setting, and a detached fragment gives a 24-hour view.
        timePicker.setIs24HourView(getActivity() != null ? getActivity().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getBoolean("Is24Hour", DateFormat.is24HourFormat(getActivity())) : true);
        // Only the hour is preset to the current time; the minute stays at whatever the picker
        // starts with.
        timePicker.setCurrentHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));

        // Measuring with 0, 0 (unspecified) fills in measured sizes before any layout pass, and
        // findNewScale depends on them.
        alarmEditText.measure(0, 0);
        alarmContainer.measure(0, 0);
        timePicker.measure(0, 0);

        float scale = findNewScale();
        rescaleTimePicker(timePicker, scale);

        float textSize = alarmEditText.getTextSize();
        // The pixel size from getTextSize is multiplied by the picker's scale and divided by
        // GfxCreator.getScale() before going to setTextSize, which takes scaled-pixel units.
        alarmEditText.setTextSize((textSize * scale) / GfxCreator.getScale());

        Button alarmBtn = view.findViewById(R.id.alarmBtn);
        textSize = alarmBtn.getTextSize();
        alarmBtn.setTextSize((textSize * scale) / GfxCreator.getScale());
        // Hour and minute are read when the button is pressed, not when the listener is attached.
        alarmBtn.setOnClickListener(v -> setAlarm(timePicker.getCurrentHour(), timePicker.getCurrentMinute()));

        return view;
    }

    private float findNewScale(){
        // Taking the larger of the two ratios makes it at least 1, whichever side of the container
        // is longer.
        float deviceAspectRatio = Math.max((float) alarmContainer.getMeasuredWidth() / alarmContainer.getMeasuredHeight(), (float) alarmContainer.getMeasuredHeight() / alarmContainer.getMeasuredWidth());
        float prevHeight = GfxCreator.getScreenWidth() / deviceAspectRatio;
        // With a 400 by 600 container and a 1080-pixel screen width: ratio 1.5, prevHeight 720,
        // heightScale 1.2, widthScale 2.7.
        float heightScale = prevHeight / alarmContainer.getMeasuredHeight();
        float widthScale = (float) GfxCreator.getScreenWidth() / alarmContainer.getMeasuredWidth();
        // Both factors are cut to 80 percent and the smaller wins, so the example above gives
        // min(2.16, 0.96) = 0.96.
        return Math.min(widthScale * 0.8f, heightScale * 0.8f);
    }

    private void rescaleTimePicker(View toScale, float scale) {
        toScale.setScaleX(scale);
        toScale.setScaleY(scale);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isVisible() stays false until the view is attached, so hint changes before then leave
        // the button untouched.
        if (isVisible() && getActivity() != null) {
            Button setAllBtn = getActivity().findViewById(R.id.setAllBtn);
            if (setAllBtn != null) {
                if (isVisibleToUser) {
                    setAllBtn.setText(R.string.exit_string);
                } else
                    setAllBtn.setText(R.string.set_all_string);
            }
        }
    }

    /**
     * The label text from alarmEditText is sent as the alarm message alongside the picked time.
     */
    private void setAlarm(int hour, int minutes) {
        Intent i = new Intent(AlarmClock.ACTION_SET_ALARM);
        i.putExtra(AlarmClock.EXTRA_MESSAGE, alarmEditText.getText().toString());
        i.putExtra(AlarmClock.EXTRA_HOUR, hour);
        i.putExtra(AlarmClock.EXTRA_MINUTES, minutes);
        startActivity(i);
    }
}
