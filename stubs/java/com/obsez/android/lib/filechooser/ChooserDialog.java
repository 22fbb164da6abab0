// Replacement for the com.obsez file chooser library, which no registry serves: a dialog that
// lists a folder's subfolders and the files that pass the filter, walks into a tapped folder
// (".." goes up) and hands a tapped file to the Result listener. Only the members the app calls.
package com.obsez.android.lib.filechooser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class ChooserDialog {
    public interface Result {
        void onChoosePath(String path, File pathFile);
    }

    private final Context context;
    private boolean dirOnly;
    private boolean allowHidden;
    private String[] suffixes = {};
    private Result result;
    private DialogInterface.OnCancelListener cancelListener;
    private final ArrayList<File> entries = new ArrayList<>();
    private ArrayAdapter<String> names;
    private AlertDialog dialog;

    public ChooserDialog(Context context) {
        this.context = context;
    }

    public ChooserDialog withFilter(boolean dirOnly, boolean allowHidden, String... suffixes) {
        this.dirOnly = dirOnly;
        this.allowHidden = allowHidden;
        this.suffixes = suffixes;
        return this;
    }

    public ChooserDialog withChosenListener(Result result) {
        this.result = result;
        return this;
    }

    public ChooserDialog withOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.cancelListener = listener;
        return this;
    }

    public ChooserDialog build() {
        ListView list = new ListView(context);
        names = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        list.setAdapter(names);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File chosen = entries.get(position);
                // A tapped folder is always walked into, so with dirOnly set nothing can be
                // chosen, where the library lets a folder be chosen in that mode.
                if (chosen.isDirectory()) {
                    open(chosen);
                } else {
                    dialog.dismiss();
                    result.onChoosePath(chosen.getAbsolutePath(), chosen);
                }
            }
        });
        dialog = new AlertDialog.Builder(context).setView(list).setOnCancelListener(cancelListener).create();
        open(Environment.getExternalStorageDirectory());
        return this;
    }

    public ChooserDialog show() {
        dialog.show();
        return this;
    }

    private void open(File dir) {
        entries.clear();
        names.clear();
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            names.add("..");
        }
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (shows(file)) {
                    entries.add(file);
                    names.add(file.getName() + (file.isDirectory() ? "/" : ""));
                }
            }
        }
        dialog.setTitle(dir.getAbsolutePath());
    }

    private boolean shows(File file) {
        if (!allowHidden && file.isHidden()) {
            return false;
        }
        if (file.isDirectory()) {
            return true;
        }
        if (dirOnly) {
            return false;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String suffix : suffixes) {
            if (name.endsWith("." + suffix.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return suffixes.length == 0;
    }
}
