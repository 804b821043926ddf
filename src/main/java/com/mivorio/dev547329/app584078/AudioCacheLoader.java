/*
 * Runs on the IntentService worker thread, one request at a time, and replies by a
 * DEFAULT-category broadcast that echoes FILENAME so a receiver can match the reply to its file.
 */
package com.mivorio.dev547329.app584078;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads a cache index file (FILENAME, in app-private storage) written by AudioCacheSaver and
 * answers LOADED with the AudioCacheMap (AUDIO_CACHE), or ERROR. A file that does not exist yet
 * loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.FILENAME");
        Intent localIntent = new Intent();
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev547329.app584078.extra.FILENAME", filename);
        try {
            AudioCacheMap cache;
            // UTF-8 matches the encoding AudioCacheSaver writes with.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput(filename), "UTF-8"))) {
                StringBuilder text = new StringBuilder();
                // Lines are joined without their breaks, which the one-line JSON text from toJson
                // does not need.
                for (String line; (line = reader.readLine()) != null; ) {
                    text.append(line);
                }
                cache = AudioCacheMap.fromJson(text.toString());
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap();
            }
            localIntent.setAction("com.mivorio.dev547329.app584078.AudioCacheLoader.broadcast.LOADED");
            localIntent.putExtra("com.mivorio.dev547329.app584078.extra.AUDIO_CACHE", cache);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            localIntent.setAction("com.mivorio.dev547329.app584078.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(localIntent);
    }
}
