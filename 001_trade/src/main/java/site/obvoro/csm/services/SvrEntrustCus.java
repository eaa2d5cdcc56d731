/*
 * Maintains the cloud warehouse's entrusted-company records in t_entrust_cus, scoped by corp_no_
 * to the caller's account set. The read methods return records by code, by company account set, or
 * reached through a customer or a part. updateStatus both edits records and creates new
 * application records. TABLE is shared so other services can join this table.
 */
package site.obvoro.csm.services;

import java.util.Set;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

/**
 * 云仓的托管企业：t_entrust_cus 每个接入本云仓帐套（corp_no_）的企业一行，code_ 为托管代码，net_corp_no_ 为企业帐套，
 * group_code_ 为所属集团，status_ 为申请状态（0待申请 1审核中 2通过 3拒绝 4停用）
 */
@Component
public class SvrEntrustCus implements IService {
    /**
     * Public so other services, such as SvrTranIW, can join the same table.
     */
    public static final String TABLE = "t_entrust_cus";
    /** updateStatus 不写入资料表的栏位 */
    private static final Set<String> SKIP = Set.of("UID_", "code_", "corp_no_", "newStatus_", "isAsync");

    /**
     * 本云仓的全部托管企业
     */
    public DataSet list(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", TABLE);
        ds.addWhere().eq("corp_no_", handle.getCorpNo()).build();
        ds.add("order by code_");
        ds.openReadonly();
        return ds.setOk();
    }

    /**
     * 托管代码为 code_ 的企业
     */
    public DataSet download(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", TABLE);
        ds.addWhere().eq("corp_no_", handle.getCorpNo()).eq("code_", headIn.getString("code_")).build();
        ds.openReadonly();
        return ds.setOk();
    }

    /**
     * 企业帐套 net_corp_no_ 的托管记录，可按状态 status_ 筛选
     */
    public DataSet downloadByNetCorp(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", TABLE);
        SqlWhere where = ds.addWhere().eq("corp_no_", handle.getCorpNo()).eq("net_corp_no_", headIn.getString("net_corp_no_"));
        if (headIn.hasValue("status_"))
            where.eq("status_", headIn.getInt("status_"));
        where.build();
        ds.openReadonly();
        return ds.setOk();
    }

    /**
     * 客户 cusCode 所对应（客户资料的关联帐套）的托管企业
     */
    public DataSet getCusEntrust(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select e.* from %s e", TABLE);
        ds.add("inner join %s c on c.CorpNo_=e.corp_no_ and c.VineCorp_=e.net_corp_no_", "cusinfo");
        // Finds the customer by code, then the entrusted record whose company account set equals
        // that customer's VineCorp_; at most one row is returned.
        ds.addWhere().eq("e.corp_no_", handle.getCorpNo()).eq("c.Code_", headIn.getString("cusCode")).build();
        ds.setMaximum(1);
        ds.openReadonly();
        return ds.setOk();
    }

    /**
     * 商品 partCode 所属（商品资料的托管代码 EntrustCode_）的托管企业
     */
    public DataSet getPartEntrust(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select e.* from %s e", TABLE);
        ds.add("inner join %s p on p.CorpNo_=e.corp_no_ and p.EntrustCode_=e.code_", "PartInfo");
        // Links the part's EntrustCode_ to the entrusted record's code_; at most one row is
        // returned.
        ds.addWhere().eq("e.corp_no_", handle.getCorpNo()).eq("p.Code_", headIn.getString("partCode")).build();
        ds.setMaximum(1);
        ds.openReadonly();
        return ds.setOk();
    }

    /**
     * 变更托管记录的状态为 newStatus_：每行以 code_ 指定记录；无 code_ 时为企业 net_corp_no_ 的申请，没有记录则以该行资料新增
     */
    public DataSet updateStatus(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataValidateException.stopRun("没有要变更的记录！", dataIn.eof());
        dataIn.first();
        String lastCode = null;
        while (dataIn.fetch()) {
            DataRow row = dataIn.current();
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select * from %s", TABLE);
            SqlWhere where = ds.addWhere().eq("corp_no_", handle.getCorpNo());
            // A row with code_ targets that record; otherwise the lookup is by net_corp_no_. If
            // several records match, only the current one is edited.
            if (row.hasValue("code_"))
                where.eq("code_", row.getString("code_"));
            else
                where.eq("net_corp_no_", row.getString("net_corp_no_"));
            where.build();
            ds.open();
            if (ds.eof()) {
                // Creating is only allowed for a row that has no code_ but has net_corp_no_;
                // otherwise a missing record stops the run.
                DataValidateException.stopRun(String.format("托管记录 %s 不存在！", row.getString("code_")),
                        row.hasValue("code_") || !row.hasValue("net_corp_no_"));
                ds.append();
                ds.setValue("corp_no_", handle.getCorpNo());
                String code;
                // Codes come from the clock to the millisecond. Two new rows created within the
                // same millisecond would clash, so the loop waits for a different value than the
                // last code made in this call. It does not check codes already in the table.
                do {
                    code = "E" + new Datetime().format("yyyyMMddHHmmssSSS");
                } while (code.equals(lastCode));
                lastCode = code;
                ds.setValue("code_", code);
                ds.setValue("create_user_", handle.getUserCode());
                ds.setValue("create_time_", new Datetime());
            } else {
                ds.edit();
            }
            // Copies every other input field onto the record, so the input row's field names must
            // match table columns.
            for (String field : row.fields().names()) {
                if (!SKIP.contains(field))
                    ds.setValue(field, row.getValue(field));
            }
            // Set after the copy, so newStatus_ always decides status_, whatever status_ the row
            // carried.
            ds.setValue("status_", row.getInt("newStatus_"));
            ds.setValue("update_user_", handle.getUserCode());
            ds.setValue("update_time_", new Datetime());
            ds.post();
        }
        return new DataSet().setOk();
    }
}
