/*
 * Checks that the content descriptors store and rebuild domain objects without loss: each object
 * goes to ContentValues, into a row of an in-memory SQLite table, back through populate and again
 * to ContentValues, which must match. It also checks how the feed URI matcher sorts paths and how
 * State.byValue falls back on unknown input.
 */
package pl.jallavan.mobile.persistence.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import pl.jallavan.core.OtomotoCar;
import pl.jallavan.core.feed.EventEntry;
import pl.jallavan.core.feed.MessageEntry;
import pl.jallavan.mobile.persistence.provider.FeedContentDescriptor.FeedEntry;
import pl.jallavan.mobile.persistence.provider.FeedContentDescriptor.FeedEntry.State;

@RunWith(RobolectricTestRunner.class)
public class ContentDescriptorsTest {

    /**
     * Creates an in-memory database whose table declares the projection's columns with no types,
     * inserts the values, and returns a cursor already on that one row; the caller never closes
     * the cursor or the database.
     */
    private static Cursor storedRow(String[] columns, ContentValues values) {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE t (" + TextUtils.join(",", columns) + ")");
        db.insert("t", null, values);
        Cursor cursor = db.query("t", columns, null, null, null, null, null);
        // Fails here if the insert wrote no row, before populate could read an empty cursor.
        assertTrue(cursor.moveToFirst());
        return cursor;
    }

    @Test
    public void feedEntriesComeBackFromAStoredRow() {
        MessageEntry message = new MessageEntry();
        message.setId(7);
        message.setTitle("Service campaign");
        message.setBody("Free check-up");
        message.setCreatedAt(new Date(86400000L));
        message.setUpdatedAt(new Date(90000000L));
        ContentValues values = FeedEntry.toContentValues(message);
        // populate must choose the entry subclass from the stored row, here a message.
        MessageEntry back = (MessageEntry) FeedEntry.populate(storedRow(FeedEntry.projection, values));
        assertEquals("message", back.getType());
        // ContentValues equality compares every column and value, so any field lost on the way
        // back makes this fail.
        assertEquals(values, FeedEntry.toContentValues(back));

        EventEntry event = new EventEntry();
        event.setId(8);
        event.setTitle("Tyre change");
        event.setBody("Winter tyres");
        event.setName("Tyres");
        event.setEventDate(new Date(1700000000000L));
        event.setEventHour(9);
        event.setEventMinute(30);
        event.setCreatedAt(new Date(1000));
        event.setUpdatedAt(new Date(2000));
        values = FeedEntry.toContentValues(event);
        // Events add name, date, hour and minute, which must survive the same round trip.
        assertEquals(values, FeedEntry.toContentValues(FeedEntry.populate(storedRow(FeedEntry.projection, values))));
    }

    @Test
    public void carComesBackFromAStoredRowAndKeepsMissingNumbersNull() {
        OtomotoCar car = new OtomotoCar();
        car.setOtomotoId("otomoto-12");
        car.setCarBrandName("Nissan");
        car.setModelName("Qashqai");
        car.setModelNameExtension("+2");
        car.setVersionName("1.6 dCi");
        car.setPrice(79900.0);
        car.setPriceNet(64959.35);
        car.setPriceCurrency("PLN");
        car.setPriceTypeKey("gross");
        car.setOdometer(42000);
        car.setVehicleStatus("used");
        car.setShortLink("http://cars.example/12");
        car.setPhotoLink("http://cars.example/12.jpg");
        car.setModificationDatetime(new Date(1234567890000L));
        car.setPhoneNumber("+48 600 000 000");
        String[] columns = OtomotoCarContentDescriptor.OtomotoCar.projection;
        ContentValues values = OtomotoCarContentDescriptor.OtomotoCar.toContentValues(car);
        OtomotoCar back = OtomotoCarContentDescriptor.OtomotoCar.populate(storedRow(columns, values));
        assertEquals(values, OtomotoCarContentDescriptor.OtomotoCar.toContentValues(back));

        // Missing numbers are stored as SQL NULL, and populate must return null for them rather
        // than a number.
        car.setPriceNet(null);
        car.setOdometer(null);
        back = OtomotoCarContentDescriptor.OtomotoCar.populate(
                storedRow(columns, OtomotoCarContentDescriptor.OtomotoCar.toContentValues(car)));
        assertNull(back.getPriceNet());
        assertNull(back.getOdometer());
    }

    @Test
    public void uriMatcherTellsFeedEntryAndDirtyApart() {
        Uri feed = FeedEntry.CONTENT_URI;
        // The base URI maps to FEED and an id segment to FEED_ID, while the dirty segment must map
        // to 20 instead of being read as an entry id like 5.
        assertEquals(FeedContentDescriptor.FEED, FeedContentDescriptor.URI_MATCHER.match(feed));
        assertEquals(FeedContentDescriptor.FEED_ID,
                FeedContentDescriptor.URI_MATCHER.match(Uri.withAppendedPath(feed, "5")));
        assertEquals(20,
                FeedContentDescriptor.URI_MATCHER.match(Uri.withAppendedPath(feed, "dirty")));
    }

    @Test
    public void stateByValueFallsBackToNormal() {
        // Numbers map by value with 3 giving DELETE and unknown 5 giving NORMAL; names match
        // case-sensitively, so delete in lower case falls back to NORMAL.
        assertEquals(State.DELETE, State.byValue(3));
        assertEquals(State.NORMAL, State.byValue(5));
        assertEquals(State.DELETE, State.byValue("DELETE"));
        assertEquals(State.NORMAL, State.byValue("delete"));
    }
}
