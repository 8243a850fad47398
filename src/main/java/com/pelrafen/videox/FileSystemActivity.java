/*
 * Lets the user browse writable storage folders and pick one, returning its path to the caller. At
 * startup, determineStorageOptions builds parallel static arrays of storage labels and paths from
 * /proc/mounts and /system/etc/vold.fstab. The activity keeps the current folder in cf, where the
 * literal "root" means the list of storages, and showSubs redraws the list from cf. Tapping a row
 * sets cf from that row's tag and redraws. The done button returns cf as the FOLDER extra with
 * RESULT_OK, and the new-folder button asks another activity for a name and creates that folder
 * inside cf.
 */
package com.pelrafen.videox;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

public class FileSystemActivity extends Activity {
    /**
     * Mount points collected during determineStorageOptions; setProperties empties it at the end
     * so a later call starts fresh.
     */
    private static ArrayList<String> mMounts = new ArrayList<String>();
    /**
     * Mount points named in vold.fstab; used only to filter mMounts and cleared right after that.
     */
    private static ArrayList<String> mVold = new ArrayList<String>();
    /**
     * Parallel arrays filled by setProperties, where labels[i] is the display name for storage
     * paths[i]; they are static, so each onCreate rebuilds both.
     */
    public static String[] labels, paths;
    public static int count = 0;
    LinearLayout root;
    /**
     * Scroll position saved in onStop and reapplied in onStart; it is not put in the saved-state
     * bundle.
     */
    int scrollY;
    /**
     * Current folder path, or the literal "root" for the storage list; each row's tag holds the
     * value cf takes when that row is tapped.
     */
    String cf;
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Rows carry their target folder as the view tag, so navigation needs no lookup.
            cf = (String) view.getTag();
            showSubs();

        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only cf survives recreation; onCreate reads it back before the first showSubs.
        outState.putString("cf", cf);
    }

    /**
     * Hides new-folder and done while the storage list is shown, so neither can act on the "root"
     * marker.
     */
    private void disableBtn() {
        findViewById(R.id.imnew).setVisibility(View.GONE);
        findViewById(R.id.imdone).setVisibility(View.GONE);
    }

    private void enableBtn() {
        findViewById(R.id.imnew).setVisibility(View.VISIBLE);
        findViewById(R.id.imdone).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView to apply; THEME values outside 0-3 keep the
        // manifest theme.
        switch (App.getInstance().sp.getInt("THEME", 0)) {
            case 0:
                this.setTheme(R.style.EXWhite);
                break;
            case 1:
                this.setTheme(R.style.EXDark);
                break;
            case 2:
                this.setTheme(R.style.EXBlu);
                break;
            case 3:
                this.setTheme(R.style.EXWhiteSoft);
                break;
            default:
                break;
        }
        setContentView(R.layout.activityfs);
        root = (LinearLayout) findViewById(R.id.afsroot);
        findViewById(R.id.imback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileSystemActivity.this.setResult(RESULT_CANCELED);
                FileSystemActivity.this.finish();
            }
        });
        // Rebuilds the static labels and paths before showSubs reads them.
        determineStorageOptions();


        // Restores the browsed folder after recreation, otherwise starts at the storage list.
        if (savedInstanceState != null) {
            cf = savedInstanceState.getString("cf");
        } else {
            cf = "root";
        }
        findViewById(R.id.imnew).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 101 is matched in onActivityResult, which creates the returned
                // name.
                startActivityForResult(new Intent(App.getInstance(), ActivityNewNameFolder.class), 101);
            }
        });
        findViewById(R.id.imdone).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.putExtra("FOLDER", cf);
                FileSystemActivity.this.setResult(RESULT_OK, i);
                FileSystemActivity.this.finish();
            }
        });
        showSubs();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 101 && resultCode == RESULT_OK) {
            if (data != null) {
                String folder = data.getStringExtra("NAME");
                // The new folder is made directly under cf. mkdir returns false if the folder
                // already exists or cannot be created, which leads to the error toast; on success
                // the browser moves into the new folder.
                File f = new File(cf + "/" + folder);
                if (f.mkdir()) {
                    cf = f.getAbsolutePath();
                    App.getInstance().showToast(App.getInstance().getString(R.string.foldercreated));
                    showSubs();
                } else {
                    App.getInstance().showToast(App.getInstance().getString(R.string.foldererror));
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Reapplied by onStart when the activity becomes visible again.
        scrollY = ((ScrollView) findViewById(R.id.afsscroll)).getScrollY();

    }

    public void showSubs() {
        // Clears every row and rebuilds from cf, so the list always matches the current folder.
        root.removeAllViews();
        if (cf.equals("root")) {
            disableBtn();
            // One row per storage, labelled from labels and tagged with the matching path.
            for (int i = 0; i < paths.length; i++) {
                ((TextView) findViewById(R.id.afscurrentfoldertv)).setText("");
                View view = App.getInstance().lInflater.inflate(R.layout.fsitem, root, false);
                view.setTag(paths[i]);
                view.setOnClickListener(clickListener);
                TextView tv = (TextView) view.findViewById(R.id.fsitemname);
                tv.setText(labels[i]);
                root.addView(view);
            }
        } else {
            enableBtn();
            File f = new File(cf);
            ((TextView) findViewById(R.id.afscurrentfoldertv)).setText(f.getName() + "/");
            // listFiles returns null when cf cannot be listed, so both later uses check for null;
            // sorting orders the File objects by path.
            File folders[] = f.listFiles();
            if (folders != null)
                Arrays.sort(folders);
            String p = f.getParent();
            if (p != null) {
                // going up from a storage root leads back to the list of storages
                boolean b = false;
                for (int i = 0; i < paths.length; i++) {
                    if (paths[i].equals(cf)) {
                        b = true;
                        break;
                    }
                }
                View view = App.getInstance().lInflater.inflate(R.layout.fsitem, root, false);
                // For example, with /mnt/sdcard among paths, the ".." row in /mnt/sdcard/Movies is
                // tagged /mnt/sdcard, while in /mnt/sdcard itself it is tagged "root" rather than
                // /mnt.
                if (b) {
                    view.setTag("root");
                } else {
                    view.setTag(p);
                }
                view.setOnClickListener(clickListener);
                ((TextView) view.findViewById(R.id.fsitemname)).setText("..");
                root.addView(view);
            }
            if (folders != null) {
                for (int i = 0; i < folders.length; i++) {
                    // Only directories get rows; plain files are skipped.
                    if (folders[i].isDirectory()) {
                        View view = App.getInstance().lInflater.inflate(R.layout.fsitem, root, false);
                        view.setTag(folders[i].getAbsolutePath());
                        view.setOnClickListener(clickListener);
                        TextView tv = (TextView) view.findViewById(R.id.fsitemname);
                        tv.setText(folders[i].getName());
                        root.addView(view);
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((ScrollView) findViewById(R.id.afsscroll)).post(new Runnable() {
            @Override
            public void run() {
                // Posted so the scroll is applied later on the UI thread rather than during
                // onStart; any exception is swallowed.
                try {

                    ((ScrollView) findViewById(R.id.afsscroll)).scrollTo(0, scrollY);

                } catch (Exception e) {

                }
            }
        });

    }


    /**
     * Order matters: both sources are read, mMounts is filtered against mVold and then against the
     * file system, and only the survivors become labels and paths.
     */
    public static void determineStorageOptions() {
        readMountsFile();
        readVoldFile();
        compareMountsWithVold();
        testAndCleanMountsList();
        setProperties();
    }

    private static void readMountsFile() {
        // /mnt/sdcard is added first, so if it survives filtering it is index 0 and gets the first
        // label. The mount point is the second space-separated field, and an unreadable
        // /proc/mounts leaves just that entry.
        mMounts.add("/mnt/sdcard");
        try {
            Scanner scanner = new Scanner(new File("/proc/mounts"));
            while (scanner.hasNext()) {
                String line = scanner.nextLine();
                if (line.startsWith("/dev/block/vold/")) {
                    String[] lineElements = line.split(" ");
                    String element = lineElements[1];
                    if (!element.equals("/mnt/sdcard")) {
                        mMounts.add(element);
                    }
                }
            }
            scanner.close();
        } catch (Exception e) {
        }
    }

    private static void readVoldFile() {
        // For dev_mount lines the mount point is the third field with any colon suffix cut, so
        // "/mnt/a:x" becomes "/mnt/a".
        mVold.add("/mnt/sdcard");
        try {
            Scanner scanner = new Scanner(new File("/system/etc/vold.fstab"));
            while (scanner.hasNext()) {
                String line = scanner.nextLine();
                if (line.startsWith("dev_mount")) {
                    String[] lineElements = line.split(" ");
                    String element = lineElements[2];
                    if (element.contains(":")) {
                        element = element.substring(0, element.indexOf(":"));
                    }
                    if (!element.equals("/mnt/sdcard")) {
                        mVold.add(element);
                    }
                }
            }
            scanner.close();
        } catch (Exception e) {
        }
    }

    // keeps only the mounts that are also listed in vold.fstab
    private static void compareMountsWithVold() {
        for (int i = 0; i < mMounts.size(); i++) {
            String mount = mMounts.get(i);
            if (!mVold.contains(mount)) {
                // Decrementing after removal keeps the element that shifts into slot i from being
                // skipped.
                mMounts.remove(i--);
            }
        }
        mVold.clear();
    }

    private static void testAndCleanMountsList() {
        for (int i = 0; i < mMounts.size(); i++) {
            String mount = mMounts.get(i);
            File root = new File(mount);
            // Drops mount points that are missing, are not directories, or are not writable by the
            // app.
            if (!root.exists() || !root.isDirectory() || !root.canWrite()) {
                mMounts.remove(i--);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void setProperties() {
        // The first label depends on API level: below Gingerbread it is generic, otherwise it is
        // internal unless primary external storage is removable (and, from Honeycomb, not
        // emulated). j shifts later numbering, so three mounts with a removable first give outcard
        // 1, 2, 3, and otherwise give incard, outcard 1, outcard 2.
        ArrayList<String> mLabels = new ArrayList<String>();
        int j = 0;
        if (mMounts.size() > 0) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                mLabels.add(App.getInstance().getString(R.string.auto));
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                if (Environment.isExternalStorageRemovable()) {
                    mLabels.add(App.getInstance().getString(R.string.outcard) + " 1");
                    j = 1;
                } else {
                    mLabels.add(App.getInstance().getString(R.string.incard));
                }
            } else {
                if (Environment.isExternalStorageRemovable() && !Environment.isExternalStorageEmulated()) {
                    mLabels.add(App.getInstance().getString(R.string.outcard) + " 1");
                    j = 1;
                } else {
                    mLabels.add(App.getInstance().getString(R.string.incard));
                }
            }
        }
        if (mMounts.size() > 1) {
            for (int i = 1; i < mMounts.size(); i++) {
                mLabels.add(App.getInstance().getString(R.string.outcard) + " " + (i + j));
            }
        }
        labels = new String[mLabels.size()];
        mLabels.toArray(labels);
        paths = new String[mMounts.size()];
        mMounts.toArray(paths);
        // Both arrays have the same length because one label is added per mount, so count is the
        // number of storages.
        count = Math.min(labels.length, paths.length);
        // Cleared so the next call does not accumulate the mounts from this one.
        mMounts.clear();
    }
}
