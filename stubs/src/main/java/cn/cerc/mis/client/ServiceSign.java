package cn.cerc.mis.client;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.UUID;
import java.util.function.Consumer;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;

/**
 * Stand-in for the framework's ServiceSign (outside code): names a service "Svc.method"; callLocal
 * runs it in this program with the caller's session, callRemote under the account of a token, and
 * each answers a new ServiceSign that holds the result.
 */
public class ServiceSign {
    private final String id;
    private ServiceSign sign;
    private IHandle handle;
    private DataSet dataIn;
    private DataSet dataOut;

    public ServiceSign(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /** The registry's ServiceSign that was called (itself when not called). */
    public ServiceSign sign() {
        return sign != null ? sign : this;
    }

    public ServiceSign callLocal(IHandle handle) {
        return call(handle, new DataSet());
    }

    public ServiceSign callLocal(IHandle handle, DataRow headIn) {
        DataSet dataSet = new DataSet();
        if (headIn != null)
            dataSet.head().copyValues(headIn);
        return call(handle, dataSet);
    }

    public ServiceSign callLocal(IHandle handle, DataSet dataIn) {
        return call(handle, dataIn != null ? dataIn : new DataSet());
    }

    public ServiceSign callRemote(IRemoteToken token) {
        return callLocal(new Handle(token.getSession()));
    }

    public ServiceSign callRemote(IRemoteToken token, DataRow headIn) {
        return callLocal(new Handle(token.getSession()), headIn);
    }

    public ServiceSign callRemote(IRemoteToken token, DataSet dataIn) {
        return callLocal(new Handle(token.getSession()), dataIn);
    }

    private ServiceSign call(IHandle handle, DataSet dataIn) {
        ServiceSign result = new ServiceSign(id);
        result.sign = this;
        result.handle = handle;
        result.dataIn = dataIn;
        result.dataOut = LocalService.call(handle, id, dataIn);
        return result;
    }

    /** The input of the call; before a call, the input that getExportKey keeps. */
    public DataSet dataIn() {
        if (dataIn == null)
            dataIn = new DataSet();
        return dataIn;
    }

    /** The session whose user getExportKey keeps the input for. */
    public void setSession(ISession session) {
        this.handle = new Handle(session);
    }

    public DataSet dataOut() {
        return dataOut;
    }

    public String message() {
        return dataOut == null ? null : dataOut.message();
    }

    public boolean isOk() {
        return dataOut != null && dataOut.isOk();
    }

    public boolean isFail() {
        return !isOk();
    }

    /** On failure hands the message to the consumer. */
    public boolean isFail(Consumer<String> onFail) {
        boolean fail = isFail();
        if (fail)
            onFail.accept(message());
        return fail;
    }

    public boolean isOkElseThrow() throws ServiceExecuteException {
        if (isFail())
            throw new ServiceExecuteException(message());
        return true;
    }

    public DataSet getDataOutElseThrow() throws ServiceExecuteException {
        isOkElseThrow();
        return dataOut;
    }

    /**
     * Keeps dataIn for the user under a new key (buffer SystemBuffer.User.ExportKey, field "data"),
     * so an export or print page can run the same call again; answers the key.
     */
    public String getExportKey() {
        return saveExportKey(handle != null ? handle.getUserCode() : null, dataIn);
    }

    public static String saveExportKey(String userCode, DataSet dataIn) {
        String key = UUID.randomUUID().toString().replace("-", "");
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, userCode, key)) {
            buff.setValue("data", dataIn == null ? new DataSet().json() : dataIn.json());
        }
        return key;
    }

    /** Prints the registry entries (one ServiceSign a public service method) of a service class. */
    public static void buildSourceCode(Class<?> clazz) {
        String name = clazz.getSimpleName();
        System.out.println(String.format("    public static class %s {", name));
        for (Method method : clazz.getDeclaredMethods()) {
            if (!Modifier.isPublic(method.getModifiers()) || Modifier.isStatic(method.getModifiers()))
                continue;
            Class<?>[] types = method.getParameterTypes();
            boolean service = (types.length == 0 && boolean.class.equals(method.getReturnType()))
                    || (types.length == 2 && IHandle.class.isAssignableFrom(types[0])
                            && (DataRow.class.equals(types[1]) || DataSet.class.equals(types[1])));
            if (service)
                System.out.println(String.format("        public static final ServiceSign %s = new ServiceSign(\"%s.%s\");",
                        method.getName(), name, method.getName()));
        }
        System.out.println("    }");
    }

    public DataRow getHeadOutElseThrow() throws ServiceExecuteException {
        isOkElseThrow();
        return dataOut.head();
    }
}
