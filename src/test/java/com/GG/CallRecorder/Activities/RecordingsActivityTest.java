/*
 * Checks RecordingsActivity's list of recorded calls. The list is filled from db.calllogAddLog
 * entries that point at files written under external storage's CallRecorder folder. Rows are built
 * straight from the list adapter, and their buttons are clicked to play, title, email, export and
 * delete a recording. Each action is checked through the intent it starts or the dialog it shows.
 */
package com.GG.CallRecorder.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.GG.CallRecorder.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class RecordingsActivityTest extends AppTestBase {

	/**
	 * Writes a file of the given number of zero bytes under CallRecorder in external storage,
	 * creating the folder first, and returns it for the call log entry.
	 */
	private File recording(String name, int bytes) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), "CallRecorder/" + name);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[bytes]);
		out.close();
		return f;
	}

	/**
	 * Builds the row view for a position straight from the adapter, with no recycled view, so it
	 * reflects the adapter's current data.
	 */
	private static View row(RecordingsActivity activity, int position) {
		ListView list = activity.getListView();
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsEachRecording() throws Exception {
		db.calllogAddLog("Alice", "447700900123", recording("alice.wav", 1536).getPath(), 125, "Alice");
		// The pause gives the second entry a later time. The list shows it first, so the test call
		// is row 0 and Alice is row 1.
		Thread.sleep(5);
		// An empty name with number 500000000 shows as "Test call". Sizes round to kilobytes:
		// 100/1024 gives "[0kb]", and 1536/1024 = 1.5 gives "[2kb]". A length of 45 shows as "45
		// sec", while 125 seconds shows as "02:05 min".
		db.calllogAddLog("", "500000000", recording("test.wav", 100).getPath(), 45, "");
		RecordingsActivity recordings = Robolectric.buildActivity(RecordingsActivity.class).setup().get();
		View test = row(recordings, 0);
		assertEquals("Test call", text(test, R.id.txtContactName));
		assertEquals("test.wav", text(test, R.id.txtFileName));
		assertEquals("45 sec", text(test, R.id.txtLength));
		assertEquals("[0kb]", text(test, R.id.txtFileSize));
		View alice = row(recordings, 1);
		assertEquals("Alice", text(alice, R.id.txtContactName));
		assertEquals("02:05 min", text(alice, R.id.txtLength));
		assertEquals("[2kb]", text(alice, R.id.txtFileSize));
		// The time text is only checked for a four-digit year and a clock time, so the check holds
		// under any date format.
		assertTrue(text(alice, R.id.txtTime).matches(".*\\d{4}.* .*\\d:\\d\\d.*"));
	}

	@Test
	public void recordingActions() throws Exception {
		File file = recording("bob.wav", 2048);
		db.calllogAddLog("Bob", "447700900555", file.getPath(), 10, "Bob");
		RecordingsActivity recordings = Robolectric.buildActivity(RecordingsActivity.class).setup().get();

		// An item click and the play button each start ACTION_VIEW on the file's URI; the loop
		// takes both intents off the queue.
		shadowOf(recordings.getListView()).performItemClick(0);
		row(recordings, 0).findViewById(R.id.imgPlay).performClick();
		for (int i = 0; i < 2; i++) {
			Intent play = shadowOf(recordings).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, play.getAction());
			assertEquals(Uri.fromFile(file), play.getData());
		}

		row(recordings, 0).findViewById(R.id.imgTitle).performClick();
		AlertDialog title = dialogWith("Enter the recording title:");
		((EditText) shadowOf(title).getView()).setText("Contract");
		press(title, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Contract", text(row(recordings, 0), R.id.txtTitle));

		// A mail app is registered for mailto intents so the email button has a target. The
		// started chooser's EXTRA_INTENT goes to that package and attaches the recording as a
		// content URI under com.GG.CallRecorder.provider, not a file URI.
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "com.mail.example";
		mail.activityInfo.name = "com.mail.example.Compose";
		mail.nonLocalizedLabel = "Mail";
		shadowOf(recordings.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null)), mail);
		row(recordings, 0).findViewById(R.id.imgEmail).performClick();
		Intent email = shadowOf(recordings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.mail.example", email.getComponent().getPackageName());
		ArrayList<Uri> attached = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals("content://com.GG.CallRecorder.provider/external/CallRecorder/bob.wav", attached.get(0).toString());

		row(recordings, 0).findViewById(R.id.imgExport).performClick();
		Intent export = shadowOf(recordings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Export shares the same content URI, typed audio/wav.
		assertEquals("audio/wav", export.getType());
		assertEquals(attached.get(0), export.getParcelableExtra(Intent.EXTRA_STREAM));

		// Confirming the delete prompt removes the file and empties the list.
		row(recordings, 0).findViewById(R.id.imgDelete).performClick();
		press(dialogWith("Delete file bob.wav?"), AlertDialog.BUTTON_POSITIVE);
		assertFalse(file.exists());
		assertEquals(0, recordings.getListView().getAdapter().getCount());
	}
}
