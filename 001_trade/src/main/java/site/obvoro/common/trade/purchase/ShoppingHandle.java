/*
 * Collects the outcome of adding selected products to a document: the target ShoppingRecord, a
 * success flag, accumulated messages and a count.
 */
package site.obvoro.common.trade.purchase;

/**
 * 将选购商品加入单据时的处理结果
 */
public class ShoppingHandle {
    private final ShoppingRecord sr;
    private final StringBuilder message = new StringBuilder();
    private boolean result;
    private int num;

    public ShoppingHandle(ShoppingRecord sr) {
        this.sr = sr;
    }

    /**
     * 要加入商品的单据
     */
    public ShoppingRecord getSr() {
        return sr;
    }

    /**
     * Messages are joined with a newline, so "A" then "B" reads "A\nB", with no leading newline.
     */
    public void addMessage(String text) {
        if (message.length() > 0)
            message.append("\n");
        message.append(text);
    }

    public String getMessage() {
        return message.toString();
    }

    public boolean getResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    /**
     * 加入后单据的商品笔数
     */
    public void setNum(int num) {
        this.num = num;
    }
}
