/*
 * One day's diary, passed in as JSON in the "giornata" extra, is drawn as a chart with its date
 * and time range. The user can place a photo behind it from the camera or the gallery, and on
 * confirmation the whole share layout is rendered to a JPEG and sent with ACTION_SEND. The camera
 * path in imageFileUri has to survive the round trip through startActivityForResult and any
 * recreation of the activity, so it is kept in the saved state. myCache maps the Uris of bitmaps
 * this class saved itself to their file paths, and getPath reads it. Cache file names come from
 * getFileName and nameToMD5.
 */
package com.selmetec.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetec.android.services.Dates;
import com.selmetec.android.views.LineChartView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareDiarioActivity extends SelmetecBaseActivity {
	/**
	 * The request codes tell camera results from gallery results in onActivityResult.
	 */
	private static final int CAMERA_REQUEST = 400;
    private static final int GALLERY_REQUEST = 500;

	private LineChartView lineChart;
	/**
	 * Parsed in startMyActivity; if the JSON is invalid it stays null, and disegnaDiario's outer
	 * catch then swallows the failure.
	 */
	JSONObject diarioGiorno;
	/**
	 * The file the camera was told to write to, read back in onActivityResult.
	 */
	String imageFileUri;
	/**
	 * Filled by getPicResized(Bitmap, String); getPath checks it before querying MediaStore.
	 */
	HashMap<Uri, String> myCache = new HashMap<>();


	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean ret;
		switch (menuItem.getItemId()) {
			// The home/up button simply closes the screen.
			case android.R.id.home:
				finish();
				ret = true;
				break;
            default:
                ret = super.onOptionsItemSelected(menuItem);
		}
		return ret;
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_share_diario;
	}

	@Override
	protected void startMyActivity() {
		String giornata = getIntent().getExtras().getString("giornata");
		try {
			diarioGiorno = new JSONObject(giornata);
		} catch (JSONException e) {
		}

		disegnaDiario();

		// The user's profile photo becomes the initial background, but only if the service returns
		// a non-null, non-empty value.
		if (selmetecService.getFotoUtente() != null && !selmetecService.getFotoUtente().isEmpty()) {

			ImageView profilePic = (ImageView) findViewById(R.id.layout_share_img);
			Picasso.with(this)
					.load(selmetecService.getFotoUtente())
					.into(profilePic);
		}

		findViewById(R.id.btn_scatta_foto).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				caricaFile();
			}
		});

		findViewById(R.id.btn_action).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder alertShareDialogBuilder = new AlertDialog.Builder(
						ShareDiarioActivity.this);

				alertShareDialogBuilder.setTitle(R.string.warning);

				alertShareDialogBuilder.setMessage(R.string.confirm_share);

				alertShareDialogBuilder.setPositiveButton(getString(R.string.share),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// A Firebase SHARE event with item id and content type "Diary" is
								// logged before the capture.
								Bundle params = new Bundle();
								params.putString(FirebaseAnalytics.Param.ITEM_ID, "Diary");
								params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Diary");
								mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, params);
								View targetView = findViewById(R.id.share_layout);
								// The photo button is hidden only while the view draws into the
								// bitmap, so it is left out of the image. createBitmap needs the
								// layout already measured, with a non-zero width and height.
								targetView.findViewById(R.id.btn_scatta_foto).setVisibility(View.INVISIBLE);
								Bitmap b = Bitmap.createBitmap(targetView.getWidth(), targetView.getHeight(), Bitmap.Config.ARGB_8888);
								Canvas c = new Canvas(b);
								targetView.draw(c);
								targetView.findViewById(R.id.btn_scatta_foto).setVisibility(View.VISIBLE);

								// The external cache is preferred, with internal cache as the
								// fallback, and it is created if missing; the camera and resize
								// paths repeat the same pattern.
								File cacheDir = getExternalCacheDir();
								if (cacheDir == null) cacheDir = getCacheDir();
								//se la directory non esiste la crea
								if (!cacheDir.exists()) {
									cacheDir.mkdirs();
								}

								// This local shadows the field, so the pending camera path is
								// untouched. Hashing the current milliseconds gives each share a
								// new name.
								String imageFileUri = getFileName(cacheDir, "" + System.currentTimeMillis()).getAbsolutePath();
								try {
									// The file is closed before it is shared.
									FileOutputStream out = new FileOutputStream(new File(imageFileUri));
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
						});

				alertShareDialogBuilder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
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
	 * Shows the picture at the given Uri in the share background ImageView through Picasso.
	 */
	protected void uploadFile(Uri file) {
		ImageView profilePic = (ImageView) findViewById(R.id.layout_share_img);
		Picasso.with(this)
				.load(file)
				.into(profilePic);
	}

	/**
	 * With a camera, a dialog offers camera, gallery or cancel. Without one, the gallery chooser
	 * opens at once, addImage stays null, and so no dialog is shown.
	 */
	protected void caricaFile() {
		AlertDialog.Builder addImage = null;
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			/*****
			 * CAMERA e MEDIA SCELTA
			 *****/
			addImage = new AlertDialog.Builder(
					ShareDiarioActivity.this);

			addImage.setPositiveButton(R.string.camera,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							Intent cameraIntent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							File cacheDir = getExternalCacheDir();
							if (cacheDir == null)
								cacheDir = getCacheDir();
							//se la directory non esiste la crea
							if (!cacheDir.exists()) {
								cacheDir.mkdirs();
							}

							// The path is stored in the field before launching, so
							// onActivityResult, even after a restore, knows where the camera
							// wrote.
							imageFileUri = getFileName(cacheDir, "" + System.currentTimeMillis()).getAbsolutePath();
							cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
									Uri.parse("file://"+imageFileUri));
							startActivityForResult(cameraIntent, CAMERA_REQUEST);
						}
					});

			addImage.setNeutralButton(R.string.gallery,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							Intent galleryIntent = new Intent();
							galleryIntent.setType("image/*");
							galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

							startActivityForResult(
									Intent.createChooser(galleryIntent,
											getString(R.string.gallery)),
									GALLERY_REQUEST);
						}
					});

			addImage.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
		} else {

			/*****
			 * SOLO MEDIA SCELTA
			 *****/

			Intent galleryIntent = new Intent();
			galleryIntent.setType("image/*");
			galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(
					Intent.createChooser(galleryIntent,
							getString(R.string.select_photo)),
					GALLERY_REQUEST);
		}

		if (addImage != null) {
			AlertDialog addImageDialog = addImage.create();
			// show it
			addImageDialog.show();
		}

	}

	/**
	 * Decodes at half width and height (inSampleSize 2, e.g. 4000x3000 becomes 2000x1500) in
	 * RGB_565, then writes a JPEG at quality 80 to the cache under a hashed name. On any exception
	 * it returns the original file instead.
	 */
	public File getPicResized(String file, Context context) {
		File pathOfOutputImage;
		try {
			File cacheDir = context.getExternalCacheDir();
			if (cacheDir == null)
				cacheDir = context.getCacheDir();
			//se la directory non esiste la crea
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
	 * Writes the bitmap as a JPEG at quality 80 under a hashed cache name, records the Uri-to-path
	 * pair in myCache and returns the file Uri, or null on failure. The ".png" name passed by
	 * callers is only hashed, so the file ends in ".jpg".
	 */
	private Uri getPicResized(Bitmap bitmap, String file) {
		Uri result;
		File pathOfOutputImage;
		try {
			File cacheDir = getExternalCacheDir();
			if (cacheDir == null)
				cacheDir = getCacheDir();
			//se la directory non esiste la crea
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
			result = Uri.fromFile(pathOfOutputImage);
			myCache.put(result, pathOfOutputImage.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}

		return result;
	}

	protected String getPath(Uri contentUri) {
		String result;
		//content://com.android.providers.downloads.documents/document/234
		//content://com.android.providers.media.documents/document/image:37559
		if (contentUri.toString().startsWith("content://com.android")) {
			String photo_split[] = contentUri.toString().split("%3A");
			contentUri = Uri.parse("content://media/external/images/media/" + photo_split[1]);

		}
		if (myCache.containsKey(contentUri)) {
			result = myCache.get(contentUri);
		} else if (contentUri.toString().startsWith("file://")) {
			result = contentUri.getPath();
		} else {
			// Any other Uri is resolved through the MediaStore DATA column of the first row of a
			// managed query.
			String[] projection = {MediaStore.Images.Media.DATA};
			Cursor cursor = managedQuery(contentUri, projection, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			result = cursor.getString(column_index);
		}

		return result;
	}

	/**
	 * The same input string, with the same file length at that path, always gives the same file
	 * name.
	 */
	public File getFileName(File cacheDir, String url) {
		String filename = nameToMD5(url) + ".jpg";
		return new File(cacheDir, filename);
	}

	private String nameToMD5(String file) {
		MessageDigest digest;
		try {
			digest = java.security.MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}

		// The file length at the path is added to the hash input, and it is 0 if no such file
		// exists; for example, "12345" hashes "12345:0".
		String message = file + ":" + new File(file).length();
		digest.update(message.getBytes());
		byte[] messageDigest = digest.digest();

		// Create Hex String
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < messageDigest.length; i++)
			hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
		return hexString.toString();
	}

	// The camera's file is kept when the activity is recreated while the camera is in front.
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera's output path is stored here and read back in onRestoreInstanceState.
		outState.putString("imageFileUri", imageFileUri);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		imageFileUri = savedInstanceState.getString("imageFileUri");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case CAMERA_REQUEST:
					String file = imageFileUri;
					// Camera order: first the file at imageFileUri if it exists, then a Uri in the
					// result data, and finally the "data" thumbnail bitmap, saved through
					// getPicResized.
					if (file != null && new File(file).exists()) {
						uploadFile(Uri.parse("file://"+file));
					} else if (data != null) {
						Uri uri = data.getData();
						if (uri == null) {
							Bitmap bitmap = (Bitmap) data.getExtras().get("data");
							file = System.currentTimeMillis() + ".png";
							Uri imgURI = getPicResized(bitmap, file);
							uploadFile(imgURI);
						} else
							uploadFile(uri);
					}
					break;
				case GALLERY_REQUEST:
					// The gallery result follows the same Uri-or-bitmap fallback, without the file
					// check.
					Uri uri = data.getData();
					if (uri == null) {
						Bitmap bitmap = (Bitmap) data.getExtras().get("data");
						file = System.currentTimeMillis() + ".png";
						Uri imgURI = getPicResized(bitmap, file);
						uploadFile(imgURI);
					} else
						uploadFile(uri);
			}

		}
	}

	public void disegnaDiario() {
		try {
			// The heading date is parsed as yyyy-MM-dd. Any failure in this outer try stops the
			// rest, leaving the chart and time range unset.
			String dataDiario = diarioGiorno.getString("date");
			SimpleDateFormat diarioDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			TextView textH1 = (TextView) findViewById(R.id.risultato_data);
			textH1.setText(Dates.dateString(this, diarioDateFormat.parse(dataDiario)));
			JSONArray misurazioni = diarioGiorno.getJSONArray("diaryEntries");
			List<LineChartView.DiaryEntry> entries = new ArrayList<>();

			for (int i = 0; i < misurazioni.length(); i++) {
				JSONObject misurazione = misurazioni.getJSONObject(i);
				final String time = misurazione.getString("creation_date");
				// Each value is converted from BrAC by the service before charting, and
				// creation_date is parsed by Joda DateTime; -1 is passed as each entry's third
				// argument.
				final float bac = (Double.valueOf(selmetecService.convertFromBrAC(misurazione.getDouble("value")))).floatValue();
				DateTime dateTime = new DateTime(time);
				entries.add(new LineChartView.DiaryEntry(dateTime.getMillis(), bac, -1));
			}

			lineChart = (LineChartView) findViewById(R.id.graphView);
			// The chart is drawn white on transparent, without selection, using the unit and
			// threshold limit from the service.
			lineChart.setSelectionEnable(false);
			lineChart.setBacUnit(selmetecService.getBacUnit());
			lineChart.setLimit(selmetecService.getSoglia());
			lineChart.setBackgroundColor(Color.TRANSPARENT);
			lineChart.setChartColor(Color.WHITE);
			lineChart.setTextColor(Color.WHITE);
			lineChart.setList(entries);

			// The start and end come from the first and last entries, each in its own try. With an
			// empty array both lookups fail, and the range is formatted with both times left
			// empty.
			String dal = "";
			String al = "";
			try {
				JSONObject misurazione = misurazioni.getJSONObject(0);
				String time = misurazione.getString("creation_date");
				DateTime dateTime = new DateTime(time);
				dal = Dates.timeString(this, dateTime.toDate());
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				JSONObject misurazione = misurazioni.getJSONObject(misurazioni.length() - 1);
				String time = misurazione.getString("creation_date");
				DateTime dateTime = new DateTime(time);
				al = Dates.timeString(this, dateTime.toDate());
			} catch (Exception e) {
				e.printStackTrace();
			}

			String dataFormattata = getString(R.string.date_from_to, new Object[]{dal, al});
			TextView textH1a = (TextView) findViewById(R.id.risultato_ora);
			textH1a.setText(dataFormattata);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
