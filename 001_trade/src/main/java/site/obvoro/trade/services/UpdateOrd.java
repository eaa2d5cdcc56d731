/*
 * Writes shipped quantities back to order detail rows (OrdB) when goods ship out or come back,
 * then recomputes each affected order header's progress (OrdH.Process_) and copies it onto linked
 * store orders. A caller sets the direction with setChangeToFinal, the customer with setCusCode,
 * and the order and line with setOrdNo, then calls ExecUpdate for each item. Every order number
 * touched is gathered in ordItems, and close() (for example at the end of try-with-resources)
 * hands that list to updateProcess. ExecUpdate chooses the write path: with the EnableNotODToBC
 * option off, an order number is required. With it on, a given order updates its own line, and
 * without one the quantity is spread across the customer's open lines for the part. Static helpers
 * also refresh a purchase order line's prepared quantity and the header's prepare status.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import java.util.HashMap;
import java.util.Map;

import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.options.corp.EnableNotODToBC;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.TStringList;

@LastModified(name = "王明", date = "2023-09-20")
/*
 * 用于出货、退货时回写订单明细的已出货数量与完成状态，并回写订单单头进度
 * */
public class UpdateOrd extends CustomService implements AutoCloseable {
    /**
     * An empty string means no order was given; setOrdNo compares against it to decide whether to
     * reload cdsOrd.
     */
    private String ordNo = "";
    private Integer ordIt;
    private Double ordNum = 0.0;
    /**
     * Read once in the constructor from the corporation option, then fixed for this instance;
     * ExecUpdate branches on it.
     */
    private boolean vEnableNotODToBC = false;
    /**
     * Collects order numbers as lines are written, possibly repeated; updateProcess removes
     * duplicates before updating headers.
     */
    private TStringList ordItems;
    /**
     * Holds the Final_=1 detail rows of the current ordNo, loaded by setOrdNo and searched by It_
     * and PartCode_ in the per-order paths.
     */
    private MysqlQuery cdsOrd;
    private String cusCode = "";
    private boolean changeToFinal = false; // 为true表示出库，false表示退货

    public UpdateOrd(CustomService owner) {
        this.setSession(owner.getSession());// 必须第一个，不然缓存对象都是空的
        this.cdsOrd = new MysqlQuery(this);
        this.vEnableNotODToBC = EnableNotODToBC.isOn(this);
        this.ordItems = new TStringList();
    }

    @Override
    public void close() {
        // Header progress is recomputed only here, so orders written through ExecUpdate keep a
        // stale Process_ until close runs.
        updateProcess(this, ordItems);// 更新主表process的状态
        cdsOrd.clear();
    }

    /**
     * num is a positive quantity in both directions. With the option off, a return passes -num
     * into the same method, so returning 5 adds -5 to OutNum_.
     */
    public void ExecUpdate(String partCode, double num, String tb) throws DataValidateException {
        if (vEnableNotODToBC) {
            if (!"".equals(Utils.trim(ordNo))) {
                if (changeToFinal) { // 出货
                    updateByCusOrd1(partCode, num); // 以订单号处理数据
                } else
                    updateByCusOrd0(partCode, num);// 以订单号处理数据
            } else {
                if (changeToFinal) { // 出货
                    updateByCusProduct1(partCode, num); // 以客户商品处理数据
                } else
                    updateByCusProduct0(partCode, num);// 以客户商品处理数据
            }
        } else { // 必须指定订单号
            if (changeToFinal) {
                updateByOnlyOrdNo(partCode, num, tb);
            } else
                updateByOnlyOrdNo(partCode, -num, tb);
        }
    }

    // 回写订单单头进度状态
    public static void updateProcess(IHandle owner, TStringList ordList) {
        // Keeps the first occurrence of each order number, e.g. [A, B, A] becomes [A, B], so each
        // header is updated once.
        TStringList sl = new TStringList();
        // 删除相同的订单号
        for (int i = 0; i <= ordList.count() - 1; i++) {
            var str = ordList.Strings(i);
            if (!(sl.indexOf(str) > -1)) {
                sl.add(str);
            }
        }
        // Stores each order's computed process so store orders are updated only after every header
        // update has run.
        Map<String, Integer> items = new HashMap<>();
        BatchScript bs = new BatchScript(owner);
        for (int i = 0; i <= sl.count() - 1; i++) {
            int iProcess = getODProcess(owner, sl.Strings(i));
            // The Process_<>%d condition makes the statement a no-op when the progress is
            // unchanged, so LastOutDate_ moves only when Process_ changes.
            var sql = String.format(
                    "update %s set Process_=%d, LastOutDate_='%s' where CorpNo_=N'%s' and TBNo_=N'%s' and Process_<>%d",
                    "OrdH", iProcess, new FastDate().toString(), Utils.safeString(owner.getCorpNo()),
                    Utils.safeString(sl.Strings(i)), iProcess);
            // Clearing before each add makes every exec run just this order's statement rather
            // than all earlier ones again.
            bs.clean();
            bs.add(sql);
            bs.exec();
            items.put(sl.Strings(i), iProcess);
        }
        for (String tbNo : items.keySet()) {
            updateToOE(owner, tbNo, items.get(tbNo));
        }
    }

    // 刷新采购已备货数量
    public static void updatePrepareNum(CustomService owner, String ordNo, int ordIt) {
        // 找出采购备货单中此采购单号存在的数量
        MysqlQuery ds1 = new MysqlQuery(owner);
        // Sums quantity not yet returned (Num_ minus AGNum_, with null AGNum_ as 0) over prepare
        // lines for this order line whose header has Status_ above -1.
        ds1.add("select sum(b.Num_-ifnull(b.AGNum_,0)) as TotalNum from %s b ", "TranB1B");
        ds1.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.Status_ > -1", "TranB1H");
        ds1.add("where b.CorpNo_='%s' and b.OrdNo_='%s' and b.OrdIt_=%d ", owner.getCorpNo(), ordNo, ordIt);
        ds1.open();

        MysqlQuery ds2 = new MysqlQuery(owner);
        ds2.add("select * from %s ", "OrdB");
        ds2.add("where CorpNo_='%s' and TBNo_='%s' and It_=%d ", owner.getCorpNo(), ordNo, ordIt);
        ds2.open();
        // The prepared total is written only if the order line exists; otherwise nothing changes.
        if (!ds2.eof()) {
            ds2.edit();
            ds2.setValue("PrepareNum_", ds1.getDouble("TotalNum"));
            ds2.post();
        }
    }

    // 回写采购单单头采购备货进度状态
    public static void updatePrepareStatus(IHandle owner, TStringList OrdList) {
        // Same first-occurrence de-duplication as updateProcess.
        TStringList sl = new TStringList();
        // 删除相同的订单号
        for (int i = 0; i <= OrdList.count() - 1; i++) {
            var str = OrdList.Strings(i);
            if (!(sl.indexOf(str) > -1)) {
                sl.add(str);
            }
        }
        // 更新采购单的采购备货状态PrepareStatus_
        BatchScript bs = new BatchScript(owner);
        for (int i = 0; i <= sl.count() - 1; i++) {
            int iPrepareStatus = getODPrepareStatus(owner, sl.Strings(i));
            bs.clean();
            // Like the process update, the <> condition skips rows whose status already matches.
            bs.add("update %s set PrepareStatus_=%d where CorpNo_='%s' and TBNo_='%s' and PrepareStatus_<>%d",
                    "OrdH", iPrepareStatus, Utils.safeString(owner.getCorpNo()), Utils.safeString(sl.Strings(i)),
                    iPrepareStatus);
            bs.exec();
        }
    }

    // 按订单进度更新对应门店订单(DE)的进度状态
    private static void updateToOE(IHandle handle, String tbNo, int process) {
        // Orders without a number are skipped, since no header can be looked up.
        if (tbNo == null || "".equals(tbNo)) {
            return;
        }
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "OrdH", handle.getCorpNo(), tbNo);
        cdsTmp.open();
        if (cdsTmp.eof())
            return;
        // Maps order progress to store-order progress: 0 gives 1, 1 gives 2, 2 gives 3, 3 gives 1,
        // and any other value gives 0.
        var result = switch (process) {
            case 0 -> 1;
            case 1 -> 2;
            case 2 -> 3;
            case 3 -> 1;
            default -> 0;
        };
        String cusOrdNo = cdsTmp.getString("CusOrdNo_");
        // Only orders whose customer order number starts with the DE type name are linked to a
        // store order in TranDEH.
        if (cusOrdNo.startsWith(TBType.DE.name())) { // 门店订单
            MysqlQuery cdsTranH = new MysqlQuery(handle);
            cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranDEH", handle.getCorpNo(),
                    cusOrdNo);
            cdsTranH.open();
            if (cdsTranH.eof())
                return;
            cdsTranH.edit();
            cdsTranH.setValue("Process_", result);
            cdsTranH.post();
            // Result 3 (order progress 2) appends a message to the store order's Mongo document.
            // Existing messages are copied into dataLog first, so setChildDataSet keeps them and
            // adds the new entry at the end.
            if (result == 3) { // 追加一条消息记录
                MongoQuery mongo = new MongoQuery(handle);
                mongo.add("select * from %s", MongoTable.getTranDEH());
                mongo.add("where corpNo_='%s' and tbNo_='%s' ", handle.getCorpNo(), cusOrdNo);
                mongo.open();
                DataSet dataLog = new DataSet();
                // Creates the document for this corporation and store order when none exists yet.
                if (mongo.eof()) {
                    mongo.append();
                    mongo.setValue("corpNo_", handle.getCorpNo());
                    mongo.setValue("tbNo_", cusOrdNo);
                } else {
                    mongo.edit();
                    dataLog.appendDataSet(mongo.getChildDataSet("message_"));
                }
                dataLog.append();
                dataLog.setValue("time_", new Datetime());
                dataLog.setValue("userCode_", handle.getUserCode());
                dataLog.setValue("userName_", handle.getSession().getUserName());
                dataLog.setValue("content_", "供应商已备货完成，正在出库，请注意查收");
                mongo.setChildDataSet("message_", dataLog);
                mongo.post();
            }
        }
    }

    // 设置回写方向：true为出库，false为退货
    public void setChangeToFinal(boolean value) {
        this.changeToFinal = value;
    }

    // 客户代码
    public void setCusCode(String cusCode) {
        // Clears the loaded order rows only when the customer actually changes.
        if (!this.cusCode.equals(cusCode)) {
            this.cusCode = cusCode;
            this.cdsOrd.clear();
        }
    }

    // 订单号与序号
    public void setOrdNo(String ordNo, int ordIt) throws DataValidateException {
        // A repeated order number keeps the rows already loaded, so several lines of one order
        // share one query; ordIt is updated every time.
        if (!this.ordNo.equals(ordNo)) { // 如果指向新的订单号，则重新载入订单明细
            this.ordNo = ordNo;
            this.cdsOrd.clear();
            if (!"".equals(ordNo)) {
                // Loads only confirmed (Final_=1) rows; an empty order number leaves cdsOrd empty
                // and skips the check below.
                cdsOrd.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and Final_=1", "OrdB", this.getCorpNo(), ordNo);
                cdsOrd.open();
                DataValidateException.stopRun(String.format("未找到相应的订单%s，无法回写订单数量，请确认！", ordNo), cdsOrd.eof());
            }
        }
        this.ordIt = ordIt;
    }

    private void updateByCusOrd1(String APartCode, double num) throws DataValidateException {
        // stopRun throws when its condition is true, here when no loaded row matches both the line
        // number and the part code.
        DataValidateException.stopRun(String.format("订单单号 %s-%d-%s 不存在，无法回写已出库数量！", this.ordNo, this.ordIt, APartCode), !this.cdsOrd.locate("It_;PartCode_", ordIt, APartCode));
        ordItems.add(ordNo);
        var odNum = cdsOrd.getDouble("Num_"); // 当前订单的订购数量
        var outNum = cdsOrd.getDouble("OutNum_") + num; // 当前订单的累计出货数
        // Example: Num_ 10, OutNum_ 6, shipping 5 gives outNum 11 and diffNum 1, so Finish_
        // becomes 1 and OutNum_ 11. This path does not reject shipping more than was ordered.
        var diffNum = outNum - odNum;
        cdsOrd.edit();
        if (diffNum >= 0) { // 本次出货走完订单
            cdsOrd.setValue("Finish_", 1);// 变成完全出货状态
            cdsOrd.setValue("OutNum_", outNum);
            ordNum = ordNum - num;
        } else { // 部分出货
            cdsOrd.setValue("Finish_", 0);
            cdsOrd.setValue("OutNum_", outNum);
            ordNum = ordNum - num;
        }
        cdsOrd.post();
    }

    private void updateByCusOrd0(String partCode, double num) throws DataValidateException {
        DataValidateException.stopRun(String.format("订单单号 %s-%d-%s 不存在，无法回写已出库数量！", this.ordNo, this.ordIt, partCode),
                !this.cdsOrd.locate("It_;PartCode_", ordIt, partCode));
        ordItems.add(ordNo);
        var odNum = cdsOrd.getDouble("Num_"); // 当前订单的订购数量
        // Example: OutNum_ 8, returning 3 gives 5. With Num_ 10 that falls in the second branch,
        // leaving Finish_ 0.
        var outNum = cdsOrd.getDouble("OutNum_") - num; // 当前订单的累计出货数
        cdsOrd.edit();
        cdsOrd.setValue("Finish_", 0);
        // Example: OutNum_ 3 and returning 5 gives -2, so OutNum_ is set to 0. If outNum is still
        // at or above Num_, the last branch keeps the line finished.
        if (outNum < 0) { // 退货数超过已出货数时归零
            cdsOrd.setValue("OutNum_", 0.0);
        } else if (odNum > outNum) {
            cdsOrd.setValue("OutNum_", outNum);
            ordNum = ordNum + num;
        } else {
            cdsOrd.setValue("Finish_", 1);
            cdsOrd.setValue("OutNum_", outNum);
        }
        cdsOrd.post();
    }

    // 根据订单单号回写已出货数量及完成状态
    private void updateByOnlyOrdNo(String partCode, double num, String tb) throws DataValidateException {
        // Fails before anything is recorded when no order number was set.
        DataValidateException.stopRun("订单单号不允许为空！", "".equals(Utils.trim(ordNo)));
        ordItems.add(ordNo);
        DataValidateException.stopRun(String.format("订单单号 %s-%d-%s 不存在，无法回写已出库数量！", this.ordNo, this.ordIt, partCode), !this.cdsOrd.locate("It_;PartCode_", ordIt, partCode));
        // Finish_ 2 marks a closed line; it blocks the write unless tb is the AG type.
        DataValidateException.stopRun(String.format("订单单号 %s-%d，已经结案，无法出货！", this.ordNo, this.ordIt), (this.cdsOrd.getInt("Finish_") == 2) && !TBType.AG.name().equals(tb));
        var outNum = this.cdsOrd.getDouble("OutNum_"); // 当前订单的累计出货数量
        // Example: Num_ 10, OutNum_ 8, shipping 3 makes 11 > 10 and stops. A return passes a
        // negative num, so the sum only drops.
        DataValidateException.stopRun(String.format("订单单号 %s-%d【%s,%s】, 出货数量不允许大于订单数量！", this.ordNo, this.ordIt, cdsOrd.getString("Desc_"), cdsOrd.getString("Spec_")),
                (outNum + num) > this.cdsOrd.getDouble("Num_"));
        cdsOrd.edit();
        // The sum is rounded to four decimal places before storing, and the finish check reads
        // back the rounded value.
        cdsOrd.setValue("OutNum_", Utils.roundTo(outNum + num, -4));// 小数点后4位
        if (cdsOrd.getDouble("OutNum_") >= cdsOrd.getDouble("Num_")) {
            cdsOrd.setValue("Finish_", 1);
        } else
            cdsOrd.setValue("Finish_", 0);
        cdsOrd.post();
    }

    /**
     * Spreads a shipment over the customer's confirmed OD lines for the part with Finish_ 0,
     * excluding the current order, earliest OutDate_ first. Example: shipping 7 over lines with 4
     * and 5 remaining fills the first (tNum 3) and raises the second by 3, leaving it at Finish_
     * 0.
     */
    private void updateByCusProduct1(String partCode, double num) {
        double tNum = num;
        var f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.CusCode_", cusCode);
        f.byField("h.TB_", TBType.OD.name());
        f.byField("b.PartCode_", partCode);
        f.byField("h.Final_", true);
        f.byField("b.Finish_", 0); // 完全为非结案状态
        if (!"".equals(ordNo))
            f.byParam(String.format("b.TBNo_<>'%s'", Utils.safeString(ordNo))); // 排除当前订单
        f.add("select b.* from %s h", "OrdH");
        f.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdB");
        f.setOrderText("order by OutDate_");// 交期早的优先
        var cdsTmp = f.open();
        // Stops when rows run out or the quantity is used up; any quantity left over is not
        // written anywhere.
        while (!cdsTmp.eof() && (tNum > 0)) {
            cdsTmp.edit();
            if (tNum >= (cdsTmp.getDouble("Num_") - cdsTmp.getDouble("OutNum_"))) {
                tNum = tNum - (cdsTmp.getDouble("Num_") - cdsTmp.getDouble("OutNum_"));
                cdsTmp.setValue("OutNum_", cdsTmp.getDouble("Num_"));
            } else {
                cdsTmp.setValue("OutNum_", cdsTmp.getDouble("OutNum_") + tNum);
                tNum = 0;
            }
            if (ordNum < 0)
                ordNum = 0.0;
            if (cdsTmp.getDouble("OutNum_") >= cdsTmp.getDouble("Num_")) {
                cdsTmp.setValue("Finish_", 1);
            } else
                cdsTmp.setValue("Finish_", 0);
            // Each touched line's order number is queued so close() recomputes that header.
            ordItems.add(cdsTmp.getString("TBNo_"));
            cdsTmp.post();
            cdsTmp.next();
        }
    }

    /**
     * Reverses shipped quantity over the customer's confirmed OD lines for the part that are not
     * closed and have OutNum_ > 0, latest OutDate_ first, excluding the current order. Example:
     * returning 5 over lines shipped 3 and 4 zeroes the first (tNum 2) and leaves the second at 2.
     */
    private void updateByCusProduct0(String APartCode, double num) {
        double tNum = num;
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.CusCode_", cusCode);
        f.byField("h.TB_", TBType.OD.name());
        f.byField("b.PartCode_", APartCode);
        f.byField("h.Final_", true);
        f.byParam("b.Finish_<>2 and b.OutNum_>0"); // 用byParam写不等与大于条件，byField只会生成等于条件
        if (!"".equals(ordNo))
            f.byParam(String.format("b.TBNo_<>'%s'", Utils.safeString(ordNo))); // 排除当前订单
        f.add("select b.* from %s h", "OrdH");
        f.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdB");
        f.setOrderText("order by OutDate_ Desc");
        var cdsTmp = f.open();
        while (!cdsTmp.eof() && (tNum > 0)) {
            cdsTmp.edit();
            if (tNum >= cdsTmp.getDouble("OutNum_")) { // 退货数不小于已出货数，则已出货数全部退完
                tNum = tNum - cdsTmp.getDouble("OutNum_");
                cdsTmp.setValue("OutNum_", 0.0);
            } else {
                cdsTmp.setValue("OutNum_", cdsTmp.getDouble("OutNum_") - tNum); // 退掉一部分
                tNum = 0;
            }
            // After a partial return, a line that was over-shipped can still be at or above Num_
            // and stays finished.
            if (cdsTmp.getDouble("OutNum_") >= cdsTmp.getDouble("Num_")) {
                cdsTmp.setValue("Finish_", 1);
            } else
                cdsTmp.setValue("Finish_", 0);
            ordItems.add(cdsTmp.getString("TBNo_"));
            cdsTmp.post();
            cdsTmp.next();
        }
    }

    // 统计出货数量是否等于订单数量，若相等则为完全走货
    private static int getODProcess(IHandle handle, String tbNo) {
        // Counts only lines whose part has UPControl_ >= 0. The result is 2 when every counted
        // line has a nonzero Finish_ or total shipped equals total ordered, 1 when anything has
        // shipped, and otherwise 0; no counted lines also gives 2. Example: 3 lines, 2 finished,
        // Num_ 30, OutNum_ 12 gives 1.
        var ds = new MysqlQuery(handle);
        ds.add("select count(*) as Count_, sum(Num_) as Num_,");
        ds.add("sum(case Finish_ when 0 then 0 else 1 end) as Total_,sum(OutNum_) as OutNum_");
        ds.add("from %s b", "OrdB");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        ds.add("and exists(select Code_ from %s where CorpNo_='%s' and b.PartCode_=Code_ and UPControl_>=0)", "PartInfo", handle.getCorpNo());
        ds.open();
        var result = 0;
        if (ds.getInt("Count_") > 0) {
            if ((ds.getInt("Total_") == ds.getInt("Count_")) || (ds.getDouble("Num_") == ds.getDouble("OutNum_"))) {
                result = 2;
            } else if (ds.getDouble("OutNum_") > 0)
                result = 1;
        } else
            result = 2;
        return result;
    }

    // 统计采购备货数量是否等于订单数量，若相等则为完全备货
    private static int getODPrepareStatus(IHandle handle, String tbNo) {
        var ds = new MysqlQuery(handle);
        // Lines with Finish_ 2 add nothing to the ordered and prepared sums but still count in
        // Count_ and Total_.
        ds.add("select count(*) as Count_, sum(case b.Finish_ when 2 then 0 else b.Num_ end) as Num_,");
        ds.add("sum(case b.Finish_ when 0 then 0 else 1 end) as Total_,");
        ds.add("sum(case b.Finish_ when 2 then 0 else b.PrepareNum_ end) as PrepareNum_");
        ds.add("from %s b", "OrdB");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        ds.add("and exists(select Code_ from %s where CorpNo_='%s' and" +
                " b.PartCode_=Code_ and UPControl_>=0)", "PartInfo", handle.getCorpNo());
        ds.open();
        var result = 0;
        if (ds.getInt("Count_") > 0) {
            // Prepared at or above ordered gives 2 here, whereas getODProcess needs shipped to
            // equal ordered exactly.
            if ((ds.getInt("Total_") == ds.getInt("Count_")) ||
                    (ds.getDouble("PrepareNum_") >= ds.getDouble("Num_"))) {
                result = 2;
            } else if (ds.getDouble("PrepareNum_") > 0)
                result = 1;
        } else
            result = 2;
        return result;
    }
}
