/*
 * Lets the user report a problem for an order. A report holds a required description, an optional
 * license plate, an optional photo from the camera or the gallery, and the device's coordinates.
 * The activity only hosts PlaceIssueFragment and passes it the order id from its ORDER_ID extra.
 * The fragment asks for a location fix when its view is built; each fix stores the coordinates,
 * enables the send button and hides the alert. The chosen image path and the camera's cache folder
 * survive recreation through the saved state. The report goes out as an IssuesSendRequest, and the
 * activity closes when the request succeeds.
 */
package no.prinerix.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.File;

import no.prinerix.R;
import no.prinerix.data.entity.IssuesResponse;
import no.prinerix.data.location.LocationHelper;
import no.prinerix.network.ProgressErrorRequestListener;
import no.prinerix.network.request.IssuesSendRequest;
import no.prinerix.ui.base.BaseAppActivity;
import no.prinerix.ui.base.BaseAppFragment;

import solutions.rii.bootstrap.util.Toaster;

public class PlaceIssueActivity extends BaseAppActivity {

    /**
     * Key of the intent extra; the fragment reuses it as its argument key.
     */
    public static final String ORDER_ID = "ORDER_ID";
    public static int REQUEST_CODE_ISSUE = 114;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_issue);
        // The id is -1 when the extra is missing, and it is passed on unchanged.
        long orderId = getIntent().getLongExtra(ORDER_ID, -1);
        // Only on first creation; after recreation the fragment manager restores the fragment, and
        // the fragment restores its own state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, PlaceIssueFragment.newInstance(orderId))
                    .commit();
        }
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        // Up finishes the activity directly; other items go to the base class.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public static class PlaceIssueFragment extends BaseAppFragment implements
            View.OnClickListener {

        /**
         * This key and PATH_TO_CACHE name the saved-state entries written in onSaveInstanceState
         * and read back in onCreateView.
         */
        public static final String IMAGE_URI = "image_uri";
        public static final String PATH_TO_CACHE = "path_to_cache";
        /**
         * This code and REQUEST_GALLERY tell the two picture sources apart in onActivityResult.
         */
        private static final int REQUEST_CAMERA = 111;
        private static final int REQUEST_GALLERY = 112;
        /**
         * Name of the photo file under pathToCache; every camera capture targets this same file.
         */
        public static final String TEMP_JPG = "/temp.jpg";
        /**
         * Stays 0 when the fragment has no arguments.
         */
        private long orderId;
        private ImageView imageView;
        private Button buttonReport;
        /**
         * Filesystem path of the chosen picture, sent with the report; it is null until a picture
         * is chosen or restored.
         */
        private String imagePath;
        /**
         * Folder of the pending camera file, chosen when the camera is started.
         */
        private String pathToCache;
        private LocationHelper mLocationHelper;
        /**
         * Both coordinates stay -1 until onLocationChanged sets them.
         */
        private double longitude = -1;
        private double latitude = -1;
        private MaterialEditText editTextDescription;
        private MaterialEditText editTextLicensePlate;
        private TextView textViewAlert;
        /**
         * Each fix overwrites both coordinates, so a report carries the latest fix; the status and
         * provider callbacks do nothing.
         */
        private LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                longitude = location.getLongitude();
                latitude = location.getLatitude();
                buttonReport.setEnabled(true);
                textViewAlert.setVisibility(View.GONE);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };

        public PlaceIssueFragment() {
        }

        /**
         * Stores the order id under ORDER_ID, which onCreateView reads back.
         */
        public static PlaceIssueFragment newInstance(long orderId) {
            PlaceIssueFragment fragment = new PlaceIssueFragment();
            Bundle args = new Bundle();
            args.putLong(ORDER_ID, orderId);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_place_issue,
                    container, false);
            if (getArguments() != null) {
                orderId = getArguments().getLong(ORDER_ID);
            }
            // The chosen picture and the pending photo's folder must outlive recreation while the
            // camera app is in front, or onActivityResult would not know where the image was
            // written.
            if (savedInstanceState != null) {
                imagePath = savedInstanceState.getString(IMAGE_URI);
                pathToCache = savedInstanceState.getString(PATH_TO_CACHE);
            }
            imageView = (ImageView) rootView
                    .findViewById(R.id.issue_take_picture);
            buttonReport = (Button) rootView
                    .findViewById(R.id.btn_send_report);
            textViewAlert = (TextView) rootView
                    .findViewById(R.id.textViewAlert);
            imageView.setOnClickListener(this);
            buttonReport.setOnClickListener(this);

            editTextDescription = (MaterialEditText) rootView.findViewById(R.id.edit_text_description);
            editTextLicensePlate = (MaterialEditText) rootView.findViewById(R.id.edit_text_license_plate);
            // Only the description gets a validator, so it must not be empty; the plate has no
            // check.
            editTextDescription.addValidator(new EmptyValidator(getString(R.string.issues_place_description_is_required)));

            // The helper reports fixes to locationListener. It also gets this fragment's
            // onActivityResult calls.
            mLocationHelper = new LocationHelper(locationListener, this);
            mLocationHelper.getCoordinates();

            return rootView;
        }

        @Override
        public void onClick(View v) {
            // The picture view opens the source chooser; the send button validates and submits.
            switch (v.getId()) {
                case R.id.issue_take_picture:
                    selectImage();
                    break;
                case R.id.btn_send_report:
                    // Sent only when the description passes EmptyValidator. The plate may be
                    // empty, and imagePath is null when no picture was chosen.
                    if (editTextDescription.validate()) {
                        IssuesSendRequest issuesSendRequest = new IssuesSendRequest(orderId,
                                longitude, latitude,
                                editTextDescription.getText().toString(),
                                editTextLicensePlate.getText().toString(),
                                imagePath);
                        // On success the sent-report message is shown and the hosting activity
                        // finishes; errors are left to the listener base class.
                        getSpiceManager().execute(issuesSendRequest, new ProgressErrorRequestListener<IssuesResponse>(getActivity()) {
                            @Override
                            public void onRequestSuccess(IssuesResponse issuesResponse) {
                                super.onRequestSuccess(issuesResponse);
                                Toaster.showError(getActivity(), getString(R.string.issues_place_you_report_was_sent));
                                getActivity().finish();
                            }
                        });
                    }
                    break;
            }
        }

        /**
         * Shows two choices whose positions are compared with IssuesPhotoEnum ordinals. The item
         * order must therefore match the enum order: photo at index 0, gallery at index 1.
         */
        private void selectImage() {
            new MaterialDialog.Builder(getActivity())
                    .negativeText(R.string.cancel)
                    .items(new String[]{
                            getString(R.string.issues_place_take_a_picture),
                            getString(R.string.issues_place_image_options_choose_from_gallery)
                    })
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence) {
                            if (which == IssuesPhotoEnum.photo.ordinal()) {
                                String state = Environment.getExternalStorageState();
                                boolean isExternalStorageMounted = state.equals(Environment.MEDIA_MOUNTED);
                                if (isExternalStorageMounted) {
                                    // The external cache is used when external storage is mounted;
                                    // otherwise the internal cache is used.
                                    pathToCache = String.valueOf(getActivity().getExternalCacheDir());
                                } else {
                                    pathToCache = String.valueOf(getActivity().getCacheDir());
                                }
                                // pathToCache is set before the camera starts so the result
                                // handler and onSaveInstanceState see the output path. imagePath
                                // keeps the earlier choice until a photo is taken.
                                File file = new File(pathToCache, TEMP_JPG);
                                Intent cameraIntent = new Intent(
                                        android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                                cameraIntent.putExtra(
                                        android.provider.MediaStore.EXTRA_OUTPUT,
                                        Uri.fromFile(file));
                                startActivityForResult(cameraIntent, REQUEST_CAMERA);
                            } else if (which == IssuesPhotoEnum.gallery.ordinal()) {
                                // Opens a picker over external images; the chosen URI comes back
                                // in the result's data.
                                Intent intent = new Intent(
                                        Intent.ACTION_PICK,
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(intent, REQUEST_GALLERY);
                            }
                        }
                    }).show();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // The GPS settings screen answers without RESULT_OK; the helper asks for a fix again.
            mLocationHelper.onActivityResult(requestCode);
            // Cancelled or failed results leave imagePath as it was.
            if (resultCode == Activity.RESULT_OK) {
                final Activity activity = getActivity();
                Cursor cursor = null;
                try {
                    switch (requestCode) {
                        case REQUEST_CAMERA:
                            // The taken photo's file is copied into MediaStore, and its DATA
                            // column path then replaces imagePath.
                            imagePath = new File(pathToCache, TEMP_JPG).getAbsolutePath();
                            // insertImage copies the file into MediaStore with title "Title" and
                            // no description, and returns the new content URI as a string.
                            String pathForTakenPhoto = MediaStore.Images.Media.insertImage(
                                    activity.getContentResolver(),
                                    imagePath, "Title", null);
                            cursor = activity.getContentResolver().query(
                                    Uri.parse(pathForTakenPhoto), null, null, null, null);
                            if (cursor.moveToFirst()) {
                                imagePath = cursor.getString(cursor
                                        .getColumnIndex(MediaStore.Images.Media.DATA));
                            }
                            break;
                        case REQUEST_GALLERY:
                            // The path is read from the DATA column of the picked URI.
                            Uri selectedImage = data.getData();
                            String[] filePath = {MediaStore.Images.Media.DATA};
                            cursor = activity.getContentResolver().query(
                                    selectedImage, filePath, null, null, null);
                            if (cursor.moveToFirst()) {
                                imagePath = cursor.getString(cursor
                                        .getColumnIndex(filePath[0]));
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // Only a known path gets a preview; the view is made visible and Glide loads the
                // file into it.
                if (imagePath != null) {
                    imageView.setVisibility(View.VISIBLE);
                    Glide.with(this)
                            .load(new File(imagePath))
                            .into(imageView);
                }
            }
        }

        /**
         * Both values are written before super, so a recreation during a camera or gallery request
         * still finds the image and its folder.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            outState.putString(IMAGE_URI, imagePath);
            outState.putString(PATH_TO_CACHE, pathToCache);
            super.onSaveInstanceState(outState);
        }

        /**
         * The ordinals are the indexes of the chooser items in selectImage.
         */
        public enum IssuesPhotoEnum {
            photo,
            gallery
        }
    }
}
