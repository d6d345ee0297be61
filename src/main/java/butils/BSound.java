/*
 * Plays raw PCM through one AudioTrack in one of two modes. A looped sound gets a static buffer
 * the size of the whole sound; it is written once, and play then loops it over every frame. Any
 * other sound gets a streaming track of the platform's minimum buffer size, which a background
 * thread feeds in chunks and releases once it ends. The caller and that thread share mIsStopped
 * and mIsStartRelease, and every public call checks them. The thread quits at once if mIsStopped
 * is still set, so a streamed sound needs play before its thread reaches that check.
 */
package butils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class BSound {
    /**
     * Null if creation failed or after release, and each method that uses the track checks for
     * null first.
     */
    private AudioTrack mAudioTrack;

    /**
     * Size in bytes: the whole sound when looped, the platform minimum when streamed. The same
     * value is the chunk size for each streamed write.
     */
    private int mMinBufferSize;
    /**
     * End point for setLoopPoints, which counts frames rather than bytes.
     */
    private int mFrameCount;
    private boolean mLoops;

    private Thread mThread;

    /**
     * True from construction until play succeeds, and set again by stop, by errors and by the
     * feeding thread. The thread polls it between chunks to end early.
     */
    private boolean mIsStopped;
    private int mSoundSize;

    /**
     * Once set, play, pause, stop, setVolume and release leave the track alone, so release runs at
     * most once per track.
     */
    private boolean mIsStartRelease = false;

    /**
     * Shared by all instances: each release counts here, and every 17th one asks for a garbage
     * collection.
     */
    private static final int MAX_INSTANCE_COUNT = 15;
    private static int mInstanceCount = 0;

    public BSound (int samplerate, int nChannels, int wBitsPerSample, int soundSize, boolean loops) {
        mLoops = loops;

        mSoundSize = soundSize;
        Log.d("BSound", " create size " + mSoundSize);

        if (loops == true) {
            mMinBufferSize = soundSize;
        } else {
            // Streamed sounds only need a buffer as large as the platform minimum for this rate,
            // channel layout and sample width.
            mMinBufferSize = AudioTrack.getMinBufferSize( samplerate, nChannels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO, wBitsPerSample == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT);
        }

        // Counts frames, not bytes: stereo halves the byte count and 16-bit halves it again, so
        // 4000 bytes of 16-bit mono give 2000 frames and of 16-bit stereo 1000.
        mFrameCount = nChannels == 2 ? mMinBufferSize / 2 : mMinBufferSize;
        if (wBitsPerSample == 16) {
            mFrameCount /= 2;
        }

        // createTrack reads mMinBufferSize and mLoops, so both must be set before this call.
        mAudioTrack = createTrack( samplerate, nChannels, wBitsPerSample );
        mIsStopped = true;

        mThread = null;
    }

    /**
     * Returns null if the AudioTrack constructor throws or leaves the track uninitialized; an
     * uninitialized track is released before being dropped.
     */
    private AudioTrack createTrack( int samplerate, int nChannels, int wBitsPerSample ) {
        AudioTrack audioTrack = null;
        try {
            audioTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    samplerate,
                    nChannels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
                    wBitsPerSample == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT,
                    mMinBufferSize,
                    mLoops ? AudioTrack.MODE_STATIC : AudioTrack.MODE_STREAM );

            if ( audioTrack != null ) {
                if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                    Log.d("BSound", " createTrack error " + mIsStopped);
                    audioTrack.release();
                    audioTrack = null;
                }
            }
            // A new track counts as live, so play, setVolume and release act on it again.
            mIsStartRelease = false;

        } catch(Exception e) {
            Log.d("BSound err", " createTrack mIsStopped " + mIsStopped);
            mIsStopped = true;
        }

        return audioTrack;
    }

    /**
     * For a looped sound, copies exactly mMinBufferSize bytes from the start of the array and
     * ignores nSize, so the array must hold the whole sound. For a streamed sound, each call
     * starts a new feeding thread and replaces mThread.
     */
    public void writeSamples(final byte[] soundBufferData, final int nSize) {

        if (mAudioTrack != null) {

            if (mLoops == true) {
                // A static track gets its whole data in this single write, before play sets loop
                // points over it.
                mAudioTrack.write(soundBufferData, 0, mMinBufferSize);
            } else {
                // Streamed sounds are fed in chunks from a low-priority thread, which releases the track when done
                mThread = new Thread() {
                    @Override
                    public void run() {
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

                        int remaining = nSize;

                        int offset = 0;
                        while (remaining > 0) {

                            // Checked before every chunk, so stop or release from another thread
                            // ends the feeding within one chunk.
                            if (mIsStopped == true || mIsStartRelease == true || mAudioTrack == null || mAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                                mIsStopped = true;
                                break;
                            }

                            // Example: 10000 bytes with a 4096-byte minimum are written as 4096,
                            // 4096 and then 1808.
                            int writeSize = Math.min(mMinBufferSize, remaining);
                            try {
                                int result = mAudioTrack.write(soundBufferData, offset, writeSize);
                                // A result of 0 changes nothing, so the same chunk is tried again.
                                if (result > 0) {
                                    remaining -= result;
                                    offset += result;
                                } else if (result < 0) {
                                    Log.d("BSound", "writeData error code: " + result);
                                    mIsStopped = true;
                                    break;
                                }
                            } catch (Exception e) {
                                Log.d("BSound err", e.getMessage() + " writeData mIsStartRelease=" + mIsStartRelease + " mSoundSize=" + mSoundSize);
                                e.printStackTrace();
                                mIsStopped = true;
                                break;
                            }
                        }
                        Log.d("BSound", "release from thread mIsStartRelease=" + mIsStartRelease + " mSoundSize=" + mSoundSize);
                        // Runs on every exit from the loop, whether the data ran out, an error
                        // occurred or stop was called. After that, play no longer works on this
                        // sound.
                        release();
                    }
                };
                mThread.start();
            }

        }
    }

    public void setPitch(int pitch) {

    }

    /**
     * Skipped on a missing, uninitialized or releasing track. A thrown error marks the sound
     * stopped.
     */
    public void setVolume(float left, float right) {

        if (mAudioTrack != null && mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED && mIsStartRelease == false) {
            try {
                mAudioTrack.setStereoVolume(left, right);
            } catch (Exception e) {
                Log.d("BSound err", e.getMessage() + " setVolume mIsStopped " + mIsStopped + " mSoundSize=" + mSoundSize + " mIsStartRelease=" + mIsStartRelease);
                e.printStackTrace();
                mIsStopped = true;
            }
        }
    }

    public void play() {
        // Starts a stopped track or resumes a paused one; a second call while playing does nothing.
        if (mAudioTrack != null && mIsStartRelease == false && mIsStopped == false && mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
            // Resuming keeps the position and the loop points set by the first play.
            mAudioTrack.play();
            return;
        }
        // First start after construction or after stop.
        if (mAudioTrack != null && mIsStartRelease == false && mIsStopped == true) {
            if (mAudioTrack != null && mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED && mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                try {
                    if (mLoops) {
                        // Looped sounds repeat forever (-1) over every frame of the buffer.
                        mAudioTrack.setLoopPoints(0, mFrameCount, -1);
                    } else {
                        // A loop count of 0 plays the range once without repeating.
                        mAudioTrack.setLoopPoints(0, mFrameCount, 0);
                    }
                    mAudioTrack.play();
                    // Reached only if play did not throw, so a failed start leaves the sound
                    // marked stopped.
                    mIsStopped = false;
                } catch (Exception e) {
                    Log.d("BSound err", e.getMessage() + " interruptThread mIsStopped " + mIsStopped + " mSoundSize=" + mSoundSize + " mIsStartRelease=" + mIsStartRelease);
                    e.printStackTrace();
                    mIsStopped = true;
                }
            }
        }
    }

    /**
     * The track keeps the mode it was created with. Only the loop points chosen by play, and
     * whether stop also stops the track, follow the new flag. The stop then play pair restarts the
     * sound.
     */
    public void setIsLooped(boolean enable) {

        if (mLoops != enable) {
            mLoops = enable;
            stop();
            play();
        }

    }

    /**
     * Stops the feeding thread and marks the sound stopped. A looped sound's track is stopped too,
     * so that a later play starts it again; a streamed track keeps whatever it already has queued.
     */
    public void stop() {
        // Sets mIsStopped before anything else, so a running feeding thread ends at its next
        // check.
        interruptThread();
        if (mLoops && mAudioTrack != null && mIsStartRelease == false) {
            mAudioTrack.stop();
        }
    }

    /**
     * Only acts while the sound counts as playing. play later resumes from the paused position.
     */
    public void pause() {
        if (mAudioTrack != null && mIsStartRelease == false && mIsStopped == false) {
            mAudioTrack.pause();
        }
    }

    /**
     * Called both by the owner and by the feeding thread when it ends. The mIsStartRelease check
     * makes the second call do nothing.
     */
    public void release() {
        if (mAudioTrack != null && mIsStartRelease == false) {
            interruptThread();
            mIsStartRelease = true;

            try {
                if (mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                    if (mThread != null && mThread.isInterrupted() == false) {
                        Log.d("BSound", "release mThread not Interrupted " + " mSoundSize=" + mSoundSize + " mIsStartRelease=" + mIsStartRelease);
                    }
                    // Flushing a paused track drops data that was queued but not yet played.
                    if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                        try {
                            mAudioTrack.flush();
                            Log.d("BSound", " AudioTrack stoped");
                        } catch (Exception e) {
                            Log.d("BSound err", e.getMessage() + " release flush mIsStopped " + mIsStopped + " mSoundSize=" + mSoundSize + " mIsStartRelease=" + mIsStartRelease);
                            e.printStackTrace();
                        }
                    }
                    mAudioTrack.stop();
                    mAudioTrack.release();
                    // Later calls then skip the track, and isPlaying reports false.
                    mAudioTrack = null;
                }
            } catch (Exception e) {
                Log.d("BSound err", e.getMessage() + " release mIsStopped " + mIsStopped + " mSoundSize=" + mSoundSize + " mIsStartRelease=" + mIsStartRelease);
                e.printStackTrace();
            }

            // Post-increment compares the old count: a fresh counter passes releases with counts 0
            // to 15, and the 17th release sees 16, resets to 0 and requests GC.
            if (mInstanceCount++ > MAX_INSTANCE_COUNT) {
                mInstanceCount = 0;
                System.gc();
            }
        }
    }

    /**
     * Reports the mIsStopped flag rather than the track's play state.
     */
    public boolean isPlaying() {
        boolean isPlaying = false;

        if (mAudioTrack != null) {
            isPlaying = !mIsStopped;
        }

        return isPlaying;
    }

    /**
     * The feeding loop does not read the thread's interrupt status; it ends through the mIsStopped
     * flag set first.
     */
    private void interruptThread() {
        mIsStopped = true;
        try {
            if (mThread != null && mThread.isInterrupted() == false) {
                mThread.interrupt();
                // Dropping the reference does not end the thread. It still runs until its next
                // mIsStopped check.
                mThread = null;
            }
        } catch ( Exception e) {
            Log.d("BSound err", e.getMessage() + " interruptThread mIsStopped " + mIsStopped + " mSoundSize=" + mSoundSize + " mIsStartRelease=" + mIsStartRelease);
            e.printStackTrace();
        }

    }
}
