import com.alibaba.fastjson.JSON;
import com.pelronor.bcpcs.AsyncBcpClient;
import com.pelronor.bcpcs.BcpRequest;
import com.pelronor.bcpcs.DefaultBcpClient;
import com.pelronor.bcpcs.IBcpClient;
import com.pelronor.bcpcs.profile.IClientProfile;

import java.util.Arrays;

/**
 * 示例：分别用同步和异步客户端调用服务
 * 参数：服务器地址 系统标识 服务标识 是否外部服务(true/false) [请求参数...]
 */
public class Example {

    public static void main(String[] args) throws Exception {
        IClientProfile profile = new IClientProfile() {
            public String getServerHost() {
                return args[0];
            }

            public String getSystemKey() {
                return args[1];
            }

            public String getServiceKey() {
                return args[2];
            }

            public boolean isExternalService() {
                return Boolean.parseBoolean(args[3]);
            }
        };
        BcpRequest request = new BcpRequest();
        request.addAll(Arrays.asList(args).subList(4, args.length));
        IBcpClient[] clients = {new DefaultBcpClient(profile, request), new AsyncBcpClient(profile, request)};
        for (IBcpClient client : clients) {
            String name = client.getClass().getSimpleName();
            System.out.println(name + ".getResponseJson(): " + client.getResponseJson());
            System.out.println(name + ".getResponse(): " + JSON.toJSONString(client.getResponse()));
            client.close();
        }
    }

}
