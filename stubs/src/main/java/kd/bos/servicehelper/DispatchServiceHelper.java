// Stand-in for the Kingdee Cosmic platform class of this name: calls an application's service by name. The services
// are listed in dispatch/services.properties on the classpath ("cloud.app.Service" = implementing class).
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Properties services = new Properties();
        try (InputStream in = DispatchServiceHelper.class.getResourceAsStream("/dispatch/services.properties")) {
            if (in != null) {
                services.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String cls = services.getProperty(cloudId + "." + appId + "." + serviceName);
        if (cls == null) {
            throw new IllegalArgumentException("No service " + serviceName + " of " + cloudId + "/" + appId);
        }
        try {
            Object service = Class.forName(cls).getDeclaredConstructor().newInstance();
            for (Method m : service.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                    return m.invoke(service, params);
                }
            }
            throw new IllegalArgumentException("Service " + serviceName + " has no method " + methodName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
