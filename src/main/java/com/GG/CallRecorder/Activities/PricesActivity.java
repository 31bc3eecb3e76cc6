/*
 * Shows a list of call rates fetched from a remote endpoint, with a blocking progress dialog while
 * the request runs. onCreate calls getPrices, which shows the dialog and starts the asynchronous
 * fetch. The success callback splits each returned line on commas and builds one map per line for
 * the list adapter. It also collects the rates whose prefix matches the stored selected prefix
 * into _localPriceStr. The adapter, the label and the dialog are then updated through
 * runOnUiThread, and both the success and error paths dismiss the dialog.
 */
package com.GG.CallRecorder.Activities;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.GG.CallRecorder.R;
import com.GG.IntCalls.Utils.DB;
import com.telestar.utils.IFutureCallback;
import com.telestar.utils.ServerApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PricesActivity extends ListActivity
{
	/**
	 * Text of every rate whose prefix matches the stored prefix, joined with " - "; reset to empty
	 * on each successful fetch.
	 */
	String _localPriceStr;
	private List<HashMap<String,String>> _priceList;
	ProgressDialog _progressDlg=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.price_list);
		getPrices();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	protected void getPrices()
	{
		_progressDlg=new ProgressDialog(PricesActivity.this);
		_progressDlg.setMessage("Processing...");
		_progressDlg.setIndeterminate(true);
		// Not cancelable, so the dialog stays up until one of the two callbacks dismisses it.
		_progressDlg.setCancelable(false);
		_progressDlg.show();
		
   		ServerApi.fetchArrayAsync(
   				"http://reg.pricing.example/sipbilling1/rats.php", 
				0,
				new IFutureCallback<List<String>>()
				{
					public void futureCallbackSuccess(int requestId, List<String> parts)
					{
						_priceList=new ArrayList<HashMap<String, String>>();
						DB db=new DB(PricesActivity.this.getApplicationContext());
						String localPrefix=db.getString("SelPrefix","");
						_localPriceStr="";
						for(int i=0;i<parts.size();i++)
						{
							// Each line is read as at least three fields: a name, a prefix and an
							// amount in hundredths.
							String []vals=parts.get(i).split(",");
							// Converts hundredths to whole units, e.g. "150" becomes 1.5 and is
							// shown as "$1.5".
							double price=Double.valueOf(vals[2])/100.0;
							Log.d("price","price="+vals[0]+" "+vals[1]);
							// Prefixes are compared ignoring case, and several matches accumulate,
							// e.g. "A $0.5/min - B $0.6/min".
							if(vals[1].equalsIgnoreCase(localPrefix))
							{
								String p=vals[0]+" $"+String.valueOf(price)+"/min";
								if(_localPriceStr.length()!=0)
									p=_localPriceStr+" - "+p;
								_localPriceStr=p;								
							}
							HashMap<String, String> itemHash=new HashMap<String, String>();
							itemHash.put("country", vals[0]);
							itemHash.put("price", "$"+String.valueOf(price));
							_priceList.add(itemHash);
						}
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								SimpleAdapter adapter=new SimpleAdapter(
										getApplicationContext(), 
										_priceList,
										R.layout.price_list_item,
										new String[]{"country","price"},
										new int[]{R.id.txtCountry,R.id.txtPriceMin});
								setListAdapter(adapter);
								
								// The local-price label is filled only when the application
								// object's _showLocalPrice flag is set.
								if(((SipClientApplication)getApplication())._showLocalPrice)
									((TextView)findViewById(R.id.lblLocalPrice)).setText(_localPriceStr+" - "+getString(R.string.lblLocalPrice));
								_progressDlg.dismiss();
							}
						});
					}
					
					public void futureCallbackError(int requestId, int httpCode, Object errorStrObj)
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								_progressDlg.dismiss();
								Toast.makeText(getApplicationContext(), "Communication error", Toast.LENGTH_SHORT).show();
							}
						});
					
					}
				});
	}
}
