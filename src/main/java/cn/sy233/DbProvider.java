/*
 * Opens the download database through xUtils, initializing xUtils and building the same config on
 * every call.
 */
package cn.sy233;

import android.app.Application;
import android.content.Context;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * Opens the SDK's xUtils database, which holds the DownloadInfo rows. xUtils keeps one DbManager
 * per database file, so every call for the same app returns the same manager.
 */
public class DbProvider {
    private static final String DB_NAME = "sy233_download.db";

    public static DbManager get(Context context) {
        // xUtils keeps only the first application it is given.
        x.Ext.init((Application) context.getApplicationContext());
        // The folder is named so that xUtils opens the file itself instead of through x.app().
        DbManager.DaoConfig config = new DbManager.DaoConfig()
                .setDbName(DB_NAME)
                .setDbDir(context.getDatabasePath(DB_NAME).getParentFile())
                .setDbVersion(1);
        // The config sets version 1 and no upgrade listener. A DbException on open becomes an
        // unchecked IllegalStateException, so callers need not catch it.
        try {
            return x.getDb(config);
        } catch (DbException e) {
            throw new IllegalStateException("cannot open " + DB_NAME, e);
        }
    }
}
