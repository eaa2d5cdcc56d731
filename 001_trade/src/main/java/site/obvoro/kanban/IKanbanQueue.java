package site.obvoro.kanban;

import cn.cerc.db.core.IHandle;

/** The queue of a kanban board: works out and stores the board's figures of the requested company. */
public interface IKanbanQueue {

    boolean execute(IHandle handle, KanbanQueueData entity);

}
