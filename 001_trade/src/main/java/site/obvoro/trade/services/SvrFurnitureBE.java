/*
 * Backs a furniture shipment-scanning screen, in which product serial numbers are bound to a
 * retail order number. checkTBNo confirms that the order header exists and is final. scan binds
 * one serial number to the order by writing the order number into the serial's BENo_ field.
 * download lists the order's lines with scanned and outstanding counts, and deleteScan unbinds a
 * product's serials. Every query is limited to the current company, and user text is escaped
 * before it goes into SQL literals.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;

@Description("出货扫描（家具）")
@Component
@Scope("prototype")
public class SvrFurnitureBE extends CustomService {

    /**
     * Lists each product on the order with its ordered quantity, how many serials are bound, and
     * how many remain to scan.
     */
    public boolean download() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // Stops with the message when the order number is the empty string; scan and deleteScan
        // repeat this check.
        DataValidateException.stopRun("零售单号不允许为空！", "".equals(tbNo));

        //获取商品明细
        MysqlQuery dsB = new MysqlQuery(this);
        // Lines that share a PartCode_ are merged, so each product appears once with its total
        // Num_.
        dsB.add("select PartCode_,sum(Num_) as Num_,Desc_,Spec_,Unit_ from %s ", "TranB2B");
        dsB.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), escapeText(tbNo));
        dsB.add("group by PartCode_");
        dsB.open();
        dataOut().appendDataSet(dsB);

        //获取该零售单号相关的扫描情况
        MysqlQuery dsScan = new MysqlQuery(this);
        // Counts serials already bound to this order, per product.
        dsScan.add("select PartCode_,count(*) as CheckNum from %s ", "scanbeserialnumber");
        dsScan.add("where CorpNo_='%s' and BENo_='%s'", getCorpNo(), escapeText(tbNo));
        dsScan.add("group by PartCode_");
        dsScan.open();

        //合并到一个字段，便于统一展现
        dataOut().first();
        dsScan.first();
        // For each product, e.g. Num_ 5 with 3 scanned gives CheckNum 3 and NotFNum_ 2.
        while (dataOut().fetch()) {
            if (dsScan.locate("PartCode_", dataOut().getString("PartCode_"))) {
                dataOut().setValue("CheckNum", dsScan.getDouble("CheckNum"));
                dataOut().setValue("NotFNum_", dataOut().getDouble("Num_") - dataOut().getDouble("CheckNum"));
            } else {
                // A product with no scans gets CheckNum 0, so NotFNum_ equals Num_.
                dataOut().setValue("CheckNum", 0);
                dataOut().setValue("NotFNum_", dataOut().getDouble("Num_") - dataOut().getDouble("CheckNum"));
            }
        }
        return true;
    }

    //检查单号是否有效
    public boolean checkTBNo() throws DataValidateException, TBNoNotFindException, WorkingException {

        // Only the order header is checked here; it must exist and be final.
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("零售单号不允许为空！", "".equals(tbNo));

        //检查扫描的零售单是否存在，且已生效
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s ", "TranB2H");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), escapeText(tbNo));
        dsH.open();
        if (dsH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        // Reads Final_ from the first returned header row.
        if (!dsH.getBoolean("Final_")) {
            throw new WorkingException(String.format("单号 %s 还未生效，无法扫描！", tbNo));
        }
        return true;
    }

    //扫描扫描出的商品，绑定零售单号
    public boolean scan() throws DataValidateException, TBNoNotFindException, WorkingException {
        // The checks run in order: the order has lines, the serial exists, the serial is unbound,
        // its product is on the order, and the product's quantity is not yet full.
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("零售单号不允许为空！", "".equals(tbNo));
        String serialNumber = headIn.getString("SerialNumber_");
        DataValidateException.stopRun("商品序列号不允许为空！", "".equals(serialNumber));

        //获取该零售单需扫描的所有商品明细
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select PartCode_,sum(Num_) as Num_,Desc_,Spec_,Unit_ from %s ", "TranB2B");
        dsB.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), escapeText(tbNo));
        dsB.add("group by PartCode_");
        dsB.open();
        // No line rows for this order number means the order is treated as not found.
        if (dsB.eof()) {
            throw new TBNoNotFindException(tbNo);
        }

        //校验序列号
        MysqlQuery dsScan = new MysqlQuery(this);
        dsScan.add("select * from %s ", "scanbeserialnumber");
        dsScan.add("where CorpNo_='%s' and SerialNumber_='%s'", getCorpNo(), escapeText(serialNumber));
        dsScan.open();
        if (dsScan.eof()) {
            throw new WorkingException(String.format("商品序列号 %s 不存在，请确认！", serialNumber));
        }
        // A non-empty BENo_ means the serial is already bound, either to this order or to another.
        if (!"".equals(dsScan.getString("BENo_"))) {
            if (tbNo.equals(dsScan.getString("BENo_"))) {
                throw new WorkingException(String.format("零售单 %s 已扫描过该序列号 %s，无须重复扫描！", tbNo, serialNumber));
            } else {
                throw new WorkingException(String.format("该序列号 %s 已被其他零售单扫描！", serialNumber));
            }
        }

        // locate also moves dsB onto that product's row, so the Num_, Desc_ and Spec_ read below
        // belong to it.
        if (!dsB.locate("PartCode_", dsScan.getString("PartCode_"))) {
            throw new WorkingException(String.format("序列号 %s 对应商品在零售单 %s 中不存在，无法扫描！", serialNumber, tbNo));
        }

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select count(*) as CheckNum from %s", "scanbeserialnumber");
        ds.add("where CorpNo_='%s' and BENo_='%s' and PartCode_='%s'", getCorpNo(), escapeText(tbNo),
                escapeText(dsScan.getString("PartCode_")));
        ds.open();
        // Rejects the scan once bound serials reach the ordered quantity, e.g. Num_ 2 with 2
        // already bound fails, while 1 bound lets this scan make 2.
        if (ds.getDouble("CheckNum") >= dsB.getDouble("Num_")) {
            throw new WorkingException(String.format("商品[%s,%s]扫描数量不能大于出货数量！", dsB.getString("Desc_"), dsB.getString("Spec_")));
        }
        // Binding is done by writing the order number into the serial's own row.
        dsScan.edit();
        dsScan.setValue("BENo_", tbNo);
        dsScan.post();
        return true;
    }

    //取消扫描
    public boolean deleteScan() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String beNo = headIn.getString("BENo_");
        DataValidateException.stopRun("零售单号不允许为空！", "".equals(beNo));
        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun("商品料号不允许为空！", "".equals(partCode));
        // Unbinds every serial of this product on this order, not just one, by clearing BENo_.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "scanbeserialnumber");
        ds.add("where CorpNo_='%s' and PartCode_='%s' and BENo_='%s'", getCorpNo(), escapeText(partCode),
                escapeText(beNo));
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("BENo_", null);
            ds.post();
        }
        return true;
    }

    /**
     * Doubles backslashes and single quotes so a value can sit inside the single-quoted SQL
     * strings built above, e.g. a'b becomes a''b; null stays null.
     */
    private static String escapeText(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
