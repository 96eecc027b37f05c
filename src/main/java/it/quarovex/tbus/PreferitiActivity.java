/*
 * Shows the user's favourite stops, read once from CacheHelper in onCreate, as a list whose rows
 * open the stop detail screen or, on long press, offer to delete the favourite. Opening a detail
 * (request code 0) and confirming a deletion both end in forceReload(), so the list is rebuilt
 * from the cache after a change. The action bar gives an up button that finishes the activity and
 * a popup menu leading to the other main screens.
 */
package it.quarovex.tbus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;

public class PreferitiActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,R.layout.activity_preferiti);
		final CacheHelper oCh=new CacheHelper(this);
		// The helper is closed right after the favourites are read; the returned list is used
		// afterwards, so nothing later reads through this helper.
		ArrayList<Globals.Fermata> oFermate=oCh.getFavorites();
		oCh.close();
		// With no favourites the message view is made visible and no adapter is set, so the list
		// stays empty.
		if (oFermate.size()==0) {
			((TextView)findViewById(R.id.text_view_messaggio_preferiti)).setVisibility(View.VISIBLE);
		}
		else {
			ListView oListView=(ListView)findViewById(R.id.list_view_preferiti);
			PreferitiArrayAdapter oPreferitiArrayAdapter=new PreferitiArrayAdapter(this,oFermate.toArray(new Globals.Fermata[oFermate.size()]));
			oListView.setAdapter(oPreferitiArrayAdapter);
		}
		Log.i("Tbus","PreferitiActivity.onCreate()");
	}

	@Override
	protected void onActivityResult(int iRequestCode,int iResultCode,Intent data) {
		// Both row click listeners open DettaglioFermataActivity with request code 0. The result
		// code is ignored, so returning from the detail screen reloads even if nothing changed.
		if (iRequestCode==0) forceReload(); // Al ritorno da DettaglioFermata forzo un reload.
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("Tbus","PreferitiActivity.onDestroy()");
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onStart() {
		super.onStart();
		// Enables the up arrow, whose android.R.id.home selection is handled in
		// onOptionsItemSelected by finishing.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		Log.i("Tbus","PreferitiActivity.onStart()");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_preferiti_bar,menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				TbusUtil.vibrazione(this);
				finish();
			break;
			case R.id.preferiti_icon_menu:
				// The popup is anchored to the action-bar item's view. Its listener is attached
				// after show(), which still catches taps because they arrive later on the UI
				// thread.
				PopupMenu oPopupMenu=new PopupMenu(this,findViewById(R.id.preferiti_icon_menu));
				oPopupMenu.getMenuInflater().inflate(R.menu.activity_preferiti_menu,oPopupMenu.getMenu());
				oPopupMenu.show();
				oPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						TbusUtil.vibrazione(PreferitiActivity.this);
						switch (item.getItemId()) {
							case R.id.menu_fermate_vicine:
								startActivity(new Intent(PreferitiActivity.this,FermateVicineActivity.class));
							break;
							case R.id.menu_calcola_percorso:
								startActivity(new Intent(PreferitiActivity.this,CalcolaPercorsoActivity.class));
							break;
							case R.id.menu_home:
								TbusUtil.goToMainActivity(PreferitiActivity.this);
							break;
							case R.id.menu_autobus:
								startActivity(new Intent(PreferitiActivity.this,AutobusActivity.class));
							break;
						}
						return true;
					}
				});
			break;
		}
		// Every item, known or not, is reported as handled, so the superclass implementation is
		// never consulted.
		return true;
	}

	/**
	 * An inner (non-static) class, so its listeners can start activities, show dialogs and call
	 * forceReload() on the enclosing PreferitiActivity.
	 */
	public class PreferitiArrayAdapter extends ArrayAdapter<Globals.Fermata> {
		private Context m_oContext;

		public PreferitiArrayAdapter(Context context,Globals.Fermata[] values) {
			super(context,R.layout.elemento_preferito,values);
			m_oContext=context;
		}

		@Override
		public View getView(int iPosition,View convertView,ViewGroup parent) {
			// Each call inflates a new row instead of reusing convertView, and binds listeners
			// that capture that row's stop.
			LayoutInflater oLayoutInflater=(LayoutInflater)m_oContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View oView=oLayoutInflater.inflate(R.layout.elemento_preferito,parent,false);

			final Globals.Fermata sItem=getItem(iPosition);
			TextView oTextStopName=(TextView)oView.findViewById(R.id.text_view_stopname);
			// The stop name is wrapped in bold tags and parsed as HTML, so markup characters in
			// the name are interpreted rather than shown literally.
			oTextStopName.setText(Html.fromHtml("<b>"+sItem.m_sStopName+"</b>"));
			TextView oTextStopAddress=(TextView)oView.findViewById(R.id.text_view_stopaddress);
			oTextStopAddress.setText(sItem.m_sStopAddress);

			// Tapping the row and tapping the arrow image do the same thing: both open the detail
			// screen for this stop id with request code 0, which onActivityResult turns into a
			// reload.
			oView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TbusUtil.vibrazione(PreferitiActivity.this);
					Intent oIntent=new Intent(PreferitiActivity.this,DettaglioFermataActivity.class);
					oIntent.putExtra("StopId",sItem.m_iStopId);
					startActivityForResult(oIntent,0);
				}
			});
			((ImageView)oView.findViewById(R.id.image_view_freccia_dx)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TbusUtil.vibrazione(PreferitiActivity.this);
					Intent oIntent=new Intent(PreferitiActivity.this,DettaglioFermataActivity.class);
					oIntent.putExtra("StopId",sItem.m_iStopId);
					startActivityForResult(oIntent,0);
				}
			});
			oView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(PreferitiActivity.this);
					builder.setMessage(getString(R.string.label_confirm_delete_favorite));
					builder.setNegativeButton(getString(R.string.label_no),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							dialog.dismiss();
						}
					});
					builder.setPositiveButton(getString(R.string.label_si),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							CacheHelper oCh=new CacheHelper(PreferitiActivity.this);
							// Deletes by stop id, closes the helper, then reloads so the removed
							// row disappears; choosing No only dismisses the dialog.
							oCh.deleteFavorite(sItem.m_iStopId);
							oCh.close();
							forceReload();
						}
					});
					builder.show();
					// Returning true consumes the long press, so the row's click listener does not
					// also fire and open the detail screen.
					return true;
				}
			});
			return oView;
		}
	}
}
