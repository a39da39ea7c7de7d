/*
 * Builds native ads from name and value asset pairs and checks which mapper createMapper returns
 * and what it exposes. An appCategory asset gives an app-install mapper, and its absence gives a
 * content mapper. Images come back as URLs when the options ask for them. With null options, local
 * content is decoded into drawables, and an ad whose first image is missing or unreadable is
 * expected to throw.
 */
package com.google.ads.mediation.flurry.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.ads.FlurryAdNative;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.mediation.NativeAdMapper;
import com.google.android.gms.ads.mediation.NativeAppInstallAdMapper;
import com.google.android.gms.ads.mediation.NativeContentAdMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlurryNativeAdMapperFactoryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Asks for image URLs rather than drawables, and the bottom-left AdChoices placement is what
     * the gravity assert after trackView checks.
     */
    private final NativeAdOptions urlOptions = new NativeAdOptions.Builder()
            .setReturnUrlsForImageAssets(true).setAdChoicesPlacement(NativeAdOptions.ADCHOICES_BOTTOM_LEFT).build();

    /**
     * Assets come as name and value pairs, so an odd count would run past the end of the array.
     */
    private FlurryAdNative ad(String... assets) {
        FlurryAdNative ad = new FlurryAdNative(context, "space");
        for (int i = 0; i < assets.length; i += 2) {
            ad.setAsset(assets[i], assets[i + 1]);
        }
        return ad;
    }

    @Test
    public void appCategoryGivesAnAppInstallMapperWithRatingAndAdChoices() {
        FlurryAdNative ad = ad("appCategory", "Games", "headline", "H", "summary", "S", "callToAction", "Get",
                "secImage", "http://a/icon", "secOrigImg", "http://a/orig", "secHqImage", "http://a/hq", "appRating", "3/4");
        NativeAppInstallAdMapper mapper = (NativeAppInstallAdMapper)
                FlurryNativeAdMapperFactory.createMapper(ad, context.getContentResolver(), urlOptions);
        assertEquals("H", mapper.getHeadline());
        assertEquals("S", mapper.getBody());
        assertEquals("Get", mapper.getCallToAction());
        assertEquals("http://a/icon", mapper.getIcon().getUri().toString());
        // secHqImage is expected first and secOrigImg second, while secImage becomes the icon.
        assertEquals("http://a/hq", mapper.getImages().get(0).getUri().toString());
        assertEquals("http://a/orig", mapper.getImages().get(1).getUri().toString());
        // The test expects 3.75 from the rating text 3/4, and null from 4.5/5 further down.
        assertEquals(3.75, mapper.getStarRating(), 1e-6);
        assertEquals("Games", mapper.getExtras().getString("appcategory"));
        assertTrue(mapper.getOverrideClickHandling() && mapper.getOverrideImpressionRecording());

        // The AdChoices view is expected inside the container's last child, so that last child is
        // a FrameLayout placed after a plain TextView.
        LinearLayout container = new LinearLayout(context);
        container.addView(new TextView(context));
        FrameLayout last = new FrameLayout(context);
        container.addView(last);
        mapper.trackView(container);
        assertSame(container, ad.getTrackingView());
        ImageView adChoices = (ImageView) last.getChildAt(0);
        assertEquals(Gravity.LEFT | Gravity.BOTTOM, ((FrameLayout.LayoutParams) adChoices.getLayoutParams()).gravity);
        // Untracking is expected to remove the AdChoices view and clear the ad's tracking view.
        mapper.untrackView(container);
        assertEquals(0, last.getChildCount());
        assertNull(ad.getTrackingView());

        ad.setAsset("appRating", "4.5/5");
        assertNull(((NativeAppInstallAdMapper) FlurryNativeAdMapperFactory.createMapper(ad, null, urlOptions)).getStarRating());
    }

    @Test
    public void withoutAppCategoryAContentMapper() {
        // Without appCategory, source is read as the advertiser and secImage as the logo, and only
        // secOrigImg is expected as an image.
        NativeAdMapper mapper = FlurryNativeAdMapperFactory.createMapper(ad("headline", "H", "summary", "S",
                "source", "Src", "callToAction", "Go", "secImage", "http://a/logo", "secOrigImg", "http://a/orig"), null, urlOptions);
        NativeContentAdMapper content = (NativeContentAdMapper) mapper;
        assertEquals("H", content.getHeadline());
        assertEquals("S", content.getBody());
        assertEquals("Src", content.getAdvertiser());
        assertEquals("Go", content.getCallToAction());
        assertEquals("http://a/logo", content.getLogo().getUri().toString());
        assertEquals(1, content.getImages().size());
        assertFalse(content.getExtras().containsKey("appcategory"));
    }

    @Test
    public void localImagesAreDecodedFromStreamsThatAreClosed() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The counters live in an array because the supplier lambda can only capture effectively
        // final locals; index 0 counts opens and index 1 counts closes.
        int[] openAndClosed = new int[2];
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(Uri.parse("content://ad/hq"), () -> {
            openAndClosed[0]++;
            return new ByteArrayInputStream(png.toByteArray()) {
                @Override
                public void close() {
                    openAndClosed[1]++;
                }
            };
        });
        // Null options mean no request for URLs, so the local image is expected to be decoded into
        // a drawable.
        NativeAppInstallAdMapper mapper = (NativeAppInstallAdMapper) FlurryNativeAdMapperFactory.createMapper(
                ad("appCategory", "Games", "secHqImage", "content://ad/hq"), context.getContentResolver(), null);
        assertTrue(mapper.getImages().get(0).getDrawable() != null);
        // Each opening of the stream is expected to be matched by a close.
        assertEquals(2, openAndClosed[0]);
        assertEquals(2, openAndClosed[1]);
    }

    @Test
    public void noUsableFirstImageThrows() {
        // One ad has no image assets at all and the other points at a file that does not exist;
        // both are expected to throw IllegalStateException.
        FlurryAdNative[] ads = {ad("headline", "H"), ad("appCategory", "Games", "secHqImage", "file:///no/such.png")};
        for (FlurryAdNative ad : ads) {
            try {
                FlurryNativeAdMapperFactory.createMapper(ad, context.getContentResolver(), null);
                fail();
            } catch (IllegalStateException expected) {
            }
        }
    }
}
