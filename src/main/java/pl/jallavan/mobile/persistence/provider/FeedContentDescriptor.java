/*
 * Describes the feed content provider: its authority, the URIs it answers, its column names, and
 * the mapping between feed entries and table rows. URI_MATCHER is built once when the class loads
 * and sorts a URI into the plain feed or its dirty view, each as the whole collection or one
 * numeric id. toContentValues flattens an entry into a row and populate rebuilds an entry from a
 * cursor row, and both store dates as epoch milliseconds. The State enum gives the integer codes
 * for the _state column, which of the two projections only the dirty one selects.
 */
package pl.jallavan.mobile.persistence.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import java.util.Date;

import pl.jallavan.core.feed.EventEntry;
import pl.jallavan.core.feed.MessageEntry;

public class FeedContentDescriptor {

    /**
     * Shares its authority with the string in buildUriMatcher, so the two must change together or
     * CONTENT_URI will not match.
     */
    private static final Uri BASE_URI = Uri.parse("content://pl.jallavan.impwarNissan.feed");

    static final int FEED = 10;
    static final int FEED_ID = 11;
    private static final int FEED_DIRTY = 20;
    private static final int FEED_ID_DIRTY = 21;
    public static final UriMatcher URI_MATCHER = buildUriMatcher();

    private FeedContentDescriptor() {

    }

    /**
     * Unmatched URIs give NO_MATCH. The # wildcard takes only digits, so feed/42 gives FEED_ID and
     * feed/dirty/42 gives FEED_ID_DIRTY, while feed/dirty gives FEED_DIRTY rather than FEED_ID.
     */
    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        String authority = "pl.jallavan.impwarNissan.feed";

        matcher.addURI(authority, "feed/dirty", FEED_DIRTY);
        matcher.addURI(authority, "feed/dirty/#", FEED_ID_DIRTY);

        matcher.addURI(authority, "feed", FEED);
        matcher.addURI(authority, "feed/#", FEED_ID);

        return matcher;
    }

    public static class FeedEntry {

        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("feed").build();

        public static class Cols {

            public static final String ID = "_id";
            public static final String STATE = "_state";
            public static final String TYPE = "type";
            public static final String TITLE = "title";
            public static final String BODY = "body";
            public static final String NAME = "name";
            public static final String DATE = "event_date";
            public static final String HOUR = "event_hour";
            public static final String MINUTE = "event_minute";
            public static final String CREATED_AT = "created_at";
            public static final String UPDATED_AT = "updated_at";

        }

        /**
         * Selects every column except _state, which is enough for populate but carries no sync
         * state.
         */
        public static final String[] projection = new String[] {
                Cols.ID,
                Cols.TYPE,
                Cols.TITLE,
                Cols.BODY,
                Cols.NAME,
                Cols.DATE,
                Cols.HOUR,
                Cols.MINUTE,
                Cols.CREATED_AT,
                Cols.UPDATED_AT
        };

        public static final String[] projection_dirty = new String[] {
                Cols.ID,
                Cols.STATE,
                Cols.TYPE,
                Cols.TITLE,
                Cols.BODY,
                Cols.NAME,
                Cols.DATE,
                Cols.HOUR,
                Cols.MINUTE,
                Cols.CREATED_AT,
                Cols.UPDATED_AT
        };


        /**
         * The id, type and both timestamps go in for every entry, so createdAt and updatedAt must
         * be non-null. Type "message" adds title and body, "reminder" adds those plus name and the
         * event date, hour and minute, and any other type leaves those columns out.
         */
        public static ContentValues toContentValues(final pl.jallavan.core.feed.FeedEntry entry) {
            final ContentValues values = new ContentValues();
            values.put(Cols.ID, entry.getId());
            values.put(Cols.TYPE, entry.getType());
            values.put(Cols.CREATED_AT, entry.getCreatedAt().getTime());
            values.put(Cols.UPDATED_AT, entry.getUpdatedAt().getTime());

            // The type string decides the cast, so an entry whose type is "message" must really be
            // a MessageEntry or the cast throws.
            if ("message".equals(entry.getType())) {
                MessageEntry messageEntry = (MessageEntry) entry;
                values.put(Cols.TITLE, messageEntry.getTitle());
                values.put(Cols.BODY, messageEntry.getBody());

            } else if ("reminder".equals(entry.getType())) {
                EventEntry eventEntry = (EventEntry) entry;
                values.put(Cols.TITLE, eventEntry.getTitle());
                values.put(Cols.BODY, eventEntry.getBody());
                values.put(Cols.NAME, eventEntry.getName());
                values.put(Cols.DATE, eventEntry.getEventDate().getTime());
                values.put(Cols.HOUR, eventEntry.getEventHour());
                values.put(Cols.MINUTE, eventEntry.getEventMinute());
            }

            return values;
        }

        /**
         * Reads the row the cursor already points at, so the caller positions it first. A null
         * cursor yields an empty base FeedEntry. Every column read here must be in the cursor, as
         * it is with either projection.
         */
        public static pl.jallavan.core.feed.FeedEntry populate(final Cursor cursor) {
            pl.jallavan.core.feed.FeedEntry feedEntry = new pl.jallavan.core.feed.FeedEntry();
            if (cursor != null) {
                // The stored type picks the subclass, mirroring toContentValues. Any other type
                // keeps the base FeedEntry with only id and timestamps set.
                String type = cursor.getString(cursor.getColumnIndex(Cols.TYPE));
                if ("message".equals(type)) {
                    feedEntry = new MessageEntry();
                    ((MessageEntry) feedEntry).setTitle(cursor.getString(cursor.getColumnIndex(Cols.TITLE)));
                    ((MessageEntry) feedEntry).setBody(cursor.getString(cursor.getColumnIndex(Cols.BODY)));

                } else if ("reminder".equals(type)) {
                    feedEntry = new EventEntry();
                    ((EventEntry) feedEntry).setTitle(cursor.getString(cursor.getColumnIndex(Cols.TITLE)));
                    ((EventEntry) feedEntry).setBody(cursor.getString(cursor.getColumnIndex(Cols.BODY)));
                    ((EventEntry) feedEntry).setName(cursor.getString(cursor.getColumnIndex(Cols.NAME)));

                    Date date = new Date();
                    date.setTime(cursor.getLong(cursor.getColumnIndex(Cols.DATE)));
                    ((EventEntry) feedEntry).setEventDate(date);

                    ((EventEntry) feedEntry).setEventHour(cursor.getInt(cursor.getColumnIndex(Cols.HOUR)));
                    ((EventEntry) feedEntry).setEventMinute(cursor.getInt(cursor.getColumnIndex(Cols.MINUTE)));
                }

                feedEntry.setId(cursor.getInt(cursor.getColumnIndex(Cols.ID)));

                Date date = new Date();
                date.setTime(cursor.getLong(cursor.getColumnIndex(Cols.CREATED_AT)));
                feedEntry.setCreatedAt(date);

                date = new Date();
                date.setTime(cursor.getLong(cursor.getColumnIndex(Cols.UPDATED_AT)));
                feedEntry.setUpdatedAt(date);
            }
            return feedEntry;
        }

        public enum State {
            NORMAL(0), DELETE(3);

            public int toInt() {
                return value;
            }

            private int value;

            State(int state) {
                this.value = state;
            }

            /**
             * Unknown codes fall back to NORMAL: byValue(3) gives DELETE, byValue(1) gives NORMAL.
             */
            public static State byValue(int state) {
                State ret = NORMAL;

                for (State s : State.values()) {
                    if (s.value == state) {
                        ret = s;
                        break;
                    }
                }

                return ret;
            }

            /**
             * Matches the constant's name case-sensitively, so "DELETE" gives DELETE while
             * "delete" or null gives NORMAL.
             */
            public static State byValue(String state) {
                State ret = NORMAL;

                for (State s : State.values()) {
                    if (s.toString().equals(state)) {
                        ret = s;
                        break;
                    }
                }

                return ret;
            }
        }

    }

}
