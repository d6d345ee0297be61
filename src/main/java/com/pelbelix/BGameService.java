/*
 * Static bridge between the Cocos2d-x game and Android. Native code calls these static methods,
 * and most of them forward to one implementation object held by the singleton, while the native
 * callbacks carry results back. The implementation stays null until initGameServiceGooglePlay
 * installs the Google Play one, and until then every forwarding call does nothing. The class also
 * reads device details, the time zone offset and the installed version name, which it sends back
 * together with a version scraped from a store web page.
 */
package com.pelbelix;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.TimeZone;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BGameService {
    static Logger log = Logger.getLogger(BGameService.class.getName());
    /**
     * These are implemented in native code, and the Google Play implementation calls authRespond
     * with the player id once it connects. The native library must be loaded before any of them
     * runs, or the JVM throws UnsatisfiedLinkError.
     */
    public native static void authRespond(boolean success, String playerId, String accessToken, String reason);
    public native static void authRespondWithAccessToken(boolean success, String playerId, String accessToken, String reason);
    /**
     * Receives the scraped store version, which can be null, and the installed version name.
     */
    public native static void checkAppVersionsCallback(String playstore_version, String our_version);

    /**
     * Installs nothing, so forwarding stays disabled after this call.
     */
    public static void initGameServiceAmazon() {
        return;
    }

    /**
     * Every forwarding method calls into this field, so each one checks it for null first.
     */
    BGameServiceImplementation mImplemetation = null;

    /**
     * Returns capture group 1 of the first match of regex in text. It returns null when nothing
     * matches or when the pattern fails to compile, in which case the stack trace is printed. The
     * pattern is compiled again on every call, and it needs at least one group or group(1) throws.
     */
    private String getAppVersion(String regex, String text) {
        Pattern regexPattern = null;
        try {
            regexPattern = Pattern.compile(regex);
            if (regexPattern != null) {
                Matcher regMatcher = regexPattern.matcher(text);
                if (regMatcher != null) {
                    if (regMatcher.find()) {
                        return regMatcher.group(1);
                    }
                }
            }
        }
        catch (PatternSyntaxException ex) {
          ex.printStackTrace();
        }
        return null;
    }

    // Downloads the store page and extracts the "Current Version" value from its HTML
    private String getPlayStoreAppVersion(String storePageUrl) {
        String playStoreVersion = null;

        BufferedReader reader;
        StringBuilder sb = new StringBuilder();

        try {
            URL url = new URL(storePageUrl);
            URLConnection urlConnection = url.openConnection();
            if (urlConnection == null)
                return null;
            urlConnection.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6");

            reader = new BufferedReader(new InputStreamReader(
                    urlConnection.getInputStream()));
            String line = null;
            // Lines are joined with no separator, so the patterns below cannot rely on line
            // breaks.
            while ((line = reader.readLine()) != null)
                sb.append(line);

            // The version is found in two stages. This pattern finds the block after the Current
            // Version label and keeps only its first capture group, and VERSION_TOKEN is then
            // searched inside that capture alone. If either pattern fails to match, the result is
            // null.
            String STARTING_TOKEN = "<div[^>]*?>Current\\sVersion</div><span[^>]*?>(.*?)><div[^>]*?>(.*?)><span[^>]*?>(.*?)</span>";
            String doc = sb.toString();
            String startingToken = getAppVersion(STARTING_TOKEN, doc);
            if (startingToken == null) return null;

            String VERSION_TOKEN = "htlgb\">([^<]*)</s";
            playStoreVersion = getAppVersion(VERSION_TOKEN, startingToken);

        } catch (IOException e) {
            // Network failures are logged and end in a null version rather than an exception.
            log.info("getPlayStoreAppVersion IOException " +e.getMessage() );

            e.printStackTrace();
        }
        return playStoreVersion;
    }


    /**
     * The page is downloaded synchronously, so this blocks the calling thread for the whole
     * request. The callback gets a store version that may be null, and it never fires if the
     * package lookup fails.
     */
    public static void checkAppVersions(String storePageUrl) {
        log.info("public static void checkAppVersions");

        String playStoreVersion = BGameService.getInstance().getPlayStoreAppVersion(storePageUrl);
        try {
            Context context = Cocos2dxActivity.getContext();
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            String version = info.versionName;
            checkAppVersionsCallback(playStoreVersion, version);
        }
        catch(PackageManager.NameNotFoundException ex) {
          return;
        }
        return;
    }


    /**
     * Upper-cases only the first character, so "maker" becomes "Maker". Null or empty input gives
     * "", so getDeviceType never gets null back from here.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Uses the offset at the current instant, so daylight saving is included, and then truncates
     * toward zero to whole hours. For example, +5:30 is 19800000 ms, and dividing by 3600000 gives
     * 5; -3:30 gives -3.
     */
    public static int getLocalTimeZoneOffsetFromGMT() {
        TimeZone timeZone = TimeZone.getDefault();
        int offsetFromUTC = timeZone.getOffset(System.currentTimeMillis()) / (1000 * 60 * 60);
        return offsetFromUTC;
    }

    /**
     * Avoids repeating the maker when the model already starts with it, compared
     * case-insensitively. Manufacturer "maker" with model "maker X1" gives "Maker X1", and with
     * model "X1" it also gives "Maker X1".
     */
    public static String getDeviceType() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Must run after the activity exists, because the constructor builds its client from
     * getGameActivity. Calling it again replaces the previous implementation and its client.
     */
    public static void initGameServiceGooglePlay() {
        mInstance.mImplemetation = new BGameServiceGooglePlay();
    }

    /**
     * Throws ClassCastException if the current context is not a Cocos2dxActivity.
     */
    public Cocos2dxActivity getGameActivity() {
        return (Cocos2dxActivity) (Cocos2dxActivity.getContext());
    }

    /**
     * Created eagerly when the class initializes, so getInstance never returns null.
     */
    private static final BGameService mInstance = new BGameService();

    public static BGameService getInstance() {
        return mInstance;
    }

    public static void callOnStartEvent() {
        BGameService inst = BGameService.getInstance();
        if (inst.mImplemetation != null)
        inst.mImplemetation.callOnStartEvent();
    }

    public static void callOnStopEvent() {
        BGameService inst = BGameService.getInstance();
        if (inst.mImplemetation != null)
            inst.mImplemetation.callOnStopEvent();
    }

    public static void showPlayerLoginView() {
        BGameService inst = BGameService.getInstance();
        if (inst.mImplemetation != null)
            inst.mImplemetation.showPlayerLoginView();
    }

    public static void authentificatePlayer() {

        Log.d("BGameServiceGooglePlay", "BGameService authentificatePlayer 1");
        BGameService inst = BGameService.getInstance();
        if (inst.mImplemetation != null) {
            Log.d("BGameServiceGooglePlay", "BGameService authentificatePlayer 2");
            inst.mImplemetation.playerLogin();
        }
    }

    public static void checkAuthentificatedAccessToken() {
        BGameService inst = BGameService.getInstance();
        if (inst.mImplemetation != null)
            inst.mImplemetation.checkAuthentificatedAccessToken();
    }

    public static void postAchievement(String achievementId, float percentComplete, int incrementSteps) {
        BGameService inst = BGameService.getInstance();
        if (inst.mImplemetation != null)
            inst.mImplemetation.postAchievement(achievementId, percentComplete, incrementSteps);
    }

    public static void showAchievementsView() {
        BGameService inst = BGameService.getInstance();
        if (inst.mImplemetation != null)
            inst.mImplemetation.showAchievementsView();
    }

    /**
     * Goes straight to the activity, so it works even before an implementation is installed.
     */
    public static void sendLocalPush(String pushLocalID, float timeoutMils) {
        Cocos2dxActivity.getActivity().notifySendLocalPush( pushLocalID, timeoutMils );
    }

    public static void cancelAllLocalPushes() {
        Cocos2dxActivity.getActivity().notifyCancelAllLocalPushes();
    }

    /**
     * The activity must forward its results here for sign-in and resolution outcomes to reach the
     * Google Play implementation.
     */
    public static void onActivityResult(int requestCode, int responseCode, Intent intent) {
        Log.w("BGameService", "BGameService onActivityResult");
        BGameService inst = BGameService.getInstance();
        if (inst.mImplemetation != null)
            inst.mImplemetation.onActivityResult(requestCode, responseCode, intent);
    }

    public static void onStart(){
        BGameService inst = BGameService.getInstance();
        if (inst.mImplemetation != null)
            inst.mImplemetation.onStart();
    }

    public static void onResume(){
        BGameService inst = BGameService.getInstance();
        if (inst.mImplemetation != null){
            inst.mImplemetation.onResume();
        }
    }


}
