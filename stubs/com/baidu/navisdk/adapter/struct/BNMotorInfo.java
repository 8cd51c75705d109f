// Stand-in for the Baidu Navigation SDK's BNMotorInfo (motorcycle settings; kept only).
package com.baidu.navisdk.adapter.struct;

public class BNMotorInfo {
    public String plate, displacement;
    public int plateType, motorType;

    public static class Builder {
        private final BNMotorInfo info = new BNMotorInfo();

        public Builder plate(String plate) { info.plate = plate; return this; }
        public Builder plateType(int plateType) { info.plateType = plateType; return this; }
        public Builder motorType(int motorType) { info.motorType = motorType; return this; }
        public Builder displacement(String displacement) { info.displacement = displacement; return this; }
        public BNMotorInfo build() { return info; }
    }
}
