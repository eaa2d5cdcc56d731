package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.options.corp.EnableAutoFinishDA;
import site.obvoro.common.admin.options.user.AllowChangeNumOriUPFree;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.common.trade.TBChangeLog;

@Component
@Scope("prototype")
@LastModified(main = "陈明", name = "周华", date = "2024-04-15")
public class TAppTranDA extends CustomService {
    @Autowired
    public CurrencyRate currencyRate;

    // 重复采购记录查询
    public boolean searchPurRepeatDetail() throws DataValidateException {
        // Both the supplier and the part are required, and only confirmed (Final_ = 1) purchase
        // orders in the given date range are listed.
        DataRow headIn = this.dataIn().head();
        String supCode = headIn.getString("SupCode_");
        DataValidateException.stopRun("供应商不允许为空！", "".equals(supCode));
        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun("商品编号不允许为空！", "".equals(partCode));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.TBNo_,b.It_,b.Num_,b.OriUP_,b.OriAmount_,pi.Desc_,pi.Spec_,pi.Unit_ from %s b ", "PurB");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "PurH");
        ds.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_ ", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("b.CorpNo_", getCorpNo());
        where.eq("b.PartCode_", partCode);
        where.eq("h.SupCode_", supCode);
        where.eq("h.Final_", 1);
        where.build();
        // The date bounds are inserted as text after build(), so they are appended to the WHERE
        // clause as an extra AND condition.
        ds.add("and h.TBDate_ between '%s' and '%s' ", headIn.getFastDate("TBDate_From"),
                headIn.getFastDate("TBDate_To"));
        ds.open();
        this.dataOut().appendDataSet(ds);
        return true;
    }

    // 订单拆分
    public boolean splitDADetail() throws ServiceException, DataException {
        // When every body row of the order is submitted, nothing is split: only the header
        // delivery date changes. A partial selection moves the chosen rows to a new order, and the
        // rest stay on the original.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            DataSet dataIn = this.dataIn();

            String tbNo = headIn.getString("TBNo_");
            String remark = headIn.getString("Remark_");
            String receiveDate = headIn.getFastDate("ReceiveDate_").getDate();
            DataValidateException.stopRun("变更交期不允许为空！", "".equals(receiveDate));

            MysqlQuery cdsTranH = new MysqlQuery(this), cdsTranB = new MysqlQuery(this);
            this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);

            MysqlQuery dsAB = new MysqlQuery(this);

            // The row counts are compared, not the It_ values, so submitting the same number of
            // rows as the order has always takes the date-only branch.
            if (dataIn.size() == cdsTranB.size()) {
                dataIn.first();
                while (dataIn.fetch()) {
                    if (cdsTranB.locate("It_", dataIn.getString("It_"))) {
                        if (cdsTranB.getInt("Finish_") != 0 && !"".equals(receiveDate)) {
                            throw new DataQueryException(String.format("单号 %s，序 %s，商品编号 %s 已完成或已结案，不允许拆分！", tbNo,
                                    cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_")));
                        }
                        if (cdsTranB.getDouble("InNum_") != 0 && !"".equals(receiveDate)) {
                            throw new DataQueryException(String.format("单号 %s，序 %s，商品编号 %s，已有入库，不允许拆分！", tbNo,
                                    cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_")));
                        }
                        // 判断是否存在草稿进货单
                        String abNo = existDraftAB(dsAB, tbNo, cdsTranB.getInt("It_"));
                        if (!Utils.isEmpty(abNo)) {
                            throw new DataQueryException(String.format("单号 %s，序 %s，商品编号 %s，存在草稿进货单 %s，不允许拆分！", tbNo,
                                    cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_"), abNo));
                        }
                    }
                }
                // The old date is read before the edit so the change log can record both values.
                String oldReceiveDate = cdsTranH.getFastDate("ReceiveDate_").getDate();
                cdsTranH.edit();
                cdsTranH.setValue("ReceiveDate_", receiveDate);
                cdsTranH.post();
                SyncERP sync = new SyncERP(this);
                DataSet ds = new DataSet();
                ds.head().copyValues(cdsTranH.current());
                // This flag marks the upload as a delivery date change for the receiving side of
                // SyncERP.
                ds.head().setValue("ChangeReceiveDate", true);
                ds.appendDataSet(cdsTranB);
                sync.upload(ds, "TranDA", ds);

                TBChangeLog obj = new TBChangeLog();
                obj.setTb(tbNo.startsWith(TBType.DA.name()) ? TBType.DA.name() : TBType.DB.name());
                obj.setTbNo(tbNo);
                obj.setIt(0);
                obj.setField("ReceiveDate_");
                obj.setFieldName(String.format("%s交期", tbNo.startsWith(TBType.DA.name()) ? "采购" : "委外"));
                obj.setOldValue(oldReceiveDate);
                obj.setNewValue(receiveDate);
                obj.setLog(remark);
                obj.save(this);
            } else {
                DataSet newData = new DataSet();
                newData.head().copyValues(cdsTranH.current());

                String newTBNo;
                if (headIn.hasValue("newTBNo")) {
                    String no = headIn.getString("newTBNo");
                    String costCorpNo = ObvoroCommon.getBelongCorpCode(this);
                    // A caller-supplied number is prefixed with "DA" and the belonging corp code,
                    // even when tbNo is a DB order.
                    newTBNo = String.format("DA%s%s", costCorpNo, no);
                } else {
                    newTBNo = this.getNewTBNo(tbNo);
                }
                newData.head().setValue("TBNo_", newTBNo);
                newData.head().setValue("ReceiveDate_", receiveDate);
                newData.head().setValue("Final_", 0);
                newData.head().setValue("Status_", 0);

                DataSet finishData = new DataSet();
                dataIn.first();
                while (dataIn.fetch()) {
                    if (cdsTranB.locate("It_", dataIn.getString("It_"))) {
                        if (cdsTranB.getInt("Finish_") != 0 && !"".equals(receiveDate)) {
                            throw new DataQueryException(String.format("单号 %s，序 %s，商品编号 %s 已完成或已结案，不允许拆分！", tbNo,
                                    cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_")));
                        }
                        if (cdsTranB.getDouble("InNum_") != 0 && !"".equals(receiveDate)) {
                            throw new DataQueryException(String.format("单号 %s，序 %s，商品编号 %s，已有入库，不允许拆分！", tbNo,
                                    cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_")));
                        }
                        // 判断是否存在草稿进货单
                        String abNo = existDraftAB(dsAB, tbNo, cdsTranB.getInt("It_"));
                        if (!Utils.isEmpty(abNo)) {
                            throw new DataQueryException(String.format("单号 %s，序 %s，商品编号 %s，存在草稿进货单 %s，不允许拆分！", tbNo,
                                    cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_"), abNo));
                        }
                        cdsTranB.edit();
                        cdsTranB.setValue("TBNo_", newTBNo);
                        // Moved rows are renumbered 1..n in the order they were submitted. For
                        // example, submitting It_ 3 and 5 gives It_ 1 and 2 on the new order.
                        cdsTranB.setValue("It_", dataIn.recNo());
                        // 采购拆单后要更新OD
                        cdsTranB.setValue("ODNo_", headIn.getString("newTBNo"));
                        cdsTranB.setValue("ODIt_", dataIn.recNo());
                        cdsTranB.post();

                        // Each moved row also gets a finish record (Value "2") keyed by its
                        // original number and item, which is uploaded as FinishDA below.
                        finishData.append();
                        finishData.setValue("TBNo_", tbNo);
                        finishData.setValue("It_", dataIn.getString("It_"));
                        finishData.setValue("Value", "2");
                        finishData.setValue("FinishRemark_", "拆分订单结案");
                        finishData.setValue("UpdateUser_", this.getUserCode());
                        finishData.setValue("UpdateDate_", new Datetime());
                    }
                }
                // The order is reopened so cdsTranB holds only the rows still carrying tbNo. The
                // moved rows now have newTBNo, so the totals below cover the remaining rows only.
                this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
                double oriAmount = 0;
                for (cdsTranB.first(); cdsTranB.fetch(); ) {
                    oriAmount += cdsTranB.getDouble("OriAmount_");
                }

                cdsTranH.edit();
                // Without the currency menu, amounts are taken as already in the base currency.
                // With it, TOriAmount_ is converted at the header ExRate_. For example, 1000 at
                // rate 7.1 gives 7100 before formatting.
                if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    cdsTranH.setValue("Amount_", oriAmount);
                    cdsTranH.setValue("TOriAmount_", oriAmount);
                } else {
                    cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), oriAmount));
                    cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(this,
                            currencyRate.getDefaultCurrency(this), oriAmount * cdsTranH.getDouble("ExRate_")));
                }
                cdsTranH.setValue("SyncStatus_", 0);
                cdsTranH.post();

                // 拆分出去的订单附加新的单号及日期禁用状态后，生成一张新的订单
                TAppTranDA obj = Application.getBean(this, TAppTranDA.class);
                // The new order header is a copy of the original with the new number and date,
                // reset to unconfirmed (Final_ 0) and draft (Status_ 0).
                obj.dataIn().head().copyValues(newData.head());

                obj.append();
                // 同步结案信息
                SyncERP syncFinish = new SyncERP(this);
                syncFinish.upload(dataIn, "FinishDA", finishData);

                // 审核新订单
                TAppTranDA app2 = Application.getBean(this, TAppTranDA.class);
                app2.dataIn().head().setValue("TBNo_", newTBNo);
                app2.dataIn().head().setValue("Status_", 1);
                // The SplitDA flag tells update_status that this confirmation comes from a split.
                app2.dataIn().head().setValue("SplitDA", true);
                app2.update_status();

                this.dataOut().head().setValue("TBNo_", newTBNo);

                TBChangeLog objTB = new TBChangeLog();
                objTB.setTb(tbNo.startsWith(TBType.DA.name()) ? TBType.DA.name() : TBType.DB.name());
                objTB.setTbNo(newTBNo);
                objTB.setIt(0);
                objTB.setField("ReceiveDate_");
                objTB.setFieldName(String.format("%s交期", tbNo.startsWith(TBType.DA.name()) ? "采购" : "委外"));
                objTB.setOldValue("");
                objTB.setNewValue(receiveDate);
                objTB.setLog(remark);
                objTB.save(this);
            }

            // All writes, including the new order and its confirmation, commit together. An
            // exception thrown earlier leaves both orders unchanged.
            tx.commit();
        }
        return true;
    }

    // 判断采购单序是否存在草稿的进货单
    private String existDraftAB(MysqlQuery dsAB, String purNo, int purIt) {
        dsAB.clear();
        dsAB.add("select b.TBNo_ from %s h", "TranA2H");
        dsAB.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        SqlWhere where = dsAB.addWhere();
        where.eq("b.CorpNo_", getCorpNo());
        where.eq("b.PurNo_", purNo);
        where.eq("b.PurIt_", purIt);
        where.build();
        dsAB.add("and b.Final_=0 and h.Status_=0 and h.Final_=0");
        dsAB.openReadonly();
        return dsAB.eof() ? "" : dsAB.getString("TBNo_");
    }

    // 采购/委外订单数量变更
    public boolean changePurNum() throws ServiceException, DataException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            DataSet dataIn = this.dataIn();

            String tbNo = headIn.getString("TBNo_");
            String remark = headIn.getString("Remark_");
            // One quantity from the header is applied to every submitted row.
            double num = headIn.getDouble("Num_");
            DataValidateException.stopRun("变更数量不允许为0！", num == 0);
            boolean changeNumFree = "on".equals(Application.getBean(AllowChangeNumOriUPFree.class).getValue(this));

            MysqlQuery cdsTranH = new MysqlQuery(this), cdsTranB = new MysqlQuery(this);
            this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());

            for (dataIn.first(); dataIn.fetch(); ) {
                if (cdsTranB.locate("It_", dataIn.getString("It_"))) {
                    double oldNum = cdsTranB.getDouble("Num_");
                    String ordNo = cdsTranB.getString("ODNo_");
                    String ordIt = cdsTranB.getString("ODIt_");
                    String partCode = cdsTranB.getString("PartCode_");
                    if (tbNo.startsWith(TBType.DB.name()) && !cdsTranH.getBoolean("MakeToDA_")) {
                        DataRow dataRow = new DataRow();
                        this.searchDBNumAndMakeNum(ordNo, ordIt, partCode, dataRow);
                        // For DB orders not made to DA, the outsourced total after the change must
                        // not exceed the production quantity. For example, with make 100, already
                        // outsourced 80, old 30 and new 60: 60 - 30 + 80 = 110 > 100, so the
                        // change is rejected.
                        if (num - oldNum + dataRow.getDouble("Num_") > dataRow.getDouble("MakeNum_")) {
                            throw new DataQueryException(String.format("商品 %s[%s] 的委外数量大于生产数量，不允许修改数量！", partCode,
                                    cdsTranB.getString("Desc_") + "," + cdsTranB.getString("Spec_")));
                        }
                    }
                    if (num < cdsTranB.getDouble("InNum_")) {
                        throw new DataQueryException(String.format("单号 %s，序 %s，商品编号 %s，变更数量不允许小于入库数量",
                                tbNo, cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_")));
                    }
                    // Raising the quantity is allowed only when the user option
                    // AllowChangeNumOriUPFree is "on". Lowering it is limited only by the received
                    // quantity checked above.
                    if (num > oldNum && !changeNumFree) {
                        throw new DataQueryException(
                                String.format("单号 %s，序 %s，商品编号 %s，变更数量不允许大于%s数量", tbNo,
                                        cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_"),
                                        tbNo.startsWith(TBType.DA.name()) ? "采购" : "委外"));
                    }
                    if (tbNo.startsWith(TBType.DA.name())
                            || tbNo.startsWith(TBType.DB.name()) && cdsTranH.getBoolean("MakeToDA_")) {
                        MrpNumStockData data = (MrpNumStockData) um.add(new MrpNumStockData());
                        data.setDate(cdsTranH.getFastDate("TBDate_"));
                        data.setCwCode(cdsTranB.getString("CWCode_"));
                        data.setPartCode(cdsTranB.getString("PartCode_"));
                        // This runs before the edit, so Num_ is still the old value and only the
                        // difference is booked. For example, old 50 and new 40 books -10.
                        data.setPurNum(num - cdsTranB.getDouble("Num_"));
                    }
                    cdsTranB.edit();
                    cdsTranB.setValue("Num_", num);
                    cdsTranB.setValue("OriAmount_", num * cdsTranB.getDouble("OriUP_"));
                    // The box quantity is derived from the unit rate. For example, num 120 with
                    // Rate1_ 12 gives 10 boxes, which then prices BoxOriAmount_.
                    cdsTranB.setValue("Num1_", num / cdsTranB.getDouble("Rate1_"));
                    cdsTranB.setValue("BoxOriAmount_", cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_"));
                    // Spare-part rows keep their quantity in line with Num_ but always carry zero
                    // amounts.
                    if (cdsTranB.getDouble("SpareNum_") != 0) {// 备品零金额
                        cdsTranB.setValue("SpareNum_", num);
                        cdsTranB.setValue("OriAmount_", 0);
                        cdsTranB.setValue("BoxOriAmount_", 0);
                    }
                    // Finish_ is recomputed on every change. When received ≥ ordered, the row is
                    // closed as auto-finish 2 or finish 1, depending on the corp option. Otherwise
                    // it reopens as 0, even if it had been finished before.
                    if (cdsTranB.getDouble("InNum_") >= cdsTranB.getDouble("Num_")) {
                        // 系统参数【自动完成采购单】
                        if (EnableAutoFinishDA.isOn(this)) {
                            cdsTranB.setValue("Finish_", 2);//判断采购到货数量是否大于等于订货数量，是则做为自动结案标志
                        } else {
                            cdsTranB.setValue("Finish_", 1);
                        }
                        cdsTranB.setValue("SupAccept_", 2);
                    } else
                        cdsTranB.setValue("Finish_", 0);
                    cdsTranB.post();
                    if (tbNo.startsWith(TBType.DB.name()) && !cdsTranH.getBoolean("MakeToDA_")) {
                        MysqlQuery mq = new MysqlQuery(this);
                        mq.add("select * from %s b", "OrdB");
                        SqlWhere where1 = mq.addWhere();
                        where1.eq("b.CorpNo_", this.getCorpNo());
                        where1.eq("b.TBNo_", ordNo);
                        where1.eq("b.It_", ordIt);
                        where1.build();
                        mq.open();
                        DataValidateException.stopRun(String.format("生产订单 %s 单序 %s 不存在！", ordNo, ordIt), mq.eof());
                        int oldMKFinish = mq.getInt("MKFinish_");
                        mq.edit();
                        // The production order row's MKFinish_ mirrors the outsourced row's
                        // Finish_.
                        mq.setValue("MKFinish_", cdsTranB.getInt("Finish_"));
                        mq.post();
                        // The make list is updated only when the finish state actually changed,
                        // and only for this corp code.
                        if (oldMKFinish != cdsTranB.getInt("Finish_") && "224023".equals(this.getCorpNo())) {
                            TAppTranAB.updateMakeListB(this, um, ordNo, partCode, mq.getString("CWCode_"),
                                    cdsTranB.getInt("Finish_"));
                        }
                    }

                    TBChangeLog obj = new TBChangeLog();
                    obj.setTb(tbNo.startsWith(TBType.DA.name()) ? TBType.DA.name() : TBType.DB.name());
                    obj.setTbNo(tbNo);
                    obj.setIt(cdsTranB.getInt("It_"));
                    obj.setLog(remark);
                    obj.setField("Num_");
                    obj.setFieldName(String.format("%s数量", tbNo.startsWith(TBType.DA.name()) ? "采购" : "委外"));
                    obj.setOldValue(String.valueOf(oldNum));
                    obj.setNewValue(String.valueOf(num));
                    obj.save(this);
                }
            }
            // Totals are taken over all rows of the order, not only the changed ones.
            double purNum = 0, inNum = 0, oriAmount = 0, boxAmount = 0;
            for (cdsTranB.first(); cdsTranB.fetch(); ) {
                purNum += cdsTranB.getDouble("Num_");
                inNum += cdsTranB.getDouble("InNum_");
                oriAmount += cdsTranB.getDouble("OriAmount_");
                boxAmount += cdsTranB.getDouble("BoxOriAmount_");
            }
            cdsTranH.edit();
            // Achieve_ is received divided by ordered. For example, 30 received of 120 gives 0.25.
            cdsTranH.setValue("Achieve_", inNum / purNum);
            if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                cdsTranH.setValue("Amount_", oriAmount);
                cdsTranH.setValue("TOriAmount_", oriAmount);
            } else {
                cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), oriAmount));
                cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(this,
                        currencyRate.getDefaultCurrency(this), oriAmount * cdsTranH.getDouble("ExRate_")));
            }
            cdsTranH.setValue("BoxAmount_", boxAmount);
            // SyncStatus_ 0 marks the header as changed since its last sync.
            cdsTranH.setValue("SyncStatus_", 0);
            cdsTranH.post();
            SyncERP sync = new SyncERP(this);
            DataSet ds = new DataSet();
            ds.head().copyValues(cdsTranH.current());
            ds.head().setValue("ChangeReceiveDate", true);
            ds.appendDataSet(cdsTranB);
            sync.upload(ds, "TranDA", ds);

            // Stock books are written before commit so that they roll back together with the order
            // changes.
            um.execute();
            tx.commit();
        }
        return true;
    }

}
