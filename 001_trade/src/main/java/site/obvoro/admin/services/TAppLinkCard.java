/*
 * Creates or updates the card between a supplier company and a customer company in ApiLinkCard's
 * table. Append looks the pair up, adds a row when none exists, and then writes the editable
 * fields from the request head in either case.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 互联卡维护
 */
@Component
@Scope("prototype")
public class TAppLinkCard extends CustomService {

    /**
     * 建立上游帐套 SupCode_ 与下游帐套 CusCode_ 的互联卡；两者已有互联卡时改写其内容。传回卡号 CardNo_
     */
    public boolean Append() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String supCode = headIn.getString("SupCode_");
        String cusCode = headIn.getString("CusCode_");
        // Both companies are required because the pair is what finds the card.
        DataValidateException.stopRun("上游帐套不允许为空！", "".equals(supCode));
        DataValidateException.stopRun("下游帐套不允许为空！", "".equals(cusCode));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", ApiLinkCard.TABLE);
        ds.addWhere().eq("SupCode_", supCode).eq("CusCode_", cusCode).build();
        ds.open();
        if (ds.eof()) {
            ds.append();
            // LK followed by the current time as yyyyMMddHHmmssSSS, 19 characters in all.
            ds.setValue("CardNo_", "LK" + new Datetime().format("yyyyMMddHHmmssSSS"));
            ds.setValue("SupCode_", supCode);
            ds.setValue("CusCode_", cusCode);
            // Card number, pair, PartUpload_ and applicant are set only on creation, so an update
            // keeps them.
            ds.setValue("PartUpload_", false);
            ds.setValue("AppUser_", getUserCode());
            ds.setValue("AppDate_", new Datetime());
        } else {
            ds.edit();
        }
        // These fields are written on both paths straight from the head, so an update replaces all
        // of them with what the caller sends.
        ds.setValue("CardType_", headIn.getInt("CardType_"));
        ds.setValue("Final_", headIn.getBoolean("Final_"));
        ds.setValue("AccEndDate_", headIn.getDatetime("AccEndDate_"));
        ds.setValue("CusUPLevel_", headIn.getInt("CusUPLevel_"));
        ds.setValue("DownCusCode_", headIn.getString("DownCusCode_"));
        ds.setValue("UpSupCode_", headIn.getString("UpSupCode_"));
        ds.setValue("Remark_", headIn.getString("Remark_"));
        ds.post();
        // Read after post, so an update returns the card's existing number.
        dataOut().head().setValue("CardNo_", ds.getString("CardNo_"));
        return true;
    }
}
