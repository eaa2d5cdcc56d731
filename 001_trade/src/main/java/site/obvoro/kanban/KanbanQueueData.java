package site.obvoro.kanban;

/** A queued request to bring the figures of a kanban board up to date for one company. */
public class KanbanQueueData {
    private String corpNo;

    /**
     * Leaves corpNo null until setCorpNo is called.
     */
    public KanbanQueueData() {
    }

    public KanbanQueueData(String corpNo) {
        this.corpNo = corpNo;
    }

    public String getCorpNo() {
        return corpNo;
    }

    public void setCorpNo(String corpNo) {
        this.corpNo = corpNo;
    }

}
