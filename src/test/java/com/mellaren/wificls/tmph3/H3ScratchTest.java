package com.mellaren.wificls.tmph3;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.mellaren.wificls.discovery.NicProvider;
import java.io.File;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class H3ScratchTest {
    @Test
    public void reopen() {
        Application app = RuntimeEnvironment.getApplication();
        app.getContentResolver().call(NicProvider.companion.getNicTableUri(), "dbChange", null, null);
        File db = app.getDatabasePath("nic.db");
        System.out.println("H3 files " + Arrays.toString(db.getParentFile().list()));
        try (Cursor c = app.getContentResolver().query(NicProvider.companion.getNicTableUri(), new String[]{"_id"}, null, null, null)) {
            System.out.println("H3 rows via provider " + c.getCount());
        }
        SQLiteDatabase fresh = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        System.out.println("H3 journal " + android.database.DatabaseUtils.stringForQuery(fresh, "PRAGMA journal_mode", null));
        System.out.println("H3 rows fresh " + android.database.DatabaseUtils.longForQuery(fresh, "select count(*) from nictable", null) + " v" + fresh.getVersion());
        System.out.println("H3 files " + Arrays.toString(db.getParentFile().list()));
    }
}
