package com.pelronor.bcpcs.exceptions;

/**
 * 客户端异常：请求未能发出或结果无法解析
 */
public class ClientException extends Exception {

    private static final long serialVersionUID = -2914652133380476529L;

    public ClientException(String message) {
        super(message);
    }

}
