/*
 * Manages a set of interstitial ad providers and tracks one shared load/display state for them.
 * The providers are built from the constructor parameters, and each one reports its events to
 * providersListener. A server refresh response (live or cached) names a feature; the first
 * provider that responds to it is chosen and loaded. providersListener updates the state and
 * forwards each event to the app listener through AdSystem callbacks. A failed load is retried
 * after 15000 via the communicator, a hide reloads at once, and Show works only while the state is
 * PREPARED.
 */
package com.obvovel.adsystem;

import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvovel.adsystem.modulesservices.IInterstitialsService;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Объект промежуточной рекламы.
 */
@Keep
@SuppressWarnings({"unused", "WeakerAccess"})
public class Interstitials extends Module {
	@Keep
	public interface IInterstitials {
		/**
		 * Ошибка загрузки баннера.
		 */
		void OnInterstitialsLoadFailed(@NonNull final Parameters.EProviders provider);

		/**
		 * Успешная загрузка баннера.
		 */
		void OnInterstitialsLoadCompleted(@NonNull final Parameters.EProviders provider);

		/**
		 * Старт загрузки баннера.
		 */
		void OnInterstitialsLoadStarted(@NonNull final Parameters.EProviders provider);

		/**
		 * Старт отображения вставки.
		 */
		void OnInterstitialsShow(@NonNull final Parameters.EProviders provider);

		/**
		 * Скрытие вставки.
		 */
		void OnInterstitialsHide(@NonNull final Parameters.EProviders provider);
	}

	@NonNull
	private static final String TAG = "AdSystem: Interstitials";

	// Normal cycle is NONE, LOADING, PREPARED, BEING_DISPLAYED; a load failure or a hide returns
	// it to NONE.
	@Keep
	private enum InterstitialStatus {NONE, LOADING, PREPARED, BEING_DISPLAYED,}
	;

	@NonNull
	private InterstitialStatus interstitialStatus = InterstitialStatus.NONE;
	@Nullable
	private IInterstitialsService currentInterstitial = null;

	@NonNull
	private IInterstitialsService[] interstitials = new IInterstitialsService[0];

	@Nullable
	final IInterstitials listener;

	/**
	 * Создает и настраивает объект промежуточной рекламы.
	 * @param communicator Коммуникатор, который будет использоваться для работы с сервером.
	 * @param listener Объект обратного вызова.
	 * @param providers Настройки подключаемых провайдеров.
	 */
	@Keep
	public Interstitials(@NonNull final Communicator communicator, @Nullable final IInterstitials listener, @NonNull final Map<Integer, Object> parameters) {
		super(communicator, "Interstitials");
		this.listener = listener;

		// Each provider built here receives providersListener below, so its events drive
		// interstitialStatus.
		final List<IInterstitialsService> list = Provider.BuildAll(Parameters.EModule.INTERSTITIALS, parameters, IInterstitialsService.class);
		interstitials = list.toArray(new IInterstitialsService[0]);

		for (IInterstitialsService i : interstitials)
			i.InterstitialAddListener(providersListener);

		// PostInit hands this module to the communicator through SetModule; it runs after the
		// providers and their listeners are set up.
		PostInit();
	}

	@Override
	@Keep
	public void Release() {
		// Providers are detached before the array is emptied; otherwise they would keep calling a
		// released module. super.Release then removes the module from the communicator.
		for (IInterstitialsService i : interstitials)
			i.InterstitialRemoveListener(providersListener);

		interstitialStatus = InterstitialStatus.NONE;
		currentInterstitial = null;
		interstitials = new IInterstitialsService[0];

		super.Release();
	}

	/**
	 * Показывает баннер, если он успешно загружен
	 * @return True, если взялись показывать, false если нет
	 */
	@Keep
	public boolean Show() {
		// Returns false while a load is still running, after a failure, or during a display. It
		// returns true once the show call is made, not once the ad appears.
		if (interstitialStatus != InterstitialStatus.PREPARED || currentInterstitial == null)
			return false;

		interstitialStatus = InterstitialStatus.BEING_DISPLAYED;
		currentInterstitial.InterstitialShow();
		return true;
	}

	/* Обработчики событий рекламы */
	@Keep
	@NonNull
	private IInterstitials providersListener = new IInterstitials() {
		@Override
		public void OnInterstitialsLoadStarted(@NonNull final Parameters.EProviders provider) {
			GetAdSystem().AddCallback(new Runnable() {
				@Override
				public void run() {
					if (listener != null) listener.OnInterstitialsLoadStarted(provider);
				}
			});
		}

		@Override
		public void OnInterstitialsLoadCompleted(@NonNull final Parameters.EProviders provider) {
			// Status becomes PREPARED whichever provider reports completion, not only
			// currentInterstitial.
			interstitialStatus = InterstitialStatus.PREPARED;

			GetAdSystem().AddCallback(new Runnable() {
				@Override
				public void run() {
					if (listener != null) listener.OnInterstitialsLoadCompleted(provider);
				}
			});
		}

		@Override
		public void OnInterstitialsLoadFailed(@NonNull final Parameters.EProviders provider) {
			interstitialStatus = InterstitialStatus.NONE;

			GetAdSystem().AddCallback(new Runnable() {
				@Override
				public void run() {
					if (listener != null) listener.OnInterstitialsLoadFailed(provider);
				}
			});

			// The status is already NONE here, so Load passes its guard and reloads the same
			// provider after the 15000 delay.
			Communicator().PushTask(new Runnable() {
				@Override
				public void run() {
					Load(currentInterstitial);
				}
			}, 15000);
		}

		@Override
		public void OnInterstitialsShow(@NonNull final Parameters.EProviders provider) {
			GetAdSystem().AddCallback(new Runnable() {
				@Override
				public void run() {
					if (listener != null) listener.OnInterstitialsShow(provider);
				}
			});
		}

		@Override
		public void OnInterstitialsHide(@NonNull final Parameters.EProviders provider) {
			interstitialStatus = InterstitialStatus.NONE;
			GetAdSystem().AddCallback(new Runnable() {
				@Override
				public void run() {
					if (listener != null) listener.OnInterstitialsHide(provider);
				}
			});

			// The status was reset to NONE above, so Load passes its guard and reloads the current
			// provider for the next Show.
			Load(currentInterstitial);
		}
	};

	@SuppressWarnings("ConstantConditions")
	private void Load(@Nullable final IInterstitialsService interstitial) {
		// Ignores a request for the provider already in use unless the state is NONE. For example,
		// a repeated refresh naming the same feature while PREPARED does not reload it. Passing
		// null clears currentInterstitial and leaves the status unchanged.
		if (interstitial == currentInterstitial && interstitialStatus != InterstitialStatus.NONE)
			return;

		currentInterstitial = interstitial;
		if (currentInterstitial != null) {
			interstitialStatus = InterstitialStatus.LOADING;
			currentInterstitial.InterstitialLoad();
		}
	}

	@Override
	protected void Refresh(final int id, @NonNull final JSONObject json) {
		// The first provider whose RespondsTo accepts the feature wins. If none matches, the
		// provider stays null and Load(null) clears the current provider.
		final String feature = json.optString("Feature");
		IInterstitialsService provider = null;

		for (IInterstitialsService i : interstitials) {
			if (((Provider) i).RespondsTo(feature)) {
				provider = i;
				break;
			}
		}

		if (provider == null && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
			Log.e(TAG, "System received request for interstitial from unknown provider: " + feature);

		Load(provider);
	}

	@Override
	protected void RefreshFromCache(@NonNull final JSONObject json, final long savedOn, final long savedUptime) {
		// Cached data goes through the same selection, using request id 0.
		Refresh(0, json);
	}

	@NonNull
	@Override
	protected JSONObject BuildRefreshQuery(final int id, @NonNull final JSONObject json, final boolean testMode) {
		// Provider parameters are added only in test mode.
		if (testMode) Utils.JSONExtendParams(json, interstitials);
		return json;
	}
}
