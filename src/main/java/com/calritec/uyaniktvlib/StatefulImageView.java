package com.calritec.uyaniktvlib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView inflated from the layouts (the player's channel list rows).
 */
public class StatefulImageView extends ImageView {

    public StatefulImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
