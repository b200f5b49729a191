/*
 * Tests the two share screens: one for a single result and one for a diary day. Each checks its
 * labels and header, lets the user pick a 100x80 gallery photo as background, and confirms
 * sharing, which must send a JPEG file with ACTION_SEND. Photos are loaded through Picasso with
 * delays, so every poll goes through later, which advances the main looper clock. pickGalleryPhoto
 * takes a supplier of the displayed bitmap, which lets it serve both a SharePictureView and a
 * plain ImageView.
 */
package com.selmetec.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetec.android.services.Dates;
import com.selmetec.android.views.LineChartView;
import com.selmetec.android.views.SharePictureView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.Date;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareTest extends AppTestBase {

    /** Picasso's dispatcher batches on a background looper with a delay: the clock must move on. */
    private boolean later(java.util.function.BooleanSupplier condition) {
        // Each call moves the clock 300 ms and runs the tasks that fall due before the condition
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        return condition.getAsBoolean();
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Picks a 100x80 photo from the gallery and waits until it is the screen's background. */
    private void pickGalleryPhoto(Activity a, Supplier<Bitmap> shown) {
        // The content resolver serves this URI with the bytes of a 100x80 PNG.
        Uri photo = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(a.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        a.findViewById(R.id.btn_scatta_foto).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        // Only the chooser is started; the GET_CONTENT request is wrapped in its EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        // A 100x80 bitmap tells the picked photo apart from the default background.
        waitFor("the photo", () -> later(() -> shown.get() != null && shown.get().getWidth() == 100 && shown.get().getHeight() == 80));
    }

    /** Confirms the share dialog and checks a JPEG goes out. */
    private void share(Activity a) throws Exception {
        while (shadowOf(a).getNextStartedActivity() != null) ;
        // The drain just before this line empties the queue of started activities, such as the
        // chooser, so the next one read must be the send intent.
        a.findViewById(R.id.btn_action).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.confirm_share), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the work queued by the confirm button start the send
        // activity.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Reads the shared file by its path and checks that it begins with the JPEG marker 0xFF
        // 0xD8.
        Uri jpeg = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (FileInputStream in = new FileInputStream(jpeg.getPath())) {
            assertTrue(in.read() == 0xff && in.read() == 0xd8);
        }
    }

    @Test
    public void shareResult() throws Exception {
        signUp("anna@example.com", true);
        // tasso is 0.8 and eBrAC is 0.4; the labels are formatted by the service in its current
        // unit.
        Intent extras = new Intent().putExtra("tasso", 0.8).putExtra("eBrAC", 0.4).putExtra("lat", 45.5).putExtra("lon", 9.2);
        ShareRisultatoActivity a = Robolectric.buildActivity(ShareRisultatoActivity.class,
                extras.setClass(RuntimeEnvironment.getApplication(), ShareRisultatoActivity.class)).setup().get();
        assertEquals(service().stringForBac(0.8), text(a, R.id.t_tasso));
        assertEquals(service().stringForBACUnit(), text(a, R.id.tasso_unit));
        assertEquals(Dates.dateString(a, new Date()), text(a, R.id.risultato_data));
        // For this result the header takes the R.color.bg_test_ko colour.
        assertEquals(a.getResources().getColor(R.color.bg_test_ko),
                ((ColorDrawable) a.findViewById(R.id.header).getBackground()).getColor());

        SharePictureView img = (SharePictureView) a.findViewById(R.id.layout_share_img);
        // The default background has to load before a picked photo replaces it.
        waitFor("the default background", () -> later(() -> img.getBitmap() != null));
        pickGalleryPhoto(a, img::getBitmap);
        share(a);
    }

    @Test
    public void shareDiaryDay() throws Exception {
        signUp("anna@example.com", true);
        // Posts two measurements on the same day, so the first diary event holds both. It is
        // passed to the screen as a JSON string.
        service().sendPostData(serverUrl + "/measurement", "{\"value\":0.1,\"creation_date\":\"2024-05-01T20:00:00\"}");
        service().sendPostData(serverUrl + "/measurement", "{\"value\":0.3,\"creation_date\":\"2024-05-01T22:30:00\"}");
        JSONObject day = service().getDiario().getObjectData().getJSONArray("diaryEvents").getJSONObject(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareDiarioActivity.class)
                .putExtra("giornata", day.toString());
        ShareDiarioActivity a = Robolectric.buildActivity(ShareDiarioActivity.class, intent).setup().get();

        assertEquals(Dates.dateString(a, new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2024-05-01")), text(a, R.id.risultato_data));
        String from = Dates.timeString(a, new org.joda.time.DateTime("2024-05-01T20:00:00").toDate());
        String to = Dates.timeString(a, new org.joda.time.DateTime("2024-05-01T22:30:00").toDate());
        // The time range runs from the first measurement, 20:00, to the last, 22:30.
        assertEquals(a.getString(R.string.date_from_to, from, to), text(a, R.id.risultato_ora));
        LineChartView chart = (LineChartView) a.findViewById(R.id.graphView);
        // Item 1 is the 0.3 measurement, converted into the displayed unit.
        assertEquals(service().convertFromBrAC(0.3), chart.getItem(1).bac, 1e-6);
        // the shared chart takes no selection: a tap on a point leaves it unselected
        chart.draw(new android.graphics.Canvas());
        // Drawing computes the point positions, and the first point's coordinates are then read
        // from the chart's private list.
        Object point = ((java.util.List<?>) ReflectionHelpers.getField(chart, "mPoints")).get(0);
        float x = ReflectionHelpers.getField(point, "x"), y = ReflectionHelpers.getField(point, "y");
        // A tap lifted right on that point must still leave the selection at -1.
        chart.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(-1, chart.getSelectedItem());

        ImageView img = (ImageView) a.findViewById(R.id.layout_share_img);
        // Returns null until the drawable is a BitmapDrawable, so the wait goes on until the photo
        // is set.
        pickGalleryPhoto(a, () -> img.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) img.getDrawable()).getBitmap() : null);
        share(a);
    }
}
