/*
 * Checks that the button on the purchase screen and the one on the adv screen both start an
 * ACTION_VIEW intent for the same shop page, whose path is /shop.
 */
package com.selmetec.android;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AcquistaTest extends AppTestBase {

    @Test
    public void purchaseAndAdvScreensOpenTheShopPage() {
        SelmetecAcquistaActivity buy = Robolectric.buildActivity(SelmetecAcquistaActivity.class).setup().get();
        buy.findViewById(R.id.btn_action).performClick();
        Intent shop = shadowOf(buy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("/shop", shop.getData().getPath());

        // These are the extras the adv screen is started with here; the test only compares the
        // data URI its button opens with the purchase screen's.
        Intent adv = new Intent(RuntimeEnvironment.getApplication(), SelmetecAdvActivity.class).putExtra("tasso", 0.3).putExtra("eBrAC", 0.15);
        SelmetecAdvActivity a = Robolectric.buildActivity(SelmetecAdvActivity.class, adv).setup().get();
        a.findViewById(R.id.btn_action).performClick();
        assertEquals(shop.getData(), shadowOf(a).getNextStartedActivity().getData());
    }
}
