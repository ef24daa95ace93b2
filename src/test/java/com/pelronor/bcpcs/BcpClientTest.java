package com.pelronor.bcpcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelronor.bcpcs.exceptions.ClientException;
import com.pelronor.bcpcs.exceptions.ServerException;
import com.pelronor.bcpcs.profile.IClientProfile;
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.BcpProxyServer;

/**
 * 通过真实客户端调用 stubs/ 中的BCP代理服务替身
 */
public class BcpClientTest {

    private static HttpServer server;

    private static String host;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BcpProxyServer.start(0);
        host = "127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static IClientProfile profile(String serverHost, String serviceKey, boolean external) {
        return new IClientProfile() {
            public String getServerHost() {
                return serverHost;
            }

            public String getSystemKey() {
                return "sys";
            }

            public String getServiceKey() {
                return serviceKey;
            }

            public boolean isExternalService() {
                return external;
            }
        };
    }

    public static class Echo {
        public String systemKey;
        public String serviceKey;
        public String category;
        public List<Object> param;
    }

    @Test
    public void getResponseJsonSendsSignedParamAndCategory() throws Exception {
        BcpRequest request = new BcpRequest();
        Timestamp time = Timestamp.valueOf("2026-12-16 08:09:10");
        request.add(new java.util.Date(time.getTime()));
        request.add(new java.sql.Date(time.getTime()));
        request.add(time);
        request.add("名称");
        String json = new DefaultBcpClient(profile(host, "svc", true), request).getResponseJson();
        assertEquals("{\"invokeSuccess\":true,\"invokeData\":{\"systemKey\":\"sys\",\"serviceKey\":\"svc\","
                + "\"category\":\"0\",\"param\":[\"2026-12-16\",\"2026-12-16\",\"2026-12-16 08:09:10\",\"名称\"]}}", json);

        json = new DefaultBcpClient(profile("http://" + host, "svc", false), null).getResponseJson();
        assertTrue(json, json.endsWith("\"category\":\"1\",\"param\":[]}}"));
    }

    @SuppressWarnings("rawtypes")
    @Test
    public void getResponseGivesEnvelope() throws Exception {
        BcpResponse response = new DefaultBcpClient(profile(host, "svc", false), new BcpRequest()).getResponse();
        assertTrue(response.isInvokeSuccess());
        assertEquals("svc", ((Map) response.getInvokeData()).get("serviceKey"));
    }

    @Test
    public void getResponseConvertsInvokeData() throws Exception {
        BcpRequest request = new BcpRequest();
        request.add(7);
        IBcpClient client = new DefaultBcpClient(profile(host, "svc", false), request);
        Echo echo = client.getResponse(Echo.class).getInvokeData();
        assertEquals("1", echo.category);
        assertEquals(7, echo.param.get(0));
        try {
            client.getResponse(null);
            fail();
        } catch (ClientException e) {
            assertEquals("传入参数不能为空！", e.getMessage());
        }
    }

    @Test
    public void errorsMapToExceptions() throws Exception {
        try {
            new DefaultBcpClient(profile(host + "/missing", "svc", false), null).getResponseJson();
            fail();
        } catch (ServerException e) {
            assertEquals("地址错误！", e.getMessage());
        }
        int freePort;
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        try {
            new DefaultBcpClient(profile("127.0.0.1:" + freePort, "svc", false), null).getResponseJson();
            fail();
        } catch (ClientException e) {
            assertEquals("连接服务器超时，地址错误或服务不可用!", e.getMessage());
        }
    }

    @Test
    public void asyncClientsInARowEachGetTheAnswer() throws Exception {
        for (int i = 0; i < 3; i++) {
            IBcpClient client = new AsyncBcpClient(profile(host, "svc" + i, false), null);
            String json = client.getResponseJson();
            client.close();
            assertTrue(json, json.contains("\"serviceKey\":\"svc" + i + "\""));
        }
    }

}
