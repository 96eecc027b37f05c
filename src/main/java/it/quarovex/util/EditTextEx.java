/*
 * Plain text field with the same clear-on-touch behaviour: a drawable read from the cancel_image
 * attribute is shown on the right while there is text. Releasing a touch near the right edge
 * empties the field, drops the drawable and hides the soft keyboard. The constructors delegate to
 * initializeComponent, which sets up the text watcher and the touch listener, and setText(String)
 * keeps the drawable in step with the new text.
 */
package it.quarovex.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import it.quarovex.tbus.R;

/*
 * Edittext where there is a button to delete text
 */
public class EditTextEx extends EditText {
	
	/**
	 * Stays null unless the layout supplies attribute tbus_cancel_image. While it is null, the text
	 * watcher never shows a drawable.
	 */
	private Drawable m_dImage = null;		// Cross drawable 
	
	public EditTextEx(Context context) {
		super(context);
		initializeComponent(context, null);
	}
	
	public EditTextEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeComponent(context, attrs);
	}
	
	public EditTextEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeComponent(context, attrs);
	}
	
	@SuppressLint("Recycle")
	private void initializeComponent(Context context, AttributeSet attrs) {

		// Load params
		if (attrs!=null) {
			// Attributes are read only when the view is inflated from a layout, and the array is
			// recycled right after the single value is taken.
			TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.tbus);
			Drawable o = arr.getDrawable(R.styleable.tbus_cancel_image);		// delete drawable
			if (o!=null) m_dImage = o;
			arr.recycle();
		}
		
		// Show/hide drawable
		this.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			public void afterTextChanged(Editable oEditable) {
				
				// This only adds the drawable; removing it is left to setText(String) and the
				// touch handler.
				if (m_dImage!=null && getText().toString().length()>0) {
					Drawable [] oDrawables = getCompoundDrawables();
					EditTextEx.this.setCompoundDrawablesWithIntrinsicBounds(oDrawables[0], oDrawables[1], m_dImage, oDrawables[3]);
				}
			}
		});
		
		// Delete on click near the right edge
		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View oView, MotionEvent oEvent) {
				// A release within 40 pixels of the measured right edge counts as a tap on the
				// clear button, but only when the field holds text; on an empty field the touch is
				// passed on.
				if (oEvent.getAction() == MotionEvent.ACTION_UP 
						&& oEvent.getX() >= oView.getMeasuredWidth() - 40
						&& getText().toString().length()!=0) {
					setText("");
					cancelLongPress();		// undo text selection 
					Drawable [] oDrawables = getCompoundDrawables();
					EditTextEx.this.setCompoundDrawablesWithIntrinsicBounds(oDrawables[0], oDrawables[1], null, oDrawables[3]);
					InputMethodManager imm = (InputMethodManager)oView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(oView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					return true;
				}
				else 
					return false;
	    	}
	    });		
	}
	
	/*
	 * set text and manage drawable 
	 */
	public void setText(String sValue) {
		// With empty text the right drawable becomes null; with text it becomes m_dImage, which
		// may itself be null.
		super.setText(sValue);
		Drawable [] oDrawables = getCompoundDrawables();
		if (getText().toString().length()>0) 
			setCompoundDrawablesWithIntrinsicBounds(oDrawables[0], oDrawables[1], m_dImage, oDrawables[3]);
		else 
			setCompoundDrawablesWithIntrinsicBounds(oDrawables[0], oDrawables[1], null, oDrawables[3]);
	}	
}
