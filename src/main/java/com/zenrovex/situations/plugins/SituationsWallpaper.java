/*
 * Lets the user pick an image and sets it as the device wallpaper, keeping a PNG backup of the
 * wallpaper it replaces. openView starts WallpaperActivity, which opens the document picker and
 * reports the chosen URI to the native accepted(), or calls rejected() on a cancelled result or a
 * back press. setCurrent applies a content URI or a file path. When no backup file exists, it
 * first writes the current wallpaper to a private temp.png on a background task, and passing that
 * backup path later restores it and deletes the file. Calls made while the backup is being written
 * are deferred, only the latest is kept, and the task replays it when done, under a lock on the
 * class.
 */
package com.zenrovex.situations.plugins;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zenrovex.situations.SituationsCommon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SituationsWallpaper {
    /**
     * Matches the picker's result to this request in onActivityResult.
     */
    private static final int PICK_IMAGE_REQUEST_CODE = 54321;

    // Use AsyncTask to execute storing of temporary wallpaper to prevent UI thread being blocked.
    // Only the latest setCurrent() call made while the task runs is kept as pending.
    private static String mPendingWallpaper = "";
    /**
     * Non-null only while a backup is being written. It is static, so the deferral holds across
     * all instances.
     */
    private static AsyncTask<Bitmap, Void, Boolean> mTempTask;

    private Context mContext = null;

    public static class WallpaperActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Window features and flags are applied before super.onCreate. The activity sets no
            // content view and only hosts the picker.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = this.getWindow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and later, the translucent flags added for KitKat are removed again,
                // and the window draws the bars itself in a transparent colour.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setNavigationBarColor(getResources().getColor(android.R.color.transparent));
                window.setStatusBarColor(getResources().getColor(android.R.color.transparent));
            }
            super.onCreate(savedInstanceState);
            // Lays the decor out behind the status and navigation bars, so the empty activity does
            // not show as a visible frame around the picker.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            // openView always puts imageUri, and the picker uses it as its starting location.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String uriString = extras.getString("imageUri");
                Uri uri = Uri.parse(uriString);
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
            }
            startActivityForResult(intent, PICK_IMAGE_REQUEST_CODE);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // An OK result with no data calls neither accepted nor rejected.
            if (requestCode == PICK_IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Uri uri = data.getData();
                    // Keeps read access to the URI past this activity, so setCurrent can open it
                    // later through the content resolver.
                    getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if (SituationsCommon.context() != null) {
                        SituationsWallpaper.accepted(uri.toString());
                    }
                }
            } else {
                // A cancelled picker or any other request code reports a rejection.
                SituationsWallpaper.rejected();
            }
            finish();
        }

        @Override
        public void onBackPressed() {
            super.onBackPressed();
            if (SituationsCommon.context() != null) {
                SituationsWallpaper.rejected();
            }
        }
    }

    public SituationsWallpaper() {
        mContext = SituationsCommon.context();
    }

    public String current() {
        // getDir creates the private directory if needed, so current() always returns the same
        // path whether or not the backup file exists yet.
        File directory = new ContextWrapper(mContext).getDir("wallpapers", Context.MODE_PRIVATE);
        File file = new File(directory, "temp.png");
        return file.getAbsolutePath();
    }

    public void setCurrent(final String uriString) {
        // Defer call as pending while previous temporary storing task is not ready.
        if (mTempTask == null) {
            try {
                final WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext);
                final String tempPath = this.current();
                final File file = new File(tempPath);
                // An exact match with the backup path means restore: the backup is applied and
                // then deleted, so the next change takes a fresh backup.
                if (uriString.equals(tempPath)) {
                    try (FileInputStream fileInputStream = new FileInputStream(file)) {
                        wallpaperManager.setStream(fileInputStream);
                    }
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                } else {
                    // A backup is taken only when none exists, so it keeps the wallpaper from
                    // before the first change. For example, with A showing, setting B backs up A,
                    // setting C keeps A, and setting the backup path restores A.
                    if (!file.exists()) {
                        BitmapDrawable bitmapDrawable = (BitmapDrawable) wallpaperManager.getDrawable();
                        if (bitmapDrawable != null) {
                            mTempTask = new AsyncTask<Bitmap, Void, Boolean>() {
                                @Override
                                protected Boolean doInBackground(Bitmap... bitmaps) {
                                    try (FileOutputStream fileOutputStream = new FileOutputStream(tempPath)) {
                                        // PNG is lossless, so the quality argument of 100 has no
                                        // effect; a false return is turned into an exception so
                                        // the catch below removes the file.
                                        if (!bitmaps[0].compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)) {
                                            throw new IOException("The backup PNG was not written");
                                        }
                                        fileOutputStream.flush();
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                        // A partial backup is removed rather than restored later.
                                        //noinspection ResultOfMethodCallIgnored
                                        new File(tempPath).delete();
                                    }
                                    // Cleared on the background thread before the pending URI is
                                    // processed, under the lock that setCurrent defers under. A
                                    // written backup file exists, so that call starts no new task.
                                    String pending;
                                    synchronized (SituationsWallpaper.class) {
                                        mTempTask = null;
                                        pending = mPendingWallpaper;
                                        mPendingWallpaper = "";
                                    }
                                    // Process possible pending wallpaper.
                                    if (!pending.isEmpty()) {
                                        // The replayed call, including applying the wallpaper,
                                        // runs on the task's worker thread.
                                        setCurrent(pending);
                                    }
                                    return true;
                                }
                            };
                            //noinspection unchecked
                            mTempTask.execute(bitmapDrawable.getBitmap());
                        }
                    }

                    // A "content" prefix goes through the content resolver; any other string is
                    // opened as a file path.
                    if (uriString.startsWith("content")) {
                        ContentResolver contentResolver = mContext.getContentResolver();
                        try (InputStream inputStream = contentResolver.openInputStream(Uri.parse(uriString))) {
                            wallpaperManager.setStream(inputStream);
                        }
                    } else {
                        File wallpaperFile = new File(uriString);
                        try (FileInputStream fileInputStream = new FileInputStream(wallpaperFile)) {
                            wallpaperManager.setStream(fileInputStream);
                        }
                    }
                }
            }
            catch (Throwable t) {
                // Any failure, including a missing file, is logged, and the call returns without
                // reporting.
                t.printStackTrace();
            }
        } else {
            // The task may have ended since the check above; then this call goes ahead now.
            synchronized (SituationsWallpaper.class) {
                // Uses the same lock as the task's completion, so either the URI is stored before
                // the task reads it, or the task has already finished.
                if (mTempTask != null) {
                    mPendingWallpaper = uriString;
                    return;
                }
            }
            // Runs the check at the top again, now without a running task.
            setCurrent(uriString);
        }
    }

    public void openView(String uriString) {
        Intent intent = new Intent(mContext, WallpaperActivity.class);
        // WallpaperActivity reads this extra as the picker's starting location.
        intent.putExtra("imageUri", uriString);
        // The stored context may be the service, which starts activities only in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Implemented natively; accepted receives the picked URI as a string, and rejected is called
     * when nothing was picked.
     */
    public static native void accepted(String uri);
    public static native void rejected();
}
