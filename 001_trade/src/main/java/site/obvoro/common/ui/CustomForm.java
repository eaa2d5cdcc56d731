/*
 * Base page that runs a function by name through reflection. callDefault maps an empty function
 * code to execute, or to execute_phone on a phone. It invokes the public no-argument method of
 * that name, unwraps exceptions thrown inside it, and turns an IPage result into its output. The
 * class also offers Excel export queued under the page's class name, copying a document number to
 * memory as JSON, and a check that a URL carries no scheme or host.
 */
package site.obvoro.common.ui;

import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.ui.page.ResultMessage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;

import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.TicketFactory;

/**
 * 页面的基类：/forms/&lt;FormId&gt; 执行 execute()，/forms/&lt;FormId&gt;.&lt;func&gt; 执行同名的方法
 */
public abstract class CustomForm extends AbstractForm {

    /**
     * 执行指定的功能，返回其页面输出的 HTML（页面已自行写出响应时为 null）
     */
    public String _call(String funcCode) throws Exception {
        return callDefault(funcCode);
    }

    /**
     * 按功能代码执行本页面的同名公开方法（为空时执行 execute，手机上执行 execute_phone），并输出其返回的页面
     */
    protected String callDefault(String funcCode) throws Exception {
        String func = funcCode == null || "".equals(funcCode) ? (isPhone() ? "execute_phone" : "execute") : funcCode;
        // getMethod finds only public methods with no parameters, so an unknown or private
        // function name throws NoSuchMethodException.
        Method method = this.getClass().getMethod(func);
        Object result;
        try {
            result = method.invoke(this);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // The page's own exception is rethrown, not the reflection wrapper; a cause that is an
            // Error rethrows the wrapper instead.
            if (cause instanceof Exception)
                throw (Exception) cause;
            throw e;
        }
        if (result instanceof IPage)
            return ((IPage) result).execute();
        if (result instanceof String)
            return (String) result;
        // Any other return value, including void, yields null.
        return null;
    }

    /**
     * 是否为本站内的地址（无协议、无主机），如页面以参数 url 传来的返回上级页面
     */
    protected static boolean isLocalUrl(String url) {
        try {
            URI uri = new URI(url);
            return uri.getScheme() == null && uri.getRawAuthority() == null;
        } catch (URISyntaxException e) {
            // Text that cannot be parsed as a URI counts as not local.
            return false;
        }
    }

    /**
     * 手机版页面，未另行编写时与 execute 相同
     */
    public IPage execute_phone() throws Exception {
        return execute();
    }

    /**
     * 导出本页面的查询结果到 Excel（模板为页面名称），页面可按需覆盖
     */
    public IPage export() throws Exception {
        String formId = getClass().getSimpleName();
        // The class simple name is both the template name and the base of the function code, for
        // example TFrmX with "TFrmX.export".
        return new ExportExcelQueue(this).export(formId, formId + ".export");
    }

    /**
     * 导出本页面的列表到 Excel，页面可按需覆盖
     */
    public IPage exportList() throws Exception {
        String formId = getClass().getSimpleName();
        return new ExportExcelQueue(this).export(formId, formId + ".exportList");
    }

    /**
     * 复制单据（单别 tb、单号 tbNo）到内存，以便粘贴到其它单据
     */
    public IPage saveTicket() {
        ResultMessage rm = new ResultMessage();
        String tbNo = getRequest().getParameter("tbNo");
        // An empty number returns JSON without setting result true, so the caller sees only the
        // message.
        if (Utils.isEmpty(tbNo)) {
            rm.setMessage("单号不允许为空");
            return new JsonPage(this).setData(rm);
        }
        TicketFactory.save(this, TicketFactory.create(getRequest().getParameter("tb")).setTBNo(tbNo));
        rm.setResult(true);
        rm.setMessage(String.format("单据 %s 已复制到内存", tbNo));
        return new JsonPage(this).setData(rm);
    }

    /**
     * 当前请求是否来自手机
     */
    public boolean isPhone() {
        // A missing client counts as not a phone.
        return getClient() != null && getClient().isPhone();
    }

}
