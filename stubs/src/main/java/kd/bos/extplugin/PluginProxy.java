// Stand-in for the platform type kd.bos.extplugin.PluginProxy: extension plug-ins found with java.util.ServiceLoader.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

public class PluginProxy<T> {

    private final T defaultImpl;

    private final Class<T> type;

    private PluginProxy(T defaultImpl, Class<T> type) {
        this.defaultImpl = defaultImpl;
        this.type = type;
    }

    /**
     * The stub ignores extPointName and finds plug-ins only by their Java type through
     * java.util.ServiceLoader.
     */
    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extPointName) {
        return new PluginProxy<>(defaultImpl, type);
    }

    /**
     * 对每个已注册的扩展插件执行一次；没有扩展时对默认实现执行一次。返回各次结果。
     */
    public <R> List<R> callReplace(Function<T, R> function) {
        List<T> plugins = new ArrayList<>();
        ServiceLoader.load(type).forEach(plugins::add);
        if (plugins.isEmpty()) {
            plugins.add(defaultImpl);
        }
        List<R> results = new ArrayList<>(plugins.size());
        for (T plugin : plugins) {
            results.add(function.apply(plugin));
        }
        return results;
    }
}
