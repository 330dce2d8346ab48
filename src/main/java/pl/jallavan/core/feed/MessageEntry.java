/*
 * Feed entry of type "message", carrying a title and a body.
 */
package pl.jallavan.core.feed;

public class MessageEntry extends FeedEntry {

    private String title;
    private String body;

    public MessageEntry() {
        setType("message");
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
}
