/*
 * Shows a test reading taken from the launching intent (tasso, lat, lon) with its address, the
 * current date and time, and a background picture, and lets the user swap that picture and share a
 * JPEG snapshot of the layout. startMyActivity fills the views and wires two buttons. The photo
 * button goes through caricaFile to a camera or gallery request, and onActivityResult passes the
 * result to uploadFile. The action button draws share_layout into a bitmap, writes it to the cache
 * and sends it with ACTION_SEND. Cache file names come from getFileName. The camera's target path
 * is kept in imageFileUri between the request and its result.
 */
package com.selmetec.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.selmetec.android.services.Dates;
import com.selmetec.android.views.SharePictureView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;

public class ShareRisultatoActivity extends SelmetecBaseActivity {

    /**
     * Request codes that onActivityResult uses to tell camera results from gallery results.
     */
    private static final int CAMERA_REQUEST = 400;
    private static final int GALLERY_REQUEST = 500;
    /**
     * Absolute path the camera was told to write to. It is set just before the camera request and
     * stays null until a camera request has been made.
     */
    String imageFileUri;
    /**
     * Maps file URIs written by getPicResized(Bitmap, String) to their absolute paths, so getPath
     * can answer for them without a MediaStore query.
     */
    HashMap<Uri, String> myCache = new HashMap<>();

    /**
     * The home (up) item closes this screen; every other item is left to the base class.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }


    protected int getContentView() {
        return R.layout.activity_share_risultato;
    }

    protected void startMyActivity() {
        // getExtras() must be non-null here. A missing key makes getDouble return 0.0, which is
        // then boxed into the Double.
        final Double tasso = getIntent().getExtras().getDouble("tasso");
        Double lat = getIntent().getExtras().getDouble("lat");
        Double lon = getIntent().getExtras().getDouble("lon");

        TextView textViewIndirizzo = (TextView) findViewById(R.id.risultato_luogo);
        textViewIndirizzo.setText(selmetecService.getIndirizzo(lat, lon));

        // One Date feeds both the date and the time text, so both show the same instant.
        Date data = new Date();
        TextView risultato_data = (TextView) findViewById(R.id.risultato_data);
        risultato_data.setText(Dates.dateString(this, data));
        TextView risultato_ora = (TextView) findViewById(R.id.risultato_ora);
        risultato_ora.setText(Dates.timeString(this, data));

        TextView textView = (TextView) findViewById(R.id.t_tasso);
        textView.setText(selmetecService.stringForBac(tasso));
        TextView textViewTasso = (TextView) findViewById(R.id.tasso_unit);
        textViewTasso.setText(selmetecService.stringForBACUnit());

        // Over the threshold, the button and header switch to the alarm colours. Otherwise they
        // keep the colours set in the layout.
        if (selmetecService.isOverSoglia(tasso)) {
            findViewById(R.id.btn_action).setBackgroundColor(getResources().getColor(R.color.red));
            findViewById(R.id.header).setBackgroundColor(getResources().getColor(R.color.bg_test_ko));
        }

        SharePictureView shareImg = (SharePictureView) findViewById(R.id.layout_share_img);
        // The user's photo is used only when its string is non-null and non-empty; otherwise the
        // bundled drawable is shown.
        if (selmetecService.getFotoUtente() != null && !selmetecService.getFotoUtente().isEmpty()) {
            Picasso.with(this).load(selmetecService.getFotoUtente()).into(shareImg);
        } else {
            Picasso.with(this).load(R.drawable.main_bg_01).into(shareImg);
        }
        findViewById(R.id.btn_scatta_foto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                caricaFile();
            }
        });

        findViewById(R.id.btn_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertShareDialogBuilder = new AlertDialog.Builder(ShareRisultatoActivity.this);

                // set title
                alertShareDialogBuilder.setTitle(R.string.warning);

                // set dialog message
                alertShareDialogBuilder
                        .setMessage(R.string.confirm_share)
                        .setPositiveButton(ShareRisultatoActivity.this.getString(R.string.share), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The share event is logged before the snapshot is built, so it is
                                // recorded even if writing the file then fails.
                                Bundle params = new Bundle();
                                params.putString(FirebaseAnalytics.Param.ITEM_ID, "Result");
                                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Result");
                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, params);

                                View targetView = findViewById(R.id.share_layout);
                                // The photo button is hidden while drawing so it is not in the
                                // snapshot, then shown again. The bitmap takes the view's current
                                // size, so the view must already be laid out, because createBitmap
                                // rejects a width or height of zero.
                                targetView.findViewById(R.id.btn_scatta_foto).setVisibility(View.INVISIBLE);
                                Bitmap b = Bitmap.createBitmap(targetView.getWidth(), targetView.getHeight(), Bitmap.Config.ARGB_8888);
                                Canvas c = new Canvas(b);
                                targetView.draw(c);
                                targetView.findViewById(R.id.btn_scatta_foto).setVisibility(View.VISIBLE);

                                // The external cache is preferred and the internal cache is the
                                // fallback. The directory is created if it is missing, the same
                                // pattern used wherever this class writes a file.
                                File cacheDir = getExternalCacheDir();
                                if (cacheDir == null) {
                                    cacheDir = getCacheDir();
                                }
                                if (!cacheDir.exists()) {
                                    cacheDir.mkdirs();
                                }
                                // This local shadows the field, so the camera path stored in
                                // imageFileUri is left untouched. The name is the hash of the
                                // current time in milliseconds as text.
                                String imageFileUri = getFileName(cacheDir, "" + System.currentTimeMillis()).getAbsolutePath();
                                FileOutputStream out;
                                try {
                                    out = new FileOutputStream(new File(imageFileUri));
                                    b.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                    out.close();
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imageFileUri));
                                    intent.setType("image/*");
                                    startActivity(intent);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertShareDialog = alertShareDialogBuilder.create();
                alertShareDialog.show();
            }
        });
    }

    /**
     * Displays the image at the given URI in the picture view through Picasso.
     */
    protected void uploadFile(Uri file) {
        SharePictureView view = (SharePictureView) findViewById(R.id.layout_share_img);
        Picasso.with(this).load(file).into(view);
    }

    /**
     * A device with a camera gets a three-button dialog (camera, gallery, cancel). Without a
     * camera, the gallery chooser opens directly and addImage stays null, so no dialog is shown.
     */
    protected void caricaFile() {
        AlertDialog.Builder addImage = null;

        // verifico che la strumentazione abbia la camera altrimenti passo direttamente alla galleria
        if (getPackageManager().hasSystemFeature("android.hardware.camera")) {
            addImage = new AlertDialog.Builder(ShareRisultatoActivity.this);
            addImage.setPositiveButton(R.string.camera,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            File cacheDir = getExternalCacheDir();
                            if (cacheDir == null) {
                                cacheDir = getCacheDir();
                            }
                            if (!cacheDir.exists()) {
                                cacheDir.mkdirs();
                            }
                            // The path is stored in the field before launching, because
                            // onActivityResult looks for the photo there.
                            imageFileUri = getFileName(cacheDir, "" + System.currentTimeMillis()).getAbsolutePath();
                            // EXTRA_OUTPUT asks the camera app to write the full image to this
                            // file instead of returning only a thumbnail.
                            camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file://" + imageFileUri));
                            startActivityForResult(camera, CAMERA_REQUEST);
                        }
                    });

            addImage.setNeutralButton(R.string.gallery,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Content picker for any image type, wrapped in a chooser. Its result
                            // comes back under GALLERY_REQUEST.
                            Intent galleryIntent = new Intent();
                            galleryIntent.setType("image/*");
                            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

                            startActivityForResult(
                                    Intent.createChooser(galleryIntent, getString(R.string.gallery)),
                                    GALLERY_REQUEST);
                        }
                    });

            addImage.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
        } else {
            // Same picker as the gallery button, but the chooser title uses select_photo.
            Intent galleryIntent = new Intent();
            galleryIntent.setType("image/*");
            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

            startActivityForResult(
                    Intent.createChooser(galleryIntent, getString(R.string.select_photo)),
                    GALLERY_REQUEST);
        }

        if (addImage != null) {
            AlertDialog addImageDialog = addImage.create();
            addImageDialog.show();
        }
    }

    /**
     * Decodes the file at half size in each dimension (inSampleSize 2, so 4000x3000 becomes
     * 2000x1500) using RGB_565. It re-encodes it as a JPEG at quality 80 in the cache, under
     * getFileName(cacheDir, file). On any exception it returns a File for the original path
     * instead.
     */
    public File getPicResized(String file, Context context) {
        File pathOfOutputImage;
        try {
            File cacheDir = context.getExternalCacheDir();
            if (cacheDir == null) {
                cacheDir = context.getCacheDir();
            }
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            bmOptions.inJustDecodeBounds = false;
            bmOptions.inSampleSize = 2;
            bmOptions.inPurgeable = true;
            Bitmap bitmap = BitmapFactory.decodeFile(file, bmOptions);
            pathOfOutputImage = getFileName(cacheDir, file);
            FileOutputStream out = new FileOutputStream(pathOfOutputImage);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            pathOfOutputImage = new File(file);
        }
        return pathOfOutputImage;
    }

    /**
     * Writes an in-memory bitmap as a JPEG at quality 80 into the cache and records its URI in
     * myCache. It returns null if anything throws. The ".png" names passed in only feed the hash,
     * so the stored file still ends in ".jpg".
     */
    private Uri getPicResized(Bitmap bitmap, String file) {
        File pathOfOutputImage;
        Uri uri = null;
        try {
            File cacheDir = getExternalCacheDir();
            if (cacheDir == null) {
                cacheDir = getCacheDir();
            }
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            pathOfOutputImage = getFileName(cacheDir, file);
            FileOutputStream out = new FileOutputStream(pathOfOutputImage);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } finally {
                out.close();
            }
            uri = Uri.fromFile(pathOfOutputImage);
            myCache.put(uri, pathOfOutputImage.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uri;
    }

    /**
     * Dato un URI ottiene il path del file
     *
     * @param uri dell'immagine
     * @return path del file tra la stringa
     */
    protected String getPath(Uri uri) {

        // just some safety built in
        if (uri.toString().startsWith("content://com.android")) {

            // The second piece after splitting on the literal "%3A" is used as the id in a
            // media/external/images URI. A URI without that sequence makes photo_split[1] throw
            // ArrayIndexOutOfBoundsException.
            String[] photo_split = uri.toString().split("%3A");

            uri = Uri.parse("content://media/external/images/media/" + photo_split[1]);
        }

        String[] projection = {MediaStore.Images.Media.DATA};

        String result;

        if (myCache.containsKey(uri)) {
            result = myCache.get(uri);
        } else if (uri.toString().startsWith("file://")) {
            result = uri.getPath();
        } else {

            // managedQuery ties the cursor's lifecycle to the activity. The result is read from
            // the first row, so the query must return at least one row.
            Cursor cursor = managedQuery(uri, projection, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            result = cursor.getString(column_index);
        }

        return result;
    }

    /**
     * The same name and the same file length always give the same file name, so a later write with
     * equal input overwrites the earlier file.
     */
    public File getFileName(File cacheDir, String url) {
        String filename = nameToMD5(url) + ".jpg";

        return new File(cacheDir, filename);

    }

    /**
     * Returns an empty string when MD5 is unavailable.
     */
    private String nameToMD5(String file) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
        // The hashed text is the name, a colon and the length File reports for that name as a
        // path, which is 0 when no such file exists.
        String message = file + ":" + new File(file).length();
        // getBytes uses the platform default charset.
        digest.update(message.getBytes());
        byte[] messageDigest = digest.digest();
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < messageDigest.length; i++)
            hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
        return hexString.toString();
    }

    // The camera's file is kept when the activity is recreated while the camera is in front.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imageFileUri", imageFileUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads back the path under the same key used in onSaveInstanceState.
        imageFileUri = savedInstanceState.getString("imageFileUri");
    }

    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {

        // Only RESULT_OK is handled, so a cancelled camera or picker leaves the current picture as
        // it is.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CAMERA_REQUEST:
                    // The file at the stored path is preferred. If it is missing, the returned
                    // intent is used instead: its data URI, or else the bitmap in the "data" extra
                    // saved through getPicResized. If the intent is null, nothing is shown.
                    if (imageFileUri != null && new File(imageFileUri).exists()) {
                        uploadFile(Uri.parse("file://" + imageFileUri));
                    } else {
                        if (data != null) {
                            Uri uri = data.getData();
                            if (uri == null) {
                                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                                String file = System.currentTimeMillis() + ".png";
                                uploadFile(getPicResized(bitmap, file));
                            } else {
                                uploadFile(uri);
                            }
                        }
                    }
                    break;
                case GALLERY_REQUEST:
                    // Unlike the camera branch, this one dereferences data without a null check.
                    // It uses the same fallback from the URI to the "data" bitmap extra.
                    Uri uri = data.getData();
                    if (uri == null) {
                        Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                        String file = System.currentTimeMillis() + ".png";
                        uploadFile(getPicResized(bitmap, file));
                    } else {
                        uploadFile(data.getData());
                    }
                    break;
            }
        }
    }
}
