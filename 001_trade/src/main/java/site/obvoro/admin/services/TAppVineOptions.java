/*
 * Reads and writes company parameters, one row for each company and Code_. Both services reject an
 * empty code and go through open, which loads the row by the signed-in company and the code.
 * getOptionValue returns the stored row, or a row it builds with an empty Value_ when there is
 * none. saveOption appends the row on first save, otherwise edits it, and then posts.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CustomOption;

/**
 * 帐套参数（s_corp_option）
 */
@Component
@Scope("prototype")
public class TAppVineOptions extends CustomService {

    /**
     * 本帐套的参数 Code_：一行，Value_ 为其值（未设置时为空）
     */
    public boolean getOptionValue() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String code = headIn.getString("Code_");
        DataValidateException.stopRun("参数代码不允许为空！", "".equals(code));
        MysqlQuery ds = open(getCorpNo(), code);
        // A missing parameter still returns a row, so callers get CorpNo_, Code_ and Value_ either
        // way.
        if (ds.eof())
            dataOut().append().setValue("CorpNo_", getCorpNo()).setValue("Code_", code).setValue("Value_", "");
        else
            dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * 保存本帐套的参数 Code_（名称 Name_）之值 Value_
     */
    public boolean saveOption() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String code = headIn.getString("Code_");
        DataValidateException.stopRun("参数代码不允许为空！", "".equals(code));
        String corpNo = getCorpNo();
        MysqlQuery ds = open(corpNo, code);
        // Append on first save, edit after. Name_ and Value_ are both set on each save, so a call
        // that only changes Value_ must still send Name_.
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", corpNo);
            ds.setValue("Code_", code);
        } else {
            ds.edit();
        }
        ds.setValue("Name_", headIn.getString("Name_"));
        ds.setValue("Value_", headIn.getString("Value_"));
        ds.post();
        return true;
    }

    /**
     * Opens for writing, not read-only, because saveOption changes the row through the same query.
     */
    private MysqlQuery open(String corpNo, String code) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", CustomOption.CORP_TABLE);
        ds.addWhere().eq("CorpNo_", corpNo).eq("Code_", code).build();
        ds.open();
        return ds;
    }
}
