package com.calritec.uyaniktvlib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button inflated from the layouts; store purchase buttons carry their SKU and request code.
 */
public class StatefulButton extends Button {

    private String mSKU;
    private int mRequestCode;

    public StatefulButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getSKU() {
        return mSKU;
    }

    public void setSKU(String sku) {
        mSKU = sku;
    }

    public void setRequestCode(int requestCode) {
        mRequestCode = requestCode;
    }
}
