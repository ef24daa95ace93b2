/*
 * Holds the request building and reply parsing shared by the concrete clients, which supply only
 * getResponseJson. The request is serialized to JSON with class-wide date formats, signed, and
 * sent as form fields to a URL built from the profile; the reply text becomes a BcpResponse, with
 * an optional second pass that converts the payload to a caller-given type.
 */
package com.pelronor.bcpcs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.SimpleDateFormatSerializer;
import com.pelronor.bcpcs.auth.RSAUtils;
import com.pelronor.bcpcs.exceptions.ClientException;
import com.pelronor.bcpcs.exceptions.ServerException;
import com.pelronor.bcpcs.profile.IClientProfile;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public abstract class BaseBcpClient implements IBcpClient {


    /**
     * 发送的请求体
     */
    protected BcpRequest request;

    /**
     * 客户端属性
     */
    protected IClientProfile profile;

    /**
     * json转换策略
     */
    private static SerializeConfig config = new SerializeConfig();

    static {
        // Both date classes print the day only; Timestamp gets its own entry so its time of day is
        // kept.
        SimpleDateFormatSerializer date = new SimpleDateFormatSerializer("yyyy-MM-dd");
        SimpleDateFormatSerializer datetime = new SimpleDateFormatSerializer("yyyy-MM-dd HH:mm:ss");
        config.put(Date.class, date);
        config.put(java.util.Date.class, date);
        config.put(Timestamp.class, datetime);
    }

    /**
     * Returns the shared static instance, so any change made through it affects every client.
     */
    public SerializeConfig getSerializeConfig() {
        return config;
    }

    public BaseBcpClient(IClientProfile profile, BcpRequest request) {
        this.profile = profile;
        this.request = request;
    }

    @Override
    public <T> BcpResponse<T> getResponse(Class<T> resultType) throws ServerException, ClientException {
        if (null == resultType) {
            throw new ClientException("传入参数不能为空！");
        }
        // Failures from the request itself happen outside the try below and reach the caller
        // unchanged.
        String resultJson = getResponseJson();
        try {
            BcpResponse<T> bcpResponse = JSON.parseObject(resultJson, BcpResponse.class);
            // 双向转json解决json格式时间戳转对象
            Object invokeData = bcpResponse.getInvokeData();
            if (null != invokeData && invokeData instanceof JSONObject) {
                // The payload arrives as a generic JSONObject; writing it back out with the date
                // formats and null fields kept, then reading it as resultType, yields the typed
                // object.
                T result = JSON.parseObject(JSON.toJSONString(invokeData, config, SerializerFeature.WriteMapNullValue), resultType);
                bcpResponse.setInvokeData(result);
            } else {
                // A text payload is accepted only for String; arrays, numbers and other shapes
                // stay as parsed.
                if (null != invokeData && invokeData instanceof String) {
                    if (!String.class.equals(resultType)) {
                        throw new ClientException("传入类型与结果类型不匹配！");
                    }
                }
            }

            return bcpResponse;
        } catch (Exception e) {
            // Every parsing failure, the mismatch above included, becomes the same type mismatch
            // error.
            throw new ClientException("传入类型与结果类型不匹配！");
        }

    }

    @SuppressWarnings("rawtypes")
    @Override
    public BcpResponse getResponse() throws ServerException, ClientException {
        String resultJson = getResponseJson();
        try {
            return JSON.parseObject(resultJson, BcpResponse.class);
        } catch (Exception e) {
            throw new ClientException(e.getMessage());
        }

    }

    /**
     * getResponseJson 参数读取
     */
    protected List<NameValuePair> buildParamList() throws ClientException {
        List<NameValuePair> plist = new ArrayList<NameValuePair>();
        String bcpParam = "";
        if (null == this.request) {
            // A missing request is sent as an empty JSON array and signed like any other.
            bcpParam = "[]";
        } else {
            bcpParam = JSON.toJSONString(this.request, this.getSerializeConfig(),
                    SerializerFeature.WriteMapNullValue);
        }
        String category = "";
        if (profile.isExternalService()) {
            category = SERVICE_CATEGORY_EXTERNAL;
        } else {
            category = SERVICE_CATEGORY_ACCESS;
        }
        plist.add(new BasicNameValuePair("category", category));
        plist.add(new BasicNameValuePair("param", bcpParam));
        // The signature covers exactly the param string placed in the form.
        String signResult = RSAUtils.sign(bcpParam);
        plist.add(new BasicNameValuePair("signature", signResult));
        return plist;
    }

    /**
     * getResponseJson地址读取
     */
    protected String buildUrl() {
        StringBuffer sb = new StringBuffer();
        // url
        if (!profile.getServerHost().startsWith("http")
                && !profile.getServerHost().startsWith("https")) {
            sb.append("http://");
        }
        sb.append(profile.getServerHost());
        sb.append("/proxyService/");
        sb.append(profile.getSystemKey());
        sb.append("/");
        sb.append(profile.getServiceKey());
        return sb.toString();
    }

    /**
     * Sent as the category field: 0 for external services, 1 otherwise.
     */
    public static final String SERVICE_CATEGORY_EXTERNAL = "0";

    public static final String SERVICE_CATEGORY_ACCESS = "1";

}
