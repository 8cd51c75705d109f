/*
 * Plain holder for one point's name, ssqx and three coordinate pairs, all kept as strings with no
 * parsing or checks. Only name, ssqx and the lng_bd and lat_bd pair have getters; the other pairs
 * can be set but not read back through this class.
 */
package cn.com.evronia.routeresult;

/**
 * 服务器点位列表中的点，含百度、WGS-84、高德坐标
 */
public class PointEntity {
    private String name;
    private String ssqx;
    private String lng_bd;
    private String lat_bd;
    private String lng_84;
    private String lat_84;
    private String lng_gd;
    private String lat_gd;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getSsqx() { return ssqx; }
    public void setSsqx(String ssqx) { this.ssqx = ssqx; }

    public String getLng_bd() { return lng_bd; }
    public void setLng_bd(String lng_bd) { this.lng_bd = lng_bd; }

    public String getLat_bd() { return lat_bd; }
    public void setLat_bd(String lat_bd) { this.lat_bd = lat_bd; }

    public void setLng_84(String lng_84) { this.lng_84 = lng_84; }

    public void setLat_84(String lat_84) { this.lat_84 = lat_84; }

    public void setLng_gd(String lng_gd) { this.lng_gd = lng_gd; }

    public void setLat_gd(String lat_gd) { this.lat_gd = lat_gd; }
}
