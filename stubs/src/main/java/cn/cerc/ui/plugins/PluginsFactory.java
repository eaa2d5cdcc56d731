package cn.cerc.ui.plugins;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.context.ApplicationContext;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

/**
 * Stand-in for the framework's PluginsFactory (outside code): finds the Spring beans implementing a
 * plugin interface that serve the signed-in company (a PluginsImpl's getSupportCorpList holds its
 * CorpNo_; a bean that is no PluginsImpl serves every company).
 */
public class PluginsFactory {

    /** Every bean of the interface serving the handle's company, with the handle's session; empty when none. */
    public static <T> List<T> getPluginsList(IHandle handle, Class<T> clazz) {
        List<T> result = new ArrayList<>();
        ApplicationContext context = Application.getContext();
        if (context == null || handle == null)
            return result;
        String corpNo = handle.getCorpNo();
        if (corpNo == null)
            return result;
        for (String name : context.getBeanNamesForType(clazz)) {
            T bean = context.getBean(name, clazz);
            if (bean instanceof PluginsImpl) {
                List<String> corps = ((PluginsImpl) bean).getSupportCorpList();
                if (corps == null || !corps.contains(corpNo))
                    continue;
            }
            if (bean instanceof IHandle)
                ((IHandle) bean).setSession(handle.getSession());
            result.add(bean);
        }
        return result;
    }

    /** The first bean of the interface serving the handle's company, or empty. */
    public static <T> Optional<T> getPluginsOne(IHandle handle, Class<T> clazz) {
        List<T> items = getPluginsList(handle, clazz);
        return items.isEmpty() ? Optional.empty() : Optional.of(items.get(0));
    }
}
