/*
 * Sends the same signed form POST as the async client, but through a blocking pooled HTTP client,
 * and returns the reply body or throws ClientException or ServerException. Static setup builds one
 * connection pool for all instances, with default TLS for https, a 5 s default read timeout and
 * limits of 400 connections in all and 40 per route. Each instance wraps that pool in its own
 * client, taking the request config current at construction. Every call hands its connection back
 * in a finally block, so close() has nothing to do.
 */
package com.pelronor.bcpcs;

import com.pelronor.bcpcs.exceptions.ClientException;
import com.pelronor.bcpcs.exceptions.ServerException;
import com.pelronor.bcpcs.profile.IClientProfile;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

public class DefaultBcpClient extends BaseBcpClient {
    /**
     * Built before the constructor body runs, reading the static requestConfig at that moment.
     */
    private CloseableHttpClient httpClient = this.getHttpClient();

    private static final PoolingHttpClientConnectionManager connectionManager;

    private static RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(5000)
            .setConnectTimeout(5000).setSocketTimeout(20000).build();

    static {
        // 使用默认的证书及主机名校验处理https请求
        SSLContext sslcontext = null;

        try {
            sslcontext = SSLContext.getInstance("TLS");
            sslcontext.init(null, null, null);
        } catch (Exception e) {
        }

        SSLConnectionSocketFactory sslcsf = new SSLConnectionSocketFactory(sslcontext);

        // Default read timeout, in milliseconds, for each socket the pool opens.
        SocketConfig socketConfig = SocketConfig.custom().setSoTimeout(5000).build();
        // 配置连接池管理机制
        connectionManager = new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", sslcsf).build());
        connectionManager.setDefaultSocketConfig(socketConfig);
        connectionManager.setMaxTotal(400);
        connectionManager.setDefaultMaxPerRoute(40);
    }

    /**
     * 默认最大连接数400
     */
    public synchronized static void setMaxTotal(int maxTotal) {
        // Acts on the static pool, so instances already built see the new limit.
        connectionManager.setMaxTotal(maxTotal);
    }

    /**
     * 默认每个路由最大连接数40
     */
    public synchronized static void setMaxPerRoute(int maxPerRoute) {
        connectionManager.setDefaultMaxPerRoute(maxPerRoute);
    }

    /**
     * request设置
     */
    public synchronized static void setRequestConfig(RequestConfig requestConfig) {
        // Clients built earlier keep their old config.
        DefaultBcpClient.requestConfig = requestConfig;
    }

    public DefaultBcpClient(IClientProfile profile, BcpRequest request) {
        super(profile, request);
    }

    private CloseableHttpClient getHttpClient() {
        // Unlike the async client, the pool is not marked shared; this client is never closed, so
        // the pool is not shut down through it.
        return HttpClients.custom().setConnectionManager(connectionManager)
                .setDefaultRequestConfig(requestConfig).build();
    }

    /**
     * Left empty: connections are returned per request, and the shared pool stays open.
     */
    @Override
    public void close() {
    }

    @Override
    public String getResponseJson() throws ServerException, ClientException {
        String url = buildUrl();
        HttpPost post = null;
        CloseableHttpResponse response = null;
        try {
            post = new HttpPost(url);
            List<NameValuePair> plist = buildParamList();
            post.setEntity(new UrlEncodedFormEntity(plist, "utf-8"));

            // 每个请求关联新建的http上下文
            response = httpClient.execute(post, HttpClientContext.create());
            //判断http状态码
            int status = response.getStatusLine().getStatusCode();
            if (status >= 200 && status < 300) {
                // The body is read into a string before the finally block closes the response.
                return EntityUtils.toString(response.getEntity());
            } else {
                // 遇到错误时候，取消http请求，关闭http链接
                post.abort();
            }
            if (status == 404) {
                throw new ServerException("地址错误！");
            }
            // Caught by the handler below and rethrown as a ServerException with the same message.
            throw new ServerException("服务器内部错误！");
        } catch (Exception e) {
            e.printStackTrace();
            // 遇到错误时候，取消http请求，关闭http链接
            if (post != null) {
                post.abort();
            }
            // Pool lease timeouts are a subclass of ConnectTimeoutException, which is why this
            // message points at the pool limits.
            if (e instanceof ConnectTimeoutException) {
                throw new ClientException("获取HttpClient超时，请配置maxTotal、maxPerRoute参数!");
            }
            // Raised when a connection to the server is refused.
            if (e instanceof HttpHostConnectException) {
                throw new ClientException("连接服务器超时，地址错误或服务不可用!");
            }
            if (e instanceof UnsupportedEncodingException) {
                throw new ClientException("不支持UTF-8字符集!");
            }
            if (e instanceof ClientProtocolException) {
                throw new ClientException("客户端错误!");
            }
            if (e instanceof ServerException) {
                throw new ServerException(e.getMessage());
            }
            // Other failures, such as a read timeout, keep the cause's message.
            throw new ClientException("其他错误：" + e.getMessage());
        } finally {
            // Runs on every path, the successful return included, so the response is always
            // closed.
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (post != null) {
                // Resets the request so its connection goes back to the pool.
                post.releaseConnection();
            }
        }

    }

}
