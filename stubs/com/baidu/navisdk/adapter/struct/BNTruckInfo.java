// Stand-in for the Baidu Navigation SDK's BNTruckInfo (truck settings; kept only).
package com.baidu.navisdk.adapter.struct;

public class BNTruckInfo {
    public String plate;

    public static class Builder {
        private final BNTruckInfo info = new BNTruckInfo();

        /**
         * Only plate is kept; every other setter ignores its argument, unlike the SDK's builder.
         */
        public Builder truckUsage(int truckUsage) { return this; }
        public Builder plate(String plate) { info.plate = plate; return this; }
        public Builder axlesNumber(int axlesNumber) { return this; }
        public Builder axlesWeight(float axlesWeight) { return this; }
        public Builder emissionLimit(int emissionLimit) { return this; }
        public Builder length(float length) { return this; }
        public Builder weight(float weight) { return this; }
        public Builder loadWeight(float loadWeight) { return this; }
        public Builder oilCost(String oilCost) { return this; }
        public Builder plateType(int plateType) { return this; }
        public Builder powerType(int powerType) { return this; }
        public Builder truckType(int truckType) { return this; }
        public Builder height(float height) { return this; }
        public Builder width(float width) { return this; }
        public BNTruckInfo build() { return info; }
    }
}
