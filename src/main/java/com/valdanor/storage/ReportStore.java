/*
 * Holds pending TrackRequests by id under the instance lock; flush writes a snapshot of them to a
 * JSON array, and create rebuilds the map from that file. The file changes only on flush, so it
 * reflects the store as of the last flush.
 */
package com.valdanor.storage;

import android.content.Context;

import app.logging.TagLogger;

import com.valdanor.track.TrackRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the reports that are not sent yet. They live in memory; flush() writes them to a file in
 * the app's files folder, and create() reads that file back.
 */
public class ReportStore {

    private static final String FILE_NAME = "report_store.json";

    /**
     * Insertion order means getAll and the file list requests oldest first; saving an id that is
     * already present replaces the entry but keeps its place.
     */
    private final Map<String, TrackRequest> requests = new LinkedHashMap<>();

    private final File file;

    private ReportStore(File file) {
        this.file = file;
    }

    public static ReportStore create(Context context) {
        ReportStore store = new ReportStore(new File(context.getFilesDir(), FILE_NAME));
        // With no file, as on a first run, the store starts empty.
        if (store.file.exists()) {
            try {
                JSONArray array = new JSONArray(new String(Files.readAllBytes(store.file.toPath()), StandardCharsets.UTF_8));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    // impId is read as optional because put with a null value drops the key in
                    // flush; a missing id, content or type throws JSONException.
                    store.save(new TrackRequest(item.getString("id"), item.optString("impId", null),
                            item.getString("content"), item.getInt("type")));
                }
            } catch (IOException | JSONException e) {
                // Entries read before a bad one stay saved; that one and the rest are skipped.
                TagLogger.error("ReportStore", "read failed", e);
            }
        }
        return store;
    }

    public synchronized void save(TrackRequest request) {
        requests.put(request.getId(), request);
    }

    public synchronized void delete(String id) {
        requests.remove(id);
    }

    public synchronized List<TrackRequest> getAll() {
        // Returns a copy, so flush can iterate without holding the lock.
        return new ArrayList<>(requests.values());
    }

    public void flush() {
        try {
            JSONArray array = new JSONArray();
            for (TrackRequest request : getAll()) {
                array.put(new JSONObject()
                        .put("id", request.getId())
                        .put("impId", request.getImpId())
                        .put("content", request.getContent())
                        .put("type", request.getType()));
            }
            // Overwrites the whole file with the current snapshot, so deleted requests drop out of
            // it too.
            Files.write(file.toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            TagLogger.error("ReportStore", "write failed", e);
        }
    }
}
