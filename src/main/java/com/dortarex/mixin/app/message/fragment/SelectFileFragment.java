/*
 * Lets the user browse external storage folder by folder and tick files to send. openDir fills
 * files and refreshes the list. Tapping a folder descends into it; tapping a file toggles it in
 * the static selectedFiles map, which holds at most MAX_SELECTED entries and outlives this
 * fragment until hideEmpty or release clears it. A delegate set before createView hears the title
 * and path on every folder change and gets the whole map on every selection change. onBackPressed
 * walks back up toward rootDir.
 */
package com.dortarex.mixin.app.message.fragment;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.bean.SelectFileListItem;
import com.dortarex.mixin.app.message.view.SelectFileItem;
import com.dortarex.mixin.base.BaseFragment;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.ImageTypeIcon;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 按目录浏览存储选择文件
 * Walks the external storage from its root. Picks, up to 9, go into the static selectedFiles keyed
 * by path, which the category screens share; the host hears of changes through its delegate.
 */
public class SelectFileFragment extends BaseFragment {

    private static final int MAX_SELECTED = 9;

    /** The picked files, keyed by path. */
    public static HashMap<String, SelectFileListItem> selectedFiles = new HashMap<>();

    private DocumentSelectActivityDelegate delegate;
    /**
     * Where browsing starts; onBackPressed never goes above it.
     */
    private File rootDir;
    private File currentDir;
    private List<File> files = new ArrayList<>();
    private FileListAdapter adapter;
    private View emptyView;

    /**
     * Callbacks to the host; each has an empty default, so a host overrides only what it shows.
     */
    public static abstract class DocumentSelectActivityDelegate {
        public void onSelectionChanged(SelectFileFragment fragment, HashMap<String, SelectFileListItem> selectedFiles) {
        }

        /** The current folder's name; "" at the storage root. */
        public void onTitleChanged(String title) {
        }

        /** The current folder's full path. */
        public void onPathChanged(String path) {
        }
    }

    public void setDelegate(DocumentSelectActivityDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_file, container, false);
        ListView listView = (ListView) view.findViewById(R.id.lv_select_file);
        emptyView = view.findViewById(R.id.tv_select_file_empty);
        adapter = new FileListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                File file = files.get(position);
                if (file.isDirectory()) {
                    openDir(file);
                } else {
                    toggle(file);
                }
            }
        });
        rootDir = Environment.getExternalStorageDirectory();
        // A delegate set after this point misses the root's title and path until the next folder
        // change.
        openDir(rootDir);
        return view;
    }

    /**
     * Lists a folder: sub-folders first, then files, each by name.
     */
    private void openDir(File dir) {
        currentDir = dir;
        files.clear();
        // listFiles gives null for unreadable folders or on I/O errors; the list is then shown as
        // empty.
        File[] children = dir.listFiles();
        if (children != null) {
            Arrays.sort(children, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // Folders always come before files; within each group names are compared
                    // ignoring case, e.g. "docs", "Music", then "a.txt", "B.pdf".
                    if (a.isDirectory() != b.isDirectory()) {
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File child : children) {
                // Hidden entries are dropped after sorting, so they never show up.
                if (!child.isHidden()) {
                    files.add(child);
                }
            }
        }
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
        if (delegate != null) {
            // The title is empty at the root, so the host can show its own heading there.
            delegate.onTitleChanged(dir.equals(rootDir) ? "" : dir.getName());
            delegate.onPathChanged(dir.getAbsolutePath());
        }
    }

    private void toggle(File file) {
        String path = file.getAbsolutePath();
        // Unticking always works, even at the limit; the count and size checks apply only to new
        // picks.
        if (selectedFiles.containsKey(path)) {
            selectedFiles.remove(path);
        } else if (selectedFiles.size() >= MAX_SELECTED) {
            showToast(getString(R.string.send_file_select_limit, MAX_SELECTED));
            return;
        } else if (file.length() > AppContext.getCacheLimit()) {
            showToast(getString(R.string.error_single_file_oversize, FilesUtil.formatFileSize(AppContext.getCacheLimit())));
            return;
        } else {
            SelectFileListItem item = new SelectFileListItem();
            item.fileName = file.getName();
            item.displayName = file.getName();
            item.filePath = path;
            item.fileType = ImageTypeIcon.getFileType(path);
            item.localFile = file;
            selectedFiles.put(path, item);
        }
        // Redraws the rows so their check marks follow the map.
        adapter.notifyDataSetChanged();
        if (delegate != null) {
            delegate.onSelectionChanged(this, selectedFiles);
        }
    }

    /**
     * Goes up one folder.
     *
     * @return true at the storage root, where the host may close
     */
    public boolean onBackPressed() {
        // true tells the host it may close: at the root, before any folder was opened, or at a
        // folder with no parent.
        if (currentDir == null || currentDir.equals(rootDir) || currentDir.getParentFile() == null) {
            return true;
        }
        openDir(currentDir.getParentFile());
        return false;
    }

    /**
     * Forgets the picks, so the next picker starts empty.
     */
    public void hideEmpty() {
        // Clears only the shared map; check marks follow on the next redraw of the list.
        selectedFiles.clear();
    }

    public void release() {
        hideEmpty();
    }

    private class FileListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused only when it already is a SelectFileItem.
            SelectFileItem itemView = convertView instanceof SelectFileItem
                    ? (SelectFileItem) convertView : new SelectFileItem(getContext());
            File file = files.get(position);
            if (file.isDirectory()) {
                itemView.setFileInfo(file.getName(), "", null, null, R.drawable.type_dir);
            } else {
                String name = file.getName();
                int dot = name.lastIndexOf('.');
                // The text after the last dot, upper-cased with Locale.US so it does not vary with
                // the device locale: "report.final.pdf" gives "PDF", and a name with no dot gives
                // "".
                String format = dot >= 0 ? name.substring(dot + 1).toUpperCase(Locale.US) : "";
                itemView.setFileInfo(name, FilesUtil.formatFileSize(file.length()), format, file.getAbsolutePath(), 0);
                // Only files show a check state; folder rows never set one.
                itemView.setChecked(selectedFiles.containsKey(file.getAbsolutePath()));
            }
            return itemView;
        }
    }
}
