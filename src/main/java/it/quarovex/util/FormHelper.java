/*
 * Static helpers for screens: alert dialogs and toasts, typed access to the default shared
 * preferences, showing or hiding the soft keyboard, adding an HTML message view to a layout, and
 * reading trimmed text from views by id. DialogProgressThread shows a progress dialog from its own
 * looper thread. createDialogProgressThread starts it, and its close() ends both the dialog and
 * the thread. The preference getter and setter dispatch on the runtime class of the value passed,
 * and only String, Integer, Long and Boolean are handled.
 */
package it.quarovex.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class FormHelper {
	
	
	/**
	 * bFinish is unboxed, so it must not be null. When it is true, the context is cast to Activity
	 * on click, so it must be one. Either button closes the dialog.
	 */
	public static void showAlert(Context context, String sMessage, Boolean bFinish) {
		AlertDialog.Builder oa = new AlertDialog.Builder(context);
		oa.setMessage(sMessage);
		oa.setIcon(android.R.drawable.ic_dialog_info);	// icona
        if (bFinish) 
        	// ferma l'activity
        	oa.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        	    public void onClick(DialogInterface dialog, int which) {
        	    	((Activity)context).finish();
        	    }
        	});
        else
        	// non ferma l'activity
        	oa.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        	    public void onClick(DialogInterface dialog, int which) {
        	    }
        	});        	
		AlertDialog alert = oa.create();
		alert.show(); 		
	}

	public static void showAlert(Context context, int iMessage) {
		// Resolves the string resource and never finishes the activity.
		showAlert(context, context.getResources().getString(iMessage), false);
	}	
	
	public static void showToast(Context context, int iMessage) {
		showToast(context, context.getResources().getString(iMessage));
	}

	public static void showToast(Context context, String sMessage) {
		Toast toast = Toast.makeText(context, sMessage, Toast.LENGTH_LONG);
		toast.show();
	}	
	
	public static void setPreference(Context context, String sKey, Object oValue) {
        SharedPreferences oPreference = PreferenceManager.getDefaultSharedPreferences(context); 
        SharedPreferences.Editor oEditor = oPreference.edit();
        
        // Dispatch compares exact runtime classes. A null value throws, and a value of any other
        // type writes nothing, although commit still runs.
        if (oValue.getClass().equals(String.class)) 
        	oEditor.putString(sKey, (String)oValue);
        else if (oValue.getClass().equals(Integer.class))
        	oEditor.putInt(sKey, (Integer)oValue);
        else if (oValue.getClass().equals(Long.class))
        	oEditor.putLong(sKey, (Long)oValue);
        else if (oValue.getClass().equals(Boolean.class))
        	oEditor.putBoolean(sKey, (Boolean)oValue);
        // commit writes synchronously, so the value is stored before this method returns.
        oEditor.commit();		
	}
	
	public static Object getPreference(Context context, String sKey, Object oDefValue) {
        SharedPreferences oPreference = PreferenceManager.getDefaultSharedPreferences(context);

        // The class of the default picks the getter, so the stored value must have that type.
        // String results are trimmed, so a stored ' 42 ' comes back as '42'. Any other default
        // type returns null.
        if (oDefValue.getClass().equals(String.class)) 
        	return oPreference.getString(sKey, (String)oDefValue).trim();
        else if (oDefValue.getClass().equals(Integer.class))
        	return oPreference.getInt(sKey, (Integer)oDefValue);
        else if (oDefValue.getClass().equals(Long.class))
        	return oPreference.getLong(sKey, (Long)oDefValue);
        else if (oDefValue.getClass().equals(Boolean.class))
        	return oPreference.getBoolean(sKey, (Boolean)oDefValue);
        else return null;
	}	

	public static void forceKeyboard(Context context, View oView, boolean bMode) {
	    InputMethodManager mgr = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    if (bMode) {
	    	// Focus is requested first because showSoftInput acts on the view that holds input
	    	// focus.
	    	oView.requestFocus();
	    	mgr.showSoftInput(oView, InputMethodManager.SHOW_IMPLICIT);
	    } 
		else mgr.hideSoftInputFromWindow(oView.getWindowToken(), 0);
	}
	
	/*
	 * create textview with Html text
	 */
	public static void createMessageTextView(Context context, ViewGroup oViewGroup, String sMessage) {
		TextView oTextView = new TextView(context);
		oTextView.setTextSize(24);
		// sMessage is inserted into the markup unchanged, so any HTML tags it contains are
		// interpreted. The text size is in scaled pixels, while the margins are in raw pixels.
		oTextView.setText(Html.fromHtml("<font color='#001040'><p>" + sMessage + "</p></font>"));
        LinearLayout.LayoutParams oParams = new LinearLayout.LayoutParams(
        										LinearLayout.LayoutParams.WRAP_CONTENT, 
        										LinearLayout.LayoutParams.WRAP_CONTENT);
        oParams.setMargins(24, 30, 24, 30);
		oViewGroup.addView(oTextView, oParams);		
	}
	
	//Looper: Class used to run a message loop for a thread. Threads by default do not have a message loop associated with them; 			
	//Handler: A Handler allows you to send and process Message and Runnable objects associated with a thread's MessageQueue.			
	@SuppressLint("HandlerLeak")
	public class DialogProgressThread implements Runnable {   
		
		/**
		 * Created and dismissed on the worker thread that run() prepares as a looper thread.
		 */
		private ProgressDialog m_oDialog;
		public volatile Handler m_oHandler = null;
		/**
		 * Both this flag and m_oHandler are volatile so that close() on another thread sees the
		 * handler, and run() sees a close requested before the handler existed.
		 */
		private volatile boolean m_bClosed = false;
		private Context m_oContext = null;
		private int m_iResid1 = -1;
		private int m_iResid2 = -1;
		private boolean m_bCancelable = false;
		
		public DialogProgressThread(Context oContext, int iResid1, int iResid2, boolean bCancelable) {
			m_oContext = oContext;
			m_iResid1 = iResid1;
			m_iResid2 = iResid2;
			m_bCancelable = bCancelable;
		}
		
		public void run() {   
			Looper.prepare();   
			// The dialog is shown from this thread, which is why run() must call Looper.prepare()
			// first and Looper.loop() afterwards so that its messages get processed.
			m_oDialog = ProgressDialog.show(m_oContext, 
					m_oContext.getString(m_iResid1), m_oContext.getString(m_iResid2), 
					false, m_bCancelable);

			// Any message dismisses the dialog and ends the looper, so the thread ends; its content
			// is ignored.
			m_oHandler = new Handler() {
				public void handleMessage(Message msg)  { 
					m_oDialog.dismiss();
					getLooper().quit();
				}   
			};   
			// Picks up a close() that arrived before the handler existed; the message is queued
			// and handled as soon as the loop starts.
			if (m_bClosed) close();
			Looper.loop();   
		}   
		
		public void close() {
			// m_oHandler is assigned only once run() has shown the dialog; a close() before then
			// makes run() close it as soon as it is shown.
			m_bClosed = true;
			if (m_oHandler != null) m_oHandler.sendMessage(m_oHandler.obtainMessage(1));
		}
	} 	
	
	public static DialogProgressThread createDialogProgressThread(Context oContext, int iResid1, int iResid2, boolean bCancelable) {		
		// DialogProgressThread is an inner class, so a FormHelper instance is created only to own
		// it. The thread starts at once, and the returned object is what the caller uses to call
		// close().
		DialogProgressThread oDialog = new FormHelper().new DialogProgressThread(oContext, iResid1, iResid2, bCancelable);
		new Thread(oDialog).start();	
		return oDialog;
	}	

	// da valutare
	public static String getEditText(Object oObject, int id) {
		// Anything that is not an Activity is cast to AlertDialog and throws ClassCastException if
		// it is not one.
		if (oObject instanceof Activity) 
			return ((EditText)((Activity)oObject).findViewById(id)).getText().toString().trim();
		else
			return ((EditText)((AlertDialog)oObject).findViewById(id)).getText().toString().trim();
	}
	
	// da valutare
	public static String getTextView(Object oObject, int id) {
		// Same dispatch as getEditText, but any TextView or subclass works; the text is trimmed.
		if (oObject instanceof Activity) 
			return ((TextView)((Activity)oObject).findViewById(id)).getText().toString().trim();
		else
			return ((TextView)((AlertDialog)oObject).findViewById(id)).getText().toString().trim();
	}

	public static String getAutoCompleteTextView(Activity oObject, int id) {
		// The id must belong to an AutoCompleteTextView; the text is trimmed.
		return ((AutoCompleteTextView)oObject.findViewById(id)).getEditableText().toString().trim();
	}

}
