/*
 * Keeps a static registry of provider factories keyed by integer id and a cache of built providers
 * held through soft references, so the garbage collector may reclaim them. Build looks up the
 * module bitmask stored for a provider id and accepts the request only if all requested module
 * bits are granted. It then reuses a live cached instance or creates one through its registered
 * factory, subscribes it to AdSystem notifications if it implements that interface, and replays
 * the device-id announcement if one already happened. AnnounceGeneratedDeviceId broadcasts through
 * ForEach at most once per process, and instances plus that flag are shared under one lock.
 */
package com.obvovel.adsystem;

import android.content.pm.ApplicationInfo;
import android.util.Pair;

import androidx.annotation.CheckResult;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

//!
//! Used internally to provide service(s) to standalone module(s)
//!
//! Do not use directly.
//!
abstract public class Provider
{
  /**
   * Creates a provider for one id; Build passes the whole parameters map and the key base that
   * Parameters derives for that id.
   */
  public interface Factory
  {
           /**
            * Any exception thrown here, and a null return (which makes the following SetId throw),
            * is caught by Build, which then returns null.
            */
           Provider Build(@NonNull Map<Integer, Object> parameters, int paramsKeyBase);
  }

  /**
   * Factories by provider id, filled by Register and RegisterDefault, emptied by UnregisterDefault
   * and read by Build.
   */
  private static final @NonNull Map<Integer, Factory>                      types              = new HashMap<>();
  /**
   * Built providers by id; an entry whose referent was collected is dropped by Build or ForEach
   * when it is next seen.
   */
  private static final @NonNull Map<Integer, SoftReference<Provider>> instances          = new HashMap<>();
  /**
   * Guards instances and deviceIdGenerated so the cache and the announcement flag change together.
   */
  private static final @NonNull Object                                           lock               = new Object();
  /**
   * Turns true on the first AnnounceGeneratedDeviceId; Build reads it so providers created later
   * still get the callback.
   */
  private static boolean                                                                        deviceIdGenerated = false;

  private final @NonNull AdSystem adSystem;
  private final @NonNull String            name;
  /**
   * Holds the id assigned by Build right after the factory returns, and 0 for an instance not
   * built through Build.
   */
  @CheckResult protected int                                                GetId()                           { return providerId; }
  private void                                           SetId(int id)                     { providerId = id; }
  @CheckResult protected                                                                       @NonNull String            GetName()                         { return name; }
  /**
   * Only the argument is trimmed, so " admob " matches a provider named "AdMob", while a stored
   * name with surrounding spaces never matches.
   */
  @CheckResult protected                                                                                                                                                                   boolean                          RespondsTo(@NonNull String name) { return name.trim().compareToIgnoreCase(GetName()) == 0; }
  /**
   * The AdSystem singleton is captured once here and returned by GetAdSystem for the provider's
   * whole life.
   */
  public                                                      Provider                       (@NonNull String inName)          { name = inName; adSystem = AdSystem.GetInstance(); }
  /**
   * Reads this instance's module bitmask from its own parameters map at the provider's key base
   * and writes the names of the set modules, comma separated, under "Modules". A missing key
   * unboxes null and throws, and a non-integer value fails the cast, so the method returns without
   * writing anything.
   */
  protected void                                            WriteConnectedModulesToJson ( @NonNull JSONObject json)
                                                                                                                                                  {
                                                                                                                            int providerModules;
                                                                                                                            try {
                                                                                                                              //noinspection ConstantConditions
                                                                                                                              providerModules = (int)parameters.get(Parameters.GetParamsKeyBaseForProvider(providerId));
                                                                                                                            } catch(final Exception ignored) { return; }
                                                                                                                            StringBuilder modulesSummary = new StringBuilder();
                                                                                                                            // A module is listed when all of its bits are set in
                                                                                                                            // the mask: with a mask of 5, a module of value 4 is
                                                                                                                            // included and one of value 2 is not.
                                                                                                                            for(int module = Parameters.EModule.First(); module <= Parameters.EModule.Last(); module = Parameters.EModule.Next(module))
                                                                                                                              if((providerModules&module) == module)
                                                                                                                              {
                                                                                                                                // The separator goes in only before the second and
                                                                                                                                // later names, giving "A, B" rather than ", A, B".
                                                                                                                                if(modulesSummary.length() > 0)
                                                                                                                                  modulesSummary.append(", ");
                                                                                                                                modulesSummary.append(Parameters.EModule.GetName(module));
                                                                                                                              }
                                                                                                                            // When no module matches, the builder is still
                                                                                                                            // passed, then empty.
                                                                                                                            Utils.JSONPut(json, "Modules", modulesSummary);
                                                                                                              }
  @CheckResult protected @NonNull                                                      AdSystem                       GetAdSystem                 () { return adSystem; }
  /**
   * Returns the shared generated id from Device, the same value Build replays to late providers.
   */
  @CheckResult protected @NonNull String                              GetDeviceId                 () { return Device.GENERATED_DEVICE_ID; }
  @CheckResult protected @NonNull String                     GetAplicationVersion        () { return Device.APP_VERSION; }
  @CheckResult protected @NonNull AdSystem.EMarket          GetDeviceMarket             () { return Device.MARKET; }
  /**
   * Tests the debuggable flag of the application owning the AdSystem's activity.
   */
  @CheckResult protected                                                      boolean                          IsInDebugMode               () { return (GetAdSystem().GetActivity().getApplicationInfo().flags&ApplicationInfo.FLAG_DEBUGGABLE) != 0;}
  protected abstract                                                                                 @NonNull JSONObject                   GetParameters               ( @NonNull JSONObject parameters);
  /**
   * Can arrive from the broadcast in AnnounceGeneratedDeviceId or from Build when the announcement
   * preceded construction.
   */
  protected abstract                                                      void                                    OnDeviceIdGenerated         ( @NonNull String deviceId);

  /**
   * Set only through SetId from Build.
   */
  private int providerId = 0;

  /**
   * Starts empty per instance; WriteConnectedModulesToJson looks up the module mask here, not in
   * the map passed to Build.
   */
  @SuppressWarnings( "WeakerAccess" )
  protected                  @NonNull Map                               <Integer, Object>                         parameters                  = new HashMap        <>();

  /**
   * The check-and-set runs under the lock, so only the first caller broadcasts and every later
   * call returns at once. The broadcast itself runs outside the lock, so provider callbacks never
   * run while it is held.
   */
  protected static                                               void                                    AnnounceGeneratedDeviceId   ( @NonNull final String deviceId)
                                                                                                                                                  {
                                                                                                                            synchronized (lock) {
                                                                                                                              if(deviceIdGenerated)
                                                                                                                                return;
                                                                                                                              deviceIdGenerated = true;
                                                                                                                            }
                                                                                                                            // Live providers receive the argument passed here,
                                                                                                                            // while Build hands late providers GetDeviceId,
                                                                                                                            // which reads Device.GENERATED_DEVICE_ID.
                                                                                                                            Provider.ForEach( new Utils.SimpleAction<Provider> () { @Override protected void simplePerform(Provider provider) { provider.OnDeviceIdGenerated(deviceId); }});
                                                                                                                          }
                                                                                 /**
                                                                                  * Returns the provider for providerID if it serves
                                                                                  * every bit in modules and is an instance of
                                                                                  * baseClass, creating and caching it when needed;
                                                                                  * every failure yields null rather than an
                                                                                  * exception.
                                                                                  */
                                                                                 @CheckResult            @Nullable protected static <Type>  Type                             Build  ( int providerID, int modules, @NonNull Map<Integer, Object> parameters, @NonNull Class<Type> baseClass)
                                                                                                                                                        {
                                                                                                                                  // The same value is the key of the module mask in
                                                                                                                                  // parameters and the key base handed to the factory.
                                                                                                                                  int combinedId              = Parameters.GetParamsKeyBaseForProvider(providerID);

                                                                                                                                  int respondsForModules = 0;
                                                                                                                                  // A missing key unboxes null and a non-integer value
                                                                                                                                  // fails the cast; both end up in the catch and give
                                                                                                                                  // null.
                                                                                                                                  try {
                                                                                                                                      //noinspection ConstantConditions
                                                                                                                                      respondsForModules = (int)parameters.get(combinedId);
                                                                                                                                  } catch(Exception ignored) {
                                                                                                                                    return null;
                                                                                                                                  }
                                                                                                                                  // All requested bits must be granted: with a granted
                                                                                                                                  // mask of 6, modules 2 passes, but modules 3 fails
                                                                                                                                  // because 6&3 is 2. Modules 0 always passes.
                                                                                                                                  if((respondsForModules&modules) != modules)
                                                                                                                                    return null;

                                                                                                                                  SoftReference<Provider> providerReference;
                                                                                                                                  // Only the map lookup holds the lock; dereferencing
                                                                                                                                  // the soft reference does not need it.
                                                                                                                                  synchronized (lock) {
                                                                                                                                    providerReference = instances.get(providerID);
                                                                                                                                  }

                                                                                                                                  Provider provider = null;
                                                                                                                                  if(providerReference != null) {
                                                                                                                                    provider = providerReference.get();
                                                                                                                                    // The referent was collected, so the stale entry
                                                                                                                                    // goes and a fresh instance is built below.
                                                                                                                                    if(provider == null) {
                                                                                                                                      synchronized (lock) {
                                                                                                                                        instances.remove(providerID);
                                                                                                                                      }
                                                                                                                                    }
                                                                                                                                  }
                                                                                                                                  if(provider == null) {
                                                                                                                                    // Without a registered factory for this id nothing
                                                                                                                                    // can be built.
                                                                                                                                    Factory factory = types.get(providerID);
                                                                                                                                    if (factory == null)
                                                                                                                                      return null;
                                                                                                                                    // Any exception from the factory, the listener
                                                                                                                                    // registration or the replay returns null. A failure
                                                                                                                                    // in the replay happens after caching, so that
                                                                                                                                    // instance stays cached.
                                                                                                                                    try {
                                                                                                                                      provider = factory.Build(parameters, combinedId);
                                                                                                                                      // The id is set before the provider is cached or
                                                                                                                                      // announced, so GetId is valid in every later
                                                                                                                                      // callback.
                                                                                                                                      provider.SetId(providerID);
                                                                                                                                      try {
                                                                                                                                        // Providers that don't implement the notification
                                                                                                                                        // interface fail this cast; the exception is
                                                                                                                                        // swallowed, so subscribing is optional.
                                                                                                                                        AdSystem.IAdSystemNotification notificationReceiver = (AdSystem.IAdSystemNotification) provider;
                                                                                                                                        provider.GetAdSystem().AddListener(notificationReceiver);
                                                                                                                                      } catch (Exception ignored) {}
                                                                                                                                      boolean deviceIdAlreadyGenerated;
                                                                                                                                      synchronized (lock) {
                                                                                                                                        // Caching and reading the flag share one critical
                                                                                                                                        // section. An announcement that set the flag before
                                                                                                                                        // this point is seen here; one that sets it
                                                                                                                                        // afterwards finds the provider in its ForEach
                                                                                                                                        // snapshot.
                                                                                                                                        instances.put(providerID, new SoftReference<>(provider));
                                                                                                                                        deviceIdAlreadyGenerated = deviceIdGenerated;
                                                                                                                                      }
                                                                                                                                      // Replays a device id announced before this provider
                                                                                                                                      // existed.
                                                                                                                                      if(deviceIdAlreadyGenerated)
                                                                                                                                        provider.OnDeviceIdGenerated(provider.GetDeviceId());
                                                                                                                                    }
                                                                                                                                    catch(Exception ignored) {
                                                                                                                                      return null;
                                                                                                                                    }
                                                                                                                                  }
                                                                                                                                  // Runs for cached and new instances alike. A
                                                                                                                                  // provider of the wrong class yields null but stays
                                                                                                                                  // cached, and the unchecked cast below is backed by
                                                                                                                                  // this test.
                                                                                                                                  Class c = provider.getClass();
                                                                                                                                  if(!baseClass.isAssignableFrom(c))
                                                                                                                                    return null;
                                                                                                                                  return (Type)provider;
                                                                                                                                }

  /**
   * Tries every id from 0 to 31 with the same modules, parameters and class filter, returning
   * matches in ascending id order. Each call may construct and cache providers as a side effect.
   */
  @CheckResult            @NonNull protected static <Type>  List<Type> BuildAll    ( int modules, @NonNull Map<Integer, Object> parameters, @NonNull Class<Type> baseClass)
                                                                                                                                                        {
                                                                                                                                  List<Type> result = new LinkedList<>();

                                                                                                                                  for (int x = 0; x < 32; ++x) {
                                                                                                                                    Type type = Build(x, modules, parameters, baseClass);
                                                                                                                                    if (type != null)
                                                                                                                                      result.add(type);
                                                                                                                                  }

                                                                                                                                  return result;
                                                                                                                                }
  /**
   * A later registration for the same id replaces the earlier factory; already cached instances
   * are not affected.
   */
  @Keep public static                                                  void                                    Register                    ( int id, @NonNull Factory factory) { types.put(id, factory); }
  /**
   * Loads each known provider's factory by reflection from a nested Factory class. A provider
   * whose class is missing or cannot be instantiated is skipped without error, so only the
   * providers present in the app get registered.
   */
  protected static                                               void                                    RegisterDefault             () {
                                                                                                              for (Pair<Parameters.EProviders, String> pair :
                                                                                                                               new Pair[] {
                                                                                                                              Pair.create(Parameters.EProviders.ADJUST, "Adjust"),
                                                                                                                              Pair.create(Parameters.EProviders.ADMOB, "AdMob"),
                                                                                                                              Pair.create(Parameters.EProviders.AMAZON, "Amazon"),
                                                                                                                              Pair.create(Parameters.EProviders.APPLOVIN, "AppLovin"),
                                                                                                                              Pair.create(Parameters.EProviders.OBVOVEL, "Obvovel"),
                                                                                                                              Pair.create(Parameters.EProviders.VUNGLE, "Vungle")
                                                                                                                      } )
                                                                                                              {
                                                                                                                try {
                                                                                                                  // For "AdMob" this loads
                                                                                                                  // com.obvovel.adproviders.AdMob$Factory, which needs
                                                                                                                  // a no-argument constructor accessible to
                                                                                                                  // newInstance.
                                                                                                                  Factory factory = (Factory)Class.forName(String.format("com.obvovel.adproviders.%s$Factory", pair.second)).newInstance();
                                                                                                                  // The enum's integer value becomes the registry key,
                                                                                                                  // the same id later passed to Build.
                                                                                                                  Register(pair.first.asInt(), factory);
                                                                                                                } catch(Exception ignored) {}
                                                                                                              }
                                                                                                            }
         /**
          * Removes every factory, including ones added directly through Register, but leaves
          * cached instances in place.
          */
         static                                                    void                                    UnregisterDefault           () { types.clear(); }
         /**
          * After this, the next Build for an id constructs a new instance through its factory.
          */
         static                                                    void                                    ClearInstances              () { synchronized (lock) { instances.clear(); } }
                        /**
                         * Runs the action on each cached provider still alive. A snapshot of the
                         * cache is taken under the lock and iterated without it, so actions may
                         * call Build or ForEach. Providers cached after the snapshot are not
                         * visited.
                         */
                        public static void ForEach(Utils.SimpleAction<Provider> action) {
                                                                                                            Map<Integer, SoftReference<Provider>> instancesCopy;
                                                                                                            synchronized (lock) {
                                                                                                              instancesCopy = new HashMap<>(instances);
                                                                                                            }

                                                                                                            ArrayList<Integer> toRemove = new ArrayList<>();

                                                                                                            // Iteration follows HashMap order of the snapshot,
                                                                                                            // so the order in which providers see the action is
                                                                                                            // unspecified.
                                                                                                            for( Map.Entry<Integer, SoftReference<Provider>> entry : instancesCopy.entrySet()) {
                                                                                                              Provider provider = entry.getValue().get();
                                                                                                              // A collected referent is not passed to the action;
                                                                                                              // its key is queued so the cache entry is dropped
                                                                                                              // afterwards.
                                                                                                              if(provider == null) {
                                                                                                                toRemove.add(entry.getKey());
                                                                                                                continue;
                                                                                                              }
                                                                                                              action.perform(provider);
                                                                                                            }

                                                                                                            // Dead entries are removed in one locked pass only
                                                                                                            // when at least one was found, avoiding the lock
                                                                                                            // otherwise.
                                                                                                            if(!toRemove.isEmpty()) {
                                                                                                              synchronized (lock) {
                                                                                                                for(Integer key: toRemove)
                                                                                                                  instances.remove(key);
                                                                                                              }
                                                                                                            }
                                                                                                          }
}
