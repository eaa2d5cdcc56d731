package site.obvoro.common.plugins;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.springframework.util.ClassUtils;

import cn.cerc.mis.core.IForm;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

/**
 * Lets the company's plugins add to a page. A plugin of a page function implements the interface
 * named after the page and the function, e.g. TFrmTranOD_executeImpl for TFrmTranOD.execute, and
 * has a method named after the function and the part it adds to, e.g. execute_attachMenu(section).
 * Each attach call runs that method of every plugin serving the signed-in company.
 */
public class Plugins {

    public static boolean attachMenu(IForm form, Object section, String func) {
        return attach(form, func, "attachMenu", section);
    }

    public static boolean attachHelp(IForm form, Object help, String func) {
        return attach(form, func, "attachHelp", help);
    }

    /** True when a plugin added to the footer. */
    public static boolean attachFooter(IForm form, Object footer, String func) {
        return attach(form, func, "attachFooter", footer);
    }

    public static boolean attachPrint(IForm form, Object sheet, String tbNo, Object export, String status, String func) {
        return attach(form, func, "attachPrint", sheet, tbNo, export, status);
    }

    public static boolean attachExport(IForm form, Object section, Object svr, String func) {
        return attach(form, func, "attachExport", section, svr);
    }

    public static boolean attachDataTotal(IForm form, Object section, Object dataOut, String func) {
        return attach(form, func, "attachDataTotal", section, dataOut);
    }

    private static boolean attach(IForm form, String func, String part, Object... args) {
        // getUserClass unwraps a Spring CGLIB subclass, so the name comes from the page's own
        // class. For example, TFrmTranOD with execute gives TFrmTranOD_executeImpl.
        String pluginName = ClassUtils.getUserClass(form.getClass()).getSimpleName() + "_" + func + "Impl";
        String methodName = func + "_" + part;
        boolean done = false;
        // Every plugin of the company is tried in turn, and several may run for one call.
        for (PluginsImpl plugin : PluginsFactory.getPluginsList(form, PluginsImpl.class)) {
            if (!implementsPlugin(plugin.getClass(), pluginName))
                continue;
            // The method is matched on name and parameter count only. With overloads of equal
            // count, the one found first by getMethods is taken.
            Method method = findMethod(plugin.getClass(), methodName, args.length);
            if (method == null)
                continue;
            try {
                method.invoke(plugin, args);
                done = true;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e.getMessage(), e);
            } catch (InvocationTargetException e) {
                // The plugin's own exception is rethrown, and a checked one is wrapped. Plugins
                // after the failing one do not run.
                Throwable cause = e.getCause();
                throw cause instanceof RuntimeException ? (RuntimeException) cause
                        : new RuntimeException(cause.getMessage(), cause);
            }
        }
        // This is true once any matching method ran without throwing, whether or not it added
        // anything.
        return done;
    }

    private static boolean implementsPlugin(Class<?> clazz, String pluginName) {
        // Interfaces inherited through superclasses count too. Only the simple name is compared,
        // so the package does not matter.
        for (Class<?> item : ClassUtils.getAllInterfacesForClassAsSet(clazz)) {
            if (item.getSimpleName().equals(pluginName))
                return true;
        }
        return false;
    }

    private static Method findMethod(Class<?> clazz, String name, int paramCount) {
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == paramCount)
                return method;
        }
        return null;
    }

}
