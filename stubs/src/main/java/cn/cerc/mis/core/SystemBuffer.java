package cn.cerc.mis.core;

/** Stand-in for the framework's SystemBuffer (outside code): the kinds of system-wide memory buffers. */
public class SystemBuffer {

    /** Buffers kept per user */
    public enum User {
        /** 导出参数（按导出键保存查询条件） */
        ExportKey
    }
}
