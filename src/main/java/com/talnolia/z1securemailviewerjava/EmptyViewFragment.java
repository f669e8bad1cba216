/*
 * Shows a placeholder screen: the layout is inflated in onCreateView, and once the activity is
 * created the image is drawn in grayscale and a version label is filled in from BuildConfig. Both
 * helpers find their views through getView(), so they rely on onCreateView having already returned
 * the inflated layout.
 */
package com.talnolia.z1securemailviewerjava;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Locale;

public class EmptyViewFragment extends Fragment {

    public static EmptyViewFragment newInstance() {
        return new EmptyViewFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_empty_view, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        grayScaleImageView();
        setVersionText();
    }

    private void grayScaleImageView() {
        ImageView imageView = getView().findViewById(R.id.imageViewEmpty);
        ColorMatrix matrix = new ColorMatrix();
        // A saturation of 0 turns the matrix into a grayscale filter, so all colour is removed
        // from the image.
        matrix.setSaturation(0);

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        imageView.setColorFilter(filter);
    }

    private void setVersionText(){
        TextView textViewVersion = getView().findViewById(R.id.textViewVersion);
        // The build code is zero-padded to four digits with a fixed US locale, so version code 2
        // gives "Version 1.0 Build 0002".
        String textVersion = "Version " + BuildConfig.VERSION_NAME + " Build " + String.format(Locale.US, "%04d", BuildConfig.VERSION_CODE);
        textViewVersion.setText(textVersion);
    }
}
