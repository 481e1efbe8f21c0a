/*
 * A vertical layout that looks like a text field but only displays text. A rounded container holds
 * an EditText with editing, focus and long-click turned off, and a small red label below it shows
 * error text. Callers set the text and hint through it, switch the error state on and off, and
 * attach one click listener that reaches both the layout and the inner field.
 */
package com.ixvatro.stuttgartjourneyplanner.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.stuttgartjourneyplanner.R;

public class SJPTextInputLayout extends LinearLayout {

    private EditText _editText;
    private TextView _errorLabel;
    private int _hintDefaultColor;
    /**
     * Assigned in each constructor before init runs, because init builds the child views with it.
     */
    private Context _context;

    public SJPTextInputLayout(Context context) {
        super(context);
        _context = context;
        init();
    }

    public SJPTextInputLayout(Context context, AttributeSet att_set) {
        super(context, att_set);
        _context = context;
        init();
    }

    public SJPTextInputLayout(Context context, AttributeSet att_set, int def_style) {
        super(context, att_set, def_style);
        _context = context;
        init();
    }

    protected void init(){
        this.setOrientation(LinearLayout.VERTICAL);
        final float scale = getResources().getDisplayMetrics().density;
        // 10 dp converted to pixels and rounded to nearest: at density 2.0 this is (int)(20 + 0.5)
        // = 20, and at 2.625 it is (int)(26.75) = 26.
        int dp10 = (int) (10 * scale + 0.5f);

        LinearLayout internalContainer = new LinearLayout(_context);
        internalContainer.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT));
        internalContainer.setBackgroundColor(getResources().getColor(R.color.edit_text_background));
        internalContainer.setBackground(getResources().getDrawable(R.drawable.button_rnd));

        _editText = new EditText(_context);
        _editText.setClickable(false);
        _editText.setFocusable(false);
        _editText.setLongClickable(false);
        // A null key listener stops typed input reaching the field, so together with the flags
        // above the text only changes through setText.
        _editText.setKeyListener(null);
        _editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        _editText.setPadding(dp10, dp10, dp10, dp10);
        _editText.setBackgroundColor(getResources().getColor(R.color.transparent));
        // Captured before any error colouring, so setErrorDisabled can restore the original hint
        // colour.
        _hintDefaultColor = _editText.getCurrentHintTextColor();
        internalContainer.addView(_editText);

        _errorLabel = new TextView(_context);
        _errorLabel.setTextColor(getResources().getColor(R.color.dark_red));
        _errorLabel.setVisibility(GONE);
        _errorLabel.setPadding(dp10, 0, dp10, 0);
        _errorLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        this.addView(internalContainer);
        this.addView(_errorLabel);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setErrorDisabled(){
        _editText.setHintTextColor(_hintDefaultColor);
        _errorLabel.setVisibility(GONE);
    }

    /**
     * A null errorText leaves the label as it was and only turns the hint red.
     */
    public void setErrorEnabled(String errorText){
        if(errorText != null){
            _errorLabel.setText(errorText);
            _errorLabel.setVisibility(VISIBLE);
        }
        _editText.setHintTextColor(getResources().getColor(R.color.dark_red));
    }

    public void setText(String text){
        _editText.setText(text);
    }

    /**
     * Passed to EditText.setText(int), which treats the int as a string resource id, not as a
     * number to print.
     */
    public void setText(int text){
        _editText.setText(text);
    }

    public void setHint(String hint){
        _editText.setHint(hint);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        super.setOnClickListener(l);
        // Also registered on the inner field so taps on it reach the same listener.
        // View.setOnClickListener also makes that field clickable, overriding setClickable(false)
        // from init.
        _editText.setOnClickListener(l);
    }

    public EditText getEditText(){
        return _editText;
    }
}
