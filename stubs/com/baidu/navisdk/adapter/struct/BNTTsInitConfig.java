// Stand-in for the Baidu Navigation SDK's BNTTsInitConfig (voice settings).
package com.baidu.navisdk.adapter.struct;

import android.content.Context;

public class BNTTsInitConfig {
    public static class Builder {
        private final BNTTsInitConfig config = new BNTTsInitConfig();

        /**
         * Setters ignore their arguments, unlike the SDK's builder, which keeps them.
         */
        public Builder context(Context context) { return this; }
        public Builder appId(String appId) { return this; }
        public Builder appKey(String appKey) { return this; }
        public Builder secretKey(String secretKey) { return this; }
        public Builder authSn(String authSn) { return this; }
        public BNTTsInitConfig build() { return config; }
    }
}
