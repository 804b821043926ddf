package com.mivorio.dev547329.app584078;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track (AUDIO_ITEM) as the default sound of a RingtoneManager type (RINGTONE_TYPE). The
 * track, an asset from the playlist folder (AUDIO_FOLDER) or a remote track's cached download (at
 * the path the audio cache gives its URL), is copied to the public folder of that type and
 * registered with the media store, then set as the default. Answers RINGTONE_SET, or ERROR when
 * the track cannot be copied (a remote track that is not cached, for one).
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev547329.app584078.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev547329.app584078.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = "com.mivorio.dev547329.app584078.SetRingtoneService.ERROR";
        try {
            InputStream in;
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            } else {
                in = new FileInputStream(new AudioCacheMap().createFilePath(item.uri));
            }
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            String name = new File(item.uri).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            OutputStream out;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // With scoped storage the media store creates the file in the public folder.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    out = getContentResolver().openOutputStream(uri);
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    dir.mkdirs();
                    File file = new File(dir, name);
                    values.put(MediaStore.MediaColumns.DATA, file.getPath());
                    out = new FileOutputStream(file);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                }
            } catch (IOException | RuntimeException e) {
                in.close();
                throw e;
            }
            try (InputStream from = in; OutputStream to = out) {
                byte[] buffer = new byte[8192];
                for (int n; (n = from.read(buffer)) != -1; ) {
                    to.write(buffer, 0, n);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = "com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_SET";
        } catch (IOException e) {
            // The reply stays ERROR.
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.setPackage(getPackageName());
        sendBroadcast(reply);
    }
}
