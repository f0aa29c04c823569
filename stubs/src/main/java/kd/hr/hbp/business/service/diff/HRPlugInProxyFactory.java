// Stand-in of the platform's HRPlugInProxyFactory: no extension plugins are installed, so the proxy runs the default one.
package kd.hr.hbp.business.service.diff;

public class HRPlugInProxyFactory {
    public static <T> HRPluginProxy<T> create(T defaultPlugin, Class<T> pluginType, String extPoint, Object filter) {
        return new HRPluginProxy<>(defaultPlugin);
    }
}
