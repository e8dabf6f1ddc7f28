/*
 * Base activity that requests a storage or media read permission, chosen by Android version, and
 * reports the outcome to subclasses through onPermissionGranted and onPermissionDenied. A request
 * stores the caller's code in pendingRequestCode and sends the system a separate code mapped from
 * the permission. onRequestPermissionsResult maps that system code back to the permission, and
 * handlePermissionResult passes the stored caller code to the callbacks. On denial it shows a
 * dialog that cannot be cancelled and offers either a retry or the app's system settings page.
 * Only one caller code is kept, so a second request made before the first answer replaces it.
 */
package com.velvitia.face.paste;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import androidx.activity.result.contract.ActivityResultContracts;

import java.util.HashMap;
import java.util.Map;

abstract public class PermissionActivity extends FragmentActivity {

    private static final int REQUEST_CODE_FIRST = 108;
    private static final int REQUEST_CODE_SECOND = 109;
    /**
     * These system request codes each belong to one mapped permission, so a result can be traced
     * back to its permission.
     */
    private static final int REQUEST_CODE_WRITE_STORAGE = 110;
    private static final int REQUEST_CODE_READ_STORAGE = 111;
    private static final int REQUEST_CODE_READ_MEDIA_IMAGES = 112;
    private static final int REQUEST_CODE_READ_MEDIA_AUDIO = 113;

    /**
     * The caller's code for the request in flight; -1 when no request is pending or the permission
     * was already granted.
     */
    private int pendingRequestCode = -1;

    /**
     * Set true in onResume and false in onPause, so subclasses can tell whether the activity is in
     * the foreground.
     */
    protected boolean resumed = false;

    /**
     * Maps each permission to its system request code; the anonymous subclass's initializer fills
     * the map during construction.
     */
    private  Map<String, Integer> permissionCodes = new HashMap<String, Integer>(){{
        put(Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_CODE_READ_STORAGE);
        put(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_CODE_WRITE_STORAGE);
        put(Manifest.permission.READ_MEDIA_IMAGES, REQUEST_CODE_READ_MEDIA_IMAGES);
        put(Manifest.permission.READ_MEDIA_AUDIO, REQUEST_CODE_READ_MEDIA_AUDIO);
    }};

    /**
     * Both callbacks receive the caller's code from the request method, not the system request
     * code.
     */
    abstract void onPermissionGranted(int requestCode);

    abstract void onPermissionDenied(int requestCode);

    /**
     * Registered during field initialization because AndroidX requires registerForActivityResult
     * to be called before the activity is started.
     */
    private ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult() , new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    result.getResultCode();
                }
            }
    );

    @TargetApi(Build.VERSION_CODES.M)
    private boolean requestPermissionIfNeeded(String permission, int requestCode) {
        // If the permission is already granted, the pending code is cleared and true is returned,
        // so the caller can proceed at once.
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {

            // Both branches request the permission with its mapped code and return false; the
            // answer arrives later in onRequestPermissionsResult.
            if (shouldShowRequestPermissionRationale(permission)) {
                int permissionRequestCode = codeForPermission(permission);
                requestPermissions(new String[]{permission}, permissionRequestCode);

                pendingRequestCode = requestCode;
                return false;
            }
            int permissionRequestCode = codeForPermission(permission);
            requestPermissions(new String[]{permission}, permissionRequestCode);

            pendingRequestCode = requestCode;
            return false;

        }
        this.pendingRequestCode = -1;
        return true;
    }

    private int codeForPermission(String permission) {
        // The map value is unboxed, so a permission outside the four mapped ones throws
        // NullPointerException.
        return permissionCodes.get(permission);
    }

    private void handlePermissionResult(int[] grantResults, String permission) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted(pendingRequestCode);
        } else {

            // After a denial, false usually means the user chose not to be asked again, so the
            // dialog offers the settings page; true offers a retry instead.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionRationale(permission, true);
            } else {
                showPermissionRationale(permission, false);
            }
            // The denial callback runs while the dialog is showing, without waiting for the user's
            // choice.
            onPermissionDenied(pendingRequestCode);
        }
    }

    protected boolean requestMediaPermission(int requestCode) {
        // API 33 and up asks for READ_MEDIA_IMAGES, API 29 to 32 for READ_EXTERNAL_STORAGE, and
        // older versions for WRITE_EXTERNAL_STORAGE. Returns true only when the permission is
        // already granted.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return requestPermissionIfNeeded(Manifest.permission.READ_MEDIA_IMAGES, requestCode);
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return requestPermissionIfNeeded(Manifest.permission.READ_EXTERNAL_STORAGE, requestCode);
        } else {
            return requestPermissionIfNeeded(Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode);
        }
    }

    protected boolean requestStoragePermissionTracked(int requestCode) {

        // Set before the version check; on API 33 and up it is cleared again and true is returned
        // without asking for any permission.
        this.pendingRequestCode = requestCode;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.pendingRequestCode = -1;
            return true;
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return requestPermissionIfNeeded(Manifest.permission.READ_EXTERNAL_STORAGE, requestCode);
        } else {
            return requestPermissionIfNeeded(Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode);
        }
    }

    protected void showPermissionDeniedDialog() {
        // Either button finishes this activity; the settings button opens SettingsActivity first.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setMessage(R.string.permission_denied_description);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // User clicked OK button
                finish();
            }
        });
        builder.setNegativeButton(R.string.menu_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(settingsIntent);
                finish();
            }
        });
        builder.show();
    }

    protected void showPermissionRationale(final String permission, boolean withSettings) {

        // The message text differs for API 29 and up compared with older versions.
        int messageRes = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? R.string.permission_required_description_sdk29 : R.string.permission_required_description_sdk23;

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setMessage(messageRes);
        if (withSettings) {
            builder.setPositiveButton(R.string.menu_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // User clicked the settings button
                    try {
                        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                .setData(Uri.parse("package:" + getPackageName()));
                        // Opens this app's details page in system settings, with the result
                        // delivered to settingsLauncher.
                        settingsLauncher.launch(settingsIntent);

                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        // If the details page cannot be opened, falls back to the general list of
                        // installed apps.
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                        settingsLauncher.launch(settingsIntent);
                    }
                }
            });
        } else {
            builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Retries with the same mapped code, so the answer again goes through
                    // onRequestPermissionsResult and handlePermissionResult.
                    int permissionRequestCode = codeForPermission(permission);
                    ActivityCompat.requestPermissions(PermissionActivity.this, new String[] { permission }, permissionRequestCode);
                }
            });
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // A null listener only dismisses the dialog.
            builder.setNegativeButton(R.string.ok, null);
        } else {
            // Below API 29 the dialog offers to exit the app instead
            builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
        // Back presses and taps outside cannot dismiss the dialog, so one of its buttons must be
        // pressed.
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so code that runs during the pause already sees false.
        this.resumed = false;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Maps the system code back to its permission; any other code goes to the default
        // FragmentActivity handling.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_STORAGE: {
                handlePermissionResult(grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            break;
            case REQUEST_CODE_READ_STORAGE: {
                handlePermissionResult(grantResults, Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            break;
            case REQUEST_CODE_READ_MEDIA_IMAGES: {
                handlePermissionResult(grantResults, Manifest.permission.READ_MEDIA_IMAGES);
            }
            break;
            case REQUEST_CODE_READ_MEDIA_AUDIO: {
                handlePermissionResult(grantResults, Manifest.permission.READ_MEDIA_AUDIO);
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onResume() {
        this.resumed = true;
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
