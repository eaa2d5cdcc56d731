/*
 * Order and receipt document services. update_finish sets Finish_ on OrdB lines. getDetailOut
 * lists effective shipment lines for one order line. The remaining methods save, copy and delete
 * rows of t_proday_detail, all opened through open by TBNo_ or UID_.
 */
package site.obvoro.manufacture.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 订单转单据：生产订单的结案、订单出货明细，与进货单的生产明细（表 t_proday_detail）
 */
@Component
@Scope("prototype")
public class TAppODToTB extends CustomService {

    /** 各笔订单单身（TBNo_、It_、PartCode_）的结案状态 Finish_ 设为 Value */
    public boolean update_finish() throws DataValidateException {
        DataSet dataIn = dataIn();
        // Each input row names one order line. Rows are posted one at a time, so a missing line
        // stops the run with the earlier rows already changed.
        dataIn.first();
        while (dataIn.fetch()) {
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s", "OrdB");
            // A line matches only when order number, line number and part code all agree.
            ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", dataIn.getString("TBNo_")).eq("It_", dataIn.getInt("It_"))
                    .eq("PartCode_", dataIn.getString("PartCode_")).build();
            ds.open();
            DataValidateException.stopRun(String.format("订单 %s-%s 不存在！", dataIn.getString("TBNo_"), dataIn.getString("It_")), ds.eof());
            ds.edit();
            ds.setValue("Finish_", dataIn.getInt("Value"));
            ds.post();
        }
        return true;
    }

    /** 订单单身（OrdNo_、OrdIt_）已生效的出货明细 */
    public boolean getDetailOut() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.TBDate_,h.ManageNo_,b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Num_,b.Remark_ from %s h", "TranB1H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        // Only shipments with Status_ 1 are listed, sorted by date and then shipment number.
        ds.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.Status_", 1).eq("b.OrdNo_", headIn.getString("OrdNo_"))
                .eq("b.OrdIt_", headIn.getInt("OrdIt_")).build();
        ds.add("order by h.TBDate_,b.TBNo_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 保存进货单（head 的 TBNo_）的生产明细：有 UID_ 者修改，没有者新增 */
    public boolean saveProdayDetail() throws DataValidateException {
        DataSet dataIn = dataIn();
        String tbNo = dataIn.head().getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", tbNo.isEmpty());
        // All details of this receipt are opened so that locate can find rows by UID_.
        MysqlQuery ds = open("TBNo_", tbNo);
        dataIn.first();
        while (dataIn.fetch()) {
            // A UID_ that is not among this receipt's rows creates a new row rather than raising
            // an error.
            if (dataIn.hasValue("UID_") && ds.locate("UID_", dataIn.getString("UID_")))
                ds.edit();
            else {
                ds.append();
                ds.setValue("CorpNo_", getCorpNo());
                ds.setValue("TBNo_", tbNo);
                ds.setValue("AppUser_", getUserCode());
                ds.setValue("AppDate_", new Datetime());
            }
            // Copies every input field that exists in the table except UID_, CorpNo_ and TBNo_.
            // Unknown fields are ignored, and input values for UpdateUser_ and UpdateDate_ are
            // overwritten just below.
            for (String field : dataIn.current().fields().names())
                if (!"UID_".equals(field) && !"CorpNo_".equals(field) && !"TBNo_".equals(field) && ds.fields().exists(field))
                    ds.setValue(field, dataIn.getValue(field));
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }
        return true;
    }

    /** 复制一笔生产明细（UID_） */
    public boolean copyProdayDetail() throws DataValidateException {
        MysqlQuery ds = open("UID_", dataIn().head().getString("UID_"));
        DataValidateException.stopRun("生产明细不存在！", ds.eof());
        DataRow source = new DataRow();
        // The values are copied into a separate row first, because append moves the current record
        // to the new empty row.
        source.copyValues(ds.current());
        ds.append();
        ds.copyRecord(source, source.fields());
        // UID_ is cleared so the copy does not reuse the source row's key.
        ds.setValue("UID_", null);
        // The creator fields are reset. The update fields are kept from the source row.
        ds.setValue("AppUser_", getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();
        return true;
    }

    /** 删除一笔生产明细（UID_） */
    public boolean deleteProdayDetail() throws DataValidateException {
        MysqlQuery ds = open("UID_", dataIn().head().getString("UID_"));
        // An unknown UID_ stops the service before anything is deleted.
        DataValidateException.stopRun("生产明细不存在！", ds.eof());
        ds.delete();
        return true;
    }

    private MysqlQuery open(String field, String value) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_proday_detail");
        // field is a column name supplied only by this class, either TBNo_ or UID_.
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq(field, value).build();
        ds.open();
        return ds;
    }
}
