/*
 * Lists stored call recordings from a database cursor and offers play, delete, retitle, email and
 * share actions on each row. populateList runs on every onResume. It clears and refills three
 * parallel lists (_files, _titles, _ids) in cursor order, then binds the cursor through a
 * ViewBinder that formats each field and attaches click listeners capturing the row's cursor
 * position. The action methods look up the file, title or id by that position, so the lists must
 * match the cursor's row order. Retitling and deleting write to the database and then call
 * populateList to rebuild the lists and the adapter.
 */
package com.GG.CallRecorder.Activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.GG.CallRecorder.R;
import com.GG.IntCalls.Utils.DB;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordingsActivity extends ListActivity
{
	private static final String				TAG = "CallLogActivity";

	/**
	 * Set in onCreate from the device's date and time settings and used only when binding the time
	 * field.
	 */
	private static java.text.DateFormat		DATE_FORMAT;
	private static java.text.DateFormat		TIME_FORMAT;

	private SimpleCursorAdapter				adapter;
	private DB								db; 
	private Cursor							cursor;
	private ListView						list;
	/**
	 * Index i of each of these lists describes cursor row i, as filled by populateList.
	 */
	protected ArrayList<CharSequence>		_files=new ArrayList<CharSequence>();
	protected ArrayList<CharSequence>		_titles=new ArrayList<CharSequence>();
	protected ArrayList<Integer>			_ids=new ArrayList<Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		DATE_FORMAT = android.text.format.DateFormat.getMediumDateFormat(getApplicationContext());
		TIME_FORMAT = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
		setContentView(R.layout.recordings);
		list = getListView();
		db = new DB(this.getApplicationContext());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		populateList();
	}

	private void populateList()
	{
		_files.clear();
		_titles.clear();
		_ids.clear();
		// A new cursor is queried on each call and handed to the activity to manage.
		cursor = db.calllogGetLog();
		Log.d(TAG, "cursor length: " + cursor.getCount());
		startManagingCursor(cursor);

		// The binder reads its own columns by name, so these entries mainly make sure every view
		// in the matching to array reaches the binder; "_id" repeats once for each button.
		String[] from = new String[] {
				"withnumber",
				"evnt", 
				"evnt", 
				"time",
				"filename",
				"length",
				"title",
				"_id",
				"_id",
				"_id",
				"_id"
			};
		int[] to = new int[] { R.id.txtContactName, R.id.txtTitle, R.id.txtTime, R.id.txtFileName, R.id.txtLength,R.id.txtFileSize, R.id.imgDelete, R.id.imgEmail, R.id.imgTitle, R.id.imgPlay, R.id.imgExport };
		cursor.moveToFirst();
		// The first pass copies titles, paths and ids so that click handlers can look them up by
		// position without moving the cursor.
		for(int i=0;i<cursor.getCount();i++)
		{
			// Concatenating with "" turns a null title into the text "null" instead of a null
			// reference.
			String title=""+cursor.getString(cursor.getColumnIndex("title"));
			_titles.add(title);
			_files.add(cursor.getString(cursor.getColumnIndex("filename")));
			_ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
			cursor.moveToNext();
		}
		cursor.moveToFirst();
			
		adapter = new SimpleCursorAdapter(this, R.layout.recordings_list_item, cursor, from, to);
		adapter.setViewBinder(
			new SimpleCursorAdapter.ViewBinder()
			{
				public boolean setViewValue(View view, Cursor cursor, int column)
				{
					if(view.getId() == R.id.txtContactName)
					{
						String dn=cursor.getString(cursor.getColumnIndex("withnumber"));
						String t=""+cursor.getString(cursor.getColumnIndex("displayname"));
						// The display name is used when it is non-empty; otherwise the number is
						// shown, and one fixed number is shown as "Test call".
						dn=t.isEmpty()?dn:t;
						if(dn.contentEquals("500000000"))
							dn="Test call";
						((TextView) view).setText(dn);
						return true;
					}
					else if(view.getId() == R.id.txtTitle)
					{
						String s = ""+cursor.getString(cursor.getColumnIndex("title"));
						((TextView) view).setText(s);
						return true;
					}
					else if(view.getId() == R.id.txtFileSize)
					{
						String s = cursor.getString(cursor.getColumnIndex("filename"));
						File f=new File(s);
						// A missing file counts as zero bytes. For example, 1536 bytes becomes 1.5
						// KB, rounds to 2 and displays "[2kb]".
						double sizeInKB=f.exists()?f.length():0.0;
						sizeInKB/=1024;
						String sd="["+String.valueOf((long)(sizeInKB+0.5))+"kb]";
						((TextView) view).setText(sd);
						return true;
					}
					else if(view.getId() == R.id.txtFileName)
					{
						String s = cursor.getString(cursor.getColumnIndex("filename"));
						int i=s.lastIndexOf("/");
						// "/dir/rec.wav" shows "rec.wav"; a path with no slash is shown whole.
						String fn=(i!=-1&&i<s.length())?s.substring(i+1):s;
						((TextView) view).setText(fn);
						return true;
					}
					else if(view.getId() == R.id.txtLength)
					{
						// The length is in seconds: 125 gives "02:05 min", while 45 gives "45 sec"
						// because whole minutes are zero.
						long l = cursor.getLong(cursor.getColumnIndex("length"));
						long min=l/60;
						long sec=l-min*60;
						String s=String.format("%02d:%02d min",min,sec);
						if(min==0)
							s=String.format("%02d sec",sec);
						((TextView) view).setText(s);
						return true;
					}
					else if(view.getId() == R.id.txtTime)
					{
						TextView txt = ((TextView) view);
						// The stored time is epoch milliseconds and is shown as the locale date
						// followed by the time.
						long long_date = cursor.getLong(cursor.getColumnIndex("time"));
						Date date = new Date(long_date);
						txt.setText(DATE_FORMAT.format(date) + " " + TIME_FORMAT.format(date));
						return true;
					}
					else if(view.getId() == R.id.imgDelete)
					{
						// Row views are recycled, so the listener is replaced on every bind and
						// captures the position of the row currently shown.
						final int pos=cursor.getPosition();
						final ImageButton img=(ImageButton)view;
						img.setOnClickListener(
							new View.OnClickListener() 
							{  
								public void onClick(View v) 
								{  
									showDeleteDlg(pos);
								}
							});
						return true;
					}
					else if(view.getId() == R.id.imgEmail)
					{
						final int pos=cursor.getPosition();
						final ImageButton img=(ImageButton)view;
						img.setOnClickListener(
							new View.OnClickListener() 
							{  
								public void onClick(View v) 
								{  
									emailFile(pos);
								}
							});
						return true;
					}
					else if(view.getId() == R.id.imgExport)
					{
						final int pos=cursor.getPosition();
						final ImageButton img=(ImageButton)view;
						img.setOnClickListener(
							new View.OnClickListener() 
							{  
								public void onClick(View v) 
								{  
									exportFile(pos);
								}
							});
						return true;
					}
					else if(view.getId() == R.id.imgTitle)
					{
						final int pos=cursor.getPosition();
						final ImageButton img=(ImageButton)view;
						img.setOnClickListener(
							new View.OnClickListener() 
							{  
								public void onClick(View v) 
								{
									setRecordingTitle(pos);
								}
							});
						return true;
					}
					else if(view.getId() == R.id.imgPlay)
					{
						final int pos=cursor.getPosition();
						final ImageButton img=(ImageButton)view;
						img.setOnClickListener(
							new View.OnClickListener() 
							{  
								public void onClick(View v) 
								{
									String file=String.valueOf(_files.get(pos));
									playFile(file);
								}
							});
						return true;
					}
					return false;
				}
			});
		// Tapping anywhere on a row plays the file at that position, just as the play button does.
		list.setAdapter(adapter);
		list.setOnItemClickListener(
			new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) 
				{
					String file=String.valueOf(_files.get(position));
					playFile(file);
				}
			});
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Closes the database helper opened in onCreate.
		db.close();
	}

	public void clickHandler(View v)
	{
		try
		{
			v.getId();
		}
		catch(Exception e)
		{
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void 		emailFile(int position)
	{
		String file=""+_files.get(position);
		Uri uriToAttachment=null;
		try
		{
			// The authority string must match the FileProvider declared for the app; if the path
			// cannot be mapped, the error is logged and nothing is sent.
			uriToAttachment=FileProvider.getUriForFile(RecordingsActivity.this,"com.GG.CallRecorder.provider",new File(file));
		}
		catch(Exception e)
		{
			SipClientApplication.logTrace("Email recording "+e.getMessage());
			return;
		}
		String subj=getString(R.string.lblAttachSubject);
		String body=getString(R.string.lblAttachBody);
		
		// On API 23 and later, mail apps are found by querying who handles a mailto SENDTO intent.
		// Each one is then given its own SEND_MULTIPLE intent that carries the attachment.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
		{
			ArrayList uris = new ArrayList() ;
			uris.add(uriToAttachment) ;
			Intent intent=new Intent(Intent.ACTION_SENDTO,Uri.fromParts("mailto","support@mail.example",null));
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subj);
			intent.putExtra(android.content.Intent.EXTRA_TEXT,body);
			List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(intent, 0);
			List<LabeledIntent> intentList=new ArrayList<LabeledIntent>();

			// one multi-attachment intent per installed mail app
			for(ResolveInfo info : resInfo)
			{
				Intent i=new Intent(Intent.ACTION_SEND_MULTIPLE);
				i.setComponent(new ComponentName(info.activityInfo.packageName,info.activityInfo.name));
				i.putExtra(Intent.EXTRA_SUBJECT, subj);
				i.putExtra(android.content.Intent.EXTRA_TEXT,body);
				i.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uris);
				intentList.add(new LabeledIntent(i,info.activityInfo.packageName,info.loadLabel(getPackageManager()),info.icon));
			}

			// The last labeled intent becomes the chooser's main target and the rest are offered
			// as initial intents.
			Intent chooser=Intent.createChooser(intentList.remove(intentList.size()-1),"Send email with attachments...");
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,intentList.toArray(new LabeledIntent[intentList.size()]));
			startActivity(chooser);
		}
		else
		{
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("plain/text");
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, subj);
			i.putExtra(android.content.Intent.EXTRA_TEXT,body);
			i.putExtra(android.content.Intent.EXTRA_STREAM,Uri.parse("file://"+file));
			startActivity(i);
		}
	}

	protected void 		exportFile(int position)
	{
		String file=String.valueOf(_files.get(position));
		// The recording is shared as audio/wav through the system chooser with a fixed subject and
		// text.
		Uri u=FileProvider.getUriForFile(RecordingsActivity.this,"com.GG.CallRecorder.provider",new File(file));
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("audio/wav");
		i.putExtra(Intent.EXTRA_STREAM,u);
		i.putExtra(android.content.Intent.EXTRA_SUBJECT,"Call recording");
		i.putExtra(android.content.Intent.EXTRA_TEXT,"This recording was created by the app Call Recorder - Dialtone\nhttp://www.dialtone.example/dlr");
		startActivity(Intent.createChooser(i,"Sending..."));
	}
	
	protected void 		setRecordingTitle(final int pos)
	{
   		final AlertDialog.Builder b=new AlertDialog.Builder(this);
   		b.setCancelable(true);
   		b.setTitle("Title");
   		b.setMessage("Enter the recording title:");
   		final EditText input=new EditText(this);
   		b.setView(input);
   		// The input is prefilled with the current title taken from the list at the same position.
   		input.setText(""+_titles.get(pos));
   		b.setPositiveButton(
   			"Ok", 
   			new DialogInterface.OnClickListener()
   			{
   				@Override
   				public void onClick(DialogInterface a, int btn)
   				{
   					String t=""+input.getText();
					// The database row is found by its _id, and populateList then reloads the
					// changed title.
					Integer id=_ids.get(pos);
					db.updateTitle(id,t);
					populateList();
   				}
		   	});
   		b.setNegativeButton(
   			"Cancel", 
   			new DialogInterface.OnClickListener()
   			{
   				@Override
   				public void onClick(DialogInterface a, int b)
   				{
   				}
   			});
   		b.show();
	}

	protected void			showDeleteDlg(final int pos)
	{
   		final AlertDialog.Builder b=new AlertDialog.Builder(this);
   		String file=String.valueOf(_files.get(pos));
   		
   		// The confirmation shows only the file name, using the same slash rule as the list rows.
   		int i=file.lastIndexOf("/");
   		String fn=(i!=-1&&i<file.length())?file.substring(i+1):file;
   		b.setTitle("Delete item");
   		b.setMessage("Delete file "+fn+"?");
   		b.setCancelable(true);
   		b.setPositiveButton(
   			"OK", 
   			new DialogInterface.OnClickListener()
   			{
   				@Override
   				public void onClick(DialogInterface a, int btn)
   				{
   					// The path is read again when the user confirms, from the list as it is at
   					// that moment.
   					String file=String.valueOf(_files.get(pos));
   					deleteRecordFile(file);
   					// Rebuilds the lists and the adapter so the deleted row disappears.
   					populateList();
   				}
		   	});
   		b.setNegativeButton(
   			"No", 
   			new DialogInterface.OnClickListener()
   			{
   				@Override
   				public void onClick(DialogInterface a, int b)
   				{
   				}
   			});
    	AlertDialog d=b.create();
    	d.show();
	}
	
	protected void		deleteRecordFile(String file)
	{
		try
		{
			// The log row is removed first; whether the file itself was deleted is only logged.
			db.logDeleteItem(file);
			File f = new File(file);
			boolean deleted = f.delete();
			Log.d(TAG,"delete file: "+file+" deleted:"+deleted);
		}
		catch(Exception e)
		{
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	protected void		playFile(String file)
	{
		try
		{
			Log.d(TAG, file);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				// allow a file:// URI to be handed to the player
				try
				{
					Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
					m.invoke(null);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			File f=new File(file);
			Uri u=FileProvider.getUriForFile(RecordingsActivity.this,"com.GG.CallRecorder.provider",f);
			Intent intent=new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			// The player receives a file Uri with a generic audio type.
			intent.setDataAndType(Uri.fromFile(f),"audio/*");
			startActivity(intent);
		}
		catch(Exception e)
		{
			// Any failure, including no app able to play the file, is printed and otherwise
			// ignored.
			e.printStackTrace();
		}
	}
}
