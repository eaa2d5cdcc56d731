/*
 * Maintains warehouses and builds print data for stock documents. Append and Modify share open,
 * which loads one warehouse for editing, and save, which writes the optional fields present in the
 * head, stamps the updater and posts. The GetReportData methods pick head, body and counterpart
 * tables for reportData, which fills the output head and one output row per body line with that
 * warehouse's current stock. receiptData runs reportData first, then renames head fields and adds
 * a part remark per line.
 */
package site.obvoro.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.pdm.entity.PartinfoEntity;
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
        // Includes disabled warehouses along with their Disable_ flag.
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
        // Code_ is also returned as CWCode_, the key Modify and Display callers send.
        ds.add("select *,Code_ as CWCode_ from %s", "StockCWList");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", dataIn().head().getString("CWCode_")).build();
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * Creates the warehouse in CWCode_; an empty or existing code stops before posting, and the
     * optional fields are written by save.
     */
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

    /**
     * Updates the warehouse in CWCode_, or in Code_ when CWCode_ has no value; a missing warehouse
     * stops the call.
     */
    public boolean Modify() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String code = headIn.hasValue("CWCode_") ? headIn.getString("CWCode_") : headIn.getString("Code_");
        MysqlQuery ds = open(code);
        DataValidateException.stopRun(String.format("仓别 %s 不存在！", code), ds.eof());
        ds.edit();
        // Only changed when the key is sent, so a request without Disable_ keeps the current flag.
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
        // Only enabled warehouses, each filled with Stock_ by its own lookup.
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Disable_", 0).build();
        ds.add("order by Code_");
        ds.openReadonly();
        while (ds.fetch())
            ds.setValue("Stock_", GetStockDetail.getStockNum(this, partCode, ds.getString("CWCode_")));
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 进货单（AB）进仓打印资料 */
    public boolean GetReportData1() throws DataValidateException {
        return receiptData("TranA2H", "TranA2B", "supinfo", "SupCode_");
    }

    /** 其它进仓单据（销售退货单 AG）进仓打印资料 */
    public boolean GetReportData2() throws DataValidateException {
        return receiptData("TranB2H", "TranB2B", "cusinfo", "CusCode_");
    }

    /** 进货退回单（BG）出库打印资料 */
    public boolean GetReportData3() throws DataValidateException {
        // Uses reportData directly, so the supplier name stays in CusName_ without the receipt
        // renames.
        return reportData("TranA2H", "TranA2B", "supinfo", "SupCode_");
    }

    /** 出库打印资料：单据表 Table_（如 TranB1，单头 TranB1H、单身 TranB1B） */
    public boolean GetReportData4() throws DataValidateException {
        String table = dataIn().head().hasValue("Table_") ? dataIn().head().getString("Table_") : "TranB1";
        // The name is spliced into the query, so only Tran, a letter A to C and one digit pass;
        // e.g. TranB1 gives TranB1H and TranB1B, while TranD1 stops.
        DataValidateException.stopRun("单据表不正确！", !table.matches("Tran[A-C][0-9]"));
        return reportData(table + "H", table + "B", "cusinfo", "CusCode_");
    }

    /** 订单（OD）出库通知打印资料 */
    public boolean GetReportData5() throws DataValidateException {
        return reportData("OrdH", "OrdB", "cusinfo", "CusCode_");
    }

    /** 进仓单的打印资料：另附发货单位 SupName_、本公司 OurCorpName_、制单人名称 AppUser_，单身各笔附仓管员 StContName_（商品备注） */
    private boolean receiptData(String headTable, String bodyTable, String objTable, String objField) throws DataValidateException {
        // Must run first: the renames below read CusName_, CorpName_ and AppUser_ that reportData
        // put in the head.
        reportData(headTable, bodyTable, objTable, objField);
        DataRow headOut = dataOut().head();
        headOut.setValue("SupName_", headOut.getString("CusName_"));
        headOut.setValue("OurCorpName_", headOut.getString("CorpName_"));
        // Replaces the creator's user code with the name.
        headOut.setValue("AppUser_", UserList.getName(headOut.getString("AppUser_")));
        // Parts come from one batch cache; a part not found gives an empty StContName_.
        BatchCache<PartinfoEntity> parts = EntityQuery.findBatch(this, PartinfoEntity.class);
        // Rewinds so every body row gets the remark.
        dataOut().first();
        while (dataOut().fetch())
            dataOut().setValue("StContName_", parts.get(dataOut().getString("PartCode_")).map(PartinfoEntity::getRemark_).orElse(""));
        return true;
    }

    /** 单据（TBNo_）的单头于 head（附公司、往来对象与其地址、业务、打印人员与付款方式），单身各笔附其仓别库存 CurStock_ */
    private boolean reportData(String headTable, String bodyTable, String objTable, String objField) throws DataValidateException {
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery head = new MysqlQuery(this);
        head.add("select * from %s", headTable);
        head.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        head.openReadonly();
        // A missing document stops before the output is touched.
        DataValidateException.stopRun(String.format("单据 %s 不存在！", tbNo), head.eof());
        DataRow headOut = dataOut().head();
        // Head columns are copied first so the values set below replace any same-named column.
        headOut.copyValues(head.current());
        headOut.setValue("CorpName_", OurInfoList.getShortName(getCorpNo()));
        // Names fall back to the code when the counterpart has no short name.
        headOut.setValue("CusName_", objName(objTable, head.getString(objField)));
        headOut.setValue("RecName_", objName(objTable, head.getString("RecCode_")));
        // 单据未记送货地址时，取收货对象（未指定时为往来对象）的地址
        if (!headOut.hasValue("Address_")) {
            String recCode = head.getString("RecCode_").isEmpty() ? head.getString(objField) : head.getString("RecCode_");
            headOut.setValue("Address_", objValue(objTable, recCode, "Address_"));
        }
        // The same name under a second key without the trailing underscore.
        headOut.setValue("RecName", headOut.getString("RecName_"));
        headOut.setValue("SalesName", UserList.getName(head.getString("SalesCode_")));
        headOut.setValue("PrintUser_", UserList.getName(getUserCode()));
        // PayType_ 0 prints 现金; any other value prints 月结.
        headOut.setValue("PayType", head.getInt("PayType_") == 0 ? "现金" : "月结");
        headOut.setValue("ConTact_", head.getString("Contact_"));
        // The head's Tel_ fills Tel1_ only when the copied head has none.
        if (!headOut.hasValue("Tel1_"))
            headOut.setValue("Tel1_", head.getString("Tel_"));
        MysqlQuery body = new MysqlQuery(this);
        body.add("select * from %s", bodyTable);
        body.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        body.add("order by It_");
        body.openReadonly();
        while (body.fetch()) {
            dataOut().append().current().copyValues(body.current());
            // Stock is read for the line's warehouse, or for the head's WHCode_ when the line has
            // no CWCode_ value.
            String cwCode = body.hasValue("CWCode_") ? body.getString("CWCode_") : head.getString("WHCode_");
            dataOut().setValue("CurStock_", GetStockDetail.getStockNum(this, body.getString("PartCode_"), cwCode));
        }
        return true;
    }

    /**
     * Returns the code itself when no short name is found, e.g. an unknown code C01 prints as C01.
     */
    private String objName(String table, String code) {
        String name = objValue(table, code, "ShortName_");
        return name.isEmpty() ? code : name;
    }

    /** 往来对象（表 table 的 Code_）的一个栏位值，找不到时为空字符串 */
    private String objValue(String table, String code, String field) {
        // An empty or null code returns an empty string without querying.
        if (code == null || code.isEmpty())
            return "";
        MysqlQuery ds = new MysqlQuery(this);
        // Field and table are spliced in; every caller in this class passes them as literals.
        ds.add("select %s from %s", field, table);
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
        ds.openReadonly();
        return ds.eof() ? "" : ds.getString(field);
    }

    private MysqlQuery open(String code) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "StockCWList");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
        // Opened editable, not read-only, because Append and Modify write through this same query.
        ds.open();
        return ds;
    }

    private void save(MysqlQuery ds, DataRow headIn) {
        // Only fields present in the head are written, so Modify leaves the others unchanged.
        for (String field : new String[]{"Remark_", "UseCost_", "IsCsm_", "csm_corp_no_", "net_cw_code_"})
            if (headIn.exists(field))
                ds.setValue(field, headIn.getValue(field));
        // Append and Modify both post here, so each write stamps the updater and time.
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
    }
}
