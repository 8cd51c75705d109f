// Stand-in for the Baidu Navigation SDK's BNTruckInfo (truck settings; kept only).
package com.baidu.navisdk.adapter.struct;

public class BNTruckInfo {
    public String plate, oilCost;
    public int truckUsage, axlesNumber, emissionLimit, plateType, powerType, truckType;
    public float axlesWeight, length, weight, loadWeight, height, width;

    public static class Builder {
        private final BNTruckInfo info = new BNTruckInfo();

        public Builder truckUsage(int truckUsage) { info.truckUsage = truckUsage; return this; }
        public Builder plate(String plate) { info.plate = plate; return this; }
        public Builder axlesNumber(int axlesNumber) { info.axlesNumber = axlesNumber; return this; }
        public Builder axlesWeight(float axlesWeight) { info.axlesWeight = axlesWeight; return this; }
        public Builder emissionLimit(int emissionLimit) { info.emissionLimit = emissionLimit; return this; }
        public Builder length(float length) { info.length = length; return this; }
        public Builder weight(float weight) { info.weight = weight; return this; }
        public Builder loadWeight(float loadWeight) { info.loadWeight = loadWeight; return this; }
        public Builder oilCost(String oilCost) { info.oilCost = oilCost; return this; }
        public Builder plateType(int plateType) { info.plateType = plateType; return this; }
        public Builder powerType(int powerType) { info.powerType = powerType; return this; }
        public Builder truckType(int truckType) { info.truckType = truckType; return this; }
        public Builder height(float height) { info.height = height; return this; }
        public Builder width(float width) { info.width = width; return this; }
        public BNTruckInfo build() { return info; }
    }
}
