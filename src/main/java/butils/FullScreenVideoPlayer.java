/*
 * Plays a video bundled as a raw resource in a full-screen activity, with optional skip text and
 * timed subtitles taken from the launching intent's extras. onCreate reads the extras, wires the
 * view's listeners and posts a show and a hide task per subtitle; onResume then loads the video
 * through resumeVideo, and onPrepared starts it at the requested volume. onPause saves the
 * position in the static mStopPosition and stops playback, and resumeVideo seeks back there and
 * reposts the remaining subtitles. Completion, error or a tap on the skip text all call finish,
 * which notifies the game through sendCallback.
 */
package butils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.beldelor.butils.R;

import java.util.ArrayList;
import java.util.List;

public class FullScreenVideoPlayer extends Activity implements MediaPlayer.OnCompletionListener, View.OnClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener
{
    /**
     * Clears the subtitle text; one instance per subtitle is kept so each can be removed from the
     * view's queue on resume.
     */
    private class HideSubtitleTask implements Runnable
    {
		@Override
		public void run() 
		{
			HideSubtitle();
		}
    }
    
    /**
     * Shows the subtitle at the index captured at construction.
     */
    private class ShowSubtitleTask implements Runnable
    {
    	private int mSubtitleIndex = 0;
    	
    	public ShowSubtitleTask(int subtitleIndex)
    	{
    		mSubtitleIndex = subtitleIndex;
    	}

		@Override
		public void run() 
		{
			ShowSubtitle(mSubtitleIndex);
		}
    }
    
    private static final String TAG = "FullScreenVideoPlayer";

    /**
     * Static; holds the last launch's extras, which playVideo reads the volume from.
     */
    private static Bundle mExtras;
    private String mFileName = "";
    private ArrayList<VideoSubtitle> mSubtitles = null;
    /**
     * Starts true so the first onResume passes resumeVideo's check and loads the video.
     */
    private boolean mOnPauseCalled = true;
    /**
     * Set once the end callback has fired or been suppressed; from then on pauseVideo neither
     * saves the position nor stops playback.
     */
    private boolean mIsCallbackCalled = false;
    private boolean mVideoIsPlaying;
    private BlamVideoView mVideoView;
    private TextView mSkip;
    private String mSkipText;
    private TextView mSubtitleBox;
    /**
     * Parallel to mSubtitles: entry i of each list belongs to subtitle i; both lists exist only
     * when subtitles were given.
     */
    private List<ShowSubtitleTask> mShowSubtitleTasks;    
    private List<HideSubtitleTask> mHideSubtitleTasks;
    /**
     * Percentage scaled to 0..1 in onPrepared; the default 100 gives full volume.
     */
    private static int mVolume = 100;
    /**
     * Static, so the saved playback position outlives this activity instance; cleared when the
     * video ends, so that it carries over only to the same video.
     */
    private static int mStopPosition;
    
    private boolean isGingerBreadOrLower = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
        
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Without a game context, the activity relaunches the app's launch intent with CLEAR_TOP
        // and closes itself instead of playing.
        if(BUtilsAndroid.getGameContext()==null)
        {
            Log.e(TAG, "Extras is null. Finishing");
            Context context = getBaseContext();
            PackageManager pm = context.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(getBaseContext().getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            
            finish();
            return;
        }
        
        // Stored first so getInstance returns this activity to callers.
        mInstance = this;
        mExtras = getIntent().getExtras();
        
        // All three extras are optional; a missing videoName leaves mFileName null, which leads to
        // finish below.
        if (mExtras != null)
        {
            mFileName = mExtras.getString("videoName");
            mSkipText = mExtras.getString("skipText");
            mSubtitles = mExtras.getParcelableArrayList("subtitles");
        }
        
        if((mFileName != null) && !mFileName.equals(""))
        {
            setContentView(R.layout.full_screen_video_layout);
            
            DisplayMetrics metrics = new DisplayMetrics();
            getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            
            if ((mSkipText != null) && !mSkipText.equals(""))
            {
                mSkip = (TextView)findViewById(R.id.skipText);
                mSkip.setText(mSkipText);
                mSkip.setOnClickListener(this);
                
                // On pre-Honeycomb devices whose display is exactly 600 pixels tall the skip text
                // is set to 28sp.
                if (isGingerBreadOrLower && (metrics.heightPixels  == 600))
                {
                	mSkip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                }
            }
            
            mVideoIsPlaying = true;
            
            mVideoView = (BlamVideoView) findViewById(R.id.videoView);
            mVideoView.setIsFullVideo(true);
            mVideoView.setOnCompletionListener(this);
            mVideoView.setFocusable(true);
            mVideoView.setFocusableInTouchMode(true);
            mVideoView.setOnPreparedListener(this);
            mVideoView.setOnErrorListener(this);
            
            if (mSubtitles != null && !mSubtitles.isEmpty())
            {
            	mShowSubtitleTasks = new ArrayList<ShowSubtitleTask>();
            	mHideSubtitleTasks = new ArrayList<HideSubtitleTask>();
            	
                mSubtitleBox = (TextView)findViewById(R.id.subtitlesText);
                
                if (isGingerBreadOrLower && (metrics.heightPixels  == 600))
                {
                	mSubtitleBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                }
            	
            	// Times are in seconds; a subtitle from 1.5 to 4.0 posts its show task after 1500
            	// ms and its hide task after 4000 ms, both counted from now rather than from the
            	// start of playback.
            	for (int i = 0; i < mSubtitles.size(); ++i)
            	{
            		mShowSubtitleTasks.add(new ShowSubtitleTask(i));
            		mHideSubtitleTasks.add(new HideSubtitleTask());
            		mSubtitleBox.postDelayed(mShowSubtitleTasks.get(i), (int)(mSubtitles.get(i).mStartTime*1000.0f));
            		mSubtitleBox.postDelayed(mHideSubtitleTasks.get(i), (int)(mSubtitles.get(i).mEndTime*1000.0f));
            	}
            }
        }
        else
        {
            // Nothing to play, so the activity closes; finish still sends the end callback.
            finish();
        }
        
    }
    
    @SuppressLint({"ParserError","ParserError"})
    private void playVideo() 
    {
    	try
        {
            // Reduces the name to a bare resource name, e.g. "videos/intro.mp4" becomes "intro",
            // because getIdentifier looks raw resources up by name without path or extension.
            int indexOfLastSlash = mFileName.lastIndexOf("/");
            if (indexOfLastSlash != -1)
            {
                mFileName = mFileName.substring(indexOfLastSlash + 1, mFileName.length());
            }
            
            int indexOfLastDot = mFileName.lastIndexOf(".");
            if (indexOfLastDot != -1)
            {
                mFileName = mFileName.substring(0, indexOfLastDot);
            }
                        
            Log.d(TAG, "Try to play video: " + mFileName);
            if (mFileName.endsWith(".mp4"))
            {
                indexOfLastDot = mFileName.lastIndexOf(".");
                mFileName = mFileName.substring(0, indexOfLastDot);
            }
            int id = getResources().getIdentifier(mFileName, "raw", getPackageName());
            // The URI uses the numeric resource id, not the name.
            String uriPath = "android.resource://" + getPackageName() + "/raw/" + id;
            Uri uri = Uri.parse(uriPath);
            
            Log.e(TAG, "error: " + uriPath);
            
            mVideoView.setVideoURI(uri);
            
            // A position saved by pauseVideo makes the reload continue from that point; zero
            // starts from the beginning.
            if (mStopPosition > 0)
            {
            	mVideoView.seekTo(mStopPosition);
            }
            
        	// Only stored here; it is applied in onPrepared once the player is ready.
        	mVolume = mExtras.getInt("volume", 100);
        }
        catch (Exception e)
        {
            // Any failure stops playback instead of propagating out of the lifecycle callback.
            Log.e(TAG, "error: " + e.getMessage(), e);
            if (mVideoView != null)
            {
                mVideoView.stopPlayback();
            }
        }
    }
    
    private void pauseVideo()
    {
    	// Set before the checks so the next resumeVideo reloads the video even when nothing was
    	// playing.
    	mOnPauseCalled = true;
        if (mVideoView != null && mVideoView.isPlaying())
        {
            // After the callback is sent, finish has already reset mStopPosition to zero, and
            // skipping this keeps that reset from being overwritten.
            if (!mIsCallbackCalled)
            {
            	mStopPosition = mVideoView.getCurrentPosition();
                mVideoView.stopPlayback();
            }
        }
    }
    
    public void resumeVideo()
    {
    	// Runs only after a pause, so calls without an intervening onPause do nothing.
    	if (mVideoView != null && mOnPauseCalled)
    	{
    		mOnPauseCalled = false;
    		playVideo();
    		
    		if (mSubtitles != null && !mSubtitles.isEmpty())
    		{
            	for (int i = 0; i < mSubtitles.size(); ++i)
            	{
            		// Removing every earlier task first keeps subtitles from firing twice or at
            		// their unadjusted times.
            		mSubtitleBox.removeCallbacks(mShowSubtitleTasks.get(i));
            		mSubtitleBox.removeCallbacks(mHideSubtitleTasks.get(i));
            	}
    			
            	for (int i = 0; i < mSubtitles.size(); ++i)
            	{
            		// Start times are converted to milliseconds to compare them with the saved
            		// position. Subtitles that started before that position are not reposted; the
            		// others wait only for the time left from that position.
            		if (mSubtitles.get(i).mStartTime*1000.0f >= mStopPosition)
            		{
	            		// With a stop position of 3000 ms, a subtitle from 5.0 to 7.0 s is shown
	            		// after 2000 ms and hidden after 4000 ms.
	            		mSubtitleBox.postDelayed(mShowSubtitleTasks.get(i), (int)(mSubtitles.get(i).mStartTime*1000.0f) - mStopPosition);
	            		mSubtitleBox.postDelayed(mHideSubtitleTasks.get(i), (int)(mSubtitles.get(i).mEndTime*1000.0f) - mStopPosition);
            		}
            	}
    		}
    	}
    }
    
    @Override
    public void finish()
    {
        super.finish();
        // Passing 0,0 turns off the exit animation.
        overridePendingTransition(0,0);
        sendCallback();
        mVideoIsPlaying = false;
        // Clearing the static position makes the next video start from zero.
        mStopPosition = 0;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        pauseVideo();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        resumeVideo();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (mVideoView != null)
        {
            // Dropping the reference makes pauseVideo and resumeVideo treat the player as absent
            // afterwards.
            mVideoView.stopPlayback();
            mVideoView = null;
        }
    }

    protected void sendCallback()
    {
        Log.e(TAG, "cocos2dx Video: sendCallback");
        // Guarded so the game hears of the video's end at most once, however many of finish's
        // callers fire.
        if (!mIsCallbackCalled)
        {
            mIsCallbackCalled = true;
			BUtilsAndroid.systemVideoEnd();
        }
    }
    
    private static FullScreenVideoPlayer mInstance;
    public static FullScreenVideoPlayer getInstance()
    {
        return mInstance;
    }
    
    /**
     * Marks the callback as already sent, so closing the player does not notify the game; it also
     * stops pauseVideo from saving the position.
     */
    public void dontUseCallBackOnClose()
    {
        mIsCallbackCalled = true;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key is swallowed while the video is shown
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        {
            return true;
        }
        else 
        {
            return super.onKeyDown(keyCode, event);
        }
    }

	@Override
	public void onClick(View v) 
	{
	    finish();
	}

	@Override
	public void onCompletion(MediaPlayer mp) 
	{		
        finish();
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) 
	{
		// A playback error closes the player, which sends the end callback as a normal finish
		// does.
		finish();
	    return false;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) 
	{
        mVideoView.requestFocus();
        // mVolume 100 gives 1.0 on both channels; 50 gives 0.5.
        mediaPlayer.setVolume(mVolume/100.0f, mVolume/100.0f);
        // Playback begins only here, once prepared, after any seek requested in playVideo.
        mVideoView.start();		
	}
	
	public void ShowSubtitle(int subtitleIndex)
	{
		// Ignores calls made before the subtitle view exists or with an index outside the list.
		if (mSubtitleBox != null && mSubtitles != null && mSubtitles.size() > subtitleIndex)
		{
			mSubtitleBox.setText(mSubtitles.get(subtitleIndex).mText);
		}
	}
	
	public void HideSubtitle()
	{
		if (mSubtitleBox != null)
		{
			// Clears the text rather than changing the view's visibility.
			mSubtitleBox.setText("");
		}
	}
}
