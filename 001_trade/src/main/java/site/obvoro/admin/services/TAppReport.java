/*
 * Serves report printing from two tables: the print settings of each report and a print record for
 * each bill. FastPrintReport only reads settings, and it picks the user's own row ahead of the
 * company-wide one. MultPrintTimes and SaveLastReport both go through openPrint, which finds or
 * appends the record of one bill and leaves it open for change, so the caller sets fields and
 * posts. Print counts are kept apart per Account_, while the last-export marker sits on the bill's
 * record with an empty account.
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
 * 报表设置与打印记录：s_report_setting 为各报表的打印设置，s_report_print 为单据的打印次数与最后导出
 */
@Component
@Scope("prototype")
public class TAppReport extends CustomService {
    public static final String SETTING_TABLE = "s_report_setting";
    public static final String PRINT_TABLE = "s_report_print";

    /**
     * 报表 ReportClass 的快速打印设置：打印机 DeviceName_、模板 RptHead_、参数 Parems_（json）；
     * 用户自己的设置优先，否则取帐套的设置
     */
    public boolean FastPrintReport() throws DataValidateException {
        String reportClass = dataIn().head().getString("ReportClass");
        // Only the empty string is rejected, and the check runs before any query is built.
        DataValidateException.stopRun("报表类别不允许为空！", "".equals(reportClass));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select DeviceName_,RptHead_,Parems_,UserCode_ from %s", SETTING_TABLE);
        // The in filter matches both the user's own row and the company default with an empty
        // UserCode_.
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("ReportClass_", reportClass).in("UserCode_",
                new String[] { getUserCode(), "" }).build();
        // Sorting UserCode_ descending puts a non-empty user code ahead of the empty one, and
        // setMaximum(1) keeps just that first row.
        ds.add("order by UserCode_ desc");
        ds.setMaximum(1);
        ds.openReadonly();
        // With neither a user row nor a company row, the call stops instead of returning an empty
        // set.
        DataValidateException.stopRun(String.format("报表 %s 尚未设置打印参数！", reportClass), ds.eof());
        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * 单据 Data_TBNo（表 Data_Table，打印帐号 PrintCWAccount_）的打印次数加一
     */
    public boolean MultPrintTimes() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // openPrint has already appended or put the row into edit, so setValue works at once; a
        // new record starts at PrintTimes_ 0, so the first call stores 1.
        MysqlQuery ds = openPrint(headIn, headIn.getString("PrintCWAccount_"));
        ds.setValue("PrintTimes_", ds.getInt("PrintTimes_") + 1);
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        // Read after post, so the caller gets the stored count, e.g. 3 when the row held 2.
        dataOut().head().setValue("PrintTimes_", ds.getInt("PrintTimes_"));
        return true;
    }

    /**
     * 记下用户在表 Data_Table 最后导出的单据 Data_TBNo
     */
    public boolean SaveLastReport() throws DataValidateException {
        DataRow headIn = dataIn().head();
        MysqlQuery last = new MysqlQuery(this);
        last.add("select * from %s", PRINT_TABLE);
        // Clears the marker from every record of this table that names the user, so that after the
        // steps below the user is marked on a single bill of the table.
        last.addWhere().eq("CorpNo_", getCorpNo()).eq("DataTable_", headIn.getString("Data_Table"))
                .eq("LastUser_", getUserCode()).build();
        last.open();
        while (last.fetch()) {
            last.edit();
            last.setValue("LastUser_", "");
            last.post();
        }
        // Uses the empty account, so the marker lives on the bill's record without an account,
        // apart from the counts of named print accounts.
        MysqlQuery ds = openPrint(headIn, "");
        ds.setValue("LastUser_", getUserCode());
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return true;
    }

    /** 单据的打印记录，没有时新增，开启编辑 */
    private MysqlQuery openPrint(DataRow headIn, String account) throws DataValidateException {
        String table = headIn.getString("Data_Table");
        String tbNo = headIn.getString("Data_TBNo");
        DataValidateException.stopRun("单据类别不允许为空！", "".equals(table));
        DataValidateException.stopRun("单据编号不允许为空！", "".equals(tbNo));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", PRINT_TABLE);
        // Company, table, bill number and account together pick one record, and an empty account
        // is a record of its own.
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("DataTable_", table).eq("TBNo_", tbNo).eq("Account_", account)
                .build();
        ds.open();
        // A new record gets its key fields, a count of 0 and an empty last user, so MultPrintTimes
        // adds to 0 instead of reading a missing value.
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", getCorpNo());
            ds.setValue("DataTable_", table);
            ds.setValue("TBNo_", tbNo);
            ds.setValue("Account_", account);
            ds.setValue("PrintTimes_", 0);
            ds.setValue("LastUser_", "");
        } else {
            ds.edit();
        }
        // Returned still in append or edit state; nothing is written until the caller posts.
        return ds;
    }
}
