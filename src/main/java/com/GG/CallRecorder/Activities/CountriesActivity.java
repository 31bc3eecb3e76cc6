/*
 * Lists the countries whose show flag equals 1 and lets the user pick one. displayList reads the
 * country codes from the application's _phoneUtil and builds one map per country holding its name,
 * "+prefix" and ISO code. A SimpleAdapter binds the name and prefix as text, and a custom binder
 * loads the flag image from assets. Tapping a row looks the country up again by name, saves its
 * name and raw prefix to DB under "SelCountry" and "SelPrefix", and closes the screen.
 */
package com.GG.CallRecorder.Activities;

import android.app.ListActivity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.GG.CallRecorder.R;
import com.GG.IntCalls.Utils.DB;
import com.telestar.utils.CountryCode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CountriesActivity extends ListActivity {
	/**
	 * Rows backing the adapter, in display order; the click listener indexes this list with the
	 * clicked position.
	 */
	private List<HashMap<String, String>> _countriesList;
	
	@Override
	public void onCreate(Bundle savedInstanceState)	{
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.countries);
    	
    	displayList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected void displayList() {
		_countriesList = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map; 
		SipClientApplication app = (SipClientApplication)getApplication();
		
		for (int i = 0; i < app._phoneUtil.getCountryCodes().size(); ++i) {
			CountryCode cCode = app._phoneUtil.getCountryCodes().get(i);
			// Hidden entries are skipped, so list positions stop matching getCountryCodes indices,
			// which is why the click handler looks the country up by name.
			if (cCode.getShow() == 1) {
				map = new HashMap<String, String>();
				map.put("country", cCode.getCountryName());
				// Only the displayed text carries the "+": prefix "44" shows as "+44", while the
				// click handler stores the raw prefix.
				map.put("prefix", "+" + cCode.getPrefix());
				map.put("iso", cCode.getIso());
				_countriesList.add(map);
			}
		}
		
		SimpleAdapter.ViewBinder viewBinder = new SimpleAdapter.ViewBinder() {
			
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				
				if(view.getId() == R.id.imgCountry) {
					String iso = (String)data;
					// Builds the asset path from the lowercased ISO code, e.g. "GB" becomes
					// "Flags/gb.png".
					String flagStr = String.format("Flags/%s.png", iso.toLowerCase());
					// assuming file exists -need to use try-catch to avoid crash
					InputStream inStream = null;
					try {
						inStream = getResources().getAssets().open(flagStr);
					} catch (IOException exc) {
						;
					}
					Bitmap bm = BitmapFactory.decodeStream(inStream);
					// The stream is closed only after decoding, and only if opening it succeeded.
					if (inStream != null) {
						try {
							inStream.close();
						} catch (IOException exc) {
							;
						}
					}
				    ImageView image = (ImageView)view;
				    image.setImageBitmap(bm);
				    return true;				//manually bound data
				} else		
					return false;		// let binder handle the data
			}
		};
		
		// The key and view-id arrays pair by index, so "iso" reaches imgCountry and is handled by
		// the binder above.
		SimpleAdapter adapter = new SimpleAdapter(
				this.getApplicationContext(), 
				_countriesList,
				R.layout.countries_item,
				new String[] { "country", "prefix", "iso" },
				new int[] { R.id.txtCountry, R.id.txtPrefix, R.id.imgCountry }
		);
		adapter.setViewBinder(viewBinder);
		
		ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SipClientApplication app = (SipClientApplication)getApplication();				
				
				// find country name and prefix
				String countryName = _countriesList.get(position).get("country");
				// Looks the entry up by name rather than by index because the list was filtered.
				CountryCode cCode = app._phoneUtil.getCountryByName(countryName);
				
				DB db = new DB(getApplicationContext());
				db.putString("SelCountry", cCode.getCountryName());
				db.putString("SelPrefix", cCode.getPrefix());
				CountriesActivity.this.finish();
			}
		});
		lv.setAdapter(adapter);
	}

}
