/*
 * Describes the shop-car content provider: its authority, the URIs it answers, its column names,
 * and the two-way mapping between a car object and a table row. URI_MATCHER is built when the
 * class loads and tells the whole collection apart from a single car. toContentValues writes a car
 * for insert or update, and populate reads one back from a cursor's current row. Both rely on the
 * same Cols names and store the modification time as epoch milliseconds.
 */
package pl.jallavan.mobile.persistence.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import java.util.Date;

public class OtomotoCarContentDescriptor {

    /**
     * Must carry the same authority as buildUriMatcher, or CONTENT_URI would not match.
     */
    private static final Uri BASE_URI = Uri.parse("content://pl.jallavan.impwarNissan.shop_car");

    private static final int CARS = 10;
    private static final int CARS_ID = 11;
    public static final UriMatcher URI_MATCHER = buildUriMatcher();

    private OtomotoCarContentDescriptor() {

    }

    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        String authority = "pl.jallavan.impwarNissan.shop_car";

        matcher.addURI(authority, "shop_cars", CARS);
        // The * wildcard takes any single path segment, so ids need not be numeric:
        // shop_cars/abc123 gives CARS_ID, while deeper paths give NO_MATCH.
        matcher.addURI(authority, "shop_cars/*", CARS_ID);

        return matcher;
    }

    public static class OtomotoCar {

        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("shop_cars").build();

        public static class Cols {

            public static final String ID = "_id";
            public static final String CAR_BRAND_NAME = "car_brand_name";
            public static final String MODEL_NAME = "model_name";
            public static final String MODEL_NAME_EXTENSION = "model_name_extension";
            public static final String VERSION_NAME = "version_name";
            public static final String PRICE = "price";
            public static final String PRICE_NET = "price_net";
            public static final String PRICE_CURRENCY = "price_currency";
            public static final String PRICE_TYPE_KEY = "price_type_key";
            public static final String ODOMETER = "odometer";
            public static final String SHORT_LINK = "short_link";
            public static final String PHOTO_LINK = "photo_link";
            public static final String MODIFICATION_DATETIME = "modification_datetime";
            public static final String PHONE_NUMBER = "phone_number";
            public static final String TECH_CONDITION = "tech_condition";

        }

        public static final String[] projection = new String[] {
                Cols.ID,
                Cols.CAR_BRAND_NAME,
                Cols.MODEL_NAME,
                Cols.MODEL_NAME_EXTENSION,
                Cols.VERSION_NAME,
                Cols.PRICE,
                Cols.PRICE_NET,
                Cols.PRICE_CURRENCY,
                Cols.PRICE_TYPE_KEY,
                Cols.ODOMETER,
                Cols.SHORT_LINK,
                Cols.PHOTO_LINK,
                Cols.MODIFICATION_DATETIME,
                Cols.PHONE_NUMBER,
                Cols.TECH_CONDITION
        };

        /**
         * The row key is the string from getOtomotoId rather than a local number.
         * getModificationDatetime must be non-null because its getTime() is stored.
         */
        public static ContentValues toContentValues(final pl.jallavan.core.OtomotoCar car) {
            final ContentValues values = new ContentValues();
            values.put(Cols.ID, car.getOtomotoId());
            values.put(Cols.CAR_BRAND_NAME, car.getCarBrandName());
            values.put(Cols.MODEL_NAME, car.getModelName());
            values.put(Cols.MODEL_NAME_EXTENSION, car.getModelNameExtension());
            values.put(Cols.VERSION_NAME, car.getVersionName());
            values.put(Cols.PRICE, car.getPrice());
            values.put(Cols.PRICE_NET, car.getPrice());
            // The net column ends up holding the net price when one is set and an explicit null
            // otherwise, replacing the value put just above.
            if (car.getPriceNet() != null) {
                values.put(Cols.PRICE_NET, car.getPriceNet());
            } else {
                values.putNull(Cols.PRICE_NET);
            }
            values.put(Cols.PRICE_CURRENCY, car.getPriceCurrency());
            values.put(Cols.PRICE_TYPE_KEY, car.getPriceTypeKey());
            // putNull, rather than leaving the key out, makes an update clear an earlier odometer
            // reading instead of keeping it.
            if (car.getOdometer() != null) {
                values.put(Cols.ODOMETER, car.getOdometer());
            } else {
                values.putNull(Cols.ODOMETER);
            }
            // The vehicle status is stored under the tech_condition column, and populate reads it
            // back from the same column.
            values.put(Cols.TECH_CONDITION, car.getVehicleStatus());
            values.put(Cols.SHORT_LINK, car.getShortLink());
            values.put(Cols.PHOTO_LINK, car.getPhotoLink());
            values.put(Cols.MODIFICATION_DATETIME, car.getModificationDatetime().getTime());
            values.put(Cols.PHONE_NUMBER, car.getPhoneNumber());
            return values;
        }

        /**
         * Reads the row the cursor already points at, so the caller positions it first, and a null
         * cursor gives an empty OtomotoCar. Every Cols name must be in the cursor, as it is with
         * projection.
         */
        public static pl.jallavan.core.OtomotoCar populate(final Cursor cursor) {
            pl.jallavan.core.OtomotoCar otomotoCar = new pl.jallavan.core.OtomotoCar();
            if (cursor != null) {
                otomotoCar.setOtomotoId(cursor.getString(cursor.getColumnIndex(Cols.ID)));
                otomotoCar.setCarBrandName(cursor.getString(cursor.getColumnIndex(Cols.CAR_BRAND_NAME)));
                otomotoCar.setModelName(cursor.getString(cursor.getColumnIndex(Cols.MODEL_NAME)));
                otomotoCar.setModelNameExtension(cursor.getString(cursor.getColumnIndex(Cols.MODEL_NAME_EXTENSION)));
                otomotoCar.setVersionName(cursor.getString(cursor.getColumnIndex(Cols.VERSION_NAME)));
                otomotoCar.setPrice(cursor.getDouble(cursor.getColumnIndex(Cols.PRICE)));
                // Checked with isNull first so a net price stored as null comes back as null
                // rather than as a number read from an empty cell. The odometer below works the
                // same way.
                if (!cursor.isNull(cursor.getColumnIndex(Cols.PRICE_NET))) {
                    otomotoCar.setPriceNet(cursor.getDouble(cursor.getColumnIndex(Cols.PRICE_NET)));
                } else {
                    otomotoCar.setPriceNet(null);
                }
                otomotoCar.setPriceCurrency(cursor.getString(cursor.getColumnIndex(Cols.PRICE_CURRENCY)));
                otomotoCar.setPriceTypeKey(cursor.getString(cursor.getColumnIndex(Cols.PRICE_TYPE_KEY)));
                if (!cursor.isNull(cursor.getColumnIndex(Cols.ODOMETER))) {
                    otomotoCar.setOdometer(cursor.getInt(cursor.getColumnIndex(Cols.ODOMETER)));
                } else {
                    otomotoCar.setOdometer(null);
                }
                otomotoCar.setVehicleStatus(cursor.getString(cursor.getColumnIndex(Cols.TECH_CONDITION)));
                otomotoCar.setShortLink(cursor.getString(cursor.getColumnIndex(Cols.SHORT_LINK)));
                otomotoCar.setPhotoLink(cursor.getString(cursor.getColumnIndex(Cols.PHOTO_LINK)));
                // The epoch milliseconds written by toContentValues become a new Date object on
                // each read.
                Date date = new Date();
                date.setTime(cursor.getLong(cursor.getColumnIndex(Cols.MODIFICATION_DATETIME)));
                otomotoCar.setModificationDatetime(date);
                otomotoCar.setPhoneNumber(cursor.getString(cursor.getColumnIndex(Cols.PHONE_NUMBER)));
            }
            return otomotoCar;
        }

    }

}
