// Stand-in for AMap's com.amap.api.navi.model.AimLessModeStat (only a callback parameter type; the stand-in engine never sends one).
package com.amap.api.navi.model;

public class AimLessModeStat {
}
