/*
 * Gives the cocos2d-x game a static bridge to Android. Background music calls turn percentage
 * volumes into 0 to 1 gains on BMediaPlayer channels, and sound effects are created as BSound
 * objects. Device, clipboard, email, dialog, folder listing, storage and screen-size helpers cover
 * the rest. Work that touches the UI is posted with runOnUiThread. Subtitles added beforehand are
 * stored in a static list and handed to the next system video, which clears the list. Two native
 * methods carry results back: systemVideoEnd and alertWindowCallback, which dialog buttons call
 * with indexes 0, 1 and 2.
 */
package butils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BUtilsAndroid {
    /**
     * All members apart from the constructor are static, so this instance carries no state of its
     * own.
     */
    private final static BUtilsAndroid instance = new BUtilsAndroid();
    /**
     * Subtitles waiting for the next systemVideoPlay, or null when there are none.
     */
    private static ArrayList<VideoSubtitle> mSystemVideoSubtitles = null;

    public BUtilsAndroid()
    {

    }

    public static BUtilsAndroid getInstance(){
        return instance;
    }

    public static Cocos2dxActivity getGameActivity() {
        return (Cocos2dxActivity) Cocos2dxActivity.getContext();
    }

    public static Context getGameContext() {
        return Cocos2dxActivity.getContext();
    }

    /**
     * Volume is set after play on the same channel. Example: 75 percent gives 0.75 on both sides.
     */
    public static void playBackgroundMusic(String path, int inPercent, boolean loop, int channel) {
        BMediaPlayer.getInstance().play( channel, path, loop );
        BMediaPlayer.getInstance().setVolume( channel, inPercent/100.0f, inPercent/100.0f );
    }

    public static void setPausedBackgroundMusic(boolean inPaused, int channel) {
        if (inPaused) {
            BMediaPlayer.getInstance().pause( channel );
        } else {
            BMediaPlayer.getInstance().resume( channel );
        }
    }

    public static void stopBackgroundMusic(int channel) {
        BMediaPlayer.getInstance().stop( channel );
    }

    /**
     * Same mapping as in playBackgroundMusic: 40 gives 0.4 for left and right.
     */
    public static void setBackgroundMusicVolume(int percentage, int channel) {
        float volume = percentage/100.0f;
        BMediaPlayer.getInstance().setVolume( channel, volume, volume );
    }

    public static void setDelayedBackgroundMusicVolume(int percentage, float duration, int channel) {
    }

    /**
     * Each call builds a separate BSound with its own AudioTrack.
     */
    public static BSound androidCreateSound( int samplerate, int nChannels, int wBitsPerSample, int soundSize, boolean loops ) {
        return new BSound( samplerate, nChannels, wBitsPerSample, soundSize, loops );
    }

    public static boolean isBackgroundMusicPlaying(int channel) {
        return BMediaPlayer.getInstance().isChannelPlaying( channel );
    }

    public static String getDeviceName() {
        return android.os.Build.MODEL;
    }

    /**
     * Uses the MAC address reported for the current Wi-Fi connection as the device ID.
     */
    public static String getDeviceID() {
        WifiManager wim= (WifiManager) Cocos2dxActivity.getContext().getSystemService(Activity.WIFI_SERVICE);

        return wim.getConnectionInfo().getMacAddress();
    }

    public static String getDeviceOSNameVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceOSVersion() {
        // The API level, as a string.
        return Build.VERSION.SDK;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * Runs on the UI thread and uses the older text-only ClipboardManager.
     */
    public static void copyToClipboard(final String msg) {
        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();

        activity.runOnUiThread(new Runnable(){
            public void run(){
                ClipboardManager cbm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                cbm.setText(msg);
            }
        });
    }

    public static void systemVideoPlay(final String videoName, final String skipText, final float skipX, final float skipY) {
        final Cocos2dxActivity activity = getGameActivity();

        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                Log.w("System_Utils", "systemVideoPlay");

                // The player activity receives these keys as extras, with the float skip position
                // widened to double.
                Bundle b = new Bundle();
                b.putString("videoName",videoName);
                b.putString("skipText",skipText);
                b.putDouble("skipX", skipX);
                b.putDouble("skipY", skipY);

                if (mSystemVideoSubtitles != null)
                {
                    b.putParcelableArrayList("subtitles", mSystemVideoSubtitles);
                    // Clearing the field means the next video starts with no subtitles unless new
                    // ones are added.
                    mSystemVideoSubtitles = null;
                }

                Intent fsPlayer = new Intent(activity, FullScreenVideoPlayer.class);
                // With NO_HISTORY the player is not kept on the back stack after the user leaves
                // it.
                fsPlayer.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                fsPlayer.putExtras(b);
                activity.startActivity(fsPlayer);
            }
        });
    }

    public static void systemVideoAddSubtitle(String subtitle, float startTime, float duration) {
        Log.w("System_Utils", "systemVideoAddSubtitle");

        if (mSystemVideoSubtitles == null)
        {
            mSystemVideoSubtitles = new ArrayList<VideoSubtitle>();
        }

        // Stores the end time rather than the duration: a start of 2.0 with a duration of 3.5
        // gives an end of 5.5.
        VideoSubtitle sub = new VideoSubtitle(subtitle, startTime, startTime + duration);
        mSystemVideoSubtitles.add(sub);
    }

    public static native void systemVideoEnd();
    public static native void alertWindowCallback(int tag, int buttonIndex);
    /**
     * The address goes in a one-element array as EXTRA_EMAIL expects, and the user picks the mail
     * app from a chooser with an empty title.
     */
    public static void systemSendEMail(String emailAddress, String subjectText, String bodyText) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddress});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectText);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, bodyText);

        getGameActivity().startActivity(Intent.createChooser(emailIntent, ""));
    }

    /**
     * Returns one entry per line, with a trailing "/" on folders. Asset entries are bare names,
     * while file-system entries are full paths. The result is empty for a missing folder or a
     * failed asset listing.
     */
    public static String androidEnumFolder(String fileName)
    {
        boolean fromAssets = false;
        String prettyFileNameList = "";
        File dir;

        if (fileName.startsWith("assets/")) {
            // The rest of the path is then relative to the asset root, as AssetManager.list
            // expects.
            fileName = fileName.replace("assets/","");
            fromAssets = true;
        }

        // Drops one trailing slash, so "sfx/" becomes "sfx" and the join below adds exactly one
        // separator.
        if (fileName.endsWith("/")) {
            int length = fileName.length();
            fileName = fileName.substring(0, length - 1);
        }

        if (fromAssets) {
            AssetManager assetManager = Cocos2dxActivity.getContext().getAssets();

            try {
                String[] fileList = assetManager.list(fileName);

                prettyFileNameList = "";
                for (String file : fileList) {
                    boolean isDirectory = false;
                    // Asset paths are relative, so "sfx" and file "a.wav" give "sfx/a.wav", and
                    // at the root the name alone.
                    String path = fileName.isEmpty() ? file : fileName + "/" + file;
                    try {
                        // Opening fails for directories
                        assetManager.open(path).close();
                    } catch (IOException e) {
                        isDirectory = true;
                    }

                    // A folder gets a trailing slash, so "music" is listed as "music/".
                    String extension = isDirectory ? "/" : "";
                    prettyFileNameList += file + extension + "\n";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Paths without the "assets/" prefix are read from the file system as given.
            dir = new File(fileName);

            if (dir.exists()) {
                File files[] = dir.listFiles();
                // A plain file or an unreadable folder lists nothing.
                if (files == null) {
                    files = new File[0];
                }

                for (File file : files) {
                    String extension;
                    if (file.isDirectory()) {
                        extension = "/";
                    } else {
                        extension = "";
                    }
                    // A File prints as the path it was built from, so entries keep the folder
                    // prefix, for example "/data/x/a.txt".
                    prettyFileNameList += file + extension + "\n";
                }
            }
        }
        return prettyFileNameList;
    }

    public static boolean androidIsPhoneDevice(){
        DisplayMetrics dm = new DisplayMetrics();
        Activity activity = Cocos2dxActivity.getActivity();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Pixels divided by dots per inch give inches. A 1080 by 1920 screen at 440 dpi measures
        // about 2.45 by 4.36 inches, a diagonal of about 5.0, which counts as a phone.
        float screenWidth  = dm.widthPixels/dm.xdpi;
        float screenHeight =dm.heightPixels/dm.ydpi;
        // Screen diagonal in inches; below 6.5 counts as a phone
        double diagonalInches = Math.sqrt(screenWidth * screenWidth + screenHeight * screenHeight);

        // A diagonal of exactly 6.5 inches does not count as a phone.
        return !(diagonalInches >= 6.5);
    }

    /**
     * The dialog cannot be cancelled, so only a button closes it. With btn2 null it shows two
     * buttons.
     */
    public static void showSystemAlertWindow( final String title, final String message, final String btn0, final String btn1, final String btn2, final int tag ) {

        Cocos2dxActivity.getActivity().runOnUiThread( new Runnable() {
            public void run() {
                Cocos2dxActivity activity = Cocos2dxActivity.getActivity();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setCancelable(false);

                builder.setPositiveButton(btn0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertWindowCallback(tag, 0);
                    }
                });
                builder.setNegativeButton(btn1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertWindowCallback(tag, 1);
                    }
                });

                if (btn2 != null)
                {
                    builder.setNeutralButton(btn2, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertWindowCallback(tag, 2);
                        }
                    });
                }

                builder.show();
            }
        });
    }

    /**
     * nSpace is in bytes, and the result is true only when free space is strictly larger. With
     * nSpace 1000 and exactly 1000 bytes free it returns false.
     */
    public static boolean systemIsEnoughSpace(int nSpace) {
        boolean bRet = true;

        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getAbsolutePath());
        long availBlocks;

        // getAvailableBytes exists from API 18. Older systems multiply block size by free blocks,
        // both held as long.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            availBlocks = stat.getAvailableBytes();
            if (availBlocks <= nSpace) {
                bRet = false;
            }
        } else {
            long blockSize;
            blockSize = stat.getBlockSize();
            availBlocks = stat.getAvailableBlocks();
            if ((blockSize * availBlocks) <= nSpace) {
                bRet = false;
            }
        }

        return bRet;
    }

    /**
     * getRealMetrics includes the system bars, unlike the getMetrics call in androidIsPhoneDevice.
     * Returns -1 if there is no activity, window manager or display.
     */
    public static float getDiagonalInInches() {
        Activity act = Cocos2dxActivity.getActivity();
        if (act != null) {
            DisplayMetrics metricsFS = new DisplayMetrics();
            WindowManager windowManagerFS = act.getWindowManager();

            if (windowManagerFS != null) {
                Display defaultDisplay = windowManagerFS.getDefaultDisplay();
                if (defaultDisplay != null) {
                    defaultDisplay.getRealMetrics(metricsFS);
                    float widthInchesFS = metricsFS.widthPixels / metricsFS.xdpi;
                    float heightInchesFS = metricsFS.heightPixels / metricsFS.ydpi;
                    return (float) Math.sqrt(Math.pow(widthInchesFS, 2) + Math.pow(heightInchesFS, 2));
                }
            }
        }

        return -1.0f;
    }
}
