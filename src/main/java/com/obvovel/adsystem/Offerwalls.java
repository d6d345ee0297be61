/*
 * Manages a set of offerwall services built from the configuration map for the OFFERWALLS module.
 * A refresh response names one of them, and that service becomes the current one. Each service
 * reports points, show and hide events to one shared internal listener, which queues them through
 * the ad system's callback mechanism before passing them to the optional app listener. Show works
 * only once a refresh has selected a service, and Release unregisters the shared listener and
 * empties the service list.
 */
package com.obvovel.adsystem;

import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvovel.adsystem.modulesservices.IOfferwallsService;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@Keep
@SuppressWarnings({"unused"})
public class Offerwalls extends Module {

	@Keep
	public interface IOfferwalls
	{
		void OnOfferwallsPointsReceived(@NonNull Parameters.EProviders provider, int points);
		void OnOfferwallsShow(@NonNull Parameters.EProviders provider);
		void OnOfferwallsHide(@NonNull Parameters.EProviders provider);
	}

	// Optional app-side receiver; each forwarded event checks it for null when it is delivered, so
	// a null listener simply drops events.
	@Nullable final IOfferwalls listener;
	
	@NonNull private static final String TAG = "AdSystem: Offerwalls";
	
	// One listener registered with every service; it never calls the app directly but wraps each
	// event in a Runnable handed to AddCallback.
	private final IOfferwalls providersListener = new IOfferwalls() {
		
		@Override
		public void OnOfferwallsPointsReceived(@NonNull final Parameters.EProviders provider, final int points) {
		    GetAdSystem().AddCallback(new Runnable() {
				@Override
			    public void run() {
			        if (listener != null) {
			            listener.OnOfferwallsPointsReceived(provider, points);
			        }
			    }
			});
		}
		
		@Override
		public void OnOfferwallsShow(@NonNull final Parameters.EProviders provider) {
			GetAdSystem().AddCallback(new Runnable() {
				@Override
				public void run() {
			        if (listener != null) {
				    	listener.OnOfferwallsShow(provider);
			        }
				}
			});
		}
		
		@Override
		public void OnOfferwallsHide(@NonNull final Parameters.EProviders provider) {
			GetAdSystem().AddCallback(new Runnable() {
				@Override
				public void run() {
			        if (listener != null) {
				    	listener.OnOfferwallsHide(provider);
			        }
				}
			});
		}
	};
	
	@NonNull private IOfferwallsService[] offerwalls = new IOfferwallsService[0];
	@Nullable private IOfferwallsService currentOfferwall = null;

	@Keep
	public Offerwalls(@NonNull Communicator communicator, @Nullable IOfferwalls listener, @NonNull Map<Integer, Object> parameters) {
		super(communicator, "Offerwalls");
		this.listener = listener;
		List<IOfferwallsService> offerwallsList = Provider.BuildAll(Parameters.EModule.OFFERWALLS, parameters, IOfferwallsService.class);
		offerwalls = offerwallsList.toArray(new IOfferwallsService[offerwallsList.size()]);
		// The same providersListener instance is added to each service so Release can remove it
		// again.
		for (IOfferwallsService offerwall : offerwalls) {
			offerwall.OfferwallsAddListener(providersListener);
		}
		PostInit();
	}
	
	@Override
	@Keep
	public void Release() {
		// Listener removal walks the array as it stands, so it must run before the array is
		// replaced with an empty one below.
		for (IOfferwallsService offerwall : offerwalls) {
			offerwall.OfferwallsRemoveListener(providersListener);
		}
		currentOfferwall = null;
		offerwalls = new IOfferwallsService[0];
		super.Release();
	}
	
	@Keep
	public boolean Show() {
		// Copied to a local so the null check and the call use the same reference; returns false
		// when no service has been selected yet.
		IOfferwallsService offerwall = currentOfferwall;
		return offerwall != null && offerwall.OfferwallsShow();
	}

	@Override
	public void Refresh(int id, @NonNull JSONObject jsonObject) {
		String name = jsonObject.optString("Offerwall");
		// Picks the first service whose Provider responds to the name; each service must also be a
		// Provider or the cast throws. When nothing matches, currentOfferwall keeps whatever an
		// earlier refresh selected.
		for (IOfferwallsService offerwall : offerwalls) {
			if (((Provider) offerwall).RespondsTo(name)) {
				currentOfferwall = offerwall;
				break;
			}
		}

		// The error is logged only when no service has ever been selected, and only at the ALL log
		// level.
		IOfferwallsService offerwall = currentOfferwall;
		if (offerwall == null) {
			if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
				Log.e(TAG, "System received request for Offerwalls from unknown provider: " + name);
			}
		}
		else {
			offerwall.Refresh();
		}
	}

	@Override
	protected void RefreshFromCache(@NonNull JSONObject jsonObject, long savedOn, long savedUptime) {
		// Cached data is replayed as refresh 0, through the same path as a live response.
		Refresh(0, jsonObject);
	}
	
	@NonNull
	@Override
	protected JSONObject BuildRefreshQuery(int id, @NonNull JSONObject data, boolean testMode) {
		// Provider parameters are appended only in test mode.
		if (testMode) {
			Utils.JSONExtendParams(data, offerwalls);
		}
		return data;
	}
}
