/*
 * Sends the form POST built by the base class through a non-blocking HTTP client, yet blocks the
 * caller until the reply arrives, then maps status codes and failures to ClientException or
 * ServerException. Static setup runs once per class: a TLS context, one pooled NIO connection
 * manager on daemon I/O threads shared by all instances, and a client built only to start the
 * pool's reactor. Each instance builds and starts its own client over that pool in the
 * constructor, and close() stops only that client. Pool limits changed through the static setters
 * apply to every instance at once.
 */
package com.pelronor.bcpcs;

import com.pelronor.bcpcs.exceptions.ClientException;
import com.pelronor.bcpcs.exceptions.ServerException;
import com.pelronor.bcpcs.profile.IClientProfile;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.nio.conn.NoopIOSessionStrategy;
import org.apache.http.nio.conn.SchemeIOSessionStrategy;
import org.apache.http.nio.conn.ssl.SSLIOSessionStrategy;
import org.apache.http.nio.reactor.IOReactorException;
import org.apache.http.util.EntityUtils;

/**
 * 采用nio的方式，进行异步调用
 */
public class AsyncBcpClient extends BaseBcpClient {
    /**
     * Runs after super() and before the constructor body, so it reads requestConfig as it stands
     * when this instance is built.
     */
    private CloseableHttpAsyncClient httpClient = this.getHttpAsyncClient();

    /**
     * Times are in milliseconds: up to 5 s to lease a pooled connection, 5 s to connect and 20 s
     * of silence while reading.
     */
    private static RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(5000)
            .setConnectTimeout(5000).setSocketTimeout(20000).build();


    //SSL Context
    private final static SSLContext sslContext;

    static {
        // 使用默认的证书校验处理https请求
        SSLContext sslcontext = null;
        try {
            sslcontext = SSLContext.getInstance("TLS");
            sslcontext.init(null, null, null);
        } catch (Exception e) {
        }
        // The final field is assigned here, outside the try, so it is set exactly once on every
        // path.
        sslContext = sslcontext;
    }

    // 配置连接管理器
    private static final PoolingNHttpClientConnectionManager connectionManager;

    static {
        Registry<SchemeIOSessionStrategy> sessionStrategyRegistry = RegistryBuilder
                .<SchemeIOSessionStrategy>create().register("http", NoopIOSessionStrategy.INSTANCE)
                .register("https", new SSLIOSessionStrategy(sslContext)).build();
        // 连接池的线程均为守护线程，不阻止JVM退出
        ThreadFactory daemonThreads = runnable -> {
            Thread thread = new Thread(runnable, "bcp-async-io");
            thread.setDaemon(true);
            return thread;
        };
        DefaultConnectingIOReactor ioReactor = null;
        try {
            // 配置io线程
            IOReactorConfig ioConfig = IOReactorConfig.custom()
                    // 设置IO线程数量
                    .setIoThreadCount(Runtime.getRuntime().availableProcessors())
                    .build();
            ioReactor = new DefaultConnectingIOReactor(ioConfig, daemonThreads);
        } catch (IOReactorException e) {
            e.printStackTrace();
        }

        // 创建连接池
        connectionManager = new PoolingNHttpClientConnectionManager(ioReactor, sessionStrategyRegistry);
        // Both limits bound leases: with 40 per route, ten different hosts can fill the 400 total,
        // while a single host never holds more than 40.
        connectionManager.setMaxTotal(400);
        connectionManager.setDefaultMaxPerRoute(40);
        // The pool's I/O reactor can run only once, so this client runs it for the whole class;
        // every instance's client shares the pool and closing one leaves the pool running.
        HttpAsyncClients.custom().setConnectionManager(connectionManager).setThreadFactory(daemonThreads)
                .build().start();
    }

    /**
     * 默认最大连接数400
     */
    public synchronized static void setMaxTotal(int maxTotal) {
        // Acts on the static pool, so existing instances feel the new limit too.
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
        // Instances created before this call keep the config they were built with.
        AsyncBcpClient.requestConfig = requestConfig;
    }

    public AsyncBcpClient(IClientProfile profile, BcpRequest request) {
        super(profile, request);
        // An async client must be started before execute is called; doing it here lets
        // getResponseJson run right away.
        httpClient.start();
    }

    private CloseableHttpAsyncClient getHttpAsyncClient() {
        // Marking the manager shared keeps close() on this client from shutting down the pool
        // other instances use.
        return HttpAsyncClients.custom()
                .setConnectionManager(connectionManager).setConnectionManagerShared(true)
                // 设置默认请求配置
                .setDefaultRequestConfig(requestConfig).build();
    }

    @Override
    public void close() {
        try {
            if (httpClient.isRunning()) {
                httpClient.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getResponseJson() throws ServerException, ClientException {
        String url = buildUrl();
        HttpResponse response = null;
        try {
            HttpPost post = new HttpPost(url);
            List<NameValuePair> plist = buildParamList();
            post.setEntity(new UrlEncodedFormEntity(plist, "utf-8"));

            // 请求完成标识
            final CountDownLatch latch = new CountDownLatch(1);

            // Each outcome, completed, failed or cancelled, releases the connection and counts the
            // latch down, so the wait below ends once the client reports back.
            Future<HttpResponse> future = httpClient.execute(post, new FutureCallback<HttpResponse>() {
                @Override
                public void completed(HttpResponse response) {
                    post.releaseConnection();
                    latch.countDown();
                }

                @Override
                public void failed(Exception exception) {
                    post.releaseConnection();
                    latch.countDown();
                }

                @Override
                public void cancelled() {
                    post.releaseConnection();
                    latch.countDown();
                }
            });
            // The wait has no limit of its own; it ends only when one of the callbacks above
            // fires.
            latch.await();
            // The future is already done here, so get returns at once or throws the failure
            // wrapped in ExecutionException.
            response = future.get();
            //判断http状态码
            int status = response.getStatusLine().getStatusCode();
            if (status >= 200 && status < 300) {
                // The body is read fully into a string, using the charset named by the response or
                // the library default.
                return EntityUtils.toString(response.getEntity());
            }
            if (status == 404) {
                throw new ServerException("地址错误！");
            }
            throw new ServerException("服务器内部错误！");
        } catch (Exception e) {
            e.printStackTrace();
            // future.get()把异步调用的失败包装在ExecutionException中，取出原因再判断
            if (e instanceof ExecutionException && e.getCause() instanceof Exception) {
                e = (Exception) e.getCause();
            }
            // 等待被中断时恢复中断标志，交给调用方处理
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // 异步连接池获取连接超时抛出TimeoutException
            if (e instanceof ConnectTimeoutException || e instanceof TimeoutException) {
                throw new ClientException("获取HttpClient超时，请配置maxTotal、maxPerRoute参数!");
            }
            // 异步客户端连接被拒绝或连接超时均为ConnectException
            if (e instanceof ConnectException) {
                throw new ClientException("连接服务器超时，地址错误或服务不可用!");
            }
            if (e instanceof UnsupportedEncodingException) {
                throw new ClientException("不支持UTF-8字符集!");
            }
            if (e instanceof ClientProtocolException) {
                throw new ClientException("客户端错误!");
            }
            // A status error thrown in the try block is caught here too and rethrown with its
            // message unchanged.
            if (e instanceof ServerException) {
                throw new ServerException(e.getMessage());
            }
            // Anything unmatched, such as a CancellationException from a cancelled request, ends
            // up here with its message appended.
            throw new ClientException("其他错误：" + e.getMessage());
        }

    }

}
