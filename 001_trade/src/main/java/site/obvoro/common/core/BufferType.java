package site.obvoro.common.core;

/** Kinds of MemoryBuffer records: the first part of their Redis key. */
public enum BufferType {
    /** What a user entered or chose on a page (search terms, messages, copied bills), per user and page. */
    getUserForm,
    /** The figures of a kanban board, per board and company. */
    getKanBan;
}
