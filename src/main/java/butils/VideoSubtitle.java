/*
 * One timed subtitle line passed through intent extras as a Parcelable: its text plus start and
 * end times in seconds from the start of playback.
 */
package butils;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoSubtitle implements Parcelable
{
	public String mText = ""; 
	public float mStartTime = 0.0f;  
	public float mEndTime = 0.0f;    
	    

    public static final Parcelable.Creator<VideoSubtitle> CREATOR =
            new Parcelable.Creator<VideoSubtitle>() {
        public VideoSubtitle createFromParcel( Parcel in ) {
            return new VideoSubtitle( in );
        }

        public VideoSubtitle[] newArray( int size ) {
            return new VideoSubtitle[size];
        }
    };
    
    public VideoSubtitle(final String text, final float startTime, final float endTime) 
    {
        mText = text;
        mStartTime = startTime; 
        mEndTime = endTime;  
    }
    
    
    /**
     * Reads in the order writeToParcel writes: text, start, end; changing one order without the
     * other scrambles the values.
     */
    public VideoSubtitle(final Parcel parcel) 
    {
        mText = parcel.readString();
        mStartTime = parcel.readFloat();
        mEndTime = parcel.readFloat();  
    }
	
	@Override
	public int describeContents() 
	{
		// No file descriptors are written, so no special content flags apply.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeString(mText);
		dest.writeFloat(mStartTime);
        dest.writeFloat(mEndTime);
	}

}
