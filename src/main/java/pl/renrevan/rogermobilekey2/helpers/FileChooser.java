/*
 * Lists the regular files directly inside the app's external files folder in a plain ListView. A
 * tap returns the chosen file's name and its parent folder as an OK result and closes the screen.
 * The names list is built from the files list in the same order, so a tapped position indexes the
 * matching File.
 */
package pl.renrevan.rogermobilekey2.helpers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lets the user pick a file of the app's external files folder and returns its name and path
 * (extras GetFileName and GetPath).
 */
public class FileChooser extends Activity {
    private final ArrayList<File> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExternalFilesDir is null when shared storage is unavailable, and listFiles is null on
        // an I/O error; either way the list stays empty. The isFile filter leaves out folders.
        File[] found = getExternalFilesDir(null) == null ? null : getExternalFilesDir(null).listFiles(File::isFile);
        if (found != null) {
            files.addAll(Arrays.asList(found));
        }
        ArrayList<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent result = new Intent();
            result.putExtra("GetFileName", files.get(position).getName());
            // getParent is the containing folder, so the full path is GetPath, a separator, then
            // GetFileName.
            result.putExtra("GetPath", files.get(position).getParent());
            setResult(RESULT_OK, result);
            finish();
        });
        setContentView(listView);
    }
}
