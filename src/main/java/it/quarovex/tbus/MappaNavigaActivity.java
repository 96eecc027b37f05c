/*
 * Shows a walking route between two points on a map. onCreate reads start and stop coordinates
 * from the launching intent, places a marker on each, starts an AsyncTaskDirections, and moves and
 * zooms the camera to the start. The task fetches a directions JSON reply on a background thread.
 * Back on the UI thread, it parses the reply with GoogleUtil.parseJsonDirections and draws each
 * route as a blue polyline on the same map. The map and the task are held in fields so
 * onPostExecute can draw and onDestroy can cancel the request.
 */
package it.quarovex.tbus;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import it.quarovex.util.FormHelper;
import it.quarovex.util.GoogleUtil;
import it.quarovex.util.HttpClient;
import it.quarovex.util.MyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MappaNavigaActivity extends BaseActivity
{
    /**
     * The GoogleMap taken from the fragment_naviga fragment; markers, camera moves and route lines
     * all go on it.
     */
    private GoogleMap m_oMapFragment = null;
    /**
     * Kept so onDestroy can cancel a request that is still running.
     */
    private AsyncTaskDirections m_oAsyncTask = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.layout.activity_mappa_naviga);
        
        m_oMapFragment = ((MapFragment)getFragmentManager().findFragmentById(R.id.fragment_naviga)).getMap();
        
        // A missing extra falls back to the last GPS position in Globals. If both stop extras are
        // missing, the stop is that position too.
        double dStartLatitude = this.getIntent().getDoubleExtra("start_latitude", Globals.getInst().m_dLatitude);
        double dStartLongitude = this.getIntent().getDoubleExtra("start_longitude", Globals.getInst().m_dLongitude);
        
        double dStopLatitude = this.getIntent().getDoubleExtra("stop_latitude", Globals.getInst().m_dLatitude);
        double dStopLongitude = this.getIntent().getDoubleExtra("stop_longitude", Globals.getInst().m_dLongitude);
        // Null when the extra is absent, in which case the stop marker's title is null too.
        String sStopNomeFermata = this.getIntent().getStringExtra("stop_nome_fermata");
        
        LatLng oLatLngStart = new LatLng(dStartLatitude, dStartLongitude);
        
        MarkerOptions oMarkerStart = new MarkerOptions().position(oLatLngStart);
        oMarkerStart.title(getString(R.string.label_partenza));
        oMarkerStart.icon(BitmapDescriptorFactory.fromResource(R.drawable.partenza_drop));
                
        // Markers are added before the request starts, so both points show while the route is
        // still loading.
        m_oMapFragment.addMarker(oMarkerStart);

        LatLng oLatLngStop = new LatLng(dStopLatitude, dStopLongitude);
        
        MarkerOptions oMarkerStop = new MarkerOptions().position(oLatLngStop);
        oMarkerStop.icon(BitmapDescriptorFactory.fromResource(R.drawable.fermata_drop_rossa));
        oMarkerStop.title(sStopNomeFermata);
                
        m_oMapFragment.addMarker(oMarkerStop);
        
        //----------------------------------------------------------------------------------------------------
        // 
        // Recupero il percorso da Google Maps
        // 
        m_oAsyncTask = new AsyncTaskDirections(oLatLngStart, oLatLngStop);
        // execute runs doInBackground off the UI thread, and onCreate goes on without waiting. The
        // camera first jumps to the start at zoom 13, then animates to zoom 16 over 1000 ms.
        m_oAsyncTask.execute();
        
        //----------------------------------------------------------------------------------------------------
        // Spostamento mappa
        // 
        m_oMapFragment.moveCamera(CameraUpdateFactory.newLatLngZoom(oLatLngStart, /*zoom*/13));

        //----------------------------------------------------------------------------------------------------
        // Aumento il livello zoom
        // 
        m_oMapFragment.animateCamera(CameraUpdateFactory.zoomTo(/*zoom*/16), /*duration*/1000, null);

        Log.i("Tbus", "MappaNavigaActivity.onCreate()");
        
    }  // onCreate

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // A request still running draws nothing on this screen once it is gone.
        if (m_oAsyncTask != null)
        {
            // The true flag also lets the thread running doInBackground be interrupted, not only
            // have its result skipped.
            m_oAsyncTask.cancel(true);
        }

        Log.i("Tbus", "MappaNavigaActivity.onDestroy()");
        
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        getActionBar().setDisplayHomeAsUpEnabled(true);
       
        Log.i("Tbus", "MappaNavigaActivity.onStart()");
        
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem oItem)
    {
        // Home finishes this activity rather than asking for confirmation as the main screen does.
        // The method returns true for every item, including those it ignores.
        switch (oItem.getItemId())
        {
            //----------------------------------------------------------------------------------------------------
            // EVENTO UTENTE: HOME PRESSED
            //
            case android.R.id.home:
                // VIBRAZIONE
                TbusUtil.vibrazione(this);
                // CHIUDE LA FORM
                this.finish();
                break;
            
            //----------------------------------------------------------------------------------------------------
            // DEFAULT
            //    
            default:
                break;
        }
        
        return true;
    }

    /*=====================================================================================================================
     * NAME: AsyncTaskDirections
     * DESC: Recupero percorso con servizio Google Maps (navigazione)
     *===================================================================================================================*/
    private class AsyncTaskDirections extends AsyncTask<Void, Void, String>
    {
        /**
         * Start and stop are used to build the request. onPostExecute also uses the start once and
         * clears it afterwards.
         */
        private LatLng m_oLatLngStart = null; 
        private LatLng m_oLatLngStop = null;
        
        /**
         * Written by doInBackground when the request throws, and read by onPostExecute to report
         * the cause; null unless the request threw.
         */
        private Exception m_oException = null;
        
        public AsyncTaskDirections(LatLng oLatLngStart, LatLng oLatLngStop)
        {
            m_oLatLngStart = oLatLngStart;
            m_oLatLngStop = oLatLngStop;
            
        }  //AsyncTaskDirections

        @Override
        protected String doInBackground(Void... arg0)
        {
            String sRet = null;
            
            // String concatenation of a double uses Double.toString, which always writes a dot, so
            // the query does not depend on locale. With start 45.07,7.68 and stop 45.06,7.66, the
            // URL ends in json?origin=45.07,7.68&destination=45.06,7.66&sensor=false&mode=walking.
            String sOrigin = "origin=" + m_oLatLngStart.latitude + "," + m_oLatLngStart.longitude;
            
            String sDestin = "destination=" + m_oLatLngStop.latitude + "," + m_oLatLngStop.longitude;
                      
            String sSensor = "sensor=false";
        
            String sMode = "mode=walking";
 
            String parameters = sOrigin + "&" + sDestin + "&" + sSensor + "&" + sMode;
 
            // Output format
            String sOutput = "json";
 
            // Building the url to the web service
            String sUrl = Constants.GOOGLE_API_URL + "/maps/api/directions/" + sOutput + "?" + parameters;

            try
            {
                // The timeout constant is multiplied by 1000 before being passed as iTimeOut, so a
                // value of 30 becomes 30000. Any exception is kept in m_oException and turned into
                // a null result.
                sRet = HttpClient.execute(MappaNavigaActivity.this, /*iTimeOut*/Constants.DEFAULT_TIMEOUT * 1000, sUrl);
            }
            catch (Exception ex) 
            {
                m_oException = ex;
                MyLog.exception(MappaNavigaActivity.this, ex);
                
                sRet = null;
            }  
                
            return sRet;
            
        }  //doInBackground

        
        
        @Override
        protected void onPostExecute(String sResult)
        {
            //----------------------------------------------------------------------------------------------------
            // Check se ci sono errori
            // 
            if (sResult == null)
            {
                // A null result shows the stored exception under code 80, and no route is drawn.
                TbusUtil.showAlertException(MappaNavigaActivity.this, m_oException, "80");
            }
            else
            {
                try
                {
                    //----------------------------------------------------------------------------------------------------
                    // Analizza la stringa JSON
                    //  
                    List<List<HashMap<String, String>>> aResult = GoogleUtil.parseJsonDirections(sResult);
                    
                    //----------------------------------------------------------------------------------------------------
                    // Check se ci sono errori
                    // 
                    if (aResult.size() < 1)
                    {
                        // An empty route list only raises this alert with bFinish true. Parse or
                        // number errors in the loop below go to the catch, which reports code 81
                        // instead.
                        FormHelper.showAlert(MappaNavigaActivity.this, MappaNavigaActivity.this.getString(R.string.msg_nessuna_navigazione_trovata), /*bFinish*/true);
                    }
                    else
                    {
                        //----------------------------------------------------------------------------------------------------
                        // Traverse all the routes
                        //  
                        for (int i = 0; i < aResult.size(); i++)
                        {
                            // Only the first route is prefixed with the start position, because
                            // the start field is cleared after its first use; later routes begin
                            // at their own first parsed point. With two routes, the first line
                            // runs from the start marker and the second does not.
                            ArrayList<LatLng> aPoints = new ArrayList<LatLng>();
                            PolylineOptions oLineOptions = new PolylineOptions();
                
                            // Aggiungo la posizione di partenza (GPS)
                            if (m_oLatLngStart != null)
                            {
                                aPoints.add(m_oLatLngStart);
                                
                                m_oLatLngStart = null;
                            }
                        
                            // Fetching i-th route
                            List<HashMap<String, String>> aPath = aResult.get(i);
                
                            // Fetching all the points in i-th route
                            for (int j = 0; j < aPath.size(); j++)
                            {
                               HashMap<String, String> oPoint = aPath.get(j);
                
                               // Each point map must hold lat and lng as decimal strings. A
                               // missing key or a bad number throws, which stops the drawing and
                               // leaves any routes already added on the map.
                               double lat = Double.parseDouble(oPoint.get("lat"));
                               double lng = Double.parseDouble(oPoint.get("lng"));
                               
                               LatLng oPosition = new LatLng(lat, lng);
                
                               aPoints.add(oPosition);
                            }
                
                            // Adding all the points in the route to LineOptions
                            oLineOptions.addAll(aPoints);
                
                            // Definisco spessore e colore della riga di collegamento con i punti sulla mappa 
                            oLineOptions.width(/*points*/4);
                            // Every route uses the same width of 4 and the same blue, so several
                            // routes cannot be told apart by color.
                            oLineOptions.color(/*blue*/ Color.BLUE);
                
                            // Drawing polyline in the Google Map for the i-th route
                            m_oMapFragment.addPolyline(oLineOptions);
                        
                        }  // for ...
                    
                    }  // if size < 1 ...
                }
                catch (Exception ex) 
                {
                    // Logged and then alerted with code 81, which is distinct from the 80 used
                    // when the request itself failed.
                    MyLog.exception(MappaNavigaActivity.this, ex);
                    TbusUtil.showAlertException(MappaNavigaActivity.this, ex, "81");
                }
            
            }  // if result == null ...
            
        }  //onPostExecute
                        
    }  // class AsyncTaskDirections
    
}  // MappaNavigaActivity
