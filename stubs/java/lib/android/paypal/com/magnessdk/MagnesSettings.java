/*
 * Stand-in for the PayPal device data collector ("Magnes"), which no registry here serves. It
 * collects a few device facts and derives the client metadata id from them locally; nothing is
 * sent anywhere.
 */
package lib.android.paypal.com.magnessdk;

import android.content.Context;

public final class MagnesSettings {
    final Context context;
    final MagnesSource source;
    final String appGuid;
    final Environment environment;

    private MagnesSettings(Builder builder) {
        context = builder.mContext;
        source = builder.mSource;
        appGuid = builder.mAppGuid;
        environment = builder.mEnvironment;
    }

    public static final class Builder {
        private final Context mContext;
        private MagnesSource mSource = MagnesSource.DEFAULT;
        private String mAppGuid;
        private Environment mEnvironment = Environment.LIVE;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setMagnesSource(MagnesSource source) {
            mSource = source;
            return this;
        }

        /**
         * @throws InvalidInputException for an empty id or one longer than 36 characters
         */
        public Builder setAppGuid(String appGuid) {
            if (appGuid == null || appGuid.isEmpty() || appGuid.length() > 36) {
                throw new InvalidInputException("invalid app guid");
            }
            mAppGuid = appGuid;
            return this;
        }

        public Builder setMagnesEnvironment(Environment environment) {
            mEnvironment = environment;
            return this;
        }

        public Builder disableBeacon(boolean disable) {
            return this;
        }

        public Builder disableRemoteConfig(boolean disable) {
            return this;
        }

        public MagnesSettings build() {
            return new MagnesSettings(this);
        }
    }
}
