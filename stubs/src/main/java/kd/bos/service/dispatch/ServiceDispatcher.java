// 金蝶云苍穹平台 kd.bos 替身：平台调用微服务的那一步。<服务名> <方法> [参数…] → ServiceFactory.getService，结果以 JSON 打印。
package kd.bos.service.dispatch;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.taxc.tcret.servicehelper.ServiceFactory;

public class ServiceDispatcher {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: <ServiceName> <method> [args...]");
            System.exit(2);
        }
        Object service = ServiceFactory.getService(args[0]);
        ObjectMapper mapper = SerializationUtils.MAPPER;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(args[1]) && method.getParameterCount() == args.length - 2) {
                Type[] types = method.getGenericParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    String arg = args[i + 2];
                    // 字符串原样；列表、映射按 JSON；数字、日期（yyyy-MM-dd）按参数类型转换
                    values[i] = types[i] == String.class ? arg : arg.startsWith("[") || arg.startsWith("{")
                            ? mapper.readValue(arg, mapper.constructType(types[i])) : mapper.convertValue(arg, mapper.constructType(types[i]));
                }
                Object result = method.invoke(service, values);
                System.out.println(result instanceof String ? result : SerializationUtils.toJsonString(result));
                return;
            }
        }
        System.err.println("no method " + args[1] + " with " + (args.length - 2) + " arguments on " + args[0]);
        System.exit(2);
    }
}
