/*
 * Robolectric tests that call BUtilsAndroid's static entry points and check what they leave on
 * Android objects: three music channels, looped and streamed sound effects, the full-screen video
 * player with timed subtitles and skip, folder listings, the clipboard, a mail chooser and an
 * alert dialog. Each test starts the activity through Host, reads private fields by reflection,
 * and steps time by idling the shadow main looper. Calls that come back out are checked as strings
 * in Host.calls.
 */
package butils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;

import com.beldelor.butils.R;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.Host;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ButilsTest
{
    /**
     * Reads a private MediaPlayer field of the BMediaPlayer instance; the checks treat
     * mFirstPlayer as channel 0 and mSecondPlayer as channel 1.
     */
    private static MediaPlayer player(String field) throws Exception
    {
        Field player = BMediaPlayer.class.getDeclaredField(field);
        player.setAccessible(true);
        return (MediaPlayer) player.get(BMediaPlayer.getInstance());
    }

    @Test
    public void musicPlaysOnThreeChannelsFromAssetsOrTheWritableFolder() throws Exception
    {
        AppActivity activity = Host.start().get();
        // Every data source gets a 60000 ms duration and no preparation delay, so the shadow
        // players accept any file without registering each one.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // bonus.wav exists only in the writable folder, copied from the theme asset; channel 1 is
        // expected to open it there by absolute path.
        File downloaded = new File(Cocos2dxHelper.getCocos2dxDirectoryWritablePath() + "music/bonus.wav");
        downloaded.getParentFile().mkdirs();
        try (InputStream theme = activity.getAssets().open("music/theme.wav"))
        {
            Files.copy(theme, downloaded.toPath());
        }

        // Arguments are path, volume in percent, loop flag and channel: 50 on channel 1 reads back
        // as 0.5, and 30 later as 0.3.
        BUtilsAndroid.playBackgroundMusic("res/music/theme.wav", 80, true, 0);
        BUtilsAndroid.playBackgroundMusic("res/music/bonus.wav", 50, false, 1);
        BUtilsAndroid.playBackgroundMusic("game/res/sounds/click.wav", 100, false, 2);
        for (int channel = 0; channel < 3; channel++)
            assertTrue(BUtilsAndroid.isBackgroundMusicPlaying(channel));
        assertTrue(player("mFirstPlayer").isLooping());
        assertEquals(DataSource.toDataSource(downloaded.getAbsolutePath()), shadowOf(player("mSecondPlayer")).getDataSource());
        assertEquals(0.5f, shadowOf(player("mSecondPlayer")).getLeftVolume(), 0.001f);

        BUtilsAndroid.setPausedBackgroundMusic(true, 0);
        assertFalse(BUtilsAndroid.isBackgroundMusicPlaying(0));
        BUtilsAndroid.setPausedBackgroundMusic(false, 0);
        assertTrue(BUtilsAndroid.isBackgroundMusicPlaying(0));
        BUtilsAndroid.setBackgroundMusicVolume(30, 1);
        assertEquals(0.3f, shadowOf(player("mSecondPlayer")).getRightVolume(), 0.001f);
        BUtilsAndroid.stopBackgroundMusic(2);
        assertFalse(BUtilsAndroid.isBackgroundMusicPlaying(2));
        // Channel 3 was never started and must report not playing.
        assertFalse(BUtilsAndroid.isBackgroundMusicPlaying(3));
    }

    @Test
    public void soundEffectsPlayLoopedOrStreamedAndStop() throws Exception
    {
        Host.start();
        // 8000 Hz, two channels, 16 bits, a 3200-byte buffer, looped: 3200 bytes is 800 stereo
        // frames, a tenth of a second.
        BSound looped = BUtilsAndroid.androidCreateSound(8000, 2, 16, 3200, true);
        looped.writeSamples(new byte[3200], 3200);
        looped.play();
        assertTrue(looped.isPlaying());
        // A paused sound resumes.
        Field track = BSound.class.getDeclaredField("mAudioTrack");
        track.setAccessible(true);
        looped.pause();
        looped.play();
        // The private track must itself be playing after pause and play, not only isPlaying.
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, ((AudioTrack) track.get(looped)).getPlayState());
        looped.stop();
        assertFalse(looped.isPlaying());
        // Its track stopped with it, so it plays again.
        looped.play();
        assertTrue(looped.isPlaying());
        looped.release();

        // Mono 16-bit at 8000 Hz: 16000 bytes is 8000 frames, one second of sound, well inside the
        // five-second wait below.
        BSound streamed = BUtilsAndroid.androidCreateSound(8000, 1, 16, 16000, false);
        // Started before any data is written, it must already report playing.
        streamed.play();
        assertTrue(streamed.isPlaying());
        streamed.writeSamples(new byte[16000], 16000);
        long end = System.currentTimeMillis() + 5000;
        while (streamed.isPlaying() && System.currentTimeMillis() < end)
            Thread.sleep(10);
        // Once its data is written, a streamed sound lets its track go.
        assertFalse(streamed.isPlaying());
    }

    /** A track that keeps the loop end it is given. */
    static class LoopTrack extends AudioTrack
    {
        /**
         * The last loop end passed in, for the assertion to read.
         */
        int loopEnd;

        LoopTrack(int channelMask, int bytes)
        {
            super(AudioManager.STREAM_MUSIC, 8000, channelMask, AudioFormat.ENCODING_PCM_16BIT, bytes, AudioTrack.MODE_STATIC);
        }

        @Override
        public int setLoopPoints(int start, int end, int count)
        {
            loopEnd = end;
            return super.setLoopPoints(start, end, count);
        }
    }

    @Test
    public void aLoopedSoundLoopsOverItsWholeBufferInMonoAndStereo() throws Exception
    {
        Host.start();
        Field track = BSound.class.getDeclaredField("mAudioTrack");
        track.setAccessible(true);
        int[] masks = {AudioFormat.CHANNEL_OUT_MONO, AudioFormat.CHANNEL_OUT_STEREO};
        for (int channels = 1; channels <= 2; channels++)
        {
            BSound sound = BUtilsAndroid.androidCreateSound(8000, channels, 16, 4400, true);
            LoopTrack loop = new LoopTrack(masks[channels - 1], 4400);
            // Swaps the sound's own track for the recording one before any samples are written.
            track.set(sound, loop);
            sound.writeSamples(new byte[4400], 4400);
            sound.play();
            // 4400 bytes of 16-bit samples is 2200 samples, so a loop end in frames is 2200 in
            // mono and 1100 in stereo.
            assertEquals(2200 / channels, loop.loopEnd);
            sound.release();
        }
    }

    @Test
    public void theVideoPlaysTheClipShowsItsSubtitleInTimeAndSkipEndsItOnce() throws Exception
    {
        AppActivity activity = Host.start().get();
        // Text, start and length in seconds: it shows at 1.0 s, still at 2.5 s and is gone at 3.0
        // s, that is from 1.0 to 1.0 + 2.0.
        BUtilsAndroid.systemVideoAddSubtitle("Welcome to the show", 1.0f, 2.0f);
        BUtilsAndroid.systemVideoPlay("videos/intro.mp4", "Skip", 0.9f, 0.1f);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        FullScreenVideoPlayer player = Robolectric.buildActivity(FullScreenVideoPlayer.class, intent).setup().get();
        // The clip path resolves to the app's raw resource named intro; the folder and the .mp4
        // type do not appear in the URI.
        assertEquals("android.resource://com.obvovel.fashion/raw/" + com.obvovel.fashion.R.raw.intro,
            shadowOf((BlamVideoView) player.findViewById(R.id.videoView)).getVideoURIString());
        TextView subtitles = player.findViewById(R.id.subtitlesText);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Welcome to the show", subtitles.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("Welcome to the show", subtitles.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("", subtitles.getText().toString());

        TextView skip = player.findViewById(R.id.skipText);
        assertEquals("Skip", skip.getText().toString());
        skip.performClick();
        assertTrue(player.isFinishing());
        // A completion after the skip must not report the end again: systemVideoEnd is counted
        // exactly once.
        player.onCompletion(null);
        assertEquals(1, Host.calls().stream().filter(call -> call.equals("BUtilsAndroid.systemVideoEnd()")).count());
    }

    @Test
    public void aClipOfAnyTypePlaysFromItsOwnStartAndAnErrorEndsIt() throws Exception
    {
        AppActivity activity = Host.start().get();
        // Its start, 2.0 s, lies after the 1.5 s seek below, so it is still to come when the
        // player resumes.
        BUtilsAndroid.systemVideoAddSubtitle("Later", 2.0f, 1.0f);
        BUtilsAndroid.systemVideoPlay("videos/intro.3gp", "Skip", 0.9f, 0.1f);
        ActivityController<FullScreenVideoPlayer> first = Robolectric.buildActivity(FullScreenVideoPlayer.class,
            shadowOf(activity).getNextStartedActivity()).setup();
        BlamVideoView view = first.get().findViewById(R.id.videoView);
        // A .3gp path resolves to the same raw resource as the .mp4 one.
        assertEquals("android.resource://com.obvovel.fashion/raw/" + com.obvovel.fashion.R.raw.intro, shadowOf(view).getVideoURIString());
        // Paused at 1.5 s and resumed there: the subtitle at 2 s shows half a second later. Then skipped.
        view.start();
        view.seekTo(1500);
        // Pausing and resuming the activity must keep the 1.5 s position: 500 ms later the clock
        // reads 2.0 s and Later shows.
        first.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Later", ((TextView) first.get().findViewById(R.id.subtitlesText)).getText().toString());
        first.get().findViewById(R.id.skipText).performClick();

        // The next video starts from its beginning, with its first subtitle.
        BUtilsAndroid.systemVideoAddSubtitle("Hello", 0.5f, 1.0f);
        BUtilsAndroid.systemVideoPlay("intro.mp4", "", 0.9f, 0.1f);
        FullScreenVideoPlayer second = Robolectric.buildActivity(FullScreenVideoPlayer.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // Hello starts at 0.5 s, so it shows after 500 ms only if this clip begins at 0 and not
        // where the last one stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Hello", ((TextView) second.findViewById(R.id.subtitlesText)).getText().toString());
        // It cannot play: the player closes and tells the game.
        shadowOf((BlamVideoView) second.findViewById(R.id.videoView)).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // An error must finish the player and report the end, as a skip does.
        assertTrue(second.isFinishing());
        Host.await("BUtilsAndroid.systemVideoEnd()", 2);
    }

    @Test
    public void deviceFactsAndFolderListings() throws Exception
    {
        AppActivity activity = Host.start().get();
        assertTrue(BUtilsAndroid.getDiagonalInInches() > 0);
        assertTrue(BUtilsAndroid.androidIsPhoneDevice());
        assertTrue(BUtilsAndroid.systemIsEnoughSpace(1000));

        File folder = new File(activity.getFilesDir(), "saves");
        new File(folder, "slot1").mkdirs();
        new File(folder, "profile.json").createNewFile();
        // Each entry ends with a newline; real folders give full paths with a trailing slash on
        // subfolders, while assets/ paths give bare names.
        String listing = BUtilsAndroid.androidEnumFolder(folder.getAbsolutePath() + "/");
        assertTrue(listing.contains(folder.getAbsolutePath() + "/slot1/\n"));
        assertTrue(listing.contains(folder.getAbsolutePath() + "/profile.json\n"));
        assertEquals("theme.wav\n", BUtilsAndroid.androidEnumFolder("assets/music/"));
        assertTrue(BUtilsAndroid.androidEnumFolder("assets/").contains("click.wav\n"));
        // A missing folder and a plain file both list as an empty string.
        assertEquals("", BUtilsAndroid.androidEnumFolder(folder.getAbsolutePath() + "/missing"));
        assertEquals("", BUtilsAndroid.androidEnumFolder(folder.getAbsolutePath() + "/profile.json"));
    }

    @Test
    public void clipboardMailAndAlertWindow()
    {
        AppActivity activity = Host.start().get();
        BUtilsAndroid.copyToClipboard("FASHION-CODE-7");
        assertEquals("FASHION-CODE-7", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

        BUtilsAndroid.systemSendEMail("support@example.com", "Help", "My dress is gone");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent travels inside the chooser as EXTRA_INTENT, its recipients as a String
        // array.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Title, message, three button labels and an id; the neutral button must come back as
        // choice 2 with id 12.
        BUtilsAndroid.showSystemAlertWindow("Quit?", "Leave the show?", "Yes", "No", "Later", 12);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.idle();
        assertTrue(Host.calls().contains("BUtilsAndroid.alertWindowCallback(12, 2)"));
    }
}
