// Stand-in of the platform's SWCMServiceUtils: a call to a remote app runs on its stand-in in stubs/.
package kd.swc.hsbp.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.swc.hscs.mservice.HSCSService;
import kd.wtc.wtis.mservice.SalaryIntegrationService;

public class SWCMServiceUtils {
    /**
     * "appId.serviceName" -> the stand-in of that remote service.
     */
    private static final Map<String, Object> SERVICES = Map.of(
            "wtis.ISalaryIntegrationService", new SalaryIntegrationService(),
            "hscs.IHSCSService", new HSCSService());

    /**
     * cloudId is ignored, and services are looked up by app and service name alone, unlike the
     * platform, which also dispatches the call by cloud.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object[] params) {
        return invokeSWCService(appId, serviceName, methodName, params);
    }

    public static Object invokeSWCService(String appId, String serviceName, String methodName, Object[] params) {
        Object service = SERVICES.get(appId + "." + serviceName);
        if (service == null) {
            throw new KDBizException("no service " + appId + "." + serviceName);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    return method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new KDBizException("no method " + serviceName + "." + methodName);
    }
}
