package cn.com.quamevia.finger;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * RSA 密钥对：私钥加密、公钥解密；密钥为 Base64 字符串（私钥 PKCS#8，公钥 X.509）
 */
public class KeyPairHelper {
    private static final String ALGORITHM = "RSA";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final int KEY_SIZE = 2048;
    /** 每段明文最多 KEY_SIZE/8 - 11 字节 */
    private static final int MAX_ENCRYPT_BLOCK = KEY_SIZE / 8 - 11;
    private static final int MAX_DECRYPT_BLOCK = KEY_SIZE / 8;

    /** 生成密钥对，键 "privatekey"、"publickey" */
    public static Map<String, Object> genKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(ALGORITHM);
        generator.initialize(KEY_SIZE);
        KeyPair keyPair = generator.generateKeyPair();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("privatekey", Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.NO_WRAP));
        map.put("publickey", Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP));
        return map;
    }

    /** 用私钥加密，结果为 Base64 */
    public static String encryptByPrivateKey(String data, String privateKey) throws Exception {
        Key key = KeyFactory.getInstance(ALGORITHM)
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
        byte[] out = doFinal(Cipher.ENCRYPT_MODE, key, data.getBytes("UTF-8"), MAX_ENCRYPT_BLOCK);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /** 用公钥解密 encryptByPrivateKey 的结果 */
    public static String decryptByPublicKey(String data, String publicKey) throws Exception {
        Key key = KeyFactory.getInstance(ALGORITHM)
                .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
        byte[] out = doFinal(Cipher.DECRYPT_MODE, key, Base64.decode(data, Base64.DEFAULT), MAX_DECRYPT_BLOCK);
        return new String(out, "UTF-8");
    }

    /** 分段加解密 */
    private static byte[] doFinal(int mode, Key key, byte[] input, int block) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < input.length; offset += block) {
            out.write(cipher.doFinal(input, offset, Math.min(block, input.length - offset)));
        }
        return out.toByteArray();
    }
}
