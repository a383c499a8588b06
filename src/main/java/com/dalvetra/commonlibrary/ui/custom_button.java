/*
 * Compound button view: it inflates custom_button into itself, then styles the background, symbol
 * image and label through setters, and through LoginButton XML attributes when it is built from a
 * layout.
 */
package com.dalvetra.commonlibrary.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvetra.commonlibrary.R;

public class custom_button extends LinearLayout {

    /**
     * Applies no attributes, so the symbol, text color and text keep what the layout defines.
     */
    public custom_button(Context context) {
        super(context);
        initView();
    }

    public custom_button(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        getAttrs(attrs);
    }

    public custom_button(Context context, AttributeSet attrs, int defStyle) {
        // defStyle is passed only to obtainStyledAttributes; the superclass is built without it.
        super(context, attrs);
        initView();
        getAttrs(attrs, defStyle);
    }

    /**
     * Inflates with attachToRoot false and then adds the result, so the inflated root becomes the
     * only child; the three lookups search that child, and every setter relies on them being set
     * here.
     */
    private void initView() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addView(inflater.inflate(R.layout.custom_button, this, false));

        bg = findViewById(R.id.bg);
        symbol = findViewById(R.id.symbol);
        text = findViewById(R.id.text);
    }

    private void getAttrs(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.LoginButton);
        setTypeArray(typedArray);
    }

    /**
     * defStyle supplies the default style attribute for values that the XML does not set.
     */
    private void getAttrs(AttributeSet attrs, int defStyle) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.LoginButton, defStyle, 0);
        setTypeArray(typedArray);
    }

    /**
     * Missing attributes fall back to the gem mipmap, opaque light gray #FFCCCCCC and null text,
     * which shows an empty label; recycle comes last because the array must not be read after it.
     */
    private void setTypeArray(TypedArray typedArray) {
        int identify = typedArray.getResourceId(R.styleable.LoginButton_symbol, R.mipmap.gem);
        symbol.setImageResource(identify);

        int color = typedArray.getColor(R.styleable.LoginButton_textColor, Color.parseColor("#FFCCCCCC"));
        text.setTextColor(color);

        String str = typedArray.getString(R.styleable.LoginButton_text);
        text.setText(str);

        typedArray.recycle();
    }

    public void setBg(int a_identify) {
        bg.setBackgroundResource(a_identify);
    }

    public void setSymbol(int a_identify) {
        symbol.setImageResource(a_identify);
    }

    public void setTextColor(int a_color) {
        text.setTextColor(a_color);
    }

    public void setText(String a_text) {
        text.setText(a_text);
    }

    /**
     * The int is taken as a string resource id, not as a number to display.
     */
    public void setText(int a_text) {
        text.setText(a_text);
    }

    LinearLayout bg;
    ImageView symbol;
    TextView text;
}  // end class
