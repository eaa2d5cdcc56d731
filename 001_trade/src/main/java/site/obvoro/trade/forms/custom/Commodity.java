/*
 * Mutable holder for one goods line: a name, a whole-number piece count and a double weight. The
 * plain getters and setters store any value without checks, including null or negative ones.
 */
package site.obvoro.trade.forms.custom;

public class Commodity {
    private String GoodsName; // 品名
    private int Goodsquantity; // 件数
    private double GoodsWeight;  //重量

    public String getGoodsName() {
        return GoodsName;
    }

    public void setGoodsName(String goodsName) {
        GoodsName = goodsName;
    }

    public int getGoodsquantity() {
        return Goodsquantity;
    }

    public void setGoodsquantity(int goodsquantity) {
        Goodsquantity = goodsquantity;
    }

    public double getGoodsWeight() {
        return GoodsWeight;
    }

    public void setGoodsWeight(double goodsWeight) {
        GoodsWeight = goodsWeight;
    }
}
