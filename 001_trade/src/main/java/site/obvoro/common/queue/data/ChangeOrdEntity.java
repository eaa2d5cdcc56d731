package site.obvoro.common.queue.data;

/**
 * A change of the sales orders of a company that QueueChangeOrd takes up: num is +1 when orders
 * were reopened, -1 when they were finished or cancelled.
 */
public class ChangeOrdEntity {
    /**
     * This is +1 or -1, as the class describes.
     */
    private int num;

    public int getNum() {
        return num;
    }

    public ChangeOrdEntity setNum(int num) {
        this.num = num;
        return this;
    }

    @Override
    public String toString() {
        // This gives only the number, e.g. "-1".
        return String.valueOf(num);
    }

}
