/*
 * Collects rewards from a refresh response, offers each one to the app listener, and reports the
 * accepted ones back to the server in a consume request. A lock-guarded consuming flag allows only
 * one such round at a time. Refresh sets the flag. The request listener clears it, together with
 * the pending consume body, once the response is validated or rejected, or when the request fails
 * or is canceled with no retries left. Listener calls and the request start run in a callback
 * queued on the ad system, not inside Refresh itself.
 */
package com.obvovel.adsystem;

import android.util.Log;
import android.util.Pair;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
@SuppressWarnings({"unused", "WeakerAccess"})
public class Points extends Module {
	
	public static final int POINTS_DEFAULT			= 0x00;
	public static final int POINTS_PREMIUM			= 0x01;

	@Keep
	public interface IPoints {
		boolean OnPointsReceived(String name, int count, int type);
	}

	@NonNull private static final String TAG = "AdSystem: Points";
	
	@NonNull private final Object lock = new Object();
	// True from the moment a non-empty rewards array is accepted until the consume request
	// finishes; guarded by lock.
	private boolean consuming = false;	
	// Retries left for a failed or canceled consume request; when it is zero, the failure ends the
	// round instead of scheduling a retry.
	private int retryCount = 0;
	// Body of the pending consume request, kept so that a retry can resend the same data.
	@Nullable private JSONObject consume = null;
	@Nullable final IPoints listener;
	
	private final @NonNull Request.Listener requestListener = new Request.Listener() {
		@Override
		protected void OnResponseValidated(@NonNull String response) { synchronized (lock) { consuming = false; consume = null; } }
		@Override
		protected void OnResponseValidationFailed(@NonNull Pair<String, String> error) { synchronized (lock) { consuming = false; consume = null; } }
		
		@Override
		protected void OnRequestFailed(@NonNull Error error) {
			if (retryCount == 0) {
				synchronized (lock) { consuming = false; consume = null; }
				return;
			}
			
			// Retry the consume request after 30 seconds
			Communicator().PushTask(
					new Runnable() {
						@Override
						public void run() {
							// Each retry runs 30000 ms after the failure, decrements retryCount
							// and resends the stored consume body with this same listener.
							--retryCount;
				            Assert.assertNotNull(consume);
				            Request.Data data = new Request.Data(consume);
				            Connection().RequestStartWithListener(data, requestListener);
						}
					}, 
					30000L);
		}
		
		@Override
		protected void OnRequestCanceled() {
			if (retryCount == 0) {
				synchronized (lock) { consuming = false; consume = null; }
				return;
			}
			
			// Retry the consume request after 30 seconds
			Communicator().PushTask(
					new Runnable() {
						@Override
						public void run() {
							--retryCount;
				            Assert.assertNotNull(consume);
				            Request.Data data = new Request.Data(consume);
				            Connection().RequestStartWithListener(data, requestListener);
						}
					}, 
					30000L);
		}
	};
	@Keep
	public Points(@NonNull Communicator communicator, @Nullable IPoints listener)
	{
		super(communicator, "Points");
		this.listener = listener;
		PostInit();
	}
	
	@Override
	protected void Refresh(int id, @NonNull final JSONObject json) {		
		final JSONArray	rewards = json.optJSONArray("rewards");

		synchronized (lock) {
			// While a round is in flight, a new rewards array is dropped, not queued.
			if (consuming) {
				return;
			}
			if (rewards == null || rewards.length() == 0) {
				return;
			}
			consuming = true;
		}
		
		GetAdSystem().AddCallback(new Runnable() {
			@Override
			public void run() {
				JSONArray itemsToConsume = new JSONArray();
				int value = 0;
				for (int i = 0; i < rewards.length(); ++i) {
					JSONObject reward = rewards.optJSONObject(i);
					String name	= reward.optString("name");
					int count 	= Utils.OptIntFormJson(reward, "count", 0);
					int ptype	= Utils.OptIntFormJson(reward, "type", POINTS_DEFAULT);
					value = count;

					// A reward is reported only when a listener exists, returns true, and its
					// count is positive. For example, count 5 accepted goes into the request,
					// while count 0 accepted or count 5 refused is left out.
					if (listener == null || !listener.OnPointsReceived(name, count, ptype)) {
						if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
							Log.w(TAG, "Points wasn't consumed!");
						}
						value = 0;
					}

					if (value > 0) {
						itemsToConsume.put(reward);
					}
				}
				consume = new JSONObject();
                try {
					consume.put("consume", itemsToConsume);
				} catch (JSONException e) {
					if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
						Log.e(TAG, "Exception while building points' consume request!");
					}
				}
                // The request is sent even when no reward was accepted, so the round still ends
                // through the request listener.
                Request.Data data = new Request.Data(consume);
                Connection().RequestStartWithListener(data, requestListener);
			}
        });
	}
}
