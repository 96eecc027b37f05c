/*
 * Runs the route-search screen: it pre-fills departure, arrival and time, lets the user edit each
 * one in a separate activity, then fetches routes in the background and opens the results screen.
 * Departure and arrival start from saved preferences, the departure may be replaced by the shared
 * Globals address, and the time starts at the current moment. Each edit activity is started with
 * the id of the TextView it fills as its request code, so onActivityResult can write the returned
 * value straight back into that view. A successful search saves both addresses to history and
 * preferences before the results screen opens.
 */
package it.quarovex.tbus;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import it.quarovex.util.FormHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalcolaPercorsoActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_calcola_percorso);
		((TextView)findViewById(R.id.text_view_partenza_da)).setText(FormHelper.getPreference(this, "ultima_partenza", "").toString());
		((TextView)findViewById(R.id.text_view_arrivo_a)).setText(FormHelper.getPreference(this, "ultimo_arrivo", "").toString());
		
		// This runs after the preference is applied, so a non-null Globals address always replaces
		// the saved last departure.
		if (Globals.getInst().m_sTextAddress != null)
			((TextView)findViewById(R.id.text_view_partenza_da)).setText(Globals.getInst().m_sTextAddress);
		
		// The same pattern and locale parse this text again in doInBackground, so display and
		// parsing must keep the same format.
		SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATATIME_FORMAT, Locale.ITALY);				
		((TextView)findViewById(R.id.text_view_quando)).setText(sdf.format(Calendar.getInstance().getTime()));		
		
		((LinearLayout)findViewById(R.id.layout_partenza_da)).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        TbusUtil.vibrazione(CalcolaPercorsoActivity.this);
		    	Intent oIntent = new Intent(CalcolaPercorsoActivity.this, EditAddressActivity.class);
		    	oIntent.putExtra("hint", R.string.label_hint_partenza_da);
		    	oIntent.putExtra("indirizzo", FormHelper.getTextView(CalcolaPercorsoActivity.this, R.id.text_view_partenza_da));
		    	// The request code is the TextView id, which onActivityResult passes to
		    	// findViewById to find the view to update.
		    	startActivityForResult(oIntent, R.id.text_view_partenza_da);
		    }

		});

		((LinearLayout)findViewById(R.id.layout_arrivo_a)).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        TbusUtil.vibrazione(CalcolaPercorsoActivity.this);
		    	Intent oIntent = new Intent(CalcolaPercorsoActivity.this, EditAddressActivity.class);
		    	oIntent.putExtra("hint", R.string.label_hint_arrivo_a);
		    	oIntent.putExtra("indirizzo", FormHelper.getTextView(CalcolaPercorsoActivity.this, R.id.text_view_arrivo_a));
		    	startActivityForResult(oIntent, R.id.text_view_arrivo_a);
		    }
		});

		((LinearLayout)findViewById(R.id.layout_quando)).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        TbusUtil.vibrazione(CalcolaPercorsoActivity.this);
		    	Intent oIntent = new Intent(CalcolaPercorsoActivity.this, EditTimeActivity.class);
		    	oIntent.putExtra("quando", FormHelper.getTextView(CalcolaPercorsoActivity.this, R.id.text_view_quando));
		    	startActivityForResult(oIntent, R.id.text_view_quando);
		    }
		});
		
		((ImageView)findViewById(R.id.image_view_calcola_percorso)).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        TbusUtil.vibrazione(CalcolaPercorsoActivity.this);
    			String sArrivo = FormHelper.getTextView(CalcolaPercorsoActivity.this, R.id.text_view_arrivo_a);
    			String sPartenza = FormHelper.getTextView(CalcolaPercorsoActivity.this, R.id.text_view_partenza_da);
		        // Only the two addresses are required; an empty time is allowed and becomes a null
		        // date in the background task.
		        if (sArrivo.length() == 0 || sPartenza.length() == 0)
		        	FormHelper.showAlert(CalcolaPercorsoActivity.this, R.string.msg_campi_obbligatori);
		        else
    				new ExecuteTaskCalcolaPercorsi().execute();
		    }
		});
	}
	
	@Override
	protected void onActivityResult(int iRequestCode, int iResultCode, Intent data) {

		// Cancelled results and unknown request codes are ignored, leaving the field as it was.
		if (iResultCode == RESULT_OK &&
			(iRequestCode == R.id.text_view_partenza_da || 
			 iRequestCode == R.id.text_view_arrivo_a ||  			 
			 iRequestCode == R.id.text_view_quando)) {

			String sValue = data.getStringExtra("edit_value");
			// An empty returned value keeps the previous text, and a result with RESULT_OK is
			// expected to carry the edit_value extra.
			if (sValue.length() > 0)
				((TextView)findViewById(iRequestCode)).setText(sValue);
		}
	}


	@Override
	protected void onStart() {
		super.onStart();  

		//Imposta l'Up button sulla Action Bar
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}	
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		//Get the MenuInflater and inflate the menu
		MenuInflater oMenuInflater = getMenuInflater();
		oMenuInflater.inflate(R.menu.activity_calcola_percorso_bar, menu);            
		
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Every branch falls through to return true, so the item counts as handled even when no
	    // case matches.
	    switch (item.getItemId()) {
	        case android.R.id.home: {
	            //Faccio partire la vibrazione
	            TbusUtil.vibrazione(this);
	            finish();
	            break;
	       	}
	        case R.id.calcola_percorso_icon_menu: {
	        	// The popup is anchored to the action bar item's view, so it appears under the
	        	// overflow icon.
	        	PopupMenu oPopupMenu = new PopupMenu(this, findViewById(R.id.calcola_percorso_icon_menu));
	        	MenuInflater oMenuInflater = oPopupMenu.getMenuInflater();
	        	oMenuInflater.inflate(R.menu.activity_calcola_percorso_menu, oPopupMenu.getMenu());
	        	oPopupMenu.show();
	        	
	        	// The listener is attached after show(), which still works because item clicks
	        	// only arrive later on the UI thread.
	        	oPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	        		@Override
	        		public boolean onMenuItemClick(MenuItem item) {
	        			TbusUtil.vibrazione(CalcolaPercorsoActivity.this);
	        			switch (item.getItemId()) {
		    	        case R.id.menu_fermate_vicine:
		    	        	startActivity(new Intent(CalcolaPercorsoActivity.this, FermateVicineActivity.class));
		        			break;	
		        			
	    	        	case  R.id.menu_preferiti:
	    	        		startActivity(new Intent(CalcolaPercorsoActivity.this, PreferitiActivity.class));
	    	        		break;
	    	        		
	        	    	case  R.id.menu_home:
	        	    		TbusUtil.goToMainActivity(CalcolaPercorsoActivity.this);
	    	        		break;	    	        		
	    	        		
	    	        	case  R.id.menu_autobus:
	    	        		startActivity(new Intent(CalcolaPercorsoActivity.this, AutobusActivity.class));
	    	        		break;	    	        			    	        		
	    	        		    	        	
	        			}
	        			return true;
	        		}
	        	});
	        }
	    }
		return true;
	}	
	

	/**
	 * The result string carries three outcomes: null for a failure (the cause is kept in
	 * m_oException), empty for a search with no usable result, and anything else as the response
	 * passed on to PercorsiTrovatiActivity.
	 */
	private class ExecuteTaskCalcolaPercorsi extends AsyncTask<Void, Void, String> {		
		private Exception m_oException = null;
		private ProgressDialog m_oDialog = null;
		
		protected void onPreExecute() {
			m_oDialog = ProgressDialog.show(CalcolaPercorsoActivity.this, getString(R.string.label_waiting), getString(R.string.label_calcolo_percorso_in_esecuzione));
		}
	
		protected String doInBackground(Void... params) {
			String response = null;			
			String sArrivo = FormHelper.getTextView(CalcolaPercorsoActivity.this, R.id.text_view_arrivo_a);
			String sPartenza = FormHelper.getTextView(CalcolaPercorsoActivity.this, R.id.text_view_partenza_da);
			String sDate = FormHelper.getTextView(CalcolaPercorsoActivity.this, R.id.text_view_quando);
			
			try {				
				Date oDate = null;
				// An empty time leaves oDate null, so getPercorsi receives no date; for example,
				// "05/03/2024 14:30" parses to that local date and time.
				if (sDate.length() > 0) {
					SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATATIME_FORMAT, Locale.ITALY);				
					oDate = sdf.parse(sDate);
				}
				
				CacheHelper oCh = new CacheHelper(CalcolaPercorsoActivity.this);
				// The finally block closes the CacheHelper even when getPercorsi throws, and the
				// exception still reaches the outer catch.
				try { response = oCh.getPercorsi(sPartenza, sArrivo, oDate); }
				finally { oCh.close(); }
 
			} catch(Exception ex) {
				// The exception is stored here because only onPostExecute, on the UI thread, can
				// show an alert.
				m_oException = ex;
				response = null;
			}
			
			return response;
		}
	
		protected void onPostExecute(String sResponse) {		
			// Null also arrives when getPercorsi itself returns null without throwing, and
			// m_oException then stays null.
			if (sResponse == null) {
				m_oDialog.dismiss();
				TbusUtil.showAlertException(CalcolaPercorsoActivity.this, m_oException, "30");
			}
			else if (sResponse.length() == 0) {
				m_oDialog.dismiss();
				FormHelper.showAlert(CalcolaPercorsoActivity.this, R.string.msg_errore_calcolo_percorso);				
			}
			else {	
				m_oDialog.dismiss();	
				
				// The fields are read again here, so the saved and forwarded values are whatever
				// the views show when the task finishes.
				String sArrivo = FormHelper.getTextView(CalcolaPercorsoActivity.this, R.id.text_view_arrivo_a);
				String sPartenza = FormHelper.getTextView(CalcolaPercorsoActivity.this, R.id.text_view_partenza_da);				

				CacheHelper oCh = new CacheHelper(CalcolaPercorsoActivity.this);
				// Both addresses go into the history kept by CacheHelper, and the helper is closed
				// right after.
				oCh.putHistoryData(sPartenza);
				oCh.putHistoryData(sArrivo);	
	    		oCh.close();
	    		
	    		//Memorizzo la partenza e l'arrivo come ultima partenza e ultimo arrivo
	    		FormHelper.setPreference(CalcolaPercorsoActivity.this, "ultima_partenza", sPartenza);
	    		FormHelper.setPreference(CalcolaPercorsoActivity.this, "ultimo_arrivo", sArrivo);		
				
				Intent oIntent = new Intent(CalcolaPercorsoActivity.this, PercorsiTrovatiActivity.class);
				oIntent.putExtra("arrivo_a", sArrivo);
				oIntent.putExtra("partenza_da", sPartenza);				
				// The results screen gets the raw response string unchanged, along with both
				// addresses.
				oIntent.putExtra("response", sResponse);
				startActivity(oIntent);
			}
		}
	}	
}
