/*
 * Lets the user pick an address and returns it to the caller as the "edit_value" extra when Back
 * is pressed or a suggestion is tapped. Each text change starts an ExecutePopolatoreTask that
 * merges place autocompletion, history entries and favourite stop addresses into the list drawn by
 * IndirizziArrayAdapter. The editor action, the GPS menu entry, the map search and speech input
 * all end by writing a geocoded address into the same text field, which refreshes the suggestions
 * in turn. A GPS fix is also stored in the Globals singleton, whose coordinates then bias
 * autocompletion and serve as the map search's fallback position.
 */
package it.quarovex.tbus;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import it.quarovex.util.AsyncTaskEx;
import it.quarovex.util.EditTextEx;
import it.quarovex.util.FormHelper;
import it.quarovex.util.GoogleUtil;
import it.quarovex.util.GpsManager;

import java.util.ArrayList;

public class EditAddressActivity extends BaseActivity {

	// VARIABILI
	private FormHelper.DialogProgressThread m_oDialogThread = null;
	// The GPS of the menu's entry, closed at the first fix or when the screen goes.
	private GpsManager m_oGps = null;
	// CLASSI
	private class ItemAddr
	{
		/**
		 * Text drawn in the row and copied into the field when the row is tapped.
		 */
		public String	m_sText = null;
		/**
		 * Drawable resource id for the row icon; the task sets it by source: lens for
		 * autocompletion, clock for history, star for favourites.
		 */
		public int		m_iIcon = -1;
	}
	
	/**
	 * Puts the first array's items before the second's. When one side is null the other array
	 * itself is returned without copying, and two nulls give null, which onPostExecute treats as
	 * nothing to show. Example: 2 autocompletion items and 3 history items give a 5-item array
	 * with the history items at indexes 2 to 4.
	 */
	public static ItemAddr[] concat(ItemAddr[] aFirst, ItemAddr[] aSecond) {
		ItemAddr[] aArray = null;
		
		if((aFirst == null) && (aSecond == null)) {
			aArray = null;	
		}
		else if(aFirst == null) {
			aArray = aSecond;	
		}
		else if(aSecond == null) {
			aArray = aFirst;	
		}
		else {
			aArray = new ItemAddr[aFirst.length + aSecond.length];
			System.arraycopy(aFirst,  0, aArray, 0,					aFirst.length);
			System.arraycopy(aSecond, 0, aArray, aFirst.length,		aSecond.length);			
		}
		
	    return aArray;
	}    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_edit_address);
		
		ListView oListView = (ListView) findViewById(R.id.list_view_indirizzi);
		EditTextEx oEditTextEx = (EditTextEx) findViewById(R.id.text_view_indirizzo);
		
		// The text watcher is attached further down, so setting the starting text here does not
		// start a task of its own.
		oEditTextEx.setText(getIntent().getStringExtra("indirizzo"));
		// The caller may pass a string resource id as "hint"; without it the departure hint is
		// used.
		oEditTextEx.setHint(getIntent().getIntExtra("hint", R.string.label_hint_partenza_da));
		
		// An empty hint is shorter than four characters, so the first list holds only history and
		// favourites and makes no autocompletion call.
		new ExecutePopolatoreTask().execute("");
	
		oListView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
		    @Override public void onItemClick(AdapterView<?> oParent, View oView, int iPosition, long lItemId) {		     	
		    	// The adapter holds ItemAddr objects, so the tapped row's item is cast back to
		    	// read its text.
		    	ItemAddr sItem = (ItemAddr) (((ListView) oParent).getAdapter().getItem(iPosition));
		      	((EditTextEx) findViewById(R.id.text_view_indirizzo)).setText(sItem.m_sText);
		      	// Setting the text fires the watcher first; the simulated Back then normalizes the
		      	// text, returns it to the caller and closes the screen.
		      	onKeyDown(KeyEvent.KEYCODE_BACK, null);
		       }
	    });	
		
		oListView.setOnTouchListener(new View.OnTouchListener() {
	        @Override public boolean onTouch(View v, MotionEvent event) {
	        	// Hides the soft keyboard as soon as the list is touched; returning false leaves
	        	// the event to the list, so scrolling and item clicks still work.
	        	FormHelper.forceKeyboard(EditAddressActivity.this, v, false);
                return false;
            }
		});
		
		oEditTextEx.addTextChangedListener(new TextWatcher() {
		    @Override public void	onTextChanged(CharSequence s, int start, int before, int count) {  } 
		    @Override public void	beforeTextChanged(CharSequence s, int start, int count,int after) { }
		    @Override public void	afterTextChanged(Editable s) {
		    	// Every edit starts a new task with the whole current text; each task that finds
		    	// items replaces the list's adapter when it completes.
		    	new ExecutePopolatoreTask().execute(s.toString());
		    }
		});
		
		oEditTextEx.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView oView, int actionId, KeyEvent event) {
				// Geocodes the typed text with -1, -1 as coordinates, off the UI thread. The dialog is
				// closed on both branches.
				FormHelper.DialogProgressThread oDialog = FormHelper.createDialogProgressThread(EditAddressActivity.this, R.string.label_waiting, R.string.label_recupero_indirizzo, false);
				// The text is read on the UI thread before the task starts, so the background
				// lookup works on a fixed copy.
				String sText = FormHelper.getEditText(EditAddressActivity.this, R.id.text_view_indirizzo);
				new AsyncTaskEx<Void, Void, Address>() {
					@Override protected Address doInBackground(Void... params) {
						// No coordinates go with the text here; -1, -1 is the same pair the speech
						// path passes.
						return GoogleUtil.getTextAddress(EditAddressActivity.this, -1, -1, sText);
					}
					@Override protected void onPostExecute(Address oAddr) {
		    	
				if(oAddr == null) {
		    		oDialog.close();
		    		FormHelper.showAlert(EditAddressActivity.this, R.string.msg_indirizzo_non_trovato);
		    	}
		    	else {
		    		oDialog.close();
		    		// On success the keyboard is hidden before the field is overwritten with the
		    		// formatted address.
		    		FormHelper.forceKeyboard(EditAddressActivity.this, oView, false);
		    		((EditTextEx) findViewById(R.id.text_view_indirizzo)).setText(GoogleUtil.convertAddressToText(oAddr));
		    	}
					}
				}.execute();
				
	            // Returning true consumes the editor action, so the key's default action does not
	            // run.
	            return true;
			}
		});		
	}

	@Override public void onDestroy() {
	    super.onDestroy();
	    // Closing both keeps a pending GPS wait and its dialog from outliving the screen.
	    if(m_oGps != null) m_oGps.close();
	    if(m_oDialogThread != null) m_oDialogThread.close();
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
    @Override public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
        // This menu holds only the action-bar icon; its entries live in a popup that is built each
        // time the icon is selected.
        getMenuInflater().inflate(R.menu.activity_edit_address_bar, menu);
        return true;
    }
	// FRECCIA PER TORNARE INDIETRO + PULSANTE MENU
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        	// FRECCIA
        	case android.R.id.home:
        		// finish() without setResult hands RESULT_CANCELED to the caller, unlike Back,
        		// which returns the text.
        		finish();
				break;
			// MENU
			case R.id.edit_address_icon_menu: 
				// The popup is anchored to the action-bar icon's view.
				PopupMenu oPopupMenu = new PopupMenu(this, findViewById(R.id.edit_address_icon_menu));
				oPopupMenu.getMenuInflater().inflate(R.menu.activity_edit_address_menu, oPopupMenu.getMenu());
		        oPopupMenu.show();
		        oPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		            @Override public boolean onMenuItemClick(MenuItem item) {		    
		            	TbusUtil.vibrazione(EditAddressActivity.this);
		            	
		            	switch(item.getItemId()) {	            	
		            		// WAITING GPS
			        		case R.id.menu_mirino_gps:
			        			// A wait already under way gives way to the new one.
			        			if(m_oGps != null) m_oGps.close();
			        			if(m_oDialogThread != null) m_oDialogThread.close();
			        			m_oDialogThread = FormHelper.createDialogProgressThread(EditAddressActivity.this, R.string.label_waiting, R.string.label_waiting_gps, true);
			        		    
			        			m_oGps = new GpsManager(EditAddressActivity.this, true, new GpsManager.Listener() {
			        	    		@Override public void onLocationChanged(GpsManager oGpsManager, Location location) {
			        	    			// The first fix ends the wait by closing the dialog and
			        	    			// this manager.
			        	    			m_oDialogThread.close();
			        	    			oGpsManager.close();
			        	    			
			        	    			// SALVO COORDINATE E INDIRIZZO
			        	    			Globals.getInst().m_dLatitude = location.getLatitude();
			        	    			Globals.getInst().m_dLongitude = location.getLongitude();
			        	    			// Reverse geocoding with an empty text; when it finds
			        	    			// nothing, the coordinates stay saved but the field and
			        	    			// the stored address are left as they were.
			        	    			Address oAddr = GoogleUtil.getTextAddress(EditAddressActivity.this, Globals.getInst().m_dLatitude, 
			        	    					                                                            Globals.getInst().m_dLongitude, "");
			        	    			if(oAddr != null) {
			        	    				Globals.getInst().m_sTextAddress = GoogleUtil.convertAddressToText(oAddr);
			        	    				((EditTextEx) findViewById(R.id.text_view_indirizzo)).setText(Globals.getInst().m_sTextAddress);
			        	    			}
			        	            }
			        			});		
								break;
				        	// INPUT DA MICROFONO
			        		case R.id.menu_microfono_indirizzo:	
					        	Intent oIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					        	oIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					        	oIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.label_parla_indirizzo));
					        	// The request code is this item's id, so onActivityResult can tell
					        	// the speech result from the map result.
					        	startActivityForResult(oIntent, R.id.menu_microfono_indirizzo);	        	    
			        			break;
			        		// CERCA SU MAPPA
			        		case R.id.menu_cerca_su_maps:	
			        			Intent oIntentMaps = new Intent(EditAddressActivity.this, MappaRicercaActivity.class);
			        			// The current text is passed on so the map can start from it; its
			        			// result comes back under the text field's id as request code.
			        			oIntentMaps.putExtra("address", FormHelper.getEditText(EditAddressActivity.this, R.id.text_view_indirizzo));
			        			startActivityForResult(oIntentMaps, R.id.text_view_indirizzo);	        	    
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
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Both Back and a tapped suggestion arrive here; the text is normalized by TbusUtil before
	    // being returned with RESULT_OK.
	    if(keyCode == KeyEvent.KEYCODE_BACK) {
    		TbusUtil.vibrazione(this);	    	
    		
    		// IMPOSTO DATI DI RITORNO
	    	Intent oIntent = new Intent();
	    	String sAddr = TbusUtil.normalizeAddress(FormHelper.getEditText(this, R.id.text_view_indirizzo));
	    	oIntent.putExtra("edit_value", sAddr);
	    	setResult(RESULT_OK, oIntent);
	    	finish();	    		        
	    	return true;
	    }
	    else return super.onKeyDown(keyCode, event);
	}
	
	/////////////////////////////////////////////////////////////////////////////
	//                                                                         //
	// ACTIVITY RESULT                                                         //
	//                                                                         //
	/////////////////////////////////////////////////////////////////////////////
	// MAPPA RICERCA ACTIVITY E MICROFONO
	@Override protected void onActivityResult(int iRequestCode, int iResultCode, Intent data) {
		// A canceled result leaves the field unchanged.
		if(iResultCode == RESULT_OK) {
			if(iRequestCode == R.id.text_view_indirizzo) {
				// A missing extra falls back to the coordinates in Globals, so the reverse geocode
				// then uses the last stored position.
				double dLatitude = data.getDoubleExtra("latitude", Globals.getInst().m_dLatitude);
				double dLongitude = data.getDoubleExtra("longitude", Globals.getInst().m_dLongitude);
				Address oAddr = GoogleUtil.getTextAddress(this, dLatitude, dLongitude, "");
		    	
		    	if(oAddr == null) {
		    		FormHelper.showAlert(this, R.string.msg_indirizzo_non_trovato);
		    	}
		    	else {
		    	    ((EditTextEx) findViewById(R.id.text_view_indirizzo)).setText(GoogleUtil.convertAddressToText(oAddr));
		    	}
			}
			
			if(iRequestCode == R.id.menu_microfono_indirizzo) {
				ArrayList<String> aMatches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		        
		    	// Only the first match is geocoded; when geocoding finds nothing, the field stays
		    	// as it was and no alert is shown.
		    	if((aMatches == null) || (aMatches.size() == 0)) FormHelper.showAlert(this, R.string.msg_indirizzo_non_trovato);
		    	else {
			    	Address oAddr = GoogleUtil.getTextAddress(this, -1, -1, aMatches.get(0));
			    	if(oAddr != null) ((EditTextEx) findViewById(R.id.text_view_indirizzo)).setText(GoogleUtil.convertAddressToText(oAddr));
		    	}
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	//                                                                         //
	// ASYNC TASK PER CHIAMATA GOOGLE                                          //
	//                                                                         //
	/////////////////////////////////////////////////////////////////////////////
	private class ExecutePopolatoreTask extends AsyncTask<String, Void, ItemAddr[]> {	
		
        @Override protected ItemAddr[] doInBackground(String... params) {
        	ItemAddr aArrGoogle[] = null;
        	ItemAddr aArrHistory[] = null;
        	ItemAddr aArrFavorites[] = null;

	        // params[0] is the watcher's full text; the run started in onCreate receives "".
	        String sHint = params[0];	        
	        // Autocompletion needs at least four characters: "Via" skips it, while "Vial" calls it
	        // with the position stored in Globals.
	        if(sHint.length() > 3) {
	        	ArrayList<String> aAddr = GoogleUtil.getAutocompletePlace(EditAddressActivity.this, sHint,
	        	                                                          Globals.getInst().m_dLatitude, Globals.getInst().m_dLongitude);
		        if(aAddr != null) {
		        	if(aAddr != null && aAddr.size() > 0) {
		        		aArrGoogle = new ItemAddr[aAddr.size()];
			        	for(int i=0; i < aAddr.size(); i++) {
			        		ItemAddr item = new ItemAddr();
			        		item.m_iIcon = R.drawable.lente;
			        		item.m_sText = aAddr.get(i);			        		
			        		aArrGoogle[i] = item;
			        	}
		        	}		        	        	
		        }
	        }

	        CacheHelper oCh = new CacheHelper(EditAddressActivity.this);
	        // History is read by passing 50 and the text; favourites below take no text, so every
	        // favourite stop address is listed whatever was typed.
	        ArrayList<String> aAddr = oCh.getHistoryData(50, sHint);
	        if(aAddr != null && aAddr.size() > 0) {
        		aArrHistory = new ItemAddr[aAddr.size()];
	        	for(int i=0; i < aAddr.size(); i++) {
	        		ItemAddr item = new ItemAddr();
	        		item.m_iIcon = R.drawable.orologio;
	        		item.m_sText = aAddr.get(i);	        		
	        		aArrHistory[i] = item;
	        	}
	        }
	        
	        ArrayList<Globals.Fermata> oFermate = oCh.getFavorites();
			// The helper is closed only after both history and favourites have been read from it.
			oCh.close();
	        if(oFermate != null && oFermate.size() > 0) {
	        	aArrFavorites = new ItemAddr[oFermate.size()];
	        	for(int i=0; i < oFermate.size(); i++) {
	        		ItemAddr item = new ItemAddr();
	        		item.m_iIcon = R.drawable.preferito_on;
	        		item.m_sText = oFermate.get(i).m_sStopAddress;	        		
	        		aArrFavorites[i] = item;
	        	}
	        }	        
	        
	        // List order is autocompletion, then history, then favourites; the result is null only
	        // when all three sources are empty.
	        return concat(concat(aArrGoogle, aArrHistory), aArrFavorites);
        }

        @Override protected void onPostExecute(ItemAddr[] sResponse) {
            // A null result keeps the previous adapter, so the earlier suggestions stay on screen.
            if(sResponse != null) {
            	// VALORIZZO LISTVIEW CON RISULTATI
            	ListView oListView = (ListView) findViewById(R.id.list_view_indirizzi);
            	oListView.setAdapter(new IndirizziArrayAdapter(EditAddressActivity.this, sResponse));
            }        
        }
    }

	/////////////////////////////////////////////////////////////////////////////
	//                                                                         //
	// ARRAY ADAPTER PER LA LISTVIEW                                           //
	//                                                                         //
	/////////////////////////////////////////////////////////////////////////////	
	public class IndirizziArrayAdapter extends ArrayAdapter<ItemAddr> {
		/**
		 * Kept to obtain the layout inflater for each row.
		 */
		private Context m_oContext;

		public IndirizziArrayAdapter(Context context, ItemAddr[] values) {
			super(context, R.layout.elemento_indirizzo_ex, values);
			m_oContext = context;
		}

		@Override public View getView(int iPosition, View convertView, ViewGroup parent) {
			LayoutInflater oInflater = (LayoutInflater)m_oContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A fresh row view is inflated for every position and filled from the item's text and
			// icon.
			View oView = oInflater.inflate(R.layout.elemento_indirizzo_ex, parent, false);
			ItemAddr sItem = getItem(iPosition);
			
			((TextView) oView.findViewById(R.id.text_view_indirizzo)).setText(sItem.m_sText);
			((ImageView) oView.findViewById(R.id.image_view_indirizzo)).setImageResource(sItem.m_iIcon);
			
			return oView;
		}
	}
}
