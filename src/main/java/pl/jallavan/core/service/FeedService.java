/*
 * Fetches the feed as a raw JSON array. It then turns each element into the entry class that the
 * element's type names, using the client's own Gson settings.
 */
package pl.jallavan.core.service;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.jallavan.core.client.AutoplusClient;
import pl.jallavan.core.feed.EventEntry;
import pl.jallavan.core.feed.FeedEntry;
import pl.jallavan.core.feed.MessageEntry;

public class FeedService {

    private final AutoplusClient client;

    public FeedService(AutoplusClient client) {
        this.client = client;
    }

    /**
     * Each entry is built as the subclass its "type" names; an unknown type gives a FeedEntry.
     */
    public List<FeedEntry> getFeed() throws IOException {
        // Reading as JsonArray first allows each element to be typed on its own.
        JsonArray json = client.request("GET", "/api/feed", JsonArray.class);
        // Taken from the client, so dates and snake-case names match the rest of the backend's
        // answers.
        Gson gson = client.getGson();
        List<FeedEntry> feed = new ArrayList<FeedEntry>();
        for (JsonElement entry : json) {
            // Every element must be an object with a type field; without one, get returns null and
            // the call fails.
            String type = entry.getAsJsonObject().get("type").getAsString();
            // The type "message" gives a MessageEntry, "reminder" gives an EventEntry, and any
            // other type gives a plain FeedEntry.
            feed.add(gson.fromJson(entry, "message".equals(type) ? MessageEntry.class
                    : "reminder".equals(type) ? EventEntry.class : FeedEntry.class));
        }
        return feed;
    }
}
