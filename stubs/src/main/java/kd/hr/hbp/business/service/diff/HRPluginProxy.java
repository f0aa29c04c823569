// Stand-in of the platform's HRPluginProxy: runs a call on its plugin.
package kd.hr.hbp.business.service.diff;

import java.util.function.Consumer;

public class HRPluginProxy<T> {
    private final T plugin;

    HRPluginProxy(T plugin) {
        this.plugin = plugin;
    }

    public void invoke(Consumer<T> call) {
        call.accept(plugin);
    }
}
