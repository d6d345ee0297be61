/*
 * Routes video requests from the app across a set of video services, trying them in the order
 * named by the remote "Video" setting and, within a service, across named categories whose unit
 * ids are ordered by a numeric priority. Refresh, which cached configuration also goes through,
 * rebuilds the provider order first, then the per-provider categories from "adkeys", then pushes
 * the unit ids to each service; the later steps walk the new order, so the sequence matters. Load
 * requests are queued until a player id arrives, unless the parameters turn that gating off.
 * Provider events reach serviceListener and the Category objects registered on that provider:
 * serviceListener logs, reports impressions and rewards to the events module, and relays events to
 * the app listener through AdSystem callbacks, while a Category steps through its ids when a load
 * fails.
 */
package com.obvovel.adsystem;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvovel.adsystem.adunits.AdUnitId;
import com.obvovel.adsystem.modulesservices.IVideoService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

@Keep
public class Video extends Module
{
	/**
	 * Registers with AdSystem for player-id notices and attaches serviceListener to every service
	 * built from the parameters before PostInit runs. Until the first Refresh, priorities is
	 * empty, so every query finds nothing.
	 */
	@Keep
	public Video(@NonNull Communicator communicator, @Nullable IVideo listener, @NonNull Map<Integer, Object> parameters)
	{
		super(communicator, "Video");
		this.listener = listener;

		try
		{
			// Only a value of exactly 1 turns player-id gating off. A missing key gives null, and
			// unboxing it throws; the catch swallows that, so the default true stays.
			usePlayerIdForRewards = (Integer) parameters.get(Parameters.EKey.VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS) != 1;
		}
		catch (Exception ignored)
		{
			// Parameter missing or invalid - keep the default
		}

		AdSystem.GetInstance().AddListener(adsystemService);
		List<IVideoService> providers = Provider.BuildAll(Parameters.EModule.VIDEO, parameters, IVideoService.class);
		videoServices = providers.toArray(new IVideoService[providers.size()]);
		for (IVideoService provider : videoServices)
		{
			provider.VideoAddListener(serviceListener);
		} // endfor

		// Automatic loading needs the key present and equal to 1; any other value, or no key,
		// leaves it off.
		automaticVideoLoading = parameters.containsKey(Parameters.EKey.VIDEO_AUTOMATIC_LOADING) && (Integer) parameters.get(Parameters.EKey.VIDEO_AUTOMATIC_LOADING) == 1;

		PostInit();
	}

	/**
	 * Detaches both listeners and unregisters every Category from its provider before clearing the
	 * map, so no stale listener stays attached. The arrays are then emptied, so later calls to
	 * IsAvailable, Show, Load and the reward getters loop over nothing.
	 */
	@Override
	@Keep
	public void Release()
	{
		for (IVideoService provider : videoServices)
		{
			provider.VideoRemoveListener(serviceListener);
		} // endfor
		AdSystem.GetInstance().RemoveListener(adsystemService);
		// The categories are provider listeners too, and go with the module.
		synchronized (videoCategoriesByProviders)
		{
			for (VideoCategories categories : videoCategoriesByProviders.values())
			{
				categories.RemoveAllCategories();
			}
			videoCategoriesByProviders.clear();
		}

		videoServices = new IVideoService[0];
		priorities = new LinkedList<>();
		super.Release();
	}

	/**
	 * Checks providers in the current priority order. With a name, only that category is consulted
	 * on each provider, with no fallback to the provider's uncategorized videos; with null, the
	 * provider is asked directly. Returns false when priorities is empty.
	 */
	@Keep
	public boolean IsAvailable(@Nullable String categoryName)
	{
		for (IVideoService provider : priorities)
		{
			if (categoryName != null)
			{
				Category category = GetVideoCategory(categoryName, provider);
				if (category != null && category.VideoAvailable())
				{
					return true;
				}
				continue;
			}

			if (provider.VideoAvailable(null))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows from the first provider whose category, or for null the provider itself, has a video
	 * available. It stops there even if that show call returns false, without trying later
	 * providers.
	 */
	@Keep
	public void Show(@Nullable String categoryName)
	{
		boolean success = false;
		for (IVideoService provider : priorities)
		{
			if (categoryName != null)
			{
				Category category = GetVideoCategory(categoryName, provider);
				if (category != null && category.VideoAvailable())
				{
					success = category.VideoShow();
					break;
				}
				continue;
			}

			if (provider.VideoAvailable(null))
			{
				success = provider.VideoShow(null);
				break;
			}
		}

		if (!success)
		{
			// Any failure, including no provider having a video, is reported through
			// serviceListener with the UNKNOWN provider and an AdUnitId holding an empty id and
			// the requested category, so the app still gets an open-failed callback.
			serviceListener.OnVideoOpenFailed(Parameters.EProviders.UNKNOWN, new AdUnitId("", categoryName != null ? categoryName : ""));
		}
	}

	/**
	 * Unlike Show, a named load goes to every initialized provider in the order that has the
	 * category, not just the first.
	 */
	@Keep
	public void Load(@Nullable String categoryName)
	{
		// Before a player id is known, the request is only recorded; LoadPendingVideos replays it
		// once OnPlayerIdSet fires.
		if (DelayVideoLoadIfPlayerIdNotSet(categoryName))
		{
			Log.d("AdSystem: Video", "Player ID not set - delaying video load for category '" + categoryName + "'.");
			return;
		}

		// A null name counts as found because LoadAll handles it. For a name, the flag turns true
		// only when at least one initialized provider has that category.
		boolean loadRequestFound = categoryName == null;

		if (categoryName == null)
		{
			LoadAll();
		} // if
		else
		{
			for (IVideoService provider : priorities)
			{
				Category category = GetVideoCategory(categoryName, provider);

				// The category is looked up first, but an uninitialized provider is skipped before
				// the category is used, so it neither loads nor counts as found.
				if (!provider.IsInitializedForVideos())
				{
					Log.d("AdSystem: Video", "Tried to request video load from not initialized provider (" + provider.GetServiceName() + ") – ignoring");
					continue;
				}

				if (category != null)
				{
					category.VideoLoad();
					loadRequestFound = true;
				}
			} // endfor
		} // else

		if (!loadRequestFound)
		{
			Log.e("AdSystem: Video", "Received video load request for non-existent category '" + categoryName + "'! Ignoring.");
		}
	}

	/**
	 * Uses the same selection as Show, so the currency comes from the video Show would pick if
	 * availability does not change in between. Returns null when nothing is available.
	 */
	@Keep
	@Nullable
	public String GetRewardCurrency(@Nullable String categoryName)
	{
		for (IVideoService provider : priorities)
		{
			if (categoryName != null)
			{
				Category category = GetVideoCategory(categoryName, provider);
				if (category != null && category.VideoAvailable())
				{
					return category.GetRewardCurrency();
				}
				continue;
			}

			if (provider.VideoAvailable(null))
			{
				return provider.GetRewardCurrency(null);
			}
		}

		return null;
	}

	/**
	 * Same selection as GetRewardCurrency; returns 0 when no provider or category has a video
	 * available.
	 */
	@Keep
	public float GetRewardAmount(@Nullable String categoryName)
	{
		for (IVideoService provider : priorities)
		{
			if (categoryName != null)
			{
				Category category = GetVideoCategory(categoryName, provider);
				if (category != null && category.VideoAvailable())
				{
					return category.GetRewardAmount();
				}
				continue;
			}

			if (provider.VideoAvailable(null))
			{
				return provider.GetRewardAmount(null);
			}
		}

		return 0.f;
	}

	// region Private Stuff

	//=================================================================================================================
	// Private Stuff
	//=================================================================================================================

	private void LoadAll()
	{
		// The delay check is repeated here because Refresh and OnVideoClose call LoadAll directly,
		// bypassing Load.
		if (DelayVideoLoadIfPlayerIdNotSet(null))
		{
			// Will be loaded later
			return;
		}

		for (IVideoService provider : priorities)
		{
			VideoCategories categories;
			synchronized (videoCategoriesByProviders)
			{
				categories = videoCategoriesByProviders.get(provider);
			}
			if (!provider.IsInitializedForVideos())
			{
				Log.d("AdSystem: Video", "Tried to request video from not initialized provider (" + provider.GetServiceName() + ") – ignoring");
				continue;
			}
			// A provider with categories loads each category through its own priority walk. A
			// provider that adkeys did not cover gets a single uncategorized load.
			if (categories != null)
			{
				for (Category category : categories.GetAllCategories())
				{
					category.VideoLoad();
				} // endfor
			} // if
			else
			{
				provider.VideoLoad(null);
			}
		} // endfor
	}

	/**
	 * Runs under pendingLoadLock, which OnPlayerIdSet already holds; Load and LoadAll take the
	 * same monitor again, which Java allows. playerIdWasSet is already true here, so replayed
	 * requests pass the delay check instead of being queued again. The set is cleared after the
	 * loop, not during it.
	 */
	private void LoadPendingVideos()
	{
		synchronized (pendingLoadLock)
		{
			if (allCategoriesPendingLoad)
			{
				LoadAll();
			}
			else
			{
				for (String category : categoriesPendingLoad)
				{
					Load(category);
				}
			}
			categoriesPendingLoad.clear();
			allCategoriesPendingLoad = false;
		}
	}

	/**
	 * Returns null when the name is null, when the provider has no categories, or when it has no
	 * category of that name; callers treat all three alike.
	 */
	@Nullable
	private Category GetVideoCategory(String categoryName, IVideoService provider)
	{
		if (categoryName == null)
		{
			return null;
		}
		synchronized (videoCategoriesByProviders)
		{
			if (videoCategoriesByProviders.containsKey(provider))
			{
				return videoCategoriesByProviders.get(provider).GetCategory(categoryName);
			}
		}
		return null;
	}

	/**
	 * Every provider in the order receives a list, an empty one when adkeys named no ids for it,
	 * so ids from an earlier configuration are replaced. Providers left out of the order are not
	 * called.
	 */
	private void PassVideoUnitIdsToProviders()
	{
		synchronized (videoCategoriesByProviders)
		{
			for (IVideoService provider : priorities)
			{
				if (videoCategoriesByProviders.containsKey(provider))
				{
					provider.SetVideoUnitIds(videoCategoriesByProviders.get(provider).GetAllVideoIds());
				}
				else
				{
					provider.SetVideoUnitIds(new ArrayList<>());
				}
			}
		}
	}

	/**
	 * Expects "adkeys" to map provider names to objects of unit-id keys. Names are matched only
	 * against providers already in priorities, so Refresh must set priorities first; unmatched
	 * names are ignored. Known providers have their categories updated in place, so existing
	 * Category listeners and load cursors survive.
	 */
	private void ParseVideoUnitIdsFromJSON(@NonNull JSONObject json)
	{
		synchronized (videoCategoriesByProviders)
		{
			ArrayList<IVideoService> providersDefined = new ArrayList<>();
			final JSONObject adKeys = json.optJSONObject("adkeys");
			if (adKeys != null)
			{
				for (Iterator<String> i = adKeys.keys(); i.hasNext(); )
				{
					String providerName = i.next();
					IVideoService provider = null;
					for (IVideoService it : priorities)
					{
						if (it instanceof Provider && ((Provider) it).RespondsTo(providerName))
						{
							provider = it;
							break;
						}
					}
					if (provider != null)
					{
						providersDefined.add(provider);
						JSONObject ids = adKeys.optJSONObject(providerName);
						if (videoCategoriesByProviders.containsKey(provider))
						{
							videoCategoriesByProviders.get(provider).UpdateCategories(ids);
						}
						else
						{
							VideoCategories categories = new VideoCategories(ids, provider, listener);
							videoCategoriesByProviders.put(provider, categories);
						}
					}
				} // endfor
			} // if

			// Providers missing from this adkeys, or every provider when adkeys is absent, lose
			// their categories; each category is unregistered from its provider before the entry
			// is dropped.
			for (Iterator<Map.Entry<IVideoService, VideoCategories>> it = videoCategoriesByProviders.entrySet().iterator(); it.hasNext(); )
			{
				Map.Entry<IVideoService, VideoCategories> entry = it.next();
				IVideoService provider = entry.getKey();
				VideoCategories categories = entry.getValue();
				if (!providersDefined.contains(provider))
				{
					categories.RemoveAllCategories();
					it.remove();
				}
			}
		}
	}

	/**
	 * Holds one provider's categories by name. Each Category registers itself as a listener on the
	 * provider when it is built, so every removal path here calls UnregisterVideoServiceListener
	 * before dropping it.
	 */
	private class VideoCategories
	{
		@NonNull
		private final Map<String, Category> videoCategories = new HashMap<>();
		@NonNull
		private final IVideoService videoService;
		@Nullable
		private final IVideo listener;

		VideoCategories(@NonNull JSONObject json, @Nullable IVideoService videoService, IVideo listener)
		{
			this.videoService = videoService;
			this.listener = listener;

			Map<String, ArrayList<Entry>> entriesByCategories = GetCategorizedEntriesFromJson(json);
			for (Map.Entry<String, ArrayList<Entry>> practicallyACategory : entriesByCategories.entrySet())
			{
				String categoryName = practicallyACategory.getKey();
				ArrayList<Entry> entries = practicallyACategory.getValue();
				CreateCategoryIfNotExists(categoryName, entries); // unlike below, no point in trying to replace non-existant category
			}
		}

		/**
		 * Handles three cases per category name. A category gone from the new data is unregistered
		 * and removed; one still present has its ids replaced; a new one is created. Holding
		 * videoCategories for the whole update keeps GetCategory callers from seeing a
		 * half-applied state, and the helpers re-enter the same lock.
		 */
		void UpdateCategories(@NonNull JSONObject json)
		{
			Map<String, ArrayList<Entry>> entriesByCategories = GetCategorizedEntriesFromJson(json);

			synchronized (videoCategories)
			{
				// Delete declared categories, if they aren't defined at all in new JSON data.
				Set<String> allDeliveredCategories = entriesByCategories.keySet();
				for (Iterator<Map.Entry<String, Category>> it = videoCategories.entrySet().iterator(); it.hasNext(); )
				{
					Map.Entry<String, Category> entry = it.next();
					String categoryName = entry.getKey();
					Category category = entry.getValue();
					if (!allDeliveredCategories.contains(categoryName))
					{
						category.UnregisterVideoServiceListener();
						it.remove();
					}
				}

				for (Map.Entry<String, ArrayList<Entry>> practicallyACategory : entriesByCategories.entrySet())
				{
					String categoryName = practicallyACategory.getKey();
					ArrayList<Entry> entries = practicallyACategory.getValue();

					// Replace entries of existing categories, or create new ones
					if (!ReplaceExistingCategoryEntries(categoryName, entries))
					{
						CreateCategoryIfNotExists(categoryName, entries);
					}
				}
			}
		}

		void RemoveAllCategories()
		{
			synchronized (videoCategories)
			{
				for (Category category : videoCategories.values())
				{
					category.UnregisterVideoServiceListener();
				}
				videoCategories.clear();
			}
		}

		@Nullable
		Category GetCategory(@NonNull String name)
		{
			synchronized (videoCategories)
			{
				return videoCategories.get(name);
			}
		}

		@NonNull
		ArrayList<Category> GetAllCategories()
		{
			synchronized (videoCategories)
			{
				return new ArrayList<>(videoCategories.values());
			}
		}

		/**
		 * Concatenates each category's ids in that category's priority order; the order across
		 * categories follows the HashMap and is unspecified.
		 */
		@NonNull
		ArrayList<AdUnitId> GetAllVideoIds()
		{
			ArrayList<AdUnitId> result = new ArrayList<>();
			synchronized (videoCategories)
			{
				for (Category category : videoCategories.values())
				{
					result.addAll(category.GetAllVideoIds());
				}
			}
			return result;
		}

		/**
		 * Groups every key by the category parsed from it. Example:
		 * {"main_p1":"a","main_p2":"b","bonus":"c"} gives main with a at priority 1 and b at
		 * priority 2, and bonus with c at the default priority 1000.
		 */
		@NonNull
		private Map<String, ArrayList<Entry>> GetCategorizedEntriesFromJson(@NonNull JSONObject json)
		{
			Map<String, ArrayList<Entry>> categorizedEntries = new HashMap<>();

			Iterator<String> videoIdsIterator = json.keys();
			while (videoIdsIterator.hasNext())
			{
				String videoIdKey = videoIdsIterator.next();
				String videoIdValue = json.optString(videoIdKey);
				Entry entry = new Entry(videoIdKey, videoIdValue);

				String categoryName = entry.GetVideoId().GetCategory();
				if (!categorizedEntries.containsKey(categoryName))
				{
					categorizedEntries.put(categoryName, new ArrayList<>());
				}
				categorizedEntries.get(categoryName).add(entry);
			}

			return categorizedEntries;
		}

		/**
		 * Returns false and changes nothing when the name already exists. Within one category, two
		 * keys with the same priority collide in the TreeMap, and the one put later wins.
		 */
		private boolean CreateCategoryIfNotExists(@NonNull String categoryName, @NonNull ArrayList<Entry> entries)
		{
			synchronized (videoCategories)
			{
				if (!videoCategories.containsKey(categoryName))
				{
					Category newCategory = new Category(categoryName, videoService, listener);
					videoCategories.put(categoryName, newCategory);
					for (Entry entry : entries)
					{
						newCategory.PutVideoId(entry.GetVideoId(), entry.GetVideoIdPriority());
					}
					return true;
				}
				return false;
			}
		}

		/**
		 * Returns false when the category is absent, so UpdateCategories creates it instead. The
		 * cursor priorityBeingLoaded is left unchanged; if its priority disappears,
		 * Category.VideoLoad restarts at the lowest key.
		 */
		private boolean ReplaceExistingCategoryEntries(@NonNull String categoryName, @NonNull ArrayList<Entry> entries)
		{
			Category category;
			synchronized (videoCategories)
			{
				category = videoCategories.get(categoryName);
			}
			if (category != null)
			{
				Map<Integer, AdUnitId> newVideoIds = new HashMap<>();
				for (Entry entry : entries)
				{
					newVideoIds.put(entry.GetVideoIdPriority(), entry.GetVideoId());
				}
				category.ReplaceAllVideoIds(newVideoIds);
				return true;
			}
			return false;
		}

		/**
		 * Splits a key of the form category_pN at the last separator. Example: "level_end_p3"
		 * gives category "level_end" and priority 3. A key with no separator, nothing after it, a
		 * non-number (NumberFormatException is an IllegalArgumentException) or a priority below 1
		 * keeps the whole key as its category and takes priority 1000, so "main_p0" becomes
		 * category "main_p0".
		 */
		private class Entry
		{
			private static final String PRIORITY_SEPARATOR = "_p";
			/**
			 * Keys without a usable suffix sort after any explicit priority below 1000.
			 */
			private static final int DEFAULT_PRIORITY = 1000;
			private static final int MIN_PRIORITY_VALUE = 1;
			private AdUnitId videoId;
			private int priority;

			Entry(String idKey, String idValue)
			{
				final int prioritySuffixBeginning = idKey.lastIndexOf(PRIORITY_SEPARATOR);
				try
				{
					if (prioritySuffixBeginning == -1)
					{
						throw new IllegalArgumentException();
					}
					final int priorityBeginning = prioritySuffixBeginning + PRIORITY_SEPARATOR.length();
					if (priorityBeginning >= idKey.length())
					{
						throw new IllegalArgumentException();
					}
					final int assumedPriority = Integer.parseInt(idKey.substring(priorityBeginning));
					if (assumedPriority < MIN_PRIORITY_VALUE)
					{
						throw new IllegalArgumentException();
					}
					this.videoId = new AdUnitId(idValue, idKey.substring(0, prioritySuffixBeginning));
					this.priority = assumedPriority;
				}
				catch (IllegalArgumentException invalidFormatVideoId)
				{
					this.videoId = new AdUnitId(idValue, idKey);
					this.priority = DEFAULT_PRIORITY;
				}
			}

			AdUnitId GetVideoId()
			{
				return videoId;
			}

			int GetVideoIdPriority()
			{
				return priority;
			}
		}
	}

	/**
	 * Holds one category's unit ids in ascending priority number, so every lookup tries the
	 * smallest number first. It listens to its provider for load outcomes to drive a sequential
	 * load, in which priorityBeingLoaded marks the id currently requested and is null when idle or
	 * after a success.
	 */
	private class Category implements IVideo
	{
		@NonNull
		private final TreeMap<Integer, AdUnitId> prioritizedVideoIds = new TreeMap<>();
		private Integer priorityBeingLoaded = null;
		private final Object lock = new Object();
		@NonNull
		private final String name;
		@NonNull
		private final IVideoService videoService;
		@Nullable
		private final IVideo listener;

		Category(@NonNull String name, @Nullable IVideoService videoService, IVideo listener)
		{
			this.name = name;
			this.videoService = videoService;
			this.listener = listener;
			this.videoService.VideoAddListener(this);
		}

		void UnregisterVideoServiceListener()
		{
			videoService.VideoRemoveListener(this);
		}

		void PutVideoId(AdUnitId videoId, int priority)
		{
			synchronized (lock)
			{
				prioritizedVideoIds.put(priority, videoId);
			}
		}

		boolean ContainsVideoId(String videoIdString)
		{
			synchronized (lock)
			{
				return prioritizedVideoIds.containsValue(videoIdString);
			}
		}

		/**
		 * Returns a copy, so VideoAvailable, VideoShow and the reward getters call the provider
		 * without holding lock.
		 */
		@NonNull
		ArrayList<AdUnitId> GetAllVideoIds()
		{
			synchronized (lock)
			{
				return new ArrayList<>(prioritizedVideoIds.values());
			}
		}

		/**
		 * A null map just empties the category.
		 */
		void ReplaceAllVideoIds(@Nullable Map<Integer, AdUnitId> lookup)
		{
			synchronized (lock)
			{
				prioritizedVideoIds.clear();
				if (lookup != null)
				{
					prioritizedVideoIds.putAll(lookup);
				}
			}
		}

		boolean VideoAvailable()
		{
			for (AdUnitId videoId : GetAllVideoIds())
			{
				if (videoService.VideoAvailable(videoId))
				{
					return true;
				}
			}

			return false;
		}

		boolean VideoShow()
		{
			for (AdUnitId videoId : GetAllVideoIds())
			{
				if (videoService.VideoAvailable(videoId))
				{
					return videoService.VideoShow(videoId);
				}
			}

			return false;
		}

		/**
		 * If any id already has a video, it only resets the cursor. Otherwise it resumes the
		 * cursor, or starts at the lowest priority when the cursor is unset or its priority
		 * vanished, and requests only that one id; the next id is tried only when
		 * OnVideoLoadFailed arrives.
		 */
		void VideoLoad()
		{
			if (VideoAvailable())
			{
				synchronized (lock)
				{
					priorityBeingLoaded = null;
				}
				return;
			}

			AdUnitId videoIdToLoad;
			synchronized (lock)
			{
				if (priorityBeingLoaded == null || !prioritizedVideoIds.containsKey(priorityBeingLoaded))
				{
					priorityBeingLoaded = prioritizedVideoIds.firstKey();
				}
				videoIdToLoad = prioritizedVideoIds.get(priorityBeingLoaded);
			}
			videoService.VideoLoad(videoIdToLoad);
		}

		@Nullable
		String GetRewardCurrency()
		{
			for (AdUnitId videoId : GetAllVideoIds())
			{
				if (videoService.VideoAvailable(videoId))
				{
					return videoService.GetRewardCurrency(videoId);
				}
			}
			return null;
		}

		float GetRewardAmount()
		{
			for (AdUnitId videoId : GetAllVideoIds())
			{
				if (videoService.VideoAvailable(videoId))
				{
					return videoService.GetRewardAmount(videoId);
				}
			}
			return 0.f;
		}

		@Override
		public void OnVideoOpen(@NonNull Parameters.EProviders provider, AdUnitId videoId)
		{

		}

		@Override
		public void OnVideoOpenFailed(@NonNull Parameters.EProviders provider, AdUnitId videoId)
		{

		}

		@Override
		public void OnVideoProviderInitialized(@NonNull Parameters.EProviders provider)
		{

		}

		@Override
		public void OnVideoImpressionSuccess(@NonNull Parameters.EProviders provider, AdUnitId videoId, Map<String, String> data)
		{

		}

		/**
		 * The id is checked against this category's ids before the cursor is reset, since the
		 * Category listens to the provider as a whole rather than per id. The app hears of the
		 * load from serviceListener, not from here.
		 */
		@Override
		public void OnVideoLoad(@NonNull Parameters.EProviders provider, AdUnitId videoId)
		{
			if (videoId == null)
			{
				return;
			}
			synchronized (lock)
			{
				if (prioritizedVideoIds.containsValue(videoId))
				{
					priorityBeingLoaded = null;
				}
			}
		}

		/**
		 * Advances the cursor to the next higher priority and loads that id. When none remains,
		 * the cursor ends null and the app listener gets one load-failed callback. Example with
		 * priorities 1, 5 and 1000: failures step from 1 to 5 to 1000, and a failure at 1000 finds
		 * no higher key, so the app is notified. With the cursor already null, a failure goes
		 * straight to the app.
		 */
		@Override
		public void OnVideoLoadFailed(@NonNull Parameters.EProviders provider, AdUnitId videoId)
		{
			if (videoId == null)
			{
				return;
			}
			Integer nextPriority;
			synchronized (lock)
			{
				if (!prioritizedVideoIds.containsValue(videoId))
				{
					return;
				}
				nextPriority = priorityBeingLoaded != null ? prioritizedVideoIds.higherKey(priorityBeingLoaded) : null;
				priorityBeingLoaded = nextPriority;
			}
			if (nextPriority != null)
			{
				VideoLoad();
			}
			else
			{
				GetAdSystem().AddCallback(new Runnable()
				{
					@Override
					public void run()
					{
						if (Category.this.listener != null)
						{
							Category.this.listener.OnVideoLoadFailed(provider, videoId);
						} // if
					}
				});
			}
		}

		@Override
		public void OnVideoClose(@NonNull Parameters.EProviders provider, AdUnitId videoId)
		{

		}

		@Override
		public void OnVideoReward(@NonNull Parameters.EProviders provider, String type, int amount, AdUnitId videoId, Map<String, String> data)
		{

		}
	}

	/**
	 * Callbacks the app supplies as listener; the module also implements them in serviceListener
	 * and in each Category to receive provider events.
	 */
	public interface IVideo
	{
		void OnVideoOpen(@NonNull Parameters.EProviders provider, AdUnitId videoId);

		void OnVideoOpenFailed(@NonNull Parameters.EProviders provider, AdUnitId videoId);

		void OnVideoProviderInitialized(@NonNull Parameters.EProviders provider);

		void OnVideoImpressionSuccess(@NonNull Parameters.EProviders provider, AdUnitId videoId, Map<String, String> data);

		void OnVideoReward(@NonNull Parameters.EProviders provider, String type, int amount, AdUnitId videoId, Map<String, String> data);

		void OnVideoClose(@NonNull Parameters.EProviders provider, AdUnitId videoId);

		void OnVideoLoad(@NonNull Parameters.EProviders provider, AdUnitId videoId);

		void OnVideoLoadFailed(@NonNull Parameters.EProviders provider, AdUnitId videoId);
	}

	/**
	 * Receives events from every video service. Each handler posts the app notification through
	 * GetAdSystem().AddCallback instead of calling listener directly, and the listener null check
	 * happens when the callback runs.
	 */
	@NonNull
	private final IVideo serviceListener = new IVideo()
	{
		@Override
		public void OnVideoLoad(@NonNull final Parameters.EProviders provider, final AdUnitId videoId)
		{
			Log.d("AdSystem: Video", "Loaded video " + videoId);

			GetAdSystem().AddCallback(new Runnable()
			{
				@Override
				public void run()
				{
					if (listener != null)
					{
						listener.OnVideoLoad(provider, videoId);
					} // if
				}
			});
		}

		// Only logged here; in this code the app's load-failed callback comes from a Category
		// after every priority of that category has failed.
		@Override
		public void OnVideoLoadFailed(@NonNull Parameters.EProviders provider, AdUnitId videoId)
		{
			Log.d("AdSystem: Video", "Failed to load video " + videoId + ", provider: " + provider.GetName());
		}

		@Override
		public void OnVideoOpen(@NonNull final Parameters.EProviders provider, final AdUnitId videoId)
		{
			GetAdSystem().AddCallback(new Runnable()
			{
				@Override
				public void run()
				{
					if (listener != null)
					{
						listener.OnVideoOpen(provider, videoId);
					}
				}
			});
		}

		@Override
		public void OnVideoOpenFailed(@NonNull final Parameters.EProviders provider, final AdUnitId videoId)
		{
			Log.d("AdSystem: Video", "Failed to open video " + videoId + ", provider: " + provider.GetName());
			GetAdSystem().AddCallback(new Runnable()
			{
				@Override
				public void run()
				{
					if (listener != null)
					{
						listener.OnVideoOpenFailed(provider, videoId);
					}
				}
			});
		}

		@Override
		public void OnVideoClose(@NonNull final Parameters.EProviders provider, final AdUnitId videoId)
		{
			// With automatic loading on, a closed video triggers LoadAll right away, before the
			// close is posted to the app.
			if (automaticVideoLoading)
			{
				LoadAll();
			}

			GetAdSystem().AddCallback(new Runnable()
			{
				@Override
				public void run()
				{
					if (listener != null)
					{
						listener.OnVideoClose(provider, videoId);
					}
				}
			});
		}

		@Override
		public void OnVideoReward(@NonNull final Parameters.EProviders provider, final String type, final int amount, final AdUnitId videoId, final Map<String, String> data)
		{
			// The events module is optional; without it no event is sent, but the app is still
			// notified.
			Events events = (Events) AdSystem.GetInstance().GetCommunicator().GetModule(Parameters.EModule.GetName(Parameters.EModule.EVENTS));
			if (events != null)
			{
				final Map<String, String> parameters = new HashMap<>();
				parameters.put("provider", provider.GetName());
				parameters.put("adUnitId", videoId != null && videoId.GetStringId() != null ? videoId.GetStringId() : "");
				parameters.put("rewardType", type != null ? type : "");
				parameters.put("rewardAmount", Integer.toString(amount));

				// Entries from data are copied last, so a key such as "provider" in data overrides
				// the value set above.
				if (data != null)
				{
					parameters.putAll(data);
				}

				events.SendEvent(Parameters.EProviders.ADJUST.asInt(), "AdReward", parameters, null);
			}
			GetAdSystem().AddCallback(new Runnable()
			{
				@Override
				public void run()
				{
					if (listener != null)
					{
						listener.OnVideoReward(provider, type, amount, videoId, data);
					}
				}
			});
		}

		@Override
		public void OnVideoProviderInitialized(@NonNull final Parameters.EProviders provider)
		{
			Log.d("AdSystem: Video", "Initialized provider " + provider.GetName());
			GetAdSystem().AddCallback(new Runnable()
			{
				@Override
				public void run()
				{
					if (listener != null)
					{
						listener.OnVideoProviderInitialized(provider);
					}
				}
			});
		}

		@Override
		public void OnVideoImpressionSuccess(@NonNull final Parameters.EProviders provider, final AdUnitId videoId, final Map<String, String> data)
		{
			// The mediated provider name appears only in the log line and reads "none" when data
			// lacks it.
			final String mediatedProvider = data != null ? data.get("mediatedProvider") : null;
			final String mediatedProviderName = mediatedProvider != null ? mediatedProvider : "none";

			Log.d("AdSystem: Video", "Successful video impression. Provider: " + provider.GetName() + ", mediated provider: " + mediatedProviderName + ", video: " + videoId);
			Events events = (Events) AdSystem.GetInstance().GetCommunicator().GetModule(Parameters.EModule.GetName(Parameters.EModule.EVENTS));
			if (events != null)
			{
				final Map<String, String> parameters = new HashMap<>();
				parameters.put("provider", provider.GetName());
				parameters.put("adUnitId", videoId != null && videoId.GetStringId() != null ? videoId.GetStringId() : "");

				if (data != null)
				{
					parameters.putAll(data);
				}

				events.SendEvent(Parameters.EProviders.ADJUST.asInt(), "AdImpression", parameters, null);
			}
			GetAdSystem().AddCallback(new Runnable()
			{
				@Override
				public void run()
				{
					if (listener != null)
					{
						listener.OnVideoImpressionSuccess(provider, videoId, data);
					}
				}
			});
		}
	};
	/**
	 * Only OnPlayerIdSet acts; the other lifecycle hooks are empty.
	 */
	@NonNull
	private final AdSystem.IAdSystemNotification adsystemService = new AdSystem.IAdSystemNotification()
	{
		@Override
		public void OnCreate()
		{
		}

		@Override
		public void OnDestroy()
		{
		}

		@Override
		public void OnStart()
		{
		}

		@Override
		public void OnStop()
		{
		}

		@Override
		public void OnPause()
		{
		}

		@Override
		public void OnResume()
		{
		}

		@Override
		public void OnAdvertisingIdReceived()
		{
		}

		// Once set, even to null, the player id unblocks loading. A repeated call with an equal
		// id, null matching null, is ignored; a new id goes to every built service, not only those
		// in the order, and then the queued loads run. All of this happens under pendingLoadLock,
		// so a concurrent Load cannot slip in between setting the flag and flushing the queue.
		@Override
		public void OnPlayerIdSet(String playerId)
		{
			if (!usePlayerIdForRewards)
			{
				return;
			}

			synchronized (pendingLoadLock)
			{
				// Nothing to do if the same player ID was already set
				if (playerIdWasSet && (Video.this.playerId == null ? playerId == null : Video.this.playerId.equals(playerId)))
				{
					return;
				}
				Video.this.playerIdWasSet = true;
				Video.this.playerId = playerId;
				for (IVideoService provider : videoServices)
				{
					provider.VideoOnPlayerIdChanged(playerId);
				}
				LoadPendingVideos();
			}
		}

		@Override
		public void OnActivityResult(int requestCode, int resultCode, Intent data)
		{
		}

		@Override
		public void OnRemotePushNotificationsTokenSet(String token)
		{
		}
	};
	/**
	 * Providers in the order set by the last Refresh; Refresh assigns a whole new list rather than
	 * changing this one.
	 */
	@NonNull
	private List<IVideoService> priorities = new LinkedList<>();
	/**
	 * Guarded by its own monitor; only providers named under adkeys have an entry.
	 */
	@NonNull
	private final Map<IVideoService, VideoCategories> videoCategoriesByProviders = new HashMap<>();
	/**
	 * Every service built in the constructor, whatever the configured order.
	 */
	@NonNull
	private IVideoService[] videoServices = new IVideoService[0];
	@Nullable
	final IVideo listener;
	/**
	 * Named categories waiting for a player id, in request order and without duplicates; ignored
	 * while allCategoriesPendingLoad is set. It and the pending and player-id fields below are
	 * guarded by pendingLoadLock.
	 */
	private Set<String> categoriesPendingLoad = new LinkedHashSet<>();
	private boolean allCategoriesPendingLoad = false;
	private final Object pendingLoadLock = new Object();
	@Nullable
	private String playerId = null;
	private boolean playerIdWasSet = false;
	private boolean usePlayerIdForRewards = true;
	private final boolean automaticVideoLoading;

	/**
	 * Returns true and records the request when loads must wait for a player id. A null name means
	 * load everything, which replaces and clears the named set; once everything is pending,
	 * further names are not recorded. Returns false when gating is off or a player id has been
	 * set.
	 */
	private boolean DelayVideoLoadIfPlayerIdNotSet(String categoryName)
	{
		synchronized (pendingLoadLock)
		{
			if (usePlayerIdForRewards && !playerIdWasSet)
			{
				if (!allCategoriesPendingLoad)
				{
					if (categoryName == null)
					{
						allCategoriesPendingLoad = true;
						categoriesPendingLoad.clear();
					}
					else
					{
						categoriesPendingLoad.add(categoryName);
					}
				}
				return true;
			}
		}
		return false;
	}

	// endregion

	@Override
	protected void Refresh(int id, @NonNull JSONObject json)
	{
		// A missing "Video" key gives an empty string, which leaves the order empty, so queries
		// find nothing available.
		String videoStr = json.optString("Video");

		List<IVideoService> priorities = new LinkedList<>();
		if (!videoStr.isEmpty())
		{
			// Names may be separated by commas or pipes; "a,b|c" gives a, b and c in that priority
			// order.
			String[] list = videoStr.split("[,|]");
			for (String service : list)
			{
				IVideoService serviceInstance = null;
				for (IVideoService provider : videoServices)
				{
					if (((Provider) provider).RespondsTo(service))
					{
						serviceInstance = provider;
						break;
					}
				} // endfor
				if (serviceInstance != null)
				{
					priorities.add(serviceInstance);
				}
				else
				{
					// An unknown name is dropped, and logged only at the ALL log level.
					if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
					{
						Log.e("AdSystem: Video", "System received request for video from unknown provider: " + service);
					}
				}
			} // endfor
		} // if

		// The new order is in place before parsing because ParseVideoUnitIdsFromJSON and
		// PassVideoUnitIdsToProviders both walk priorities.
		this.priorities = priorities;

		ParseVideoUnitIdsFromJSON(json);
		PassVideoUnitIdsToProviders();
		if (automaticVideoLoading)
		{
			LoadAll();
		}
	}

	@Override
	protected void RefreshFromCache(@NonNull JSONObject json, long savedOn, long savedUptime)
	{
		// Cached configuration goes through the same path with id 0; savedOn and savedUptime are
		// not used.
		Refresh(0, json);
	}

	@Override
	@NonNull
	protected JSONObject BuildRefreshQuery(int id, @NonNull JSONObject request, boolean testMode)
	{
		if (testMode)
		{
			// Extra provider parameters are added only in test mode; the request object is changed
			// in place and returned.
			Utils.JSONExtendParams(request, videoServices);
		} // endif
		return request;
	}
}
