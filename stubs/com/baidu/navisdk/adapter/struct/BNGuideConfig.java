// Stand-in for the Baidu Navigation SDK's BNGuideConfig (the guide screen's parameters).
package com.baidu.navisdk.adapter.struct;

import android.os.Bundle;

public class BNGuideConfig {
    public Bundle params;

    public static class Builder {
        private final BNGuideConfig config = new BNGuideConfig();

        public Builder params(Bundle params) { config.params = params; return this; }
        public BNGuideConfig build() { return config; }
    }
}
