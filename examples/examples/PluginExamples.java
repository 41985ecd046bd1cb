package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.adcolony.sdk.AdColonyNativeAdView;
import com.adcolony.sdk.AdColonyZone;
import com.admarvel.android.admarveladcolonyadapter.AdMarvelAdColonyAdapter;
import com.admarvel.android.admarveladcolonyadapter.InternalAdColonyNativeAdListener;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.internal.mediation.AdMarvelAdapterListener;
import com.admarvel.android.ads.nativeads.AdMarvelNativeAd;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;
import com.norrerix.clinicalsense.DashboardActivity;
import com.norrerix.clinicalsense.MainActivity;
import com.norrerix.clinicalsense.R;
import com.norrerix.clinicalsense.SettingsActivity;
import com.norrerix.clinicalsense.helper.Config;
import com.norrerix.clinicalsense.helper.FileHelper;
import com.norrerix.clinicalsense.helper.ui.EHSBanner;
import com.norrerix.clinicalsense.helper.ui.MobileTheoryBanner;

import appserver.AppServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part for the parts that an outside program loads: MoPub loading the two custom
 * events, AdColony calling the AdMarvel adapter's listener, and MainActivity started on the
 * Flutter embedding. Each prints what the project's code handed back.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExamples {

    /** Saves a profile on the settings screen, as a user would: general practitioner, cardiology. */
    private static void saveProfile() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
        FileHelper files = new FileHelper(app);
        pick(settings, R.id.userType, files.readJSONObject(R.raw.professions).getJSONObject("professions").getJSONArray("Physicians").getJSONObject(0));
        pick(settings, R.id.userSpecialty, files.readJSONObject(R.raw.specialties).getJSONObject("subspecialties").getJSONArray("Internal medicine").getJSONObject(0));
        settings.findViewById(R.id.saveButton).performClick();
    }

    private static void pick(SettingsActivity settings, int view, JSONObject entry) throws Exception {
        settings.findViewById(view).performClick();
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("name", entry.getString("text")).putExtra("original_json", entry.toString()));
    }

    private static CustomEventBanner.CustomEventBannerListener mopub(final String name) {
        return new CustomEventBanner.CustomEventBannerListener() {
            public void onBannerLoaded(View bannerView) {
                String size = bannerView instanceof PublisherAdView ? " size " + ((PublisherAdView) bannerView).getAdSize() : "";
                System.out.println(name + ": banner loaded, " + bannerView.getClass().getSimpleName() + size);
            }

            public void onBannerFailed(MoPubErrorCode errorCode) {
                System.out.println(name + ": banner failed " + errorCode);
            }

            public void onBannerClicked() {
                System.out.println(name + ": banner clicked");
            }
        };
    }

    /** MoPub finds loadBanner by reflection, as it loads a custom event by its class name. */
    private static void load(CustomEventBanner banner, Context context, String name, Map<String, String> serverExtras) throws Exception {
        Method loadBanner = banner.getClass().getDeclaredMethod("loadBanner", Context.class,
                CustomEventBanner.CustomEventBannerListener.class, Map.class, Map.class);
        loadBanner.setAccessible(true);
        loadBanner.invoke(banner, context, mopub(name), new HashMap<String, Object>(), serverExtras);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printLog(String tag) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            System.out.println("  " + tag + " log: " + item.msg);
        }
    }

    @Test
    public void customEvents() throws Exception {
        AppServer server = new AppServer(new URL(Config.SERVER).getPort(), new File("stubs/server/data"));
        try {
            loadCustomEvents();
        } finally {
            server.stop();
        }
    }

    /** The banners are shown once the app has started and a profile is saved. */
    private void loadCustomEvents() throws Exception {
        Activity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        saveProfile();
        Map<String, String> extras = new HashMap<String, String>();
        extras.put("site_id", "/6499/example/banner");
        extras.put("partner_id", "example-partner");
        extras.put("banner", "1");
        load(new EHSBanner(), activity, "EHSBanner", extras);
        extras.remove("banner");
        load(new EHSBanner(), activity, "EHSBanner without \"banner\"", extras);
        load(new EHSBanner(), RuntimeEnvironment.getApplication(), "EHSBanner with no Activity", extras);
        printLog("PublisherAdView");
        load(new MobileTheoryBanner(), activity, "MobileTheoryBanner", extras);
        printLog("AdMarvel");
    }

    @Test
    public void adColonyBridge() {
        Context context = RuntimeEnvironment.getApplication();
        AdMarvelAdapterListener admarvel = new AdMarvelAdapterListener() {
            public void onReceiveAd(View adView) {
                System.out.println("AdMarvel got a view with " + ((ViewGroup) adView).getChildCount() + " children");
            }

            public void onReceiveNativeAd(AdMarvelNativeAd ad) {
                System.out.println("AdMarvel got a native ad: " + ad.getDisplayName() + " / " + ad.getShortMessage() + " / "
                        + ad.getMetadatas().get("appPublisherName").getValue() + " / " + ad.getCta().getTitle());
            }

            public void onFailedToReceiveAd(int errorCode, AdMarvelUtils.ErrorReason reason) {
                System.out.println("AdMarvel got no ad: " + errorCode + " " + reason);
            }

            public void onClickAd(String landingUrl) {
            }

            public void onClose() {
            }

            public void onExpand() {
            }

            public void onAudioStart() {
            }

            public void onAudioStop() {
            }

            public void onAdMarvelVideoEvent(AdMarvelUtils.AdMarvelVideoEvents event, Map<String, String> params) {
            }
        };
        AdMarvelAdColonyAdapter adapter = new AdMarvelAdColonyAdapter();
        // The listener holds the ad weakly: AdMarvel keeps it while the request runs.
        AdMarvelNativeAd nativeAd = new AdMarvelNativeAd();
        new InternalAdColonyNativeAdListener(admarvel, adapter, nativeAd, context)
                .onRequestFilled(new AdColonyNativeAdView(context, "Statin trial", "Read the results", "Heart Lab", "Learn more"));
        new InternalAdColonyNativeAdListener(admarvel, adapter, context, new AdMarvelAd())
                .onRequestFilled(new AdColonyNativeAdView(context, "Statin trial", "Read the results", "Heart Lab", "Install"));
        new InternalAdColonyNativeAdListener(admarvel, adapter, new AdMarvelNativeAd(), context)
                .onRequestNotFilled(new AdColonyZone("example-zone"));
    }

    @Test
    public void mainActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity started on " + activity.getClass().getSuperclass().getName()
                + ", finishing: " + activity.isFinishing());
    }
}
