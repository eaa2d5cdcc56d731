/*
 * Holds one part's descriptive fields, price and total stock in public fields. It turns them into
 * a display record, with null price and stock treated as zero.
 */
package site.obvoro.common.stock.entity;

/**
 * 扫描录入时所用的商品与库存资料：商品资料（PartInfo）加总库存（PartStock.Stock_）
 */
public class PartStockEntityCache {
    /**
     * Public mutable fields that callers set directly. The boxed Doubles may be null, and
     * asPartInfoRecord maps a null ListUP_ or Stock_ to 0.
     */
    public String Code_;
    public String Desc_;
    public String Spec_;
    public String Unit_;
    public String Barcode_;
    public String BoxCode_;
    public Double BoxNum_;
    public Double ListUP_;
    public Double Stock_;

    /**
     * 显示于扫描页面的商品简要资料
     */
    public class PartStockRecord {
        private String partCode;
        private String desc;
        private String spec;
        private String unit;
        private double listUP;
        private double stock;

        public String getPartCode() {
            return partCode;
        }

        public void setPartCode(String partCode) {
            this.partCode = partCode;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public void setSpec(String spec) {
            this.spec = spec;
        }

        /**
         * Joins description and spec with a full-width comma, for example desc Bolt and spec M6
         * give Bolt，M6. A null or empty spec returns desc alone.
         */
        public String getDescSpec() {
            return spec == null || spec.isEmpty() ? desc : desc + "，" + spec;
        }

        public String getUnit() {
            return unit;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public double getListUP() {
            return listUP;
        }

        public void setListUP(double listUP) {
            this.listUP = listUP;
        }

        public double getStock() {
            return stock;
        }

        public void setStock(double stock) {
            this.stock = stock;
        }
    }

    /**
     * 新建一笔空的商品简要资料
     */
    public PartStockRecord partStockRecord() {
        // Returns an empty record whose numbers are 0 and whose strings are null until set.
        return new PartStockRecord();
    }

    /**
     * 由本商品资料建立商品简要资料
     */
    public PartStockRecord asPartInfoRecord() {
        PartStockRecord item = new PartStockRecord();
        item.setPartCode(Code_);
        item.setDesc(Desc_);
        item.setSpec(Spec_);
        item.setUnit(Unit_);
        item.setListUP(ListUP_ == null ? 0 : ListUP_);
        item.setStock(Stock_ == null ? 0 : Stock_);
        return item;
    }
}
