package com.pelronor.bcpcs.profile;

/**
 * 客户端属性，由调用方实现
 */
public interface IClientProfile {

    /**
     * 服务器地址，未写协议时按http处理
     */
    String getServerHost();

    /**
     * 系统标识
     */
    String getSystemKey();

    /**
     * 服务标识
     */
    String getServiceKey();

    /**
     * 是否外部服务
     */
    boolean isExternalService();

}
