/*
 * Contract for a client: getResponseJson fetches the raw reply text, the getResponse methods parse
 * it into a BcpResponse, untyped or with a typed payload, and close releases the client.
 */
package com.pelronor.bcpcs;

import com.pelronor.bcpcs.exceptions.ClientException;
import com.pelronor.bcpcs.exceptions.ServerException;

public interface IBcpClient {

    /**
     * 关闭链接
     */
    void close();

    /**
     * 返回json格式返回码
     */
    String getResponseJson() throws ServerException, ClientException;

    /**
     * 返回JAVA对象格式返回码
     */
    @SuppressWarnings("rawtypes")
    BcpResponse getResponse() throws ServerException, ClientException;

    /**
     * 返回JAVA对象格式返回码
     */
    <T> BcpResponse<T> getResponse(Class<T> resultType) throws ServerException, ClientException;

}
