/*
 * Copies goods from a customer's account set into this one, one input row per customer part code.
 * For each row it first requires the part to exist under CusCorpNo_ in PartInfo. If this account
 * set has no part with that code, it adds one copied from the customer's record. It then inserts
 * or updates a part_cus row that maps the customer part to the local part of the same code.
 */
package site.obvoro.crm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 从下游客户帐套同步商品
 */
@Component
@Scope("prototype")
public class TAppSyncCus extends CustomService {

    /**
     * 客户 CusCode_（帐套 CusCorpNo_）的商品，每行 cusPart 一个：本帐套没有同代码商品时以客户的商品资料新增，
     * 并在 part_cus 建立客户商品与本帐套商品的对照
     */
    public boolean appendFromCusByCode() throws DataValidateException {
        DataSet dataIn = dataIn();
        DataRow headIn = dataIn.head();
        String cusCode = headIn.getString("CusCode_");
        String cusCorpNo = headIn.getString("CusCorpNo_");
        // These checks only compare against the empty string. Any failing check stops the whole
        // call before a row is processed.
        DataValidateException.stopRun("客户代码不允许为空！", "".equals(cusCode));
        DataValidateException.stopRun("客户帐套不允许为空！", "".equals(cusCorpNo));
        DataValidateException.stopRun("没有要同步的商品！", dataIn.eof());
        // Moves to the start of the rows so the fetch loop begins with the first input row.
        dataIn.first();
        while (dataIn.fetch()) {
            String cusPart = dataIn.getString("cusPart");
            MysqlQuery src = new MysqlQuery(this);
            // Opened read-only because the customer's part row is only a source of values; a
            // missing part stops the run at that row.
            src.add("select * from %s", "PartInfo");
            src.addWhere().eq("CorpNo_", cusCorpNo).eq("Code_", cusPart).build();
            src.openReadonly();
            DataValidateException.stopRun(String.format("%s 未找到商品编号为 %s 的商品", cusCorpNo, cusPart), src.eof());

            MysqlQuery part = new MysqlQuery(this);
            part.add("select * from %s", "PartInfo");
            part.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", cusPart).build();
            part.open();
            // The local part is only created when missing; an existing local part with the same
            // code is left untouched.
            if (part.eof()) {
                part.append();
                // Every source field except UID_ is copied, so the new row does not take over the
                // source row's UID_. CorpNo_ is then overwritten so the copy belongs to this
                // account set.
                for (String field : src.fields().names()) {
                    if (!"UID_".equals(field))
                        part.setValue(field, src.getValue(field));
                }
                part.setValue("CorpNo_", getCorpNo());
                part.post();
            }

            MysqlQuery link = new MysqlQuery(this);
            link.add("select * from %s", "part_cus");
            link.addWhere().eq("CorpNo_", getCorpNo()).eq("CusCorpNo_", cusCorpNo).eq("CusPart_", cusPart).build();
            link.open();
            // A new mapping gets its key fields and CusCode_; an existing mapping keeps its stored
            // CusCode_ and only has PartCode_ rewritten.
            if (link.eof()) {
                link.append();
                link.setValue("CorpNo_", getCorpNo());
                link.setValue("CusCorpNo_", cusCorpNo);
                link.setValue("CusCode_", cusCode);
                link.setValue("CusPart_", cusPart);
            } else {
                link.edit();
            }
            // The local code always equals the customer code here, because the local part was
            // looked up or created under cusPart.
            link.setValue("PartCode_", cusPart);
            link.post();
        }
        return true;
    }
}
