/*
 * Reads and writes News rows through one writable SQLite handle held by a process-wide singleton.
 * Queries share getSelectFields and createNews, saves go through splitNewsIntoValues, and missing
 * rows or failed writes raise a plain Exception. Expiry is judged against
 * System.currentTimeMillis, so it relies on News storing both timestamps in milliseconds.
 */
package ch.dolphin.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class NewsController {

    private static NewsController newsController;
    private SQLiteDatabase sQLiteDatabase;


    private NewsController(Context context) {
        Database database = Database.getInstance(context);
        this.sQLiteDatabase = database.getWritableDatabase();
    }

    public static synchronized NewsController getInstance(Context context) {
        if (newsController == null) {
            // Keeps the application context so the singleton does not hold a caller's activity.
            newsController = new NewsController(context.getApplicationContext());
        }

        return newsController;
    }


    /* Core Functions
     */

    public News getNews(long newsId) throws Exception {

        Cursor c = sQLiteDatabase.rawQuery(getSelectFields() + " FROM " + News.TABLE + " WHERE " + News.ID + " = ?",
                new String[]{String.valueOf(newsId)});
        if (c.getCount() == 0) {
            c.close();
            throw new Exception("No entry in table " + News.TABLE + " with rowid = " + newsId);
        }

        c.moveToFirst();
        News news = createNews(c);
        c.close();

        return news;
    }

    public News getLatestNews() throws Exception {

        // Picks the newest item whose expiry lies in the future; the strict comparison treats an
        // item expiring exactly now as expired, matching deleteNewsExpired. The indexes on both
        // timestamp columns serve this query.
        Cursor c = sQLiteDatabase.rawQuery(getSelectFields() + " FROM " + News.TABLE + " WHERE " + News.TIMESTAMP_EXPIRED + " > ? ORDER BY " + News.TIMESTAMP_CREATED + " DESC LIMIT 1",
                new String[]{String.valueOf(System.currentTimeMillis())});
        if (c.getCount() == 0) {
            c.close();
            throw new Exception("No entry in table " + News.TABLE);
        }

        c.moveToFirst();
        News news = createNews(c);
        c.close();

        return news;
    }

    public List<News> getNews(String selectOrderBy) throws Exception {

        if (selectOrderBy == null) {
            selectOrderBy = "";
        }

        List<News> news = new ArrayList<>();

        // selectOrderBy is glued directly after the table name, so it needs a leading space, e.g.
        // " ORDER BY timestamp_created DESC"; null means none. No rows throws instead of returning
        // an empty list.
        Cursor c = sQLiteDatabase.rawQuery(getSelectFields() + " FROM " + News.TABLE + selectOrderBy, null);
        if (c.getCount() == 0) {
            c.close();
            throw new Exception("No entries in table " + News.TABLE);
        }

        while (c.moveToNext()) {
            news.add(createNews(c));
        }

        c.close();

        return news;
    }

    public long saveNews(News news) throws Exception {

        ContentValues contentValues = splitNewsIntoValues(news);

        // ID_TEMPORARY selects insert and writes the new rowid back into the object, so a second
        // save of the same object updates instead of inserting again.
        if (news.getId() == News.ID_TEMPORARY) {
            // new entry, insert into table
            long id = sQLiteDatabase.insert(News.TABLE, null, contentValues);
            if (id == -1) {
                throw new Exception("Insert into table " + News.TABLE + " not possible");
            }
            news.setId(id);

        } else {
            // existing entry, update table
            int affectedRows = sQLiteDatabase.update(News.TABLE, contentValues, News.ID + " = ?",
                    new String[] {String.valueOf(news.getId())});
            if (affectedRows == 0) {
                throw new Exception("Update table " + News.TABLE + " affected Rows:" + affectedRows);
            }
        }

        return news.getId();
    }

    public int deleteNews(long newsId) throws Exception {
        int affectedRows = sQLiteDatabase.delete(News.TABLE, News.ID + " = ?", new String[]{String.valueOf(newsId)});
        // Throws when nothing was removed, e.g. when the id was already deleted.
        if (affectedRows == 0) {
            throw new Exception("Delete row with rowid = " + newsId + " from  table " + News.TABLE + " did not work");
        }

        return affectedRows;
    }

    public void deleteNewsExpired() {

        // Unlike deleteNews this raises nothing when no row matches; items whose expiry is still 0
        // are always removed here.
        sQLiteDatabase.delete(News.TABLE, News.TIMESTAMP_EXPIRED + " <= ?", new String[]{String.valueOf(System.currentTimeMillis())});
    }


    /* Helper functions
     */

    private String getSelectFields() {

        String fields = "SELECT "
                + News.ID + ","
                + News.TITLE + ","
                + News.TEXT + ","
                + News.URI + ","
                + News.TIMESTAMP_CREATED + ","
                + News.TIMESTAMP_EXPIRED;

        return fields;
    }

    private News createNews(Cursor cursor) {

        News news = new News();

        news.setId(cursor.getLong(cursor.getColumnIndex(News.ID)));
        news.setTitle(cursor.getString(cursor.getColumnIndex(News.TITLE)));
        news.setText(cursor.getString(cursor.getColumnIndex(News.TEXT)));
        news.setUri(cursor.getString(cursor.getColumnIndex(News.URI)));
        // The setters are used on read, so a value stored in seconds comes back as milliseconds
        // while millisecond values pass through unchanged.
        news.setTimestampCreated(cursor.getLong(cursor.getColumnIndex(News.TIMESTAMP_CREATED)));
        news.setTimestampExpired(cursor.getLong(cursor.getColumnIndex(News.TIMESTAMP_EXPIRED)));

        return news;
    }

    private ContentValues splitNewsIntoValues(News news) {

        // The id is left out so SQLite assigns rowids on insert and updates never change them.
        ContentValues contentValues = new ContentValues();

        contentValues.put(News.TITLE, news.getTitle());
        contentValues.put(News.TEXT, news.getText());
        contentValues.put(News.URI, news.getUri());
        contentValues.put(News.TIMESTAMP_CREATED, news.getTimestampCreated());
        contentValues.put(News.TIMESTAMP_EXPIRED, news.getTimestampExpired());

        return contentValues;
    }
}
