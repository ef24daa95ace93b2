/*
 * Carries one reply from the server: whether the call succeeded, an error message and a payload of
 * type T.
 */
package com.pelronor.bcpcs;

import java.io.Serializable;

public class BcpResponse<T> implements Serializable {
	private static final long serialVersionUID = 6264587606237807352L;

	/**
     * 错误信息
     */
    private String errorMessage;

    /**
     * 调用是否成功
     */
    private boolean invokeSuccess = false;

    /**
     * 调用返回数据
     */
    private T invokeData;

    /**
     * Used when parsing JSON; success stays false unless the reply sets it.
     */
    public BcpResponse() {}

    /**
     * Building with data marks the call successful.
     */
    public BcpResponse(T invokeData) {
        this.invokeSuccess = true;
        this.invokeData = invokeData;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean isInvokeSuccess() {
        return invokeSuccess;
    }

    public void setInvokeSuccess(boolean invokeSuccess) {
        this.invokeSuccess = invokeSuccess;
    }

    public T getInvokeData() {
        return invokeData;
    }

    public void setInvokeData(T invokeData) {
        this.invokeData = invokeData;
    }

}
