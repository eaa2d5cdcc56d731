/*
 * Records the sale of serial-numbered goods. scanSerialNumber checks a serial against a sales bill
 * and marks it sold on that bill. scannedNumber lists the serials already scanned for a bill. Both
 * pass their rows to output, which copies each row to dataOut and adds a readable DescSpec looked
 * up in PartInfo.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 商品序列号（表 t_batch_number，Status_ 0 未销售、1 已销售、2 已作废）：扫描后记入销售单
 */
@Component
@Scope("prototype")
public class SvrBatchNumber extends CustomService {

    /** 扫描序列号：须为销售单（TBNo_）中的商品且未销售，记为已销售于该单 */
    public boolean scanSerialNumber() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        String serialNumber = headIn.getString("SerialNumber_");
        DataValidateException.stopRun("销售单号不允许为空！", tbNo.isEmpty());

        MysqlQuery bill = new MysqlQuery(this);
        // Joining the body rows onto the header gives one row per part on the bill, and each row
        // carries the same customer code and short name. The locate on PartCode_ further down
        // searches these rows.
        bill.add("select h.CusCode_,c.ShortName_,b.PartCode_ from %s h", "TranB1H");
        bill.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        bill.add("left join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        bill.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.TBNo_", tbNo).build();
        bill.openReadonly();
        DataValidateException.stopRun(String.format("销售单 %s 不存在！", tbNo), bill.eof());

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_batch_number");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("SerialNumber_", serialNumber).build();
        // The query is opened for editing, not read-only, because the matched row is updated
        // below.
        ds.open();
        DataValidateException.stopRun(String.format("序列号 %s 不存在！", serialNumber), ds.eof());
        // Only status 0 can be scanned. A serial already at 1 or 2 stops here, so scanning the
        // same serial a second time fails.
        DataValidateException.stopRun(String.format("序列号 %s 已销售或已作废！", serialNumber), ds.getInt("Status_") != 0);
        DataValidateException.stopRun(String.format("序列号 %s 的商品不在销售单 %s 中！", serialNumber, tbNo),
                !bill.locate("PartCode_", ds.getString("PartCode_")));
        ds.edit();
        ds.setValue("Status_", 1);
        ds.setValue("TBNo_", tbNo);
        // The locate above left the bill cursor on the matching body row. ShortName_ comes from a
        // left join, so it can be empty when the customer is not in cusinfo.
        ds.setValue("OutObject_", bill.getString("ShortName_"));
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        // The one updated row goes through output, so the caller gets the same columns that
        // scannedNumber returns.
        output(ds);
        return true;
    }

    /** 销售单已扫描的序列号 */
    public boolean scannedNumber() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_batch_number");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", dataIn().head().getString("TBNo_")).build();
        ds.add("order by UpdateDate_");
        ds.openReadonly();
        output(ds);
        return true;
    }

    /**
     * The method rewinds with first() before fetch() so that every row is copied wherever the
     * cursor was left. It runs one PartInfo query per row. DescSpec is Desc_ and Spec_ joined by a
     * space and trimmed, so "Bolt" and "" gives "Bolt". When the part is not in PartInfo, DescSpec
     * falls back to PartCode_.
     */
    private void output(MysqlQuery ds) {
        ds.first();
        while (ds.fetch()) {
            dataOut().append().current().copyValues(ds.current());
            MysqlQuery item = new MysqlQuery(this);
            item.add("select Desc_,Spec_ from %s", "PartInfo");
            item.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", ds.getString("PartCode_")).build();
            item.openReadonly();
            dataOut().setValue("DescSpec", item.eof() ? ds.getString("PartCode_")
                    : String.join(" ", item.getString("Desc_"), item.getString("Spec_")).trim());
        }
    }
}
