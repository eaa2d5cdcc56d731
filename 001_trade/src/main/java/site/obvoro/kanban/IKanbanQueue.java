package site.obvoro.kanban;

import cn.cerc.db.core.IHandle;

/**
 * The queue of a kanban board: works out and stores the board's figures of the requested company.
 * Its messages are pushed to the consumer as they come (isPushMode) and carry KanbanQueueData.
 */
public interface IKanbanQueue {

    boolean isPushMode();

    /**
     * Messages are always read as KanbanQueueData, as the return type fixes.
     */
    Class<KanbanQueueData> getClazz();

    boolean execute(IHandle handle, KanbanQueueData entity);

}
