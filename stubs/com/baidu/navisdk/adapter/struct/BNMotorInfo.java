// Stand-in for the Baidu Navigation SDK's BNMotorInfo (motorcycle settings).
package com.baidu.navisdk.adapter.struct;

public class BNMotorInfo {
    public static class Builder {
        private final BNMotorInfo info = new BNMotorInfo();

        /**
         * Setters ignore their arguments, unlike the SDK's builder.
         */
        public Builder plate(String plate) { return this; }
        public Builder plateType(int plateType) { return this; }
        public Builder motorType(int motorType) { return this; }
        public Builder displacement(String displacement) { return this; }
        public BNMotorInfo build() { return info; }
    }
}
