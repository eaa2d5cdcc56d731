package site.obvoro.common.finance.cost;

/** A month (yyyyMM) whose costs are to be totalled; task tells whether a scheduled task asked for it. */
public class CostTotalData {
    private final String ym;
    private final boolean task;

    public CostTotalData(String ym, boolean task) {
        this.ym = ym;
        this.task = task;
    }

    public String getYm() {
        return ym;
    }

    public boolean isTask() {
        return task;
    }

    @Override
    public String toString() {
        // Only the month is shown, so requests by a task and by hand print alike.
        return ym;
    }

}
