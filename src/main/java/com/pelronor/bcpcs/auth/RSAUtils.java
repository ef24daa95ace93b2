package com.pelronor.bcpcs.auth;

import com.pelronor.bcpcs.exceptions.ClientException;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Scanner;

/**
 * RSA签名工具
 */
public class RSAUtils {

    /**
     * 私钥：classpath下PKCS#8格式的PEM文件
     */
    private static final String PRIVATE_KEY_RESOURCE = "/bcp_private_key.pem";

    /**
     * 用私钥对内容签名（SHA256withRSA），返回Base64
     */
    public static String sign(String content) throws ClientException {
        try (InputStream in = RSAUtils.class.getResourceAsStream(PRIVATE_KEY_RESOURCE)) {
            if (null == in) {
                throw new ClientException("私钥文件不存在！");
            }
            String pem = new Scanner(in, "UTF-8").useDelimiter("\\A").next()
                    .replaceAll("-----[A-Z ]+-----|\\s", "");
            PrivateKey key = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key);
            signature.update(content.getBytes("UTF-8"));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (ClientException e) {
            throw e;
        } catch (Exception e) {
            throw new ClientException("签名失败：" + e.getMessage());
        }
    }

}
