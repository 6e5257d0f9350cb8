/*
 * Stand-in for the SQLiteOnWeb library (io.github.skyhacker2:sqliteonweb), which no registry here
 * serves: it serves the app's SQLite databases over HTTP with NanoHTTPD.
 * GET /?db=<name>&sql=<statement> runs the statement on that database (the first one when db is
 * left out) and answers the rows of a query as a JSON array, or {"ok":true} for other statements.
 */
package io.github.skyhacker2.sqliteonweb;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

public class SQLiteOnWeb extends NanoHTTPD {
    private static SQLiteOnWeb running;
    private final Context context;

    private SQLiteOnWeb(Context context, int port) {
        super(port);
        this.context = context.getApplicationContext();
    }

    public static synchronized SQLiteOnWeb init(Context context, int port) {
        if (running != null) {
            running.stop();
        }
        running = new SQLiteOnWeb(context, port);
        return running;
    }

    @Override
    public void start() {
        try {
            start(SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, List<String>> parameters = session.getParameters();
        String[] databases = context.databaseList();
        String name = parameters.containsKey("db") ? parameters.get("db").get(0)
                : (databases.length > 0 ? databases[0] : "");
        String sql = parameters.containsKey("sql") ? parameters.get("sql").get(0) : "";
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(context.getDatabasePath(name).getPath(), null,
                SQLiteDatabase.OPEN_READWRITE)) {
            String json;
            if (sql.trim().toLowerCase().startsWith("select") || sql.trim().toLowerCase().startsWith("pragma")) {
                JSONArray rows = new JSONArray();
                try (Cursor cursor = database.rawQuery(sql, null)) {
                    while (cursor.moveToNext()) {
                        JSONObject row = new JSONObject();
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            row.put(cursor.getColumnName(i), cursor.isNull(i) ? JSONObject.NULL : cursor.getString(i));
                        }
                        rows.put(row);
                    }
                }
                json = rows.toString();
            } else {
                database.execSQL(sql);
                json = "{\"ok\":true}";
            }
            return newFixedLengthResponse(Response.Status.OK, "application/json", json);
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", String.valueOf(e.getMessage()));
        }
    }
}
