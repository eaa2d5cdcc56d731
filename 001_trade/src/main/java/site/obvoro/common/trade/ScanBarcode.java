/*
 * Carries one scan entry between caller and handling code. The input side is barcode, partCode,
 * cusCode and num. The result side is the warn and success flags, a single item or a list of
 * candidate items, and two data sets. Every accessor simply reads or writes its field.
 */
package site.obvoro.common.trade;

import java.util.List;

import cn.cerc.db.core.DataSet;
import site.obvoro.common.stock.entity.PartStockEntityCache.PartStockRecord;

/**
 * 一次条码扫描录入的输入与结果
 */
public class ScanBarcode {
    /**
     * Text fields start as "" and num starts at 0, so an unset input reads as empty rather than
     * null. item, items, dataSet and cwCodeList start as null until set.
     */
    private String barcode = "";
    private String partCode = "";
    private String cusCode = "";
    private double num;
    private boolean warn;
    private boolean success;
    private PartStockRecord item;
    private List<PartStockRecord> items;
    private DataSet dataSet;
    private DataSet cwCodeList;

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getPartCode() {
        return partCode;
    }

    public void setPartCode(String partCode) {
        this.partCode = partCode;
    }

    public String getCusCode() {
        return cusCode;
    }

    public void setCusCode(String cusCode) {
        this.cusCode = cusCode;
    }

    public double getNum() {
        return num;
    }

    public void setNum(double num) {
        this.num = num;
    }

    /** 是否要提示警告 */
    public boolean getWarn() {
        return warn;
    }

    public void setWarn(boolean warn) {
        this.warn = warn;
    }

    /** 是否已成功加入 */
    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** 唯一找到的商品 */
    public PartStockRecord getItem() {
        return item;
    }

    public void setItem(PartStockRecord item) {
        this.item = item;
    }

    /** 找到多笔时供选择的商品 */
    public List<PartStockRecord> getItems() {
        return items;
    }

    public void setItems(List<PartStockRecord> items) {
        this.items = items;
    }

    /**
     * Named without the get prefix, so tools that find properties by JavaBeans getter names do not
     * see dataSet, though they do see the other fields.
     */
    public DataSet dataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    /** 商品各仓别的库存 */
    public DataSet getCWCode_list() {
        // The getter and setter keep the spelling getCWCode_list and setCWCode_list, so a caller
        // has to use those exact names.
        return cwCodeList;
    }

    public void setCWCode_list(DataSet cwCodeList) {
        this.cwCodeList = cwCodeList;
    }
}
