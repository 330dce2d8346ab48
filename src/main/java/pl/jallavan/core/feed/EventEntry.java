/*
 * Feed entry of type "reminder". FeedService builds one when a feed item's type is "reminder". It
 * adds a title, body, name and an event date with a separate hour and minute.
 */
package pl.jallavan.core.feed;

import java.util.Date;

public class EventEntry extends FeedEntry {

    private String title;
    private String body;
    private String name;
    private Date eventDate;
    /**
     * The hour and minute are plain ints that default to 0, and nothing checks their range.
     */
    private int eventHour;
    private int eventMinute;

    public EventEntry() {
        // Gson calls this no-arg constructor and then overwrites fields from the JSON, so a type
        // in the answer replaces this one.
        setType("reminder");
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getEventDate() {
        return eventDate;
    }

    public void setEventDate(Date eventDate) {
        this.eventDate = eventDate;
    }

    public int getEventHour() {
        return eventHour;
    }

    public void setEventHour(int eventHour) {
        this.eventHour = eventHour;
    }

    public int getEventMinute() {
        return eventMinute;
    }

    public void setEventMinute(int eventMinute) {
        this.eventMinute = eventMinute;
    }
}
