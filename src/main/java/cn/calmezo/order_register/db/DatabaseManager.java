/*
 * Hands out one read-only SQLiteDatabase per assets file name, copying the file into the database
 * folder the first time and caching the open handle for later calls. init must run once before
 * getInstance, which returns null until then; later init calls are ignored.
 */
package cn.calmezo.order_register.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.calmezo.order_register.util.MessageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens the read-only databases shipped in assets. On first use a database is copied from assets
 * into the app's database folder.
 */
public class DatabaseManager {

    private static DatabaseManager instance;

    private final Context context;
    /**
     * Handles are cached and never closed here, so each name is opened at most once per process.
     */
    private final Map<String, SQLiteDatabase> databases = new HashMap<>();

    private DatabaseManager(Context context) {
        // The application context keeps the singleton from holding on to an Activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(context);
        }
    }

    public static DatabaseManager getInstance() {
        return instance;
    }

    /**
     * The open database of that assets file, or null when it cannot be copied.
     */
    public synchronized SQLiteDatabase getDatabase(String name) {
        SQLiteDatabase database = databases.get(name);
        if (database == null) {
            File file = context.getDatabasePath(name);
            // An existing copy is reused as it is, so a newer file in assets is not picked up
            // while the old one is present.
            if (!file.exists()) {
                // 先写入临时文件，复制完整后再改名，避免留下不完整的数据库
                File tmp = new File(file.getPath() + ".tmp");
                // The database folder may not exist yet on a fresh install.
                tmp.getParentFile().mkdirs();
                try (InputStream in = context.getAssets().open(name); OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    MessageUtils.logError("copy database " + name + " err, " + e.getMessage());
                    tmp.delete();
                    return null;
                }
                tmp.renameTo(file);
            }
            // An open failure is not caught here; only a failed copy returns null.
            database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            databases.put(name, database);
        }
        return database;
    }
}
