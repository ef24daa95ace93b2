package com.pelronor.bcpcs.exceptions;

/**
 * 服务端异常：服务器返回错误状态码
 */
public class ServerException extends Exception {

    private static final long serialVersionUID = 4176231850985379042L;

    public ServerException(String message) {
        super(message);
    }

}
