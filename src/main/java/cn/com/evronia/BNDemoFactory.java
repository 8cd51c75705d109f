/*
 * Holds one shared instance that sets the Baidu navigation SDK's vehicle profile and supplies the
 * start and end points for route planning. initCarInfo pushes fixed truck and motor settings to
 * the common setting manager. initRoutePlanNode fills startNode and endNode from the built-in
 * constants. The getters then replace those fields with points read through BNDemoUtils under
 * "start_node" and "end_node", which the matching setters write, so a setter call only takes
 * effect on the next getter call. getCurrentNode reads "current_node" and falls back to
 * getStartNode.
 */
package cn.com.evronia;

import android.content.Context;
import android.text.TextUtils;

import cn.com.evronia.util.GCJ02_BD09;
import cn.com.evronia.util.Gps;

import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.baidu.navisdk.adapter.BaiduNaviManagerFactory;
import com.baidu.navisdk.adapter.struct.BNMotorInfo;
import com.baidu.navisdk.adapter.struct.BNTruckInfo;

public class BNDemoFactory {

    /**
     * Holder's static field is built when Holder is first touched; the JVM does this once and
     * thread-safely on the first getInstance call.
     */
    private static class Holder {
        private static BNDemoFactory instance = new BNDemoFactory();
    }

    public static BNDemoFactory getInstance() {
        return Holder.instance;
    }

    private BNDemoFactory() {
    }

    public static final double LATITUDE = 37.398051606730384;
    public static final double LONGITUDE = 118.65134104394643;
    public static final String NAME = "一大队三中队";
    public static final double LATITUDE1 = 37.43908088;
    public static final double LONGITUDE1 = 118.65293365100467;
    public static final String NAME1 = "府前大街东二路中石化";
    public static final int WEIGHT = 100;
    public static final float WIDTH = 5;
    public static final double DOUBLE = 0.5;
    public static final int HEIGHT = 10;
    public static final int LENGTH = 25;
    public static final int AXLES_NUMBER = 6;
    public static final int AXLES_WEIGHT = 100;
    public static final String OIL_COST = "40000";
    public static final int LOAD_WEIGHT = 80;

    /**
     * Static, so every caller shares one route id. setRouteId writes it and also stores it under
     * "routeId", but getRouteId returns only this field and never reads the stored copy.
     */
    public static String routeId;


    public void initCarInfo() {
        BNTruckInfo truckInfo = new BNTruckInfo.Builder()
                .truckUsage(17)
                .plate("鲁B88888") //车牌号
                .axlesNumber(AXLES_NUMBER) //轴数
                .axlesWeight(AXLES_WEIGHT) //轴重
                .emissionLimit(3)
                .length(LENGTH) //车长
                .weight(WEIGHT) //车重
                .loadWeight(LOAD_WEIGHT) //载重
                .oilCost(OIL_COST) //油费
                .plateType(2)
                .powerType(1)
                .truckType(4)
                .height(HEIGHT) //车高
                .width(WIDTH) //车宽
                .build();
        BaiduNaviManagerFactory.getCommonSettingManager().setTruckInfo(truckInfo);
        BNMotorInfo motorInfo = new BNMotorInfo.Builder()
                .plate("京A88888")
                .plateType(2)
                .motorType(0)
                .displacement("")
                .build();
        BaiduNaviManagerFactory.getCommonSettingManager().setMotorInfo(motorInfo);
        BaiduNaviManagerFactory.getCommonSettingManager().setNodeClick(true);
    }

    public void initRoutePlanNode() {
        // Until this runs, startNode and endNode stay null, and a getter with no stored point
        // returns null.
        startNode = new BNRoutePlanNode.Builder()
                .latitude(LATITUDE)
                .longitude(LONGITUDE)
                .name(NAME)
                .description(NAME)
                .build();
        endNode = new BNRoutePlanNode.Builder()
                .latitude(LATITUDE1)
                .longitude(LONGITUDE1)
                .name(NAME1)
                .description(NAME1)
                .build();
    }


    private BNRoutePlanNode startNode;
    private BNRoutePlanNode endNode;

    public BNRoutePlanNode getStartNode(Context context) {
      String points=BNDemoUtils.getString(context,"start_node");
        if(!TextUtils.isEmpty(points)){
            // The stored value is taken as two comma-separated numbers: for "a,b", a is the first
            // and b the second argument to gcj02_To_Bd09, and the returned Gps lon/lat become the
            // node. A value without a comma throws ArrayIndexOutOfBoundsException, and a
            // non-numeric part throws NumberFormatException.
            String[] split = points.split(",");
            Gps gps = GCJ02_BD09.gcj02_To_Bd09(Double.parseDouble(split[0]), Double.parseDouble(split[1]));
            // This overwrites startNode and drops the name and description. If the stored string
            // is later cleared, the next call still returns this stored point.
            startNode = new BNRoutePlanNode.Builder()
                    .longitude(gps.lon)
                    .latitude(gps.lat)
                    .build();
        }
        return startNode;
    }
    /**
     * Same body as getStartNode: it reads the same "start_node" key and updates the same startNode
     * field.
     */
    public BNRoutePlanNode getNewNode(Context context) {
        String points=BNDemoUtils.getString(context,"start_node");
        if(!TextUtils.isEmpty(points)){
            String[] split = points.split(",");
            Gps gps = GCJ02_BD09.gcj02_To_Bd09(Double.parseDouble(split[0]), Double.parseDouble(split[1]));
            startNode = new BNRoutePlanNode.Builder()
                    .longitude(gps.lon)
                    .latitude(gps.lat)
                    .build();
        }
        return startNode;
    }


    public void setStartNode(Context context, String startNodes) {
        BNDemoUtils.setString(context,"start_node",startNodes);
    }

    public void setRouteId(Context context, String routeId) {
        this.routeId = routeId;
        BNDemoUtils.setString(context,"routeId",routeId);
    }
    public String getRouteId() {
        return routeId;
    }

    public BNRoutePlanNode getEndNode(Context context) {
        String end_node = BNDemoUtils.getString(context, "end_node");
        if(!TextUtils.isEmpty(end_node)){
            String[] split = end_node.split(",");
            Gps gps = GCJ02_BD09.gcj02_To_Bd09(Double.parseDouble(split[0]), Double.parseDouble(split[1]));
            // Same parsing as getStartNode; the result replaces endNode for later calls.
            endNode = new BNRoutePlanNode.Builder()
                    .longitude(gps.lon)
                    .latitude(gps.lat)
                    .build();
        }
        return endNode;
    }

    public void setEndNode(Context context,String endNodes) {
        BNDemoUtils.setString(context,"end_node",endNodes);
    }

    /**
     * speed is not read. A stored "current_node" gives a fresh node that no field caches;
     * otherwise the result and side effects are those of getStartNode.
     */
    public BNRoutePlanNode getCurrentNode(Context context,float speed) {
        String current_node=BNDemoUtils.getString(context,"current_node");
        if(!TextUtils.isEmpty(current_node)){
            String[] split = current_node.split(",");
            Gps gps = GCJ02_BD09.gcj02_To_Bd09(Double.parseDouble(split[0]), Double.parseDouble(split[1]));
            return new BNRoutePlanNode.Builder()
                    .longitude(gps.lon)
                    .latitude(gps.lat)
                    .build();
        }
        return getStartNode(context);
    }

}
