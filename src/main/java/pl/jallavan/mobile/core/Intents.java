package pl.jallavan.mobile.core;

import android.content.Intent;

import java.io.Serializable;

import pl.jallavan.mobile.core.model.Car;
import pl.jallavan.mobile.core.model.Reminder;
import pl.jallavan.mobile.core.model.ServiceRecord;

/**
 * Builders for the app's intents. Action names and extra keys all share the
 * "pl.jallavan.impwarNissan." prefix.
 */
public class Intents {

    public static class Builder{

        private final Intent intent;

        /**
         * The full action is the prefix plus actionName; "OPEN" gives
         * "pl.jallavan.impwarNissan.OPEN".
         */
        public Builder(String actionName){
            this.intent = new Intent("pl.jallavan.impwarNissan." + actionName);
        }

        public Builder car(final Car car){
            return add("pl.jallavan.impwarNissan.extra.CAR", car);
        }

        /**
         * A later extra with the same name replaces the earlier one.
         */
        public Builder add(String name, Serializable data){
            this.intent.putExtra(name, data);
            return this;
        }

        public Builder reminder(final Reminder reminder){
            return add("pl.jallavan.impwarNissan.extra.REMINDER", reminder);
        }

        public Builder serviceRecord(final ServiceRecord record){
            return add("pl.jallavan.impwarNissan.extra.SERVICE_RECORD", record);
        }

        /**
         * Returns the builder's own instance, so calls to add() after this still change it.
         */
        public Intent toIntent(){
            return intent;
        }

    }

}
