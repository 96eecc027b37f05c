/*
 * Screen that loads the bus line catalogue as JSON text from CacheHelper on a background task and
 * lays it out by hand in a RelativeLayout. Each category gets a heading followed by a grid of
 * coloured line squares, NUM_COLUMN per row. Tapping a square opens FermateVicineActivity with
 * that line's route id. The CacheHelper opened in onCreate is shared with the task: onDestroy
 * closes it when the task has already finished, otherwise onPostExecute closes it once it finds
 * the activity destroyed.
 */
package it.quarovex.tbus;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.quarovex.util.FormHelper;
import it.quarovex.util.MyLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutobusActivity extends BaseActivity {
	/**
	 * Number of line squares per grid row. It also sets the square size, which is the layout width
	 * divided by this value.
	 */
	public static final int NUM_COLUMN = 6;
	private CacheHelper m_oCh = null;
	private ExecuteTaskAutobus m_oTask = null;
	

	/**
	 * doInBackground returns the JSON text or a code string: "1" when getAutobus returned null and
	 * "2" when it threw. In the "2" case the exception is kept in m_oException for the alert.
	 */
	private class ExecuteTaskAutobus extends AsyncTask<Void, Void, String> {
		private ProgressDialog m_oDialog = null;
		private Exception m_oException = null;


		@Override
		protected void onPreExecute() {
			m_oDialog = ProgressDialog.show(AutobusActivity.this, AutobusActivity.this.getString(R.string.label_waiting), AutobusActivity.this.getString(R.string.label_caricamento_info_autobus));
		}


		@Override
		protected String doInBackground(Void... params) {
			String sRis = null;

			try {
				// Uses the CacheHelper opened in onCreate, which onDestroy closes once this task is over.
				sRis = m_oCh.getAutobus();

				// Errore connessione
				if (sRis == null) {
					sRis = "1";
				}
			}
			catch (Exception oException) {
				MyLog.exception(AutobusActivity.this, oException);
				m_oException = oException;
				sRis = "2";
			}

			return sRis;
		}


		@Override
		protected void onPostExecute(String sResponse) {
			// The screen was closed during the load: onDestroy left the CacheHelper to this task.
			if (isDestroyed()) {
				m_oCh.close();
				m_oCh = null;
				return;
			}
			// The codes are told apart by string comparison. Any other response is parsed as a
			// JSON array of categories.
			if (sResponse.equals("1")) {
				FormHelper.showAlert(AutobusActivity.this, R.string.msg_errore_connessione);
				m_oDialog.dismiss();
			}
			else if (sResponse.equals("2")) {
				TbusUtil.showAlertException(AutobusActivity.this, m_oException, "90", true);
				m_oDialog.dismiss();
			}
			else {
				try {
					JSONArray oJsonCategorie = new JSONArray(sResponse);
					RelativeLayout oLayoutAutobus = (RelativeLayout)findViewById(R.id.layout_autobus);
					// The square size is the width split into six. The pad is the leftover pixels
					// divided over seven gaps: a width of 1000 gives 166 px squares and a pad of 4
					// / 7 = 0.
					int iImageDim = oLayoutAutobus.getWidth() / NUM_COLUMN;
					int iImagePad = (oLayoutAutobus.getWidth() % iImageDim) / (NUM_COLUMN + 1);
					int iTopMargin = iImagePad;


					for (int indc = 0; indc < oJsonCategorie.length(); indc++) {
						JSONObject oJsonCategoria = oJsonCategorie.getJSONObject(indc);
						
						TextView oTextView = new TextView(AutobusActivity.this);
						oTextView.setTextSize(24);
						oTextView.setText(Html.fromHtml("<font color='#AA2222'>" + oJsonCategoria.getString("tper_categoria") + "</font>"));

						RelativeLayout.LayoutParams oParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						oParams.topMargin = iTopMargin;
						oParams.leftMargin = iImagePad;
						oLayoutAutobus.addView(oTextView, oParams);
						// Moves below the heading by its text size in pixels plus 14.
						iTopMargin += (oTextView.getTextSize() + 14);
						int iLeftMargin = iImagePad;
						
						JSONArray oJsonLinee = oJsonCategoria.getJSONArray("routes");
							
						for (int indl = 0; indl < oJsonLinee.length(); indl++) {
							JSONObject oJson = oJsonLinee.getJSONObject(indl);
							String sBackColor = oJson.getString("route_color");
							String sTextColor = oJson.getString("route_text_color");
							String sCodiceLinea = oJson.getString("route_short_name");
							ImageView oImageLine = TbusUtil.createImageSquare(AutobusActivity.this, sTextColor, sBackColor, sCodiceLinea);
	
							RelativeLayout.LayoutParams oParams1 = new RelativeLayout.LayoutParams(iImageDim, iImageDim);
							oParams1.topMargin = iTopMargin;
							oParams1.leftMargin = iLeftMargin;
							oLayoutAutobus.addView(oImageLine, oParams1);
							
							// Each square gets its own listener that carries the route_id of that
							// line.
							oImageLine.setOnClickListener(new AutobusClickListener(oJson.getString("route_id")));
	
							// After each square the next left position moves one square plus pad
							// to the right.
							iLeftMargin += (iImageDim + iImagePad);
	
							// Wraps to a new row only when more squares remain. After the last
							// square, the step below moves down instead, so no blank row is added.
							if (indl < (oJsonLinee.length() - 1)) {
								if (iLeftMargin >= (iImageDim + iImagePad) * NUM_COLUMN) {
									iLeftMargin = iImagePad;
									iTopMargin += (iImageDim + iImagePad);
								}
							}
						}

						// Drops below the last row of squares before the next category heading.
						iTopMargin += (iImageDim + iImagePad);
					}
				}
				catch (Exception oException) {
					MyLog.exception(AutobusActivity.this, oException);
					TbusUtil.showAlertException(AutobusActivity.this, oException, "91");
				}

				m_oDialog.dismiss();
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_autobus);
		
		m_oCh = new CacheHelper(this);

		m_oTask = new ExecuteTaskAutobus();
		m_oTask.execute();
	}


	public void onDestroy() {
		super.onDestroy();
		
		// Dismisses the progress dialog created in the task's onPreExecute.
		m_oTask.m_oDialog.dismiss();
		// While the task runs, its onPostExecute closes the CacheHelper instead.
		if (m_oCh != null && m_oTask.getStatus() == AsyncTask.Status.FINISHED) {
			m_oCh.close();
			m_oCh = null;
		}
	}


	protected void onStart() {
		super.onStart();
		// Shows the up arrow, which onOptionsItemSelected handles as android.R.id.home by closing
		// the screen.
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}


	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_autobus_bar, menu);
		return super.onCreateOptionsMenu(menu);
	}


	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				TbusUtil.vibrazione(this);
				finish();
				break;
			case R.id.autobus_icon_menu:
				// The popup is anchored to the action bar's menu icon view and opens the other
				// main screens or home.
				PopupMenu oPopupMenu = new PopupMenu(this, findViewById(R.id.autobus_icon_menu));
				oPopupMenu.getMenuInflater().inflate(R.menu.activity_autobus_menu, oPopupMenu.getMenu());
				oPopupMenu.show();
				oPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						TbusUtil.vibrazione(AutobusActivity.this);
						
						switch (item.getItemId()) {
							case R.id.menu_fermate_vicine:
								AutobusActivity.this.startActivity(new Intent(AutobusActivity.this, FermateVicineActivity.class));
								break;
							case R.id.menu_calcola_percorso:
								AutobusActivity.this.startActivity(new Intent(AutobusActivity.this, CalcolaPercorsoActivity.class));
								break;
							case R.id.menu_preferiti:
								AutobusActivity.this.startActivity(new Intent(AutobusActivity.this, PreferitiActivity.class));
								break;
							case R.id.menu_home:
								TbusUtil.goToMainActivity(AutobusActivity.this);
								break;
						}
						
						return true;
					}
				});
				break;
		}

		// Reports every item as handled, including ids with no case.
		return true;
	}

	
	private class AutobusClickListener implements View.OnClickListener {
		private String m_sRouteId = null;


		public AutobusClickListener(String sRouteId) {
			m_sRouteId = sRouteId;
		}


		public void onClick(View v) {
			TbusUtil.vibrazione(AutobusActivity.this);
			
			// A failure to start the screen is logged and shown with code "93".
			try {
				Intent oIntent = new Intent(AutobusActivity.this, FermateVicineActivity.class);
				oIntent.putExtra("RouteId", m_sRouteId);
				startActivity(oIntent);
			}
			catch (Exception oException) {
				MyLog.exception(AutobusActivity.this, oException);
				TbusUtil.showAlertException(AutobusActivity.this, oException, "93");
			}
		}
	}
}
