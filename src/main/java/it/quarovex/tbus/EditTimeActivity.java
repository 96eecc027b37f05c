/*
 * Lets the user choose a date and time and returns it to the caller as "edit_value", formatted
 * with Constants.DATATIME_FORMAT. onCreate loads the "quando" extra into the date and time
 * pickers. The popup menu can reset the pickers to now or fill them from speech parsed by
 * Util.parseVoiceDate. Back or the OK text reads and formats the pickers, while the action-bar
 * arrow closes without a result.
 */
package it.quarovex.tbus;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.TimePicker;

import it.quarovex.util.FormHelper;
import it.quarovex.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class EditTimeActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_edit_time);

		LinearLayout oLinearLayout = (LinearLayout) findViewById(R.id.layout_data_time);
		// In landscape the two pickers sit side by side; otherwise they are stacked.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) oLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		else oLinearLayout.setOrientation(LinearLayout.VERTICAL);
		
        String sQuando = getIntent().getStringExtra("quando");
        
        DatePicker oDatePicker = (DatePicker) findViewById(R.id.date_picker);
        TimePicker oTimePicker = (TimePicker) findViewById(R.id.time_picker);
        try {
			// "quando" is parsed with the same pattern and Italian locale used on return, so a
			// value this screen produced can be passed back in unchanged.
			Date oDate = new SimpleDateFormat(Constants.DATATIME_FORMAT, Locale.ITALY).parse(sQuando);
            Calendar oCal = Calendar.getInstance();
            oCal.setTimeInMillis(oDate.getTime());
            // Calendar.MONTH and the DatePicker month are both zero-based, so January is 0 in each
            // and no shift is needed; with the null listener, picker changes are only read when
            // the screen returns.
            oDatePicker.init(oCal.get(Calendar.YEAR), oCal.get(Calendar.MONTH), oCal.get(Calendar.DAY_OF_MONTH), null);
            oTimePicker.setCurrentHour(oCal.get(Calendar.HOUR_OF_DAY));
            oTimePicker.setCurrentMinute(oCal.get(Calendar.MINUTE));			
		} catch (ParseException e) {
			// An unparsable value leaves both pickers at their initial state.
			e.printStackTrace();
		}
		
		((TextView) findViewById(R.id.text_view_ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View oView) {
				TbusUtil.vibrazione(EditTimeActivity.this);
				// A null event is enough here, because the Back branch reads only keyCode.
				onKeyDown(KeyEvent.KEYCODE_BACK, null);				
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override protected void onStart() {
		super.onStart();

		// MOSTRO FRECCIA TORNA INDIETRO IN ACTION BAR
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	/////////////////////////////////////////////////////////////////////////////
	//                                                                         //
	// ACTION BAR / MENU                                                       //
	//                                                                         //
	/////////////////////////////////////////////////////////////////////////////
	@Override 
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_edit_time_bar, menu);
        return true;
    }
	// FRECCIA PER TORNARE INDIETRO + PULSANTE MENU
	@Override 
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        	// FRECCIA
        	case android.R.id.home:
        		// finish() without setResult gives the caller RESULT_CANCELED, so the value it
        		// already holds stays.
        		finish();
				break;
			// MENU
			case R.id.edit_time_icon_menu: 
				PopupMenu oPopupMenu = new PopupMenu(this, findViewById(R.id.edit_time_icon_menu));
		        oPopupMenu.getMenuInflater().inflate(R.menu.activity_edit_time_menu, oPopupMenu.getMenu());
		        oPopupMenu.show();
		        oPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		            @Override 
		            public boolean onMenuItemClick(MenuItem item) {
		            	TbusUtil.vibrazione(EditTimeActivity.this);
		            	
		            	switch(item.getItemId()) {
		            		// INPUT DA MICROFONO
			        		case R.id.menu_microfono_orologio:	
					        	Intent oIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					        	oIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					        	oIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.label_parla_orario));
					        	// The request code is this item's id, which onActivityResult
					        	// checks.
					        	startActivityForResult(oIntent, R.id.menu_microfono_orologio);	        	    
			        			break;
			        		// REIMPOSTO DATA E ORA ATTUALI
			        		case R.id.menu_reimposta_datetime:													
								// A fresh Calendar holds the current date and time, copied into
								// both pickers the same way as in onCreate.
								Calendar oCal = Calendar.getInstance();
					            DatePicker oDatePicker = (DatePicker) findViewById(R.id.date_picker);
					            TimePicker oTimePicker = (TimePicker) findViewById(R.id.time_picker);
					            oDatePicker.init(oCal.get(Calendar.YEAR), oCal.get(Calendar.MONTH), oCal.get(Calendar.DAY_OF_MONTH), null);
					            oTimePicker.setCurrentHour(oCal.get(Calendar.HOUR_OF_DAY));
					            oTimePicker.setCurrentMinute(oCal.get(Calendar.MINUTE));
			        			break;
		            	}
		 
		                return true;
		            }
		        });		        
				break;
        }
        return true;
    }

	/////////////////////////////////////////////////////////////////////////////
	//                                                                         //
	// PER GESTIRE L'EVENTO BACK                                               //
	//                                                                         //
	/////////////////////////////////////////////////////////////////////////////	       	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if(keyCode == KeyEvent.KEYCODE_BACK) {
    		TbusUtil.vibrazione(EditTimeActivity.this);
    		
    		// RECUPERO STRINGA ORARIO DAI PICKER
        	DatePicker oDatePicker = (DatePicker) findViewById(R.id.date_picker);
        	TimePicker oTimePicker = (TimePicker) findViewById(R.id.time_picker);
        	Calendar oCal = Calendar.getInstance();
        	// set() replaces year through minute only, so seconds and milliseconds keep the
        	// current time's values and show only if the format includes them. Example: picker
        	// month 2, hour 14, minute 5 gives 14:05 on a day in March.
        	oCal.set(oDatePicker.getYear(), oDatePicker.getMonth(), oDatePicker.getDayOfMonth(), oTimePicker.getCurrentHour(), oTimePicker.getCurrentMinute());
        	// Formatted with the same pattern and locale that onCreate parses.
        	String sOrario = new SimpleDateFormat(Constants.DATATIME_FORMAT, Locale.ITALY).format(oCal.getTime());
    		
    		// IMPOSTO DATI DI RITORNO
	    	Intent oIntent1 = new Intent();
	    	oIntent1.putExtra("edit_value", sOrario);
	    	setResult(RESULT_OK, oIntent1);
	    	finish();	    		        
	    	return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	/////////////////////////////////////////////////////////////////////////////
	//                                                                         //
	// ACTIVITY RESULT                                                         //
	//                                                                         //
	/////////////////////////////////////////////////////////////////////////////
	// RISULTATO DA MICROFONO
	@Override 
	protected void onActivityResult(int iRequestCode, int iResultCode, Intent data) {
		if (iResultCode == RESULT_OK) {
			if(iRequestCode == R.id.menu_microfono_orologio) {
				ArrayList<String> aMatches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);	    	
		    	if((aMatches == null) || (aMatches.size() == 0)) FormHelper.showAlert(this, R.string.msg_datatime_non_riconosciuto);
		    	else {
		    		// All matches are handed to parseVoiceDate; when it returns null, the alert
		    		// shows the first match so the user sees what was heard.
		    		Calendar oCal = Util.parseVoiceDate(aMatches);
		    		if(oCal == null) {
			    		FormHelper.showAlert(this, getString(R.string.msg_datatime_non_riconosciuto) + "\n(" + aMatches.get(0) + ")", false);
		    		} 
		    		else {
				        DatePicker oDatePicker = (DatePicker) findViewById(R.id.date_picker);
			            TimePicker oTimePicker = (TimePicker) findViewById(R.id.time_picker);
			            // The parsed Calendar fills the pickers exactly as in onCreate; nothing is
			            // returned until Back.
			            oDatePicker.init(oCal.get(Calendar.YEAR), oCal.get(Calendar.MONTH), oCal.get(Calendar.DAY_OF_MONTH), null);
			            oTimePicker.setCurrentHour(oCal.get(Calendar.HOUR_OF_DAY));
			            oTimePicker.setCurrentMinute(oCal.get(Calendar.MINUTE));		    			
		    		}
		    	}
				
			}
		}
	}	
}
