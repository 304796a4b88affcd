/*
 * Checks and requests the read-storage and record-audio permissions for one activity. Checks
 * compare ContextCompat's answer with PERMISSION_GRANTED. Requests go through ActivityCompat with
 * request code 1 or 2, which comes back with the result so the activity can tell the two apart.
 */
package ch.dortero.android;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Checks and asks for the runtime permissions of an activity.
 */
public class MarshMallowPermission {

    public static final int READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 1;
    public static final int RECORD_AUDIO_PERMISSION_REQUEST_CODE = 2;

    /**
     * Only stored by the constructor and used at call time, so the helper may be created before
     * the activity's onCreate, as Record does.
     */
    Activity activity;

    public MarshMallowPermission(Activity activity) {
        this.activity = activity;
    }

    public boolean checkPermissionForReadExternalStorage() {
        return isGranted(android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public void requestPermissionForReadExternalStorage() {
        ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
    }

    public boolean checkPermissionForRecordAudio() {
        return isGranted(android.Manifest.permission.RECORD_AUDIO);
    }

    public void requestPermissionForRecordAudio() {
        ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.RECORD_AUDIO},
                RECORD_AUDIO_PERMISSION_REQUEST_CODE);
    }

    boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
