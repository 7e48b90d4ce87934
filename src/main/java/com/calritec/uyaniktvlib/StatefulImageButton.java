package com.calritec.uyaniktvlib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An ImageButton inflated from the layouts (player controls, swap banner).
 */
public class StatefulImageButton extends ImageButton {

    public StatefulImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
