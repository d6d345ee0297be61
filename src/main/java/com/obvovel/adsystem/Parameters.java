package com.obvovel.adsystem;

import androidx.annotation.Keep;

@Keep
@SuppressWarnings({"unused", "WeakerAccess"})
public class Parameters {
    public static int GetParamsKeyBaseForProvider(EProviders provider)
    {
        // For example, ADMOB (2) gives 2 << 8 = 0x200; provider keys below are that base plus a
        // small offset.
        return Parameters.GetParamsKeyBaseForProvider(provider.asInt());
    }

    public static int GetParamsKeyBaseForProvider(int provider)
    {
        // Each provider owns a 256-key block. Its flags key sits at offset 0, and other settings
        // use offsets 0x01 to 0xFF, so provider values must stay small enough that the shift does
        // not overflow.
        return provider << 8;
    }

    // Levels are ordered by value, so ALL (3) is the most verbose.
    public enum ELogLevels {
        NONE(0x00),
        BASIC(0x01),
        DETAILED(0x02),
        ALL(0x03);

        private final int value;

        private ELogLevels(int value) {
            this.value = value;
        }

        public int asInt()
        {
            return this.value;
        }
    }

    public enum EProviders {
        UNKNOWN(0x00),
        ADJUST(0x01),
        ADMOB(0x02),
        AMAZON(0x03),
        APPLOVIN(0x04),
        OBVOVEL(0x05),
        VUNGLE(0x06);

        private final int value;

        EProviders(int value) {
            this.value = value;
        }

        public int asInt()
        {
            return this.value;
        }

        /**
         * Values with no matching constant map to UNKNOWN rather than throwing.
         */
        public static EProviders fromInt(int value)
        {
            for (EProviders provider: EProviders.values()) {
                if (provider.asInt() == value) {
                    return provider;
                }
            }
            return UNKNOWN;
        }

        public String GetName() {
            switch (this) {
                case UNKNOWN: return "Unknown";
                case ADJUST: return "Adjust";
                case ADMOB: return "AdMob";
                case AMAZON: return "Amazon";
                case APPLOVIN: return "AppLovin";
                case OBVOVEL: return "Obvovel";
                case VUNGLE: return "Vungle";
                default: return "None";
            }
        }
    }

    // Each module is a single bit, so modules can be combined into a mask; ANY (-1) has every bit
    // set.
    public static class EModule {
        public static final int ANY             =  -1;
        public static final int NONE            =   0;
        /**
         * FIRST, LAST and Next walk the modules by doubling: 0x01, 0x02, 0x04 through 0x2000. A
         * new module must take the next free bit and LAST must move with it, or iteration will
         * skip it.
         */
        public static final int FIRST           = 0x01;
        public static final int ADVERTISERS     = 0x01;
        public static final int BANNERS         = 0x02;
        public static final int COMMUNICATOR    = 0x04;
        public static final int DLC             = 0x08;
        public static final int EVENTS          = 0x10;
        public static final int FRIENDS         = 0x20;
        public static final int INTERSTITIALS   = 0x40;
        public static final int OBVOVEL_INTERSTITIAL = 0x80;
        public static final int OBVOVEL_OFFERWALL = 0x100;
        public static final int OFFERS          = 0x200;
        public static final int OFFERWALLS      = 0x400;
        public static final int POINTS          = 0x800;
        public static final int SAVES           = 0x1000;
        public static final int VIDEO           = 0x2000;
        public static final int LAST            = 0x2000;

        public static int First() {
            return FIRST;
        }

        public static int Last() {
            return LAST;
        }

        public static int Next(int module) {
            return module << 1;
        }

        /**
         * Case labels must equal the constants above; a module added without a case here is named
         * "Unknown".
         */
        public static String GetName(int module) {
            switch (module) {
                case -1:
                    return "Any";
                case 0:
                    return "None";
                case 1:
                    return "Advertisers";
                case 2:
                    return "Banners";
                case 4:
                    return "Communicator";
                case 8:
                    return "DLC";
                case 16:
                    return "Events";
                case 32:
                    return "Friends";
                case 64:
                    return "Interstitials";
                case 0x80:
                    return "Obvovel Interstitial";
                case 0x100:
                    return "Obvovel Offerwall";
                case 0x200:
                    return "Offers";
                case 0x400:
                    return "Offerwalls";
                case 0x800:
                    return "Points";
                case 0x1000:
                    return "Saves";
                case 0x2000:
                    return "Video";
                default:
                    return "Unknown";
            }
        }
    }

    // Keys in the 0x0001XX00 range appear to pair 0x00010000 with a module-specific byte. Provider
    // keys fall below 0x10000 through GetParamsKeyBaseForProvider, so the two ranges never
    // collide.
    public static class EKey {
        /** Communicator application identifier. */
        public static final int COMMUNICATOR_APP_ID                    = 0x00010200;

        /** Communicator secret key. */
        public static final int COMMUNICATOR_SECRET_KEY                = 0x00010201;

        /** Communicator language string. */
        public static final int COMMUNICATOR_LANGUAGE                  = 0x00010202;

        /** Communicator request retry count. */
        public static final int COMMUNICATOR_RETRY_COUNT               = 0x00010203;

        /** Communicator server address; the built-in one when absent. */
        public static final int COMMUNICATOR_SERVER_URL                = 0x00010204;

        /** Minimum DLC version string. */
        public static final int DLC_MIN_VERSION                        = 0x00010300;

        /** Maximum DLC version string. */
        public static final int DLC_MAX_VERSION                        = 0x00010301;

        /** Custom prefix to be used for DLC files. */
        public static final int DLC_FILES_PATH                         = 0x00010302;


        /** Adjust application token string. */
        public static final int ADJUST_APP_TOKEN                       = (EProviders.ADJUST.asInt() << 8) + 0x01;

        /** Adjust application secret string. */
        public static final int ADJUST_APP_SECRET                      = (EProviders.ADJUST.asInt() << 8) + 0x02;

        /** Adjust sandbox environment setting. */
        public static final int ADJUST_USE_SANDBOX_ENVIRONMENT         = (EProviders.ADJUST.asInt() << 8) + 0x03;

        /** Adjust flags. */
        public static final int ADJUST_FLAGS                           = EProviders.ADJUST.asInt() << 8;


        /** AdMob banner ad unit id for Android */
        public static final int ADMOB_BANNERS_AD_UNIT_ID               = (EProviders.ADMOB.asInt() << 8) + 0x01;

        /** AdMob test ads enabling flag */
        public static final int ADMOB_ENABLE_TEST_ADS                  = (EProviders.ADMOB.asInt() << 8) + 0x02;

        /** Admob flags. */
        public static final int ADMOB_FLAGS                            = EProviders.ADMOB.asInt() << 8;


        /** Amazon application key string. */
        public static final int AMAZON_APP_KEY                         = (EProviders.AMAZON.asInt() << 8) + 0x01;

        /** Amazon flags. */
        public static final int AMAZON_FLAGS                           = EProviders.AMAZON.asInt() << 8;


        /** AppLovin flags for integration. */
        public static final int APPLOVIN_FLAGS                         = EProviders.APPLOVIN.asInt() << 8;


        /** Obvovel flags for integration. */
        public static final int OBVOVEL_FLAGS                      = EProviders.OBVOVEL.asInt() << 8;


        /** Vungle application identifier string. */
        public static final int VUNGLE_APP_ID                          = (EProviders.VUNGLE.asInt() << 8) + 0x01;

        /** Vungle placement identifier string. */
        public static final int VUNGLE_PLACEMENT_ID                    = (EProviders.VUNGLE.asInt() << 8) + 0x02;

        /** Vungle flags for integration. */
        public static final int VUNGLE_FLAGS                           = EProviders.VUNGLE.asInt() << 8;


        /** System log level. */
        public static final int ADSYSTEM_LOG_LEVEL                     = 0x00020000;


        /** Video player configuration:
         *  Boolean flag indicating whether to load the next video to be watch when current one is finished. */
        public static final int VIDEO_AUTOMATIC_LOADING                 = 0x00010D00;

        /** Video player configuration:
         *  Boolean flag specifying if we should rely on the player id to decide if the user
         *  should be rewarded after viewing the video (default) or if it's the responsibility
         *  of the Video module to keep track if a particular video eligible for reward was watched
         */
        public static final int VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS  = 0x00010D01;

        /** Obvovel interstitials languages */
        public static final int NORDCURRENTINTERSTITIALS_LANGUAGES      = 0x00010700;

        /** Obvovel offerwall market identifier string. */
        public static final int NORDCURRENTOFFERWALL_MARKET_ID     = 0x00010800;
    }
}
