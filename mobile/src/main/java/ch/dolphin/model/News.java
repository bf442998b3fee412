/*
 * Holds one news item with title, text, link and creation and expiry times, plus its SQLite rowid
 * once saved. The constants name the table and columns used by Database and NewsController. Both
 * timestamp setters accept seconds or milliseconds and store milliseconds, which NewsController
 * compares with the current time.
 */
package ch.dolphin.model;

import android.content.Context;
import android.util.Log;

import java.text.DateFormat;

public class News {

    public static final String TABLE = "news";

    public static final String ID = "rowid";
    public static final String TITLE = "title";
    public static final String TEXT = "text";
    public static final String URI = "uri";
    public static final String TIMESTAMP_CREATED = "timestamp_created";
    public static final String TIMESTAMP_EXPIRED = "timestamp_expired";

    public static final long ID_TEMPORARY = -1;


    private long id = ID_TEMPORARY;

    private String title = "";
    private String text = "";
    private String uri = "";

    /**
     * Both times start at 0, so an item saved without an expiry is treated as already expired by
     * NewsController.
     */
    private long timestampCreated = 0;
    private long timestampExpired = 0;


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public long getTimestampCreated() {
        return timestampCreated;
    }

    /**
     * The context argument is unused; the text uses the default locale with a short date and
     * medium time, and DateFormat reads the boxed long as milliseconds.
     */
    public String getTimestampCreatedText(Context context) {
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
        return df.format(timestampCreated);
    }

    public void setTimestampCreatedNow() {
        timestampCreated = System.currentTimeMillis();
    }

    public void setTimestampCreated(long timestampCreated) {
        // convert timestamps which are in seconds into milliseconds as used in java
        this.timestampCreated = (timestampCreated < 1000000000000L) ? timestampCreated * 1000 : timestampCreated;
    }


    public long getTimestampExpired() {
        return timestampExpired;
    }

    public void setTimestampExpiredDefault() {
        // 30 days = 2592000000 milliseconds
        timestampExpired = System.currentTimeMillis() + 2592000000L;
    }

    public void setTimestampExpired(long timestampExpired) {
        // convert timestamps which are in seconds into milliseconds as used in java
        this.timestampExpired = (timestampExpired < 1000000000000L) ? timestampExpired * 1000 : timestampExpired;
    }


    /* Debug
     */
    public void dump() {

        String l = ID + "=" + id
                + "\n" + TITLE + "=" + title
                + "\n" + TEXT + "=" + text
                + "\n" + URI + "=" + uri
                + "\n" + TIMESTAMP_CREATED + "=" + timestampCreated
                + "\n" + TIMESTAMP_EXPIRED + "=" + timestampExpired;

        Log.v("dolphin", l);
    }

}
