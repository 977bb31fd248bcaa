/*
 * Provides the region database by copying a prebuilt SQLite file from a raw resource into the
 * app's database directory when no such file exists yet. SQLiteOpenHelper then opens that copy by
 * the same name. onCreate and onUpgrade are empty, so the tables and rows come only from the
 * copied file.
 */
package com.fenvitro.lib_regionpicker;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RegionDatabaseHelper extends SQLiteOpenHelper{

    public String dbPath;
    private final int bufferSize = 1024;

    public RegionDatabaseHelper(Context context) {
        super(context,"region.db",null,1);
        // getDatabasePath is where SQLiteOpenHelper opens "region.db", so the copied file lands
        // there.
        dbPath = context.getDatabasePath("region.db").getPath();
        // On a fresh install the database directory may not exist yet, and FileOutputStream cannot
        // create the missing parent directory.
        File file = new File(new File(dbPath).getParent());
        if (!file.exists()){
            file.mkdir();
        }
        // The copy runs only when the file is absent, so an existing database file is never
        // overwritten.
        if (!(new File(dbPath)).exists()){
            try (InputStream inputStream = context.getResources().openRawResource(R.raw.region);
                 FileOutputStream fileOutputStream = new FileOutputStream(dbPath)) {
                byte[] buffer = new byte[bufferSize];
                int count;
                // read returns -1 at end of stream, which ends the loop; each chunk of up to 1024
                // bytes is written as read.
                while ((count = inputStream.read(buffer)) > 0)
                {
                    fileOutputStream.write(buffer, 0, count);
                }
            } catch (IOException e) {
                // A failed copy leaves no partial file, so the next helper copies again.
                e.printStackTrace();
                new File(dbPath).delete();
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
