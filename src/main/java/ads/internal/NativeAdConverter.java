/*
 * Copies a native ad mapper's content into a new NativeAdData. It sets the image, icon and text
 * fields, the rating, the video marker, extras, media content and AdChoices info, together with
 * the placement the caller passes in.
 */
package ads.internal;

import ads_mobile_sdk.AdType;
import ads_mobile_sdk.NativeAdData;
import ads_mobile_sdk.NativeAdImage;
import ads_mobile_sdk.NativeVideoContent;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.libraries.ads.mobile.sdk.common.c_2;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public abstract class NativeAdConverter {
  public static NativeAdData convert(NativeAdMapper nativeAdMapper, c_2 adChoicePlacement) {
    Drawable drawable;
    NativeAdImage nativeAdImage;
    gb.l_2.e(nativeAdMapper, "nativeAdMapper");
    gb.l_2.e(adChoicePlacement, "adChoicePlacement");
    NativeAdData nativeAdData = new NativeAdData();
    // The ad type and version are fixed for every result; the version is always 6.
    nativeAdData.adType = AdType.NATIVE;
    nativeAdData.version = 6;
    ArrayList images = nativeAdMapper.getImages();
    // The image comes from ta.o_2.G over the image list; a null list leaves the image null.
    NativeImage nativeImage = images != null ? (NativeImage) ta.o_2.G(images) : null;
    NativeAdImage nativeAdImage2 = null;
    if (nativeImage != null) {
      drawable = nativeImage.getDrawable();
      Uri uri = nativeImage.getUri();
      // A missing URI is replaced with Uri.EMPTY, so each NativeAdImage built here gets a non-null
      // URI.
      if (uri == null) {
        uri = Uri.EMPTY;
      }
      gb.l_2.b(uri);
      nativeAdImage = new NativeAdImage(drawable, uri, nativeImage.getScale(), nativeImage.getWidth(), nativeImage.getHeight());
    } else {
      nativeAdImage = null;
    }
    nativeAdData.image = nativeAdImage;
    NativeImage icon = nativeAdMapper.getIcon();
    // With no icon, nativeAdImage2 keeps its initial null and the icon field stays null.
    if (icon != null) {
      drawable = icon.getDrawable();
      Uri uri2 = icon.getUri();
      if (uri2 == null) {
        uri2 = Uri.EMPTY;
      }
      gb.l_2.b(uri2);
      nativeAdImage2 = new NativeAdImage(drawable, uri2, icon.getScale(), icon.getWidth(), icon.getHeight());
    }
    nativeAdData.icon = nativeAdImage2;
    // Six text fields are paired with their keys.
    Map mapOf = ta.f0_2.h(sa.q_2.a("headline", nativeAdMapper.getHeadline()), sa.q_2.a("body", nativeAdMapper.getBody()), sa.q_2.a("advertiser", nativeAdMapper.getAdvertiser()), sa.q_2.a("call_to_action", nativeAdMapper.getCallToAction()), sa.q_2.a("store", nativeAdMapper.getStore()), sa.q_2.a("price", nativeAdMapper.getPrice()));
    for (Map.Entry entry : (Set<Map.Entry>) mapOf.entrySet()) {
      String key = (String) entry.getKey();
      String str = (String) entry.getValue();
      // Only non-null values are stored. For example, headline "Buy" with a null body leaves texts
      // holding just the headline key and no body entry.
      if (str != null) {
        nativeAdData.texts.put(key, str);
      }
    }
    nativeAdData.starRating = nativeAdMapper.getStarRating();
    // Reporting video gives a new default NativeVideoContent; otherwise the field is null.
    nativeAdData.videoContent = nativeAdMapper.getHasVideoContent() ? new NativeVideoContent() : null;
    nativeAdData.extras = nativeAdMapper.getExtras();
    nativeAdData.mediaContent = nativeAdMapper.getMediaContent();
    nativeAdData.adChoices = nativeAdMapper.getAdChoicesInfo();
    // The placement is taken from the caller, not from the mapper.
    nativeAdData.adChoicePlacement = adChoicePlacement;
    return nativeAdData;
  }
}
