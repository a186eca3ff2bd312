package hu.velnetra.avgspeed.filepicker;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import hu.velnetra.avgspeed.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists a folder, starting at external storage: tapping a folder enters it, the first entry goes
 * up to the parent folder, tapping a file returns its absolute path as extra "selectedFile".
 */
public class FilePicker extends ListActivity {

    /**
     * Static, so every picker uses the last filter set. With null, listFiles accepts every entry.
     */
    private static FileFilter fileFilter;

    /**
     * Entries of the shown folder in list order; the parent folder comes first when there is one.
     */
    private List<File> entries;

    /**
     * Set by the caller before starting the picker; it decides which folders and files are shown.
     */
    public static void setFileFilter(FileFilter filter) {
        fileFilter = filter;
    }

    private void showFolder(File folder) {
        setTitle(folder.getAbsolutePath());
        // An unreadable folder lists as null and is shown empty
        File[] listed = folder.listFiles(fileFilter);
        List<File> files = listed == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(listed));
        // Folders first, each group by name
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });

        entries = new ArrayList<File>();
        List<String> names = new ArrayList<String>();
        // The root has no parent, so it gets no up entry, and position 0 is then the first folder
        // or file.
        if (folder.getParentFile() != null) {
            entries.add(folder.getParentFile());
            names.add(getString(R.string.file_picker_parent));
        }
        for (File file : files) {
            entries.add(file);
            // The trailing "/" that marks folders is added only to the shown name; entries keep
            // the File itself.
            names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every picker starts at external storage; the last visited folder is not kept.
        showFolder(Environment.getExternalStorageDirectory());
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // entries and the adapter's names are filled in the same order, so one position indexes
        // both.
        File file = entries.get(position);
        if (file.isDirectory()) {
            showFolder(file);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("selectedFile", file.getAbsolutePath()));
            finish();
        }
    }
}
