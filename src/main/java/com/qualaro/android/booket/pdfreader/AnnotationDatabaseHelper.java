/*
 * Stores reader annotations (highlights, underlines, shapes and bookmarks) in one SQLite table
 * whose primary key is the annotation token, and converts between rows and Annotation objects.
 * Every query goes through readAnnotations, which maps each cursor row to an Annotation, decodes
 * the properties column from JSON with Gson, and closes the cursor. Every write goes through
 * toContentValues, which encodes properties back to JSON. An insert whose token already exists
 * replaces the old row by deleting it and inserting again. markDeleted soft-deletes a row by
 * stamping deleted_at, and rows whose created_at is 0 are what findUncreatedByBook returns.
 */
package com.qualaro.android.booket.pdfreader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.qualaro.android.booket.pdfreader.modules.Annotation;
import com.qualaro.android.booket.pdfreader.modules.AnnotationProperties;

import java.util.ArrayList;
import java.util.List;

public class AnnotationDatabaseHelper extends SQLiteOpenHelper{

    public Context context;

    private final String tableName = "Annotations";
    private final String bookTokenColumn = "book_token";
    private final String pageIndexColumn = "page_index";
    private final String tokenColumn = "token";
    private final String typeColumn = "type";
    private final String textColumn = "text";
    private final String colorColumn = "color";
    private final String propertiesColumn = "properties";
    private final String createdAtColumn = "created_at";
    private final String updatedAtColumn = "updated_at";
    private final String deletedAtColumn = "deleted_at";

    public AnnotationDatabaseHelper(Context context){
        // The schema version is 7. Raising it makes onUpgrade run, which drops the table and
        // recreates it empty, so every stored annotation is lost on any version change.
        super(context, "annotation.db", null, 7);

        this.context = context;
    }

    public void onCreate(SQLiteDatabase db) {
        // Because token is the primary key, a second insert with the same token fails. insert and
        // insertAll rely on that failure to start their delete-and-reinsert path. page_index and
        // the timestamps are declared REAL but are read back with getInt and getLong.
        db.execSQL(
                "CREATE TABLE Annotations (" +
                        "token TEXT PRIMARY KEY," +
                        "book_token TEXT, " +
                        "page_index REAL, " +
                        "type TEXT, " +
                        "text TEXT, " +
                        "color TEXT, " +
                        "properties TEXT, " +
                        "created_at REAL, " +
                        "updated_at REAL, " +
                        "deleted_at REAL  );"
        );

    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS Annotations");
        onCreate(db);
    }

    /**
     * Looks up columns by name, so it works with the SELECT * queries below whatever the column
     * order. An empty cursor yields an empty list, never null. The cursor is closed here, so
     * callers must not use it afterwards.
     */
    public ArrayList<Annotation> readAnnotations(Cursor cursor){
        ArrayList<Annotation> result = new ArrayList<Annotation>();
        if (cursor.moveToFirst()) {
            do {
                Annotation annotation = new Annotation();
                annotation.token = cursor.getString(cursor.getColumnIndex(tokenColumn));
                annotation.bookToken = cursor.getString(cursor.getColumnIndex(bookTokenColumn));
                annotation.page_index = cursor.getInt(cursor.getColumnIndex(pageIndexColumn));
                annotation.type = cursor.getString(cursor.getColumnIndex(typeColumn));
                annotation.text = cursor.getString(cursor.getColumnIndex(textColumn));
                annotation.color = cursor.getString(cursor.getColumnIndex(colorColumn));
                // Gson returns null for a null string, so a row without properties gives an
                // Annotation with null properties.
                annotation.properties = new Gson().fromJson(cursor.getString(cursor.getColumnIndex(propertiesColumn)),
                        AnnotationProperties.class);
                annotation.created_at = cursor.getLong(cursor.getColumnIndex(createdAtColumn));
                annotation.updated_at = cursor.getLong(cursor.getColumnIndex(updatedAtColumn));
                // A deleted_at of 0 means not deleted, which matches the deleted_at!=0 test in
                // findDeletedByBook.
                annotation.deleted_at = cursor.getLong(cursor.getColumnIndex(deletedAtColumn));
                result.add(annotation);

            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    public ContentValues toContentValues(Annotation obj) {
        ContentValues values = new ContentValues();
        values.put(tokenColumn, obj.token);
        values.put(bookTokenColumn, obj.bookToken);
        values.put(pageIndexColumn, obj.page_index);
        values.put(typeColumn, obj.type);
        values.put(textColumn, obj.text);
        values.put(colorColumn, obj.color);
        // Gson writes a null properties object as the JSON text null, which readAnnotations turns
        // back into null.
        values.put(propertiesColumn, new Gson().toJson(obj.properties));
        values.put(createdAtColumn, obj.created_at);
        values.put(updatedAtColumn, obj.updated_at);
        values.put(deletedAtColumn, obj.deleted_at);
        return values;
    }

    /**
     * Returns the single row for the token, or null when there is none. The primary key allows at
     * most one match.
     */
    public Annotation findByToken(String token){
        String selectQuery = "SELECT  * FROM Annotations WHERE token=?";
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(token)});
        List<Annotation>annotations=readAnnotations(cursor);
        if(annotations!=null && annotations.size()>0)
            return annotations.get(0);
        else
            return null;
    }

    /**
     * Selects only the three markup types, so bookmarks are excluded, sorted by page. There is no
     * deleted_at filter, so soft-deleted markups are returned too.
     */
    public ArrayList<Annotation> findMarkupsByBook(String bookToken){
        String selectQuery = "SELECT  * FROM Annotations WHERE book_token=?"
                +" AND type in('highlight','underline','shape') ORDER BY page_index ASC";
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(bookToken)});
        return readAnnotations(cursor);
    }

    public ArrayList<Annotation> findBookmarksByBook(String bookToken){
        String selectQuery = "SELECT  * FROM Annotations WHERE book_token=?"
                +" AND type='bookmark' ORDER BY page_index ASC";
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(bookToken)});
        return readAnnotations(cursor);
    }

    /**
     * Returns every type on the page, bookmarks and soft-deleted rows included.
     */
    public ArrayList<Annotation> findByBookAndPage(String bookToken, int pageIndex){
        String selectQuery = "SELECT  * FROM Annotations WHERE book_token=? AND page_index=?";
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(bookToken), String.valueOf(pageIndex)});
        return readAnnotations(cursor);
    }

    public ArrayList<Annotation> findDeletedByBook(String bookToken){
        // Selects the rows that markDeleted has stamped with a deletion time.
        String selectQuery = "SELECT  * FROM Annotations WHERE book_token=? AND deleted_at!=0";
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(bookToken)});
        return readAnnotations(cursor);
    }

    public ArrayList<Annotation> findUncreatedByBook(String bookToken) {
        // Selects rows whose created_at is still 0.
        String selectQuery = "SELECT  * FROM Annotations WHERE book_token=? AND created_at=0";
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(bookToken)});
        return readAnnotations(cursor);
    }

    public void deleteByBook(String bookToken){
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every row of the book, including soft-deleted ones.
        db.delete(tableName, bookTokenColumn+"=?",new String[]{String.valueOf(bookToken)});
        // Closing here means the next getWritableDatabase call opens a fresh handle. The insert
        // paths depend on that after they call deleteByToken.
        db.close();
    }

    /**
     * A null list is ignored. The inserts do not run in a transaction, so an exception stops the
     * loop, leaves the rows already written in place, and is reported to Crashlytics.
     */
    public void insertAll(List<Annotation> annotations){
        if(annotations == null)
            return;

        SQLiteDatabase db = getWritableDatabase();
        try {
            for(Annotation annotation: annotations) {
                ContentValues values = toContentValues(annotation);
                // insert returns -1 when the row cannot be written, for example on a duplicate
                // token. The old row is then removed and these values written, so the newer
                // annotation replaces the stored one.
                if(db.insert(tableName, null, values) ==-1) {
                    this.deleteByToken(annotation.token);
                    // deleteByToken closed the database, so a new handle is needed before the
                    // retry. The retry's result is not checked.
                    db = this.getWritableDatabase();
                    db.insert(tableName, null, values);
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Does the same replace-on-failure insert as insertAll, for one annotation.
     */
    public void insert(Annotation obj){
        SQLiteDatabase db = getWritableDatabase();

        try {
            ContentValues values = toContentValues(obj);
            if(db.insert(tableName, null, values) == -1) {
                this.deleteByToken(obj.token);
                db = this.getWritableDatabase();
                db.insert(tableName, null, values);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Soft delete: the row stays, with deleted_at set to the current time in milliseconds. It is
     * rewritten by deleting it and inserting the updated object. An unknown token does nothing.
     */
    public void markDeleted(String annotationToken){
        Annotation annotation = this.findByToken(annotationToken);
        if(annotation != null) {
            annotation.deleted_at = System.currentTimeMillis();
            deleteByToken(annotationToken);
            this.insert(annotation);
        }
    }

    public void deleteByToken(String token){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(tableName, tokenColumn + " = ?",new String[]{String.valueOf(token)});
        db.close();
    }

    public void deleteAll(){
        SQLiteDatabase db = this.getWritableDatabase();
        // Empties the table but keeps its schema.
        db.execSQL("delete from "+ tableName);
        db.close();
    }

}
