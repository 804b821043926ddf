/*
 * Runs on the IntentService worker thread, one request at a time, and the reply broadcast echoes
 * FILENAME so the sender can tell which file it concerns.
 */
package com.mivorio.dev547329.app584078;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap (AUDIO_CACHE) as JSON text to the cache index file (FILENAME, in
 * app-private storage) and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev547329.app584078.extra.AUDIO_CACHE");
        Intent localIntent = new Intent();
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev547329.app584078.extra.FILENAME", filename);
        // MODE_PRIVATE replaces any earlier contents, so the file holds only this cache's entries;
        // try-with-resources closes it before the broadcast.
        try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(cache.toJson().getBytes("UTF-8"));
            // SAVED is set only after the whole text is written; a failure in toJson or in the
            // write leaves ERROR.
            localIntent.setAction("com.mivorio.dev547329.app584078.AudioCacheSaver.broadcast.SAVED");
        } catch (IOException | JSONException e) {
            localIntent.setAction("com.mivorio.dev547329.app584078.AudioCacheSaver.broadcast.ERROR");
        }
        sendBroadcast(localIntent);
    }
}
