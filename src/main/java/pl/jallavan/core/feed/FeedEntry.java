/*
 * Base feed entry with an id, a type and two timestamps. FeedService uses it as is for any type it
 * does not recognise. Subclasses set the type in their constructors.
 */
package pl.jallavan.core.feed;

import java.util.Date;

/**
 * Feed entry; the subclasses set "type" on construction.
 */
public class FeedEntry {

    /**
     * A primitive long, so an entry without an id reads as 0.
     */
    private long id;
    /**
     * FeedService picks the class to build from this value.
     */
    private String type;
    private Date createdAt;
    private Date updatedAt;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
