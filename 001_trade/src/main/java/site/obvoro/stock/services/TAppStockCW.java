package site.obvoro.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.stock.bo.GetStockDetail;

/**
 * 仓别（表 StockCWList，仓别代码 Code_，回传时亦作 CWCode_）与分仓库存（StockNum）
 */
@Component
@Scope("prototype")
public class TAppStockCW extends CustomService {

    /** 全部仓别 */
    public boolean GetPartCWList() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Code_ as CWCode_,Remark_,Disable_ from %s", "StockCWList");
        ds.addWhere().eq("CorpNo_", getCorpNo()).build();
        ds.add("order by Code_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 一个仓别（CWCode_）的资料 */
    public boolean Download() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select *,Code_ as CWCode_ from %s", "StockCWList");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", dataIn().head().getString("CWCode_")).build();
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    public boolean Append() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String code = headIn.getString("CWCode_");
        DataValidateException.stopRun("仓别不允许为空！", code.isEmpty());
        MysqlQuery ds = open(code);
        DataValidateException.stopRun(String.format("仓别 %s 已存在！", code), !ds.eof());
        ds.append();
        ds.setValue("CorpNo_", getCorpNo());
        ds.setValue("Code_", code);
        ds.setValue("Disable_", headIn.getBoolean("Disable_"));
        ds.setValue("AppUser_", getUserCode());
        ds.setValue("AppDate_", new Datetime());
        save(ds, headIn);
        return true;
    }

    public boolean Modify() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String code = headIn.hasValue("CWCode_") ? headIn.getString("CWCode_") : headIn.getString("Code_");
        MysqlQuery ds = open(code);
        DataValidateException.stopRun(String.format("仓别 %s 不存在！", code), ds.eof());
        ds.edit();
        if (headIn.exists("Disable_"))
            ds.setValue("Disable_", headIn.getBoolean("Disable_"));
        save(ds, headIn);
        return true;
    }

    /** 商品（PartCode_）在各仓别的库存 Stock_ */
    public boolean Display() {
        String partCode = dataIn().head().getString("PartCode_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Code_ as CWCode_,Remark_ from %s", "StockCWList");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Disable_", 0).build();
        ds.add("order by Code_");
        ds.openReadonly();
        while (ds.fetch())
            ds.setValue("Stock_", GetStockDetail.getStockNum(this, partCode, ds.getString("CWCode_")));
        dataOut().appendDataSet(ds);
        return true;
    }

    private MysqlQuery open(String code) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "StockCWList");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
        ds.open();
        return ds;
    }

    private void save(MysqlQuery ds, DataRow headIn) {
        for (String field : new String[]{"Remark_", "UseCost_", "IsCsm_", "csm_corp_no_", "net_cw_code_"})
            if (headIn.exists(field))
                ds.setValue(field, headIn.getValue(field));
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
    }
}
