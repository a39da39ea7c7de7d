/*
 * Turns a Flurry native ad into a Google mediation NativeAdMapper. createMapper picks an
 * app-install mapper when an "appCategory" asset exists and a content mapper otherwise. Each
 * builder copies the text assets and wraps the image assets either as URL-only images or as images
 * whose drawables load through a ContentResolver, depending on NativeAdOptions. A builder throws
 * if the first main image is unusable. While a view is tracked, each mapper adds an AdChoices
 * ImageView to the container's last FrameLayout child, and removes it again on untrack.
 */
package com.google.ads.mediation.flurry.impl;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdNativeAsset;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.mediation.NativeAdMapper;
import com.google.android.gms.ads.mediation.NativeAppInstallAdMapper;
import com.google.android.gms.ads.mediation.NativeContentAdMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Factory used to construct the appropriate {@link NativeAdMapper} and the custom {@link NativeAd.Image} instances that it
 * depends on.
 * <p>
 * Note: a ContentResolver is used in this class for loading Flurry's image assets from within the mapper instances.
 *
 */
public final class FlurryNativeAdMapperFactory {

  /**
   * Every member is static, so callers need no instance.
   */
  FlurryNativeAdMapperFactory() {}

  /**
   * @param nativeAd native ad instance wrapping content return from Flurry
   * @param resolver content resolver for loading local images assets
   * @param options native ad options specified for this ad request
   * @return mapper
   */
  public static NativeAdMapper createMapper(final FlurryAdNative nativeAd, final ContentResolver resolver,
                                            final NativeAdOptions options) {
    final NativeAdMapper mapper;
    // Example: an ad with an "appCategory" asset gets the app-install mapper; an ad without one
    // gets the content mapper.
    if (hasAppCategory(nativeAd)) {
      mapper = createAppInstallMapper(nativeAd, resolver, options);
    } else {
      mapper = createContentMapper(nativeAd, resolver, options);
    }
    // set extras
    final FlurryAdNativeAsset appCategory = nativeAd.getAsset("appCategory");
    // The capacity is only a sizing hint; the bundle gets at most the one "appcategory" entry.
    final Bundle extras = new Bundle(2);
    if (appCategory != null) {
      extras.putString("appcategory", appCategory.getValue());
    }
    // Content ads still receive an extras bundle, but it is empty.
    mapper.setExtras(extras);

    // Override handler for clicks and impressions
    mapper.setOverrideClickHandling(true);
    // Both override flags are set on every mapper, whichever type was built; trackView hands the
    // container to the Flurry ad through setTrackingView.
    mapper.setOverrideImpressionRecording(true);
    return mapper;
  }

  /**
   * @param nativeAd native ad instance wrapping content return from Flurry
   * @return {@code true} is the Flurry ad conatins an app category asset, signaling that the content is for an app
   */
  public static boolean hasAppCategory(final FlurryAdNative nativeAd) {
    return nativeAd.getAsset("appCategory") != null;
  }

  /**
   * Maps "secImage" to the icon and "secHqImage" then "secOrigImg" to the image list. The images
   * are checked before the body and rating are read, so an unusable first image throws before
   * either is set.
   */
  private static NativeAdMapper createAppInstallMapper(final FlurryAdNative nativeAd, final ContentResolver resolver,
                                                       final NativeAdOptions options) {
    final boolean loadImages = shouldLoadImages(options);
    final FlurryAdNativeAsset headline = nativeAd.getAsset("headline");
    final FlurryAdNativeAsset callToAction = nativeAd.getAsset("callToAction");
    final FlurryAdNativeAsset icon = nativeAd.getAsset("secImage");
    final FlurryAdNativeAsset secHqImage = nativeAd.getAsset("secHqImage");
    final FlurryAdNativeAsset secOrigImg = nativeAd.getAsset("secOrigImg");
    final FlurryAdNativeAsset branding = nativeAd.getAsset("secHqBrandingLogo");

    // The anonymous subclass captures nativeAd, branding and options. The imageView field belongs
    // to this mapper and is replaced on each trackView call.
    NativeAppInstallAdMapper mapper = new NativeAppInstallAdMapper() {

      private ImageView imageView;

      @Override
      public void trackView(View containerView) {
        nativeAd.setTrackingView(containerView);
        // A fresh ImageView is made per trackView, so untrackView removes only the view from the
        // most recent call.
        imageView = new ImageView(containerView.getContext());
        addAdChoicesView(containerView, imageView, branding, options);
      }

      @Override
      public void untrackView(View view) {
        nativeAd.removeTrackingView();
        // If untrackView runs before any trackView, imageView is still null and
        // removeAdChoicesView leaves the container alone.
        removeAdChoicesView(view, imageView);
      }
    };
    if (headline != null) {
      mapper.setHeadline(headline.getValue());
    }
    if (callToAction != null) {
      mapper.setCallToAction(callToAction.getValue());
    }
    if (icon != null) {
      // createLocalImage returns null when the asset value or the resolver is null, so the icon
      // can be set to null here.
      if (loadImages) {
        mapper.setIcon(createLocalImage(icon, resolver));
      } else {
        mapper.setIcon(createUrlImage(icon));
      }
    }
    // The order matters because imagesLoaded checks only index 0: "secHqImage" comes first when
    // present, and "secOrigImg" otherwise.
    final List<NativeAd.Image> images = new ArrayList<>(2);
    if (secHqImage != null) {
      if (loadImages) {
        images.add(createLocalImage(secHqImage, resolver));
      } else {
        images.add(createUrlImage(secHqImage));
      }
    }
    if (secOrigImg != null) {
      if (loadImages) {
        images.add(createLocalImage(secOrigImg, resolver));
      } else {
        images.add(createUrlImage(secOrigImg));
      }
    }
    // Example: with only "secOrigImg" present and URLs requested, the list holds one URL image
    // whose URI is non-null, so it passes. With neither image asset present, the list is empty and
    // the mapping fails.
    if (imagesLoaded(images, loadImages)) {
      mapper.setImages(images);
    } else {
      throw new IllegalStateException("Flurry image assets could not be loaded");
    }

    final FlurryAdNativeAsset summary = nativeAd.getAsset("summary");
    final FlurryAdNativeAsset appRating = nativeAd.getAsset("appRating");
    if (summary != null) {
      mapper.setBody(summary.getValue());
    }
    if (appRating != null) {
      // Example: "4/5" gives 4.0 stars; an unparsable value leaves the star rating unset.
      Double starRating = parseRating(appRating.getValue());
      if (starRating != null) {
        mapper.setStarRating(starRating);
      }
    }

    return mapper;
  }

  /**
   * Mirrors the app-install builder, with two differences: "secImage" becomes the logo instead of
   * the icon, and "source" fills the advertiser.
   */
  private static NativeAdMapper createContentMapper(final FlurryAdNative nativeAd, final ContentResolver resolver,
                                                    final NativeAdOptions options) {
    final boolean loadImages = shouldLoadImages(options);
    final FlurryAdNativeAsset headline = nativeAd.getAsset("headline");
    final FlurryAdNativeAsset summary = nativeAd.getAsset("summary");
    final FlurryAdNativeAsset secHqImage = nativeAd.getAsset("secHqImage");
    final FlurryAdNativeAsset secOrigImg = nativeAd.getAsset("secOrigImg");
    final FlurryAdNativeAsset branding = nativeAd.getAsset("secHqBrandingLogo");

    // The tracking behaviour is the same as in the app-install mapper, including the fresh
    // ImageView made per trackView.
    NativeContentAdMapper mapper = new NativeContentAdMapper() {

      private ImageView imageView;

      @Override
      public void trackView(View containerView) {
        nativeAd.setTrackingView(containerView);
        imageView = new ImageView(containerView.getContext());
        addAdChoicesView(containerView, imageView, branding, options);
      }

      @Override
      public void untrackView(View view) {
        nativeAd.removeTrackingView();
        removeAdChoicesView(view, imageView);
      }
    };
    if (headline != null) {
      mapper.setHeadline(headline.getValue());
    }
    if (summary != null) {
      mapper.setBody(summary.getValue());
    }
    final List<NativeAd.Image> images = new ArrayList<>(2);
    if (secHqImage != null) {
      if (loadImages) {
        images.add(createLocalImage(secHqImage, resolver));
      } else {
        images.add(createUrlImage(secHqImage));
      }
    }
    if (secOrigImg != null) {
      if (loadImages) {
        images.add(createLocalImage(secOrigImg, resolver));
      } else {
        images.add(createUrlImage(secOrigImg));
      }
    }
    if (imagesLoaded(images, loadImages)) {
      mapper.setImages(images);
    } else {
      throw new IllegalStateException("Flurry image assets could not be loaded");
    }

    // These assets are read only after the image check, so a failed check skips them.
    final FlurryAdNativeAsset source = nativeAd.getAsset("source");
    final FlurryAdNativeAsset callToAction = nativeAd.getAsset("callToAction");
    final FlurryAdNativeAsset logoImage = nativeAd.getAsset("secImage");
    if (source != null) {
      mapper.setAdvertiser(source.getValue());
    }
    if (callToAction != null) {
      mapper.setCallToAction(callToAction.getValue());
    }
    // As with the icon, the logo may be null when createLocalImage declines the asset.
    if (logoImage != null) {
      if (loadImages) {
        mapper.setLogo(createLocalImage(logoImage, resolver));
      } else {
        mapper.setLogo(createUrlImage(logoImage));
      }
    }
    return mapper;
  }

  /**
   * Gives only a URI, parsed from the asset value on each call. getDrawable is null, which signals
   * that the caller loads the image itself.
   */
  private static NativeAd.Image createUrlImage(final FlurryAdNativeAsset asset) {
    return new NativeAd.Image() {

      @Override
      public final Uri getUri() {
        return Uri.parse(asset.getValue());
      }

      @Override
      public final Drawable getDrawable() {
        return null;
      }

      @Override
      public final double getScale() {
        // always loading full resolution images
        return 1;
      }
    };
  }

  /**
   * Returns null up front when there is nothing to load or no resolver. Otherwise the drawable is
   * loaded lazily on every getDrawable call, with no caching, so each call reopens the resolver
   * stream.
   */
  private static NativeAd.Image createLocalImage(final FlurryAdNativeAsset asset, final ContentResolver resolver) {
    if (asset.getValue() == null || resolver == null) {
      return null;
    }
    return new NativeAd.Image() {

      @Override
      public final Drawable getDrawable() {
        // imagesLoaded calls this once during mapping for the first image, so the mapping pays one
        // full decode up front.
        return loadDrawable(asset.getValue(), resolver);
      }

      @Override
      public final Uri getUri() {
        return Uri.parse(asset.getValue());
      }

      @Override
      public final double getScale() {
        // always loading full resolution images
        return 1;
      }
    };
  }

  /**
   * A missing file, or a stream that fails to close, is mapped to null; other exceptions from the
   * resolver propagate.
   */
  private static Drawable loadDrawable(final String src, final ContentResolver resolver) {
    try (final InputStream is = resolver.openInputStream(Uri.parse(src))) {
      // The stream is closed by try-with-resources even when decoding returns a null drawable.
      return Drawable.createFromStream(is, Uri.parse(src).toString());
    } catch (final IOException e) {
      return null;
    }
  }

  /**
   * Reads an "x/y" fraction and scales it to a five-star range. Anything other than exactly two
   * slash-separated integer parts yields null.
   */
  private static Double parseRating(String starRatingString) {
    if (starRatingString != null) {
      final String[] parts = starRatingString.split("/");
      if (parts.length == 2) {
        try {
          final int x = Integer.valueOf(parts[0]);
          final int y = Integer.valueOf(parts[1]);
          // The float cast keeps the fraction from truncating. Example: "3/4" gives 0.75 × 5 =
          // 3.75, where integer division would give 0.
          return (x / (float) y) * 5d;
        } catch (NumberFormatException e) {
          return null;
        }
      }
    }
    return null;
  }

  @SuppressLint("RtlHardcoded")
  private static void addAdChoicesView(final View containerView, final ImageView imageView,
                                       final FlurryAdNativeAsset adChoicesImage, final NativeAdOptions options) {
    // For a container that is not a ViewGroup, no AdChoices view is attached and the new ImageView
    // stays detached.
    if (!(containerView instanceof ViewGroup)) {
      return;
    }

    // Attach a view with the ad choices icon to the last child of the container, which is expected to be a
    // FrameLayout.
    final ViewGroup sdkContributedContainer = (ViewGroup) containerView;
    // For an empty container, the index is -1, getChildAt returns null, and the instanceof check
    // below returns early.
    final View possiblyLastChild = sdkContributedContainer.getChildAt(sdkContributedContainer.getChildCount() - 1);
    if (!(possiblyLastChild instanceof FrameLayout)) {
      return;
    }

    // Without a branding asset, the ImageView is still added and sized, but it is left empty.
    if (adChoicesImage != null) {
      // loads the ad choices image into the view
      adChoicesImage.loadAssetIntoView(imageView);
    }

    FrameLayout actualLastChild = (FrameLayout) possiblyLastChild;
    actualLastChild.addView(imageView);
    // The cast holds because FrameLayout.addView gives the child default FrameLayout.LayoutParams.
    final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageView.getLayoutParams();
    // imageSize is 20 density-independent pixels converted to pixels. Example: at density 2.0 the
    // icon is 40 × 40 px.
    params.height = params.width = imageSize;
    if (options != null) {
      // Unrecognised placements, and null options in the else branch, both fall back to top right.
      switch (options.getAdChoicesPlacement()) {
        case NativeAdOptions.ADCHOICES_TOP_LEFT:
          params.gravity = Gravity.LEFT | Gravity.TOP;
          break;
        case NativeAdOptions.ADCHOICES_TOP_RIGHT:
          params.gravity = Gravity.RIGHT | Gravity.TOP;
          break;
        case NativeAdOptions.ADCHOICES_BOTTOM_RIGHT:
          params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
          break;
        case NativeAdOptions.ADCHOICES_BOTTOM_LEFT:
          params.gravity = Gravity.LEFT | Gravity.BOTTOM;
          break;
        default:
          params.gravity = Gravity.RIGHT | Gravity.TOP;
          break;
      }
    } else {
      params.gravity = Gravity.RIGHT | Gravity.TOP;
    }
    // Requests a new layout pass so the size and gravity just set are applied.
    sdkContributedContainer.requestLayout();
  }

  /**
   * Looks up the container's last child again instead of remembering it, so it removes from
   * whichever FrameLayout is last at untrack time.
   */
  private static void removeAdChoicesView(final View containerView, final ImageView imageView) {
    if (!(containerView instanceof ViewGroup)) {
      return;
    }
    // See explanation for addAdChoicesView
    final ViewGroup sdkContainer = (ViewGroup) containerView;
    final View possibleContainer = sdkContainer.getChildAt(sdkContainer.getChildCount() - 1);
    // imageView is null when untrackView ran without a prior trackView.
    if (possibleContainer instanceof FrameLayout && imageView != null) {
      ((FrameLayout) possibleContainer).removeView(imageView);
    }
  }

  /*
   * Internal
   **********/

  private static final int imageSize = (int) (20 * Resources.getSystem().getDisplayMetrics().density);

  /**
   * Checks only the first image. It must exist and have a URI, and when local loading is on it
   * must also produce a drawable. Example: [URL image] with loadImages false is true; [] is false.
   */
  private static boolean imagesLoaded(final List<NativeAd.Image> images, final boolean loadImages) {
    return !images.isEmpty() && images.get(0) != null && images.get(0).getUri() != null && (!loadImages || images.get(0).getDrawable() != null);
  }

  /**
   * Images are loaded locally by default; they stay URL-only only when the options ask for URLs.
   */
  private static boolean shouldLoadImages(final NativeAdOptions options) {
    return (options == null || !options.shouldReturnUrlsForImageAssets());
  }

}
