/*
 * Saves a bitmap to the device gallery after the user confirms it in a dialog. The constructor
 * reads the save preferences, builds a timestamped name, and picks a storage path by API level.
 * Below O it creates a file under external storage directly. From O up to Q it first needs
 * WRITE_EXTERNAL_STORAGE, and proceeds once onRequestPermissionsResult gets request code 10. From
 * Q on it inserts a MediaStore entry instead. Below Q the bitmap is written before the dialog
 * shows so its size can be listed; from Q on it is written only on OK, and cancel deletes the file
 * or entry.
 */
package velvitra.com.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import de.greenrobot.event.EventBus;

import com.velvitra.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import velvitra.com.ImageOpenFragment;
import velvitra.com.events.Amount;
import velvitra.com.events.StringPair;

public class ImageSaver implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Set to null after a cancel or after a completed save from the "google" source, so the
     * instance must not be reused after either.
     */
    private Context context;
    /**
     * Only set on Q and later, where it points at the pending MediaStore entry that writeBitmap
     * fills or onCancelClicked deletes.
     */
    private Uri uri;
    private ContentResolver resolver;
    /**
     * Only used below Q; it holds the target file that writeBitmap fills, scanMediaFile broadcasts
     * and onCancelClicked deletes.
     */
    private File file;
    private final String fileName, extension, source;
    private final Bitmap bitmap;
    private String galleryName = null, saveType = null;
    private String filePrefix;
    /**
     * This default is replaced by loadPreferences before any write.
     */
    private int quality = 85;


    /**
     * All work starts here. On O to P the context is cast to Activity for the permission request,
     * and a "google" source later casts it to FragmentActivity.
     */
    public ImageSaver(Context context, Bitmap passedBitmap, String source) {
        this.context = context;

        //get saved save preferences;
        loadPreferences();

        //create filename
        String fileDate = createTimestamp();
        // The prefix and stamp are joined with no separator, so the default prefix "None" gives
        // "None" directly followed by the yyyy-MM-dd-HH-mm-ss stamp.
        fileName = filePrefix + fileDate;

        //set global vars
        bitmap = passedBitmap;
        // The "grid" check below must run after loadPreferences, since it overrides the stored
        // type.
        this.source = source;

        //grid images are always pngs
        if (source.equals("grid")) saveType = "png";

        //set extension for file that will be saved
        if (saveType.equals("png")) extension = ".png";
        else extension = ".jpg";

        //handle files for android API differently, starting with Q we can use mediaStore
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // prepareFile returns null when the folder is missing and cannot be created.
            file = prepareFile(fileName, extension);

            //showConfirmDialog() requires the File object to get its file size
            if (file != null) {
                showConfirmDialog();
            } else {
                Toast.makeText(this.context, this.context.getString(R.string.d_save_image_cannot_save_in_dir) + galleryName, Toast.LENGTH_SHORT).show();
            }
            //file access requires storage permission
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

            //we haven't obtained the Writer permission yet
            if (androidx.core.content.ContextCompat.checkSelfPermission(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Request code 10 must match the check in onRequestPermissionsResult, which
                // resumes the save from there.
                ActivityCompat.requestPermissions((Activity) this.context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
            }

            //we already have the Writer permission, so we can proceed to save the file
            else {
                file = prepareFile(fileName, extension);
                if (file != null) {
                    showConfirmDialog();
                } else {
                    Toast.makeText(this.context, this.context.getString(R.string.d_save_image_cannot_save_in_dir) + galleryName, Toast.LENGTH_SHORT).show();
                }
            }

            //Android 10 and higher have a different approach for saving files
        } else {
            resolver = this.context.getContentResolver();

            /*insert image meta data into the resolver, this will be used in the confirm dialog to display the correct path,
             * if the user cancels the save the inserted entry is deleted*/
            final ContentValues contentValues = new ContentValues();
            // The display name has no extension; the MIME type set next decides the format.
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);

            // Only "jpeg" maps to image/jpeg; any other stored type, including a forced "png",
            // gets image/png.
            if (saveType.equals("jpeg")) contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            else contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            // With the default preferences this gives the relative path Pictures/PaintThis/None.
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + galleryName + File.separator + filePrefix);

            // The entry is created before the user confirms, so a cancel has to delete it again.
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

            if (uri != null) {
                showConfirmDialog();
            } else {
                Toast.makeText(this.context, this.context.getString(R.string.d_save_image_cannot_save_in_dir) + galleryName, Toast.LENGTH_SHORT).show();
            }

        }

        // Posted once per constructor call on every branch, including when the permission request
        // is still pending.
        EventBus.getDefault().post(new Amount(0));
    }

    private void showSavedToast() {
        Toast.makeText(context, "Picture saved", Toast.LENGTH_SHORT).show();
    }

    private void showSaveFailedToast() {
        Toast.makeText(context, "Picture couldn't be saved to gallery", Toast.LENGTH_SHORT).show();
    }

    private String getFileSizeText() {
        float byte_size = 0.0F;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // only files below api Q have access to file size
            byte_size = file.length();
        }
        // Uses decimal megabytes, so 1,230,000 bytes gives 1.23 and formats as "1.2 MB". On Q and
        // later the size stays 0.
        float size = byte_size / (1000.0f * 1000.0f);

        DecimalFormat df = new DecimalFormat("#.#");
        return df.format(size) + " MB";
    }

    private void onSaveComplete() {
        // Only the file path written below Q needs a scan broadcast; on Q and later the image was
        // written through its MediaStore entry.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) scanMediaFile();
        showSavedToast();

        // if Google ImageOpenFragment is opened, reset ui
        if (source.equals("google")) {
            // requireNonNull throws if no fragment is tagged "image", so this branch assumes that
            // fragment is showing.
            ImageOpenFragment imgFrag = (ImageOpenFragment) ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag("image");
            Objects.requireNonNull(imgFrag).retryLayout();
            bitmap.recycle();
            context = null;
        }
    }

    private void scanMediaFile() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    private String createTimestamp() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
        return dateFormat.format(calendar.getTime());
    }

    private String getImagePath(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            final String colomn = MediaStore.Images.Media.DATA;
            String[] projection = {colomn};
            // Reads the DATA column of the new entry to show a file path in the dialog.
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndexOrThrow(colomn);
                // On an empty cursor, getString throws; the catch below turns that into an empty
                // path.
                cursor.moveToFirst();
                return cursor.getString(columnIndex);
            }
            // The finally block closes the cursor on every return path.
            return "";
        } catch (Exception ignore) {

        } finally {
            if (cursor != null) cursor.close();
        }
        return "";
    }

    private void onOkClicked(DialogInterface dialogInterface, int which) {

        //in API >= Q the bitmap is only written once the user confirms; a failed write has shown its toast
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !writeBitmap()) return;

        // Below Q the bitmap was already written in showConfirmDialog, so OK only finishes up.
        onSaveComplete();
    }

    private void onCancelClicked(DialogInterface dialogInterface, int which) {

        //below Q the file was already written when the dialog was shown, so it must be deleted if the user canceled picture saving
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            file.delete();
            //API >= Q uses the media store, the passed in uri is the entry that needs to be deleted
        else resolver.delete(uri, null, null);

        // The bitmap is recycled after the dialog is cancelled, so the preview image no longer
        // uses it.
        dialogInterface.cancel();
        bitmap.recycle();
        context = null;

        // Posted only on cancel; a successful save posts nothing here.
        EventBus.getDefault().post(new StringPair("save_image", "save_canceled"));
    }

    private void loadPreferences() {
        SharedPreferences prefs = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        // These keys are the ones SaveSettingsDialog writes; if the prefix was never stored, it
        // defaults to "None".
        saveType = prefs.getString("p-save_image_type", "jpeg");
        quality = prefs.getInt("p-save_image_quality", 85);
        galleryName = prefs.getString("p-gallery_name", "PaintThis");
        filePrefix = prefs.getString("p-file_prefix", "None");
    }

    private File prepareFile(String fileName, String extension) {
        // The folder is one level below the external storage root, named by the gallery
        // preference.
        File galleryFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + (File.separator + galleryName));
        try {
            if (galleryFolder.exists()) {
                file = new File(galleryFolder, fileName + extension);
            } else {
                // Only one level is created. If mkdir fails, the file field keeps its earlier
                // value, which is null on the first call.
                if (galleryFolder.mkdir()) {
                    Toast.makeText(context, context.getString(R.string.d_save_image_creating_dir) + galleryName, Toast.LENGTH_SHORT).show();
                    file = new File(galleryFolder, fileName + extension);
                } else {
                    Toast.makeText(context, context.getString(R.string.d_save_image_cannot_create_dir) + galleryName, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.d_save_image_cannot_create_dir) + galleryName, Toast.LENGTH_SHORT).show();
        }
        // Also assigns the file field, so callers that store the result set the same value again.
        return file;
    }

    /**
     * PNG output ignores quality. Below Q, any type other than "jpeg" is written as PNG. Returns
     * false when a failure toast was shown.
     */
    private boolean writeBitmap() {
        try {
            // below api Q write directly to the file
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // A FileNotFoundException from opening the stream is caught by the outer handler,
                // which shows the failure toast and returns false.
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                if (saveType.equals("jpeg"))
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream);
                else bitmap.compress(Bitmap.CompressFormat.PNG, quality, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();

                //api Q and higher write through the media store
            } else {
                // Try-with-resources closes the stream before any of the returns below take
                // effect.
                try (OutputStream output = resolver.openOutputStream(uri)) {
                    if (output == null) {
                        showSaveFailedToast();
                        return false;
                    }
                    // compress image into the stream
                    if (saveType.equals("jpeg")) {
                        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)) {
                            showSaveFailedToast();
                            return false;
                        }
                    } else {
                        if (!bitmap.compress(Bitmap.CompressFormat.PNG, quality, output)) {
                            showSaveFailedToast();
                            return false;
                        }
                    }
                    return true;
                } catch (IOException ignored) {
                    // Only this IOException path falls through to delete the empty MediaStore
                    // entry.
                    showSaveFailedToast();
                }
                resolver.delete(uri, null, null);
                return false;
            }
        } catch (IOException ignored) {
            showSaveFailedToast();
            return false;
        }
        return true;
    }

    private void showConfirmDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.create();

        alertDialog.setTitle(R.string.d_save_image_please_confirm);

        LinearLayout linearLayout = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(params);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        ImageView img = new ImageView(context);
        img.setImageBitmap(bitmap);

        // The preview is one fifth of the screen width, with its height scaled by the bitmap's
        // aspect ratio. For example, a 1080 px screen and a 2000x1000 bitmap give 216 by 108.
        float needed_width = ((float) context.getResources().getDisplayMetrics().widthPixels);
        float ratio = ((float) bitmap.getHeight() / (float) bitmap.getWidth());
        float scaled_width = needed_width / 5.0F;
        img.setLayoutParams(new ViewGroup.LayoutParams((int) scaled_width, (int) (scaled_width * ratio)));

        img.setPadding(20, 0, 0, 0);
        img.setAdjustViewBounds(true);
        linearLayout.addView(img);

        //will hold file size text;
        TextView dialogText = new TextView(context);
        dialogText.setLayoutParams(params);
        dialogText.setPadding(20, 5, 0, 5);
        //on android api >= Q the file size is not available
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) linearLayout.addView(dialogText);

        TextView infoText = new TextView(context);
        infoText.setText(context.getString(R.string.d_save_image_image_quality) + quality);
        infoText.setLayoutParams(params);
        infoText.setPadding(20, 5, 0, 5);
        linearLayout.addView(infoText);

        TextView pathText = new TextView(context);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (file != null) pathText.setText(file.toString());
        } else {
            // On Q and later the path comes from the entry's DATA column, or is empty if that
            // query fails.
            pathText.setText(getImagePath(context, uri));
        }
        pathText.setLayoutParams(params);
        pathText.setPadding(20, 5, 0, 10);
        linearLayout.addView(pathText);

        alertDialog.setView(linearLayout);
        alertDialog.setPositiveButton(R.string.d_save_image_ok, (dialog, which) -> onOkClicked(dialog, which));
        alertDialog.setNegativeButton(R.string.d_save_image_cancel, (dialog, which) -> onCancelClicked(dialog, which));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // The write has to happen before the size is read, and before the dialog shows so that
            // cancel can delete the result. Its return value is ignored, so a failed write still
            // opens the dialog.
            writeBitmap();
            dialogText.setText(getFileSizeText());
        }
        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 10) {
            // An empty grantResults array, as for an interrupted request, is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                file = prepareFile(fileName, extension);
                if (file != null) {
                    showConfirmDialog();
                } else {
                    Toast.makeText(this.context, this.context.getString(R.string.d_save_image_cannot_save_in_dir) + galleryName, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, context.getString(R.string.d_save_image_no_permission), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
