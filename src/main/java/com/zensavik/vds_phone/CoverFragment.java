/*
 * Shows a label above an indicator image that runs the cover_rotate animation, which onCreate
 * loads once and onCreateView starts. setLabel works before or after the view exists. Before, the
 * text is kept in mLabel and applied when the view is built; after, the text view is updated
 * directly.
 */
package com.zensavik.vds_phone;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

public class CoverFragment extends Fragment {

    public String mLabel;
    private TextView mText;
    private Animation mAnimation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.cover_rotate);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View cover_layout = inflater.inflate(R.layout.cover_layout, container, false);
        mText = (TextView) cover_layout.findViewById(android.R.id.text1);
        if (mLabel != null)
            mText.setText(mLabel);

        ImageView indicator = (ImageView) cover_layout.findViewById(R.id.indicator);
        indicator.startAnimation(mAnimation);

        return cover_layout;
    }

    public void setLabel(String label) {
        mLabel = label;
        if (mText != null)
            mText.setText(label);
    }
}
