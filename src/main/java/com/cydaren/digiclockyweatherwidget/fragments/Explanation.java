/*
 * Shows a layout chosen by the caller: newInstance stores the layout resource ID in the fragment's
 * arguments, and onCreateView reads it back and inflates it.
 */
package com.cydaren.digiclockyweatherwidget.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class Explanation extends Fragment {
    public static Explanation newInstance(int layoutID) {
        Explanation f = new Explanation();

        Bundle args = new Bundle();
        args.putInt("layoutId", layoutID);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        // Without arguments, or without the key, the ID falls back to 0.
        int layoutResId = getArguments() != null ? getArguments().getInt("layoutId", 0) : 0;
        return inflater.inflate(layoutResId, container, false);
    }
}
