/*
 * Text field with autocomplete that shows a clear drawable on its right side while it holds text,
 * and empties itself when a touch is released near its right edge. All three constructors end in
 * initializeComponent, which reads the cancel_image and back_through attributes and then installs
 * a text watcher, a touch listener and a key listener. The watcher and setText(String) add the
 * drawable, while setText(String) and the touch handler remove it; the left, top and bottom
 * drawables are kept each time. With back_through set, the back key is consumed and turned into an
 * editor action.
 */
package it.quarovex.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

import it.quarovex.tbus.R;

public class AutoCompleteTextViewEx extends AutoCompleteTextView {
	
	private Drawable m_dImage = null;		// Cross drawable 
	/**
	 * When true, the key listener consumes the back key instead of letting the view handle it.
	 */
	private boolean m_bBackThrough = false;		// manage back key
	
	public AutoCompleteTextViewEx(Context context) {
		super(context);
		initializeComponent(context, null);
	}
	
	public AutoCompleteTextViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeComponent(context, attrs);
	}
	
	public AutoCompleteTextViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeComponent(context, attrs);
	}
	
	@SuppressLint("Recycle")
	private void initializeComponent(Context context, AttributeSet attrs) {

		// Load params
		if (attrs!=null) {
			// Attributes are read only when the view is inflated with them; with the one-argument
			// constructor both fields keep their defaults, so no drawable is ever shown.
			TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.tbus);
			Drawable o = arr.getDrawable(R.styleable.tbus_cancel_image);		// delete drawable
			if (o!=null) 
				m_dImage = o;
			
			m_bBackThrough = arr.getBoolean(R.styleable.tbus_back_through, false);
			arr.recycle();
		}

		// Show/hide drawable
		this.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			public void afterTextChanged(Editable oEditable) {			
				if (m_dImage!=null && getEditableText().toString().length()>0) {
					// getCompoundDrawables returns left, top, right and bottom, and only index 2
					// is replaced. The watcher never removes the drawable, so deleting the text
					// with the keyboard leaves it in place.
					Drawable [] oDrawables = getCompoundDrawables();
					AutoCompleteTextViewEx.this.setCompoundDrawablesWithIntrinsicBounds(oDrawables[0], oDrawables[1], m_dImage, oDrawables[3]);
				}
			}
		});
		
		// Delete on click near the right edge
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View oView, MotionEvent oEvent) {
				if (oEvent.getAction() == MotionEvent.ACTION_UP 
						&& getEditableText().toString().length()!=0
						&& oEvent.getX() >= oView.getMeasuredWidth() - 40) {
					setText("");
					cancelLongPress();
					Drawable [] oDrawables = getCompoundDrawables();
					AutoCompleteTextViewEx.this.setCompoundDrawablesWithIntrinsicBounds(oDrawables[0], oDrawables[1], null, oDrawables[3]);
					InputMethodManager imm = (InputMethodManager)oView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(oView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					// Returning true consumes the release, so the normal click handling does not
					// run.
					return true;
				}
			return false;
	    	}
	    });		
		
		// Back key
		setOnKeyListener(new OnKeyListener() {
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) {	    	
		    	// The KEYCODE_BACK value itself is passed as the editor action id, once, on release;
		    	// the press is consumed too.
		    	if (m_bBackThrough && keyCode == KeyEvent.KEYCODE_BACK) {
		    		if (event.getAction() == KeyEvent.ACTION_UP) onEditorAction(keyCode);
		    		return true;
		    	} else
		    		return false;
		    }
		});		
	}
	
	/*
	 * set text and manage drawable 
	 */
	public void setText(String sValue) {
		// This overload is chosen only when the argument's static type is String; calls with a
		// CharSequence go straight to TextView and skip the drawable update.
		super.setText(sValue);
		Drawable [] oDrawables = getCompoundDrawables();
		if (getEditableText().toString().length()>0) 
			setCompoundDrawablesWithIntrinsicBounds(oDrawables[0], oDrawables[1], m_dImage, oDrawables[3]);
		else
			setCompoundDrawablesWithIntrinsicBounds(oDrawables[0], oDrawables[1], null, oDrawables[3]);
	}
}
