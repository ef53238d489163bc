/*
 * Handles each start intent on the IntentService worker thread. It reads the track, folder and
 * sound type from the extras, copies the file, inserts a MediaStore row and sets that row as the
 * default for the type. Any IOException along the way turns the result into ERROR, and the same
 * intent object is broadcast either way.
 */
package com.dalvodex.platnum2;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies one track (an asset of the playlist's folder, or a remote file) to the shared ringtone,
 * notification or alarm folder, registers it in MediaStore, makes it the default sound of that
 * type and reports RINGTONE_SET, or ERROR with the reason, through a local broadcast.
 */
public class SetRingtoneService extends IntentService {
	
	static final String EXTRA_AUDIO_ITEM = "com.dalvodex.platnum2.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.dalvodex.platnum2.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.dalvodex.platnum2.SetRingtoneService.RINGTONE_TYPE";
	static final String EXTRA_MESSAGE = "com.dalvodex.platnum2.SetRingtoneService.MESSAGE";
	static final String ACTION_RINGTONE_SET = "com.dalvodex.platnum2.SetRingtoneService.RINGTONE_SET";
	static final String ACTION_ERROR = "com.dalvodex.platnum2.SetRingtoneService.ERROR";
	
	public SetRingtoneService() {
		super("SetRingtoneService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type is treated as a ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		
		Intent result = new Intent(ACTION_RINGTONE_SET);
		try {
			// Alarm and notification types get their own folders; every other value, ringtone
			// included, uses the ringtones folder.
			File dir = Environment.getExternalStoragePublicDirectory(
					type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_RINGTONES);
			dir.mkdirs();
			// Named after the last path segment, e.g. a uri ending in /tones/beep.mp3 gives
			// beep.mp3, so an earlier copy with the same name is overwritten.
			File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
			
			// Assets are looked up as folder/uri, e.g. folder sounds and uri beep.mp3 open
			// sounds/beep.mp3; any other uri is opened as a URL.
			InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
					: new URL(item.uri).openStream();
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} finally {
					// The output is closed before the input, and each is closed even when the copy
					// throws.
					out.close();
				}
			} finally {
				in.close();
			}
			
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
			// At most one of the three flags is true, matching the folder chosen above.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// A null row means nothing was registered, so it is reported as an error like a failed
			// copy.
			if (uri == null) {
				throw new IOException("MediaStore refused " + file);
			}
			
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException e) {
			result.setAction(ACTION_ERROR);
			// e.toString() carries the exception class name as well as its message.
			result.putExtra(EXTRA_MESSAGE, e.toString());
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
