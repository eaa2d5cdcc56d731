package cn.cerc.mis.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.mis.client.ServiceSign;

/**
 * Stand-in for the framework's LocalService (outside code): calls the service "Svc.method" in this
 * program: the Spring bean named Svc runs its method (named in any case) with the caller's session.
 * A method (IHandle, DataRow|DataSet) answers with its DataSet, a query as plain data (a CustomService
 * gets dataIn()/dataOut() for it too); a CustomService method () answers with true/false and its
 * dataOut(); a CustomEntityService ("Svc" alone) runs its execute(IHandle, DataSet).
 */
public class LocalService implements IHandle {
    private static final Logger log = LoggerFactory.getLogger(LocalService.class);
    private ISession session;
    private String service;
    private DataSet dataIn = new DataSet();
    private DataSet dataOut = new DataSet();

    public LocalService(IHandle handle) {
        if (handle != null)
            this.session = handle.getSession();
    }

    public LocalService(IHandle handle, String service) {
        this(handle);
        this.service = service;
    }

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }

    public String service() {
        return service;
    }

    /** Calls the service of the registry entry next. */
    public void setSign(ServiceSign sign) {
        this.service = sign.id();
    }

    /** Keeps dataIn under a new key for the user, for an export page to run the same call again. */
    public String getExportKey() {
        return ServiceSign.saveExportKey(getUserCode(), dataIn);
    }

    public DataSet dataIn() {
        return dataIn;
    }

    public DataSet dataOut() {
        return dataOut;
    }

    public String message() {
        return dataOut.message();
    }

    public boolean isOk() {
        return dataOut.isOk();
    }

    public boolean isFail() {
        return dataOut.isFail();
    }

    /** Puts the pairs (field, value) into dataIn's head, runs the service and answers whether it succeeded. */
    public boolean exec(Object... args) {
        if (args.length % 2 != 0)
            throw new IllegalArgumentException("exec takes pairs of field and value");
        for (int i = 0; i < args.length; i = i + 2)
            dataIn.head().setValue((String) args[i], args[i + 1]);
        dataOut = call(new Handle(session), service, dataIn);
        return dataOut.isOk();
    }

    /**
     * Runs the service "Svc.method" with the session of the handle; the answer is the service's
     * DataSet, with state above 0 on success and the failure in message().
     */
    public static DataSet call(IHandle handle, String service, DataSet dataIn) {
        if (service == null || service.isEmpty())
            return failure("服务名称不正确：" + service);
        int point = service.lastIndexOf('.');
        String beanId = point > -1 ? service.substring(0, point) : service;
        String methodName = point > -1 ? service.substring(point + 1) : "execute";
        Object bean = Application.findBean(beanId);
        if (bean == null)
            return failure("找不到服务：" + service);
        if (bean instanceof IHandle)
            ((IHandle) bean).setSession(handle.getSession());
        try {
            Method method = findMethod(bean.getClass(), methodName);
            // callers may name the method in another case ("save" for Save)
            for (Method item : bean.getClass().getMethods())
                if (method == null && item.getName().equalsIgnoreCase(methodName))
                    method = findMethod(bean.getClass(), item.getName());
            if (method == null && bean instanceof CustomEntityService)
                method = findMethod(bean.getClass(), "execute");
            if (method == null)
                return failure("找不到服务：" + service);
            DataValidateException.validate(method, dataIn.head());
            Class<?>[] types = method.getParameterTypes();
            if (types.length == 0) {
                if (!(bean instanceof CustomService))
                    return failure("找不到服务：" + service);
                CustomService owner = (CustomService) bean;
                owner.setDataIn(dataIn);
                owner.setDataOut(new DataSet());
                owner.setMessage("");
                Object result = method.invoke(bean);
                DataSet out = owner.dataOut();
                if (result == null || Boolean.TRUE.equals(result)) {
                    if (out.state() <= 0)
                        out.setOk();
                } else
                    out.setState(0);
                if (owner.message() != null && !owner.message().isEmpty())
                    out.setMessage(owner.message());
                return out;
            }
            if (bean instanceof CustomService) {
                ((CustomService) bean).setDataIn(dataIn);
                ((CustomService) bean).setDataOut(new DataSet());
            }
            Object arg = DataRow.class.equals(types[1]) ? dataIn.head() : dataIn;
            Object result = method.invoke(bean, handle, arg);
            if (result instanceof DataSet) {
                // a DataSet handed back without a state is a success: failures come with a message
                DataSet out = (DataSet) result;
                if (out.getClass() != DataSet.class) {
                    // the caller gets the rows of a query as data, not the live query that writes them back
                    DataSet data = new DataSet().appendDataSet(out, true);
                    out.fields().copyTo(data.fields());
                    out = data.setState(out.state()).setMessage(out.message());
                    out.first();
                }
                if (out.state() == 0 && (out.message() == null || out.message().isEmpty()))
                    out.setOk();
                return out;
            }
            DataSet out = new DataSet();
            if (result instanceof Boolean)
                return out.setState((Boolean) result ? 1 : 0);
            if (result instanceof DataRow)
                out.head().copyValues((DataRow) result);
            return out.setOk();
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            if (cause instanceof RuntimeException)
                log.error("{}: {}", service, cause.getMessage(), cause);
            else
                log.info("{}: {}", service, cause.getMessage());
            return failure(cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName());
        } catch (DataValidateException e) {
            return failure(e.getMessage());
        } catch (IllegalAccessException e) {
            log.error("{}: {}", service, e.getMessage(), e);
            return failure(e.getMessage());
        }
    }

    /** A public method of that name: (IHandle, DataRow|DataSet) first, else one without arguments. */
    private static Method findMethod(Class<?> clazz, String name) {
        Method noArgs = null;
        Method inherited = null;
        for (Method method : clazz.getMethods()) {
            if (!method.getName().equals(name))
                continue;
            Class<?>[] types = method.getParameterTypes();
            if (types.length == 2 && IHandle.class.isAssignableFrom(types[0])
                    && (DataRow.class.equals(types[1]) || DataSet.class.equals(types[1]))) {
                // IService's default execute gives way to a service's own execute() without arguments
                if (!method.isDefault())
                    return method;
                inherited = method;
            }
            if (types.length == 0)
                noArgs = method;
        }
        return noArgs != null ? noArgs : inherited;
    }

    private static DataSet failure(String message) {
        return new DataSet().setState(0).setMessage(message);
    }
}
