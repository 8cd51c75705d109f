// Stand-in for the Baidu Navigation SDK's BNGuideConfig (the guide screen's parameters).
package com.baidu.navisdk.adapter.struct;

import android.os.Bundle;

public class BNGuideConfig {
    public static class Builder {
        private final BNGuideConfig config = new BNGuideConfig();

        /**
         * The bundle is dropped here; the SDK's builder keeps it for the guide screen.
         */
        public Builder params(Bundle params) { return this; }
        public BNGuideConfig build() { return config; }
    }
}
