/*
 * Inflates one of two column layouts, chosen by an integer that must be set before the view is
 * built.
 */
package com.velvitia.face.paste;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class LayoutChoiceFragment extends Fragment {
    int layoutVariant = -1;

    /**
     * Read only in onCreateView, so a call after the view exists has no effect until the view is
     * rebuilt.
     */
    public void setLayoutVariant(int layoutVariant) {
        this.layoutVariant = layoutVariant;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        // Any value other than 1, including the default -1, keeps column_0.
        int layoutRes = R.layout.fragment_layout_column_0;
        if (layoutVariant == 1) {
            layoutRes = R.layout.fragment_layout_column_1;
        }
        return inflater.inflate(layoutRes, container, false);
    }
}
