/*
 * Loads each named registry class and walks the public static ServiceSign fields of its public
 * nested classes. For each id, it checks that the started program has a matching bean with a
 * callable public method. Every failing entry is gathered first, so a single run reports all of
 * them together.
 */
package site.obvoro.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomEntityService;
import site.obvoro.TestProgram;

/** Every Svc.method that the registries name is a bean's public method in the running program. */
class ServicesRegistryTest {
    /**
     * Names are relative to site.obvoro.common; a name that does not load makes Class.forName
     * throw, and the test ends in error.
     */
    private static final String[] REGISTRIES = { "admin.AdminServices", "crm.CrmServices", "csm.CsmServices",
            "custom.CustomServices", "finance.FinanceServices", "mall.MallServices",
            "manufacture.ManufactureServices", "pdm.PdmServices", "qcManage.QCManageServices", "scm.ScmServices",
            "stock.StockServices", "trade.TradeServices" };

    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
    }

    @Test
    void everyEntryRunsABeanMethod() throws Exception {
        List<String> missing = new ArrayList<>();
        int count = 0;
        for (String name : REGISTRIES) {
            // getClasses returns only public member classes, so a registry nested as a non-public
            // class is not scanned.
            for (Class<?> svc : Class.forName("site.obvoro.common." + name).getClasses()) {
                for (Field field : svc.getFields()) {
                    // Only static fields whose type is exactly ServiceSign count, and
                    // field.get(null) works only because the field is static.
                    if (!Modifier.isStatic(field.getModifiers()) || field.getType() != ServiceSign.class)
                        continue;
                    count++;
                    String id = ((ServiceSign) field.get(null)).id();
                    if (!runs(id))
                        missing.add(name + "." + svc.getSimpleName() + "." + field.getName() + " -> " + id);
                }
            }
        }
        // Without this floor, a scan that found no entries at all would pass the empty-missing
        // check below.
        assertTrue(count > 800, "entries: " + count);
        assertTrue(missing.isEmpty(), String.join("\n", missing));
    }

    private static boolean runs(String id) {
        // For example, TAppCusInfo.getCusInfo splits at its last dot into the bean TAppCusInfo and
        // the method getCusInfo.
        int point = id.lastIndexOf('.');
        Object bean = Application.findBean(point > -1 ? id.substring(0, point) : id);
        if (bean == null)
            return false;
        // An id without a dot names a whole bean, and that bean passes only if it is a
        // CustomEntityService.
        if (point < 0)
            return bean instanceof CustomEntityService;
        String methodName = id.substring(point + 1);
        for (Method method : bean.getClass().getMethods()) {
            if (!method.getName().equals(methodName))
                continue;
            Class<?>[] types = method.getParameterTypes();
            // Any public overload with that name will do if it takes no parameters, or takes a
            // handle subtype followed by a DataRow or a DataSet.
            if (types.length == 0 || (types.length == 2 && IHandle.class.isAssignableFrom(types[0])
                    && (types[1] == DataRow.class || types[1] == DataSet.class)))
                return true;
        }
        return false;
    }
}
