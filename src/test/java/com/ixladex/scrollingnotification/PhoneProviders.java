package com.ixladex.scrollingnotification;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-ins for the phone's contacts and SMS providers, registered by the tests under their authorities:
 * the phone lookup by number, and the SMS inbox queried by address and unread state and marked read by id.
 */
public class PhoneProviders extends ContentProvider {
	static final Map<String, String> contacts = new HashMap<String, String>();
	/** each: _id, address, read */
	static final List<Object[]> inbox = new ArrayList<Object[]>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		if (uri.getAuthority().equals("com.android.contacts")) {
			String name = contacts.get(uri.getLastPathSegment());
			if (name != null)
				cursor.addRow(new Object[] { name });
		} else if (selection.equals("address = ? AND read = 0")) {
			// newest last in the inbox, the query asks for "date DESC"
			for (int i = inbox.size() - 1; i >= 0; i--) {
				Object[] sms = inbox.get(i);
				if (sms[1].equals(args[0]) && sms[2].equals(0))
					cursor.addRow(new Object[] { sms[0] });
			}
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		int updated = 0;
		for (Object[] sms : inbox) {
			if (selection.equals("_id = ?") && String.valueOf(sms[0]).equals(args[0])) {
				sms[2] = values.getAsInteger("read");
				updated++;
			}
		}
		return updated;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}
}
