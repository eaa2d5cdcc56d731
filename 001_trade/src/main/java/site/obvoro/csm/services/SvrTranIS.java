/*
 * Provides report data for cloud warehouse receipts and maintains the code mappings between the
 * warehouse and connected companies. GetReportData combines the receipt header, user names from
 * UserList and part details into one DataSet. updateContrastSup and updateContrastPart both pass
 * their own table and column names to contrast, which inserts or updates a single mapping row.
 */
package site.obvoro.csm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.other.TBNoNotFindException;

/**
 * 云仓入库单：单头 t_tran_is_h、单身 t_tran_is_b；以及云仓与接入企业之间的供应商、商品代码对照（t_contrast_sup、t_contrast_part）
 */
@Component
public class SvrTranIS implements IService {

    /**
     * 打印用的入库单资料：单头带供应商简称 supName、制单人 create_name_，单身带商品旧编号 OldCode_ 与仓管员 StContName_
     */
    public DataSet GetReportData(IHandle handle, DataRow headIn) throws DataValidateException, TBNoNotFindException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));
        MysqlQuery cdsTranH = new MysqlQuery(handle);
        cdsTranH.add("select h.*,s.ShortName_ as supName from %s h", "t_tran_is_h");
        cdsTranH.add("left join %s s on s.CorpNo_=h.corp_no_ and s.Code_=h.sup_code_", "supinfo");
        cdsTranH.addWhere().eq("h.corp_no_", handle.getCorpNo()).eq("h.tb_no_", tbNo).build();
        cdsTranH.openReadonly();
        if (cdsTranH.eof())
            throw new TBNoNotFindException(tbNo);
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(cdsTranH.current());
        // The creator's code is turned into a display name once and reused for the header and
        // every line.
        String createName = UserList.getName(cdsTranH.getString("create_user_"));
        dataOut.head().setValue("create_name_", createName);

        MysqlQuery cdsTranB = new MysqlQuery(handle);
        cdsTranB.add("select b.*,p.OldCode_ from %s b", "t_tran_is_b");
        // Left join, so a line whose part is not in PartInfo still prints, with an empty OldCode_.
        cdsTranB.add("left join %s p on p.CorpNo_=b.corp_no_ and p.Code_=b.part_code_", "PartInfo");
        cdsTranB.addWhere().eq("b.corp_no_", handle.getCorpNo()).eq("b.tb_no_", tbNo).build();
        cdsTranB.add("order by b.it_");
        cdsTranB.openReadonly();
        dataOut.appendDataSet(cdsTranB);
        // Every line gets the creator's name as StContName_.
        dataOut.first();
        while (dataOut.fetch())
            dataOut.setValue("StContName_", createName);
        return dataOut.setOk();
    }

    /**
     * 建立对照：本云仓的供应商 supCode 即接入企业 netCorpNo 的供应商 netSupCode
     */
    public DataSet updateContrastSup(IHandle handle, DataRow headIn) throws DataValidateException {
        contrast(handle, "t_contrast_sup", "sup_code_", headIn.getString("supCode"), headIn.getString("netCorpNo"),
                "net_sup_code_", headIn.getString("netSupCode"));
        return new DataSet().setOk();
    }

    /**
     * 建立对照：本云仓的商品 partCode 即接入企业 netCorpNo 的商品 netPartCode
     */
    public DataSet updateContrastPart(IHandle handle, DataRow headIn) throws DataValidateException {
        contrast(handle, "t_contrast_part", "part_code_", headIn.getString("partCode"), headIn.getString("netCorpNo"),
                "net_part_code_", headIn.getString("netPartCode"));
        return new DataSet().setOk();
    }

    /**
     * Upserts one mapping keyed by account set, local code and connected company. A local code
     * therefore maps to one remote code per company, and calling again replaces netCode. Create
     * user and time are set only on insert.
     */
    private void contrast(IHandle handle, String table, String codeField, String code, String netCorpNo,
            String netCodeField, String netCode) throws DataValidateException {
        // Both codes and the company account set must be non-empty before anything is read.
        DataValidateException.stopRun("代码不允许为空！", "".equals(code) || "".equals(netCode));
        DataValidateException.stopRun("接入企业帐套不允许为空！", "".equals(netCorpNo));
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", table);
        ds.addWhere().eq("corp_no_", handle.getCorpNo()).eq(codeField, code).eq("net_corp_no_", netCorpNo).build();
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("corp_no_", handle.getCorpNo());
            ds.setValue(codeField, code);
            ds.setValue("net_corp_no_", netCorpNo);
            ds.setValue("create_user_", handle.getUserCode());
            ds.setValue("create_time_", new Datetime());
        } else {
            ds.edit();
        }
        ds.setValue(netCodeField, netCode);
        ds.post();
    }
}
