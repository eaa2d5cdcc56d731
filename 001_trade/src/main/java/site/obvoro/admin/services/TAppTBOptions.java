/*
 * Reads and sets up each company's settings for a bill type from the tb options table. Every
 * public method takes the type from the input head through tb, which stops on an empty value, and
 * then loads the single row through open, filtered by company and type. The read methods fall back
 * to false, 0 or an empty head when the row is missing. DeptDefault instead creates the row and
 * then fills in a department. The head field is TB_ for some methods and tb for others.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.entity.UserInfoEntity;

/**
 * 单别设置：tboptions 每个帐套每种单别一行（TBName_、DeptCode_、AutoPrint_、AllowDraftPrint_、WorkFlowEnabled_、LotNoSource_ 等）
 */
@Component
@Scope("prototype")
public class TAppTBOptions extends CustomService {

    /**
     * 单别 TB_ 的设置，放于 head；未设置时各项为空
     */
    public boolean Download() throws DataValidateException {
        MysqlQuery ds = open(tb("TB_"));
        if (!ds.eof())
            dataOut().head().copyValues(ds.current());
        return true;
    }

    /**
     * 单别 TB_ 未生效时是否允许打印 AllowDraftPrint_
     */
    public boolean GetAllowDraftPrint() throws DataValidateException {
        MysqlQuery ds = open(tb("TB_"));
        // A missing row counts as not allowed, so draft printing stays off until it is set.
        dataOut().head().setValue("AllowDraftPrint_", !ds.eof() && ds.getBoolean("AllowDraftPrint_"));
        return true;
    }

    /**
     * 单别 tb 是否启用审核流程 WorkFlowEnabled_
     */
    public boolean workflowEnabled() throws DataValidateException {
        MysqlQuery ds = open(tb("tb"));
        // As above, a type with no row has the workflow off.
        dataOut().head().setValue("WorkFlowEnabled_", !ds.eof() && ds.getBoolean("WorkFlowEnabled_"));
        return true;
    }

    /**
     * 单别 tb 的批号来源 LotNoSource_（0 为未设置）
     */
    public boolean getLotNoSource() throws DataValidateException {
        MysqlQuery ds = open(tb("tb"));
        // A missing row gives 0, the same value as an unset source.
        dataOut().head().setValue("LotNoSource_", ds.eof() ? 0 : ds.getInt("LotNoSource_"));
        return true;
    }

    /**
     * 单别 TB_（名称 TBName_）的默认负责部门 DeptCode_：单别未设置时建立其设置，部门未设置时取当前用户的部门
     */
    public boolean DeptDefault() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String tb = tb("TB_");
        MysqlQuery ds = open(tb);
        // On first use the row is created with an empty department and posted at once, so later
        // calls find it.
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", getCorpNo());
            ds.setValue("TB_", tb);
            ds.setValue("TBName_", headIn.getString("TBName_"));
            ds.setValue("DeptCode_", "");
            ds.setValue("AppUser_", getUserCode());
            ds.setValue("AppDate_", new Datetime());
            ds.post();
        }
        // A stored department wins. Only when it is empty is the user's department looked up, and
        // that value is returned but not saved to the row.
        String deptCode = ds.getString("DeptCode_");
        if (Utils.isEmpty(deptCode)) {
            MysqlQuery user = new MysqlQuery(this);
            user.add("select DeptCode_ from %s", UserInfoEntity.TABLE);
            user.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", getUserCode()).build();
            user.openReadonly();
            // When the user row is missing too, DeptCode_ goes out empty.
            if (!user.eof())
                deptCode = user.getString("DeptCode_");
        }
        dataOut().head().setValue("TB_", tb);
        dataOut().head().setValue("TBName_", ds.getString("TBName_"));
        dataOut().head().setValue("DeptCode_", deptCode);
        return true;
    }

    /**
     * Reads the type code from the given head field and stops the call when it is the empty
     * string.
     */
    private String tb(String field) throws DataValidateException {
        String tb = dataIn().head().getString(field);
        DataValidateException.stopRun("单别不允许为空！", "".equals(tb));
        return tb;
    }

    /**
     * Opens for writing, not read-only, because DeptDefault may append through the same query.
     */
    private MysqlQuery open(String tb) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", AdminTools.TB_OPTIONS);
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TB_", tb).build();
        ds.open();
        return ds;
    }
}
