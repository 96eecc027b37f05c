/*
 * Builds address suggestions for an autocomplete field. performFiltering runs on the filter's
 * worker thread, takes place suggestions from GoogleUtil for the typed text near the coordinates
 * held in Globals, and appends the history entries CacheHelper returns for that text.
 * publishResults swaps the combined list in as the adapter's data.
 */
package it.quarovex.tbus;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import it.quarovex.util.GoogleUtil;

import java.util.ArrayList;

/**
 * getCount and getItem read m_oList, not the adapter's own storage. m_oList is assigned only in
 * publishResults, on the UI thread.
 */
public class AutoCompleteAdapterAddress extends ArrayAdapter<String> implements Filterable {
	private ArrayList<String> m_oList;
	private Context m_oContext;
	
	
	public AutoCompleteAdapterAddress(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		m_oContext = context;
	}
	
	@Override
	public int getCount() {
		return m_oList.size();
	}
	
	@Override
	public String getItem(int index) {
		return m_oList.get(index);
	}
	
	@Override
	public Filter getFilter() {		
		Filter filter = new Filter() {			
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults oResults = new FilterResults();
				
				// A null constraint returns empty results with null values, so publishResults
				// keeps the previous list and invalidates the data set.
				if (constraint != null) {
					ArrayList<String> aList = GoogleUtil.getAutocompletePlace(m_oContext, constraint.toString(), Globals.getInst().m_dLatitude, Globals.getInst().m_dLongitude);
					
					// Address history entries
					CacheHelper oCh = new CacheHelper(m_oContext);
					ArrayList<String> aHistory = oCh.getHistoryData(6, constraint.toString());
					oCh.close();
					
					// History entries follow the place suggestions, so they show below them.
					for(int i = 0; i < aHistory.size(); i++) {
						aList.add(aHistory.get(i));
					}
										
					oResults.values = aList;
					oResults.count = aList.size();
				}
				
				return oResults;
			}
			
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				if (results != null && results.values != null) m_oList = (ArrayList<String>) results.values;
				// A non-empty result refreshes the dropdown, while zero results invalidate it.
				if (results != null && results.count > 0) {
					notifyDataSetChanged();
				}
				else {
					notifyDataSetInvalidated();
				}
			}
		};
		
		return filter;
	}
}
