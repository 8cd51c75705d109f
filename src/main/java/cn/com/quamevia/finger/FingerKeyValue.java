package cn.com.quamevia.finger;

/**
 * 本机保存的指纹登录信息
 */
public class FingerKeyValue {
    private final String id;
    private final String sfzh;
    private final String privatekey;
    private final String publickey;
    /** 用私钥加密的刷新令牌 */
    private final String etoken;

    public FingerKeyValue(String id, String sfzh, String privatekey, String publickey, String etoken) {
        this.id = id;
        this.sfzh = sfzh;
        this.privatekey = privatekey;
        this.publickey = publickey;
        this.etoken = etoken;
    }

    public String getId() {
        return id;
    }

    public String getSfzh() {
        return sfzh;
    }

    public String getPrivatekey() {
        return privatekey;
    }

    public String getPublickey() {
        return publickey;
    }

    public String getEtoken() {
        return etoken;
    }
}
