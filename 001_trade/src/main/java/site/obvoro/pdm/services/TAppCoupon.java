/*
 * Maintains discount reasons: lists them, adds one by subject, and deletes one by UID_.
 * InputCoupon makes sure a PartInfo row exists for the product code that carries discount amounts,
 * then returns that row.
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
 * 优惠原因（表 t_disc_reason），及单据中表示优惠金额的系统商品
 */
@Component
@Scope("prototype")
public class TAppCoupon extends CustomService {

    /** 全部优惠原因 */
    public boolean download() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_disc_reason");
        ds.addWhere().eq("CorpNo_", getCorpNo()).build();
        ds.add("order by UID_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 登记优惠原因 Subject_；已有时，Check 为真则报错，否则不重复登记 */
    public boolean append() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String subject = headIn.getString("Subject_");
        DataValidateException.stopRun("优惠原因不允许为空！", subject.isEmpty());
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_disc_reason");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Subject_", subject).build();
        ds.open();
        // A duplicate subject is an error only when Check is true. Otherwise the call succeeds and
        // keeps the single existing row.
        if (!ds.eof()) {
            DataValidateException.stopRun(String.format("优惠原因 %s 已存在！", subject), headIn.getBoolean("Check"));
            return true;
        }
        ds.append();
        ds.setValue("CorpNo_", getCorpNo());
        ds.setValue("Subject_", subject);
        ds.setValue("AppUser_", getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();
        return true;
    }

    public boolean delete() throws DataValidateException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_disc_reason");
        // UID_ is compared within the company. A missing row stops with an error instead of
        // passing silently.
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("UID_", dataIn().head().getString("UID_")).build();
        ds.open();
        DataValidateException.stopRun("优惠原因不存在！", ds.eof());
        ds.delete();
        return true;
    }

    /** 确保表示优惠金额的系统商品（ProductCode，如 {03}）存在，没有时建立 */
    public boolean InputCoupon() throws DataValidateException {
        String code = dataIn().head().getString("ProductCode");
        DataValidateException.stopRun("商品编号不允许为空！", code.isEmpty());
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "PartInfo");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
        ds.open();
        // The part is created only when it is absent. An existing row is left unchanged, including
        // its description.
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", getCorpNo());
            ds.setValue("Code_", code);
            // The item is named as a deduction, measured in yuan, and marked with Used_ 1.
            ds.setValue("Desc_", "减：优惠金额");
            ds.setValue("Spec_", "");
            ds.setValue("Unit_", "元");
            ds.setValue("Used_", 1);
            ds.setValue("AppUser_", getUserCode());
            ds.setValue("AppDate_", new Datetime());
            ds.post();
        }
        // In both branches the cursor is on the part row, so the head receives either the existing
        // values or the new ones.
        dataOut().head().copyValues(ds.current());
        return true;
    }
}
