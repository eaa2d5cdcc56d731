package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.user.LocalDefaultWHIn;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Ordb;
import site.obvoro.common.core.entity.Ordh;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBFactory;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.TBStore;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.scm.GetSupProductPrice;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.bo.GetPartInfo;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.common.stock.entity.StockCWListEntity;
import site.obvoro.common.trade.TBChangeLog;
import site.obvoro.common.trade.purchase.CreatePur;

@LastModified(main = "王五", name = "王五", date = "2024-04-09")
@Scope("prototype")
@Component
public class TAppTranOD extends CustomService {

    @Autowired
    public CurrencyRate currencyRate;

    /**
     * 把草稿单据的每个明细分成单独的单据，原单据作废
     */
    public boolean splitMK() throws ServiceException, DataException {
        String tbNo = dataIn().head().getString("TBNo_");

        MysqlQuery dsH = new MysqlQuery(this);
        MysqlQuery dsB = new MysqlQuery(this);
        this.OpenTranDetail(dsH, dsB, tbNo);

        DataValidateException.stopRun("单据还未添加商品明细，不允许执行分单操作！", dsB.eof());
        DataValidateException.stopRun("单据只有一个商品，不需要执行分单操作！", dsB.size() == 1);
        DataValidateException.stopRun("单据不是草稿状态，不允许执行分单操作！", dsH.getInt("Status_") != 0);

        try (Transaction tx = new Transaction(this)) {
            dsB.first();
            while (dsB.fetch()) {
                String newMKNo = BuildTBNo.CreateOfTB(this, TBType.MK);
                DataSet dataSet = new DataSet();
                DataRow headIn = dataSet.head();
                headIn.copyValues(dsH.current());
                headIn.setValue("TBNo_", newMKNo);
                headIn.setValue("ID_", Utils.newGuid());
                headIn.setValue("ManageNo_", tbNo);
                headIn.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3).getDate());
                headIn.setValue("AppUser_", this.getUserCode());
                headIn.setValue("AppDate_", new Datetime());
                headIn.setValue("UpdateUser_", this.getUserCode());
                headIn.setValue("UpdateDate_", new Datetime());
                dataSet.append();
                dataSet.copyRecord(dsB.current());
                dataSet.setValue("TBNo_", newMKNo);
                dataSet.setValue("It_", 1);

                TAppTranOD_append od = Application.getBean(this, TAppTranOD_append.class);
                od.execute(this, dataSet);

                TAppTranOD_updateStatus1 obj = Application.getBean(this, TAppTranOD_updateStatus1.class);
                dataSet.clear();
                dataSet.head().setValue("TBNo_", newMKNo);
                obj.execute(this, dataSet);
            }
            // 原来的单据作废
            dsH.edit();
            dsH.setValue("Status_", -1);
            dsH.post();
            tx.commit();
        }
        return true;
    }

    public boolean splitMKDetail() throws ServiceException, DataException {
        try (Transaction tx = new Transaction(this)) {
            var headIn = this.dataIn().head();
            var dataIn = this.dataIn();
            String tbNo = headIn.getString("TBNo_");
            var receiveDate = headIn.getDatetime("ReceiveDate_");
            var remark = headIn.getString("Remark_");
            var isDB = headIn.getBoolean("isDB");

            var entityH = EntityOne.open(this, Ordh.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo));
            if (entityH.get().getStatus_() != 1) {
                throw new DataValidateException(String.format("单据未确认，无法%s！", isDB ? "转委外订单" : "进行拆单"));
            }

            var entityB = EntityMany.open(this, Ordb.class, tbNo);
            var dataB = entityB.dataSet();
            var dsOP = new MysqlQuery(this);
            if (dataIn.size() == entityB.size()) {
                if (isDB) {
                    this.createDB(this, dataIn, tbNo);
                    tx.commit();
                    return true;
                }
                dataIn.first();
                while (dataIn.fetch()) {
                    if (dataB.locate("It_", dataIn.getString("It_"))) {
                        if (dataB.getInt("MKFinish_") != 0) {
                            throw new DataValidateException(
                                    String.format("单号 %s，序 %s，商品编号 %s 已完成或已结案，不允许拆分！", tbNo, dataB.getInt("It_"), dataB.getString("PartCode_")));
                        }
                        String opNo = existDraftOP(dsOP, tbNo, dataB.getInt("It_"));
                        if (!Utils.isEmpty(opNo)) {
                            throw new DataValidateException(
                                    String.format("单号 %s，序 %s，商品编号 %s，存在草稿报工单 %s，不允许拆分！", tbNo, dataB.getInt("It_"), dataB.getString("PartCode_"), opNo));
                        }
                    }
                }
                var oldDate = entityH.get().getMakeDate_();
                var receiveDate1 = receiveDate;
                entityH.update(item -> {
                    item.setOutDate_(receiveDate1);
                    item.setMakeDate_(receiveDate1);
                    item.setSyncStatus_(0);
                });
                SyncERP sync = new SyncERP(this);
                DataSet ds = new DataSet();
                ds.head().copyValues(entityH.dataSet().current());
                ds.head().setValue("ChangeOutDate", true);
                ds.appendDataSet(dataB);
                sync.upload(ds, "TranOD", ds);
                TBChangeLog obj = new TBChangeLog();
                obj.setTb(TBType.MK.name());
                obj.setTbNo(tbNo);
                obj.setIt(0);
                obj.setLog(remark);
                obj.setField("MakeDate_");
                obj.setFieldName("生产交期");
                obj.setOldValue(oldDate.getDate());
                obj.setNewValue(receiveDate.getDate());
                obj.save(this);
            } else {
                if (entityH.get().getStatus_() == 1) {
                    var app1 = new TAppTranOD_updateStatus0();
                    app1.setSession(this.getSession());
                    var dataIn1 = new DataSet();
                    dataIn1.head().setValue("TBNo_", tbNo);
                    if (isDB) {
                        dataIn1.head().setValue("isSplit", true);
                    }
                    app1.execute(this, dataIn1);
                }
                entityH = EntityOne.open(this, Ordh.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo));
                entityB = EntityMany.open(this, Ordb.class, tbNo);
                dataB = entityB.dataSet();
                if (isDB) {
                    receiveDate = entityH.get().getMakeDate_();
                }
                var newData = new DataSet();
                newData.head().copyValues(entityH.dataSet().current());
                String newTBNo = getNewTBNo(tbNo);
                newData.head().setValue("TBNo_", newTBNo);
                newData.head().setValue("OutDate_", receiveDate);
                newData.head().setValue("MakeDate_", receiveDate);
                newData.head().setValue("ID_", Utils.newGuid());
                var app3 = Application.getBean(this, TAppTranOD_append.class);
                var dataIn3 = new DataSet();
                dataIn3.head().copyValues(newData.head());
                app3.execute(this, dataIn3);

                dataIn.first();
                while (dataIn.fetch()) {
                    if (dataB.locate("It_", dataIn.getString("It_"))) {
                        if (dataB.getInt("MKFinish_") != 0) {
                            throw new DataValidateException(
                                    String.format("单号 %s，序 %s，商品编号 %s 已完成或已结案，不允许拆分！", tbNo, dataB.getInt("It_"), dataB.getString("PartCode_")));
                        }
                        String opNo = existDraftOP(dsOP, tbNo, dataB.getInt("It_"));
                        if (!Utils.isEmpty(opNo)) {
                            throw new DataValidateException(
                                    String.format("单号 %s，序 %s，商品编号 %s，存在草稿报工单 %s，不允许拆分！", tbNo, dataB.getInt("It_"), dataB.getString("PartCode_"), opNo));
                        }
                        var dataFromNoFind = dataIn;
                        var newTBNo1 = newTBNo;
                        entityB.updateAll(item -> {
                            if (item.getIt_() == dataFromNoFind.getInt("It_")) {
                                item.setTBNo_(newTBNo1);
                                item.setIt_(dataFromNoFind.recNo());
                            }
                        });
                    }
                }
                entityB = EntityMany.open(this, Ordb.class, tbNo);
                entityB.updateAll(item -> item.setIt_(item.findRecNo()));

                var app2 = Application.getBean(this, TAppTranOD_updateStatus1.class);
                var dataIn2 = new DataSet();
                dataIn2.head().setValue("TBNo_", tbNo);
                app2.execute(this, dataIn2);

                var app4 = Application.getBean(this, TAppTranOD_updateStatus1.class);
                var dataIn4 = new DataSet();
                dataIn4.head().setValue("TBNo_", newTBNo);
                app4.execute(this, dataIn4);
                this.dataOut().head().setValue("TBNo_", newTBNo);

                TBChangeLog obj = new TBChangeLog();
                obj.setTb(TBType.MK.name());
                obj.setTbNo(newTBNo);
                obj.setIt(0);
                obj.setLog(remark);
                obj.setField("MakeDate_");
                obj.setFieldName("生产交期");
                obj.setOldValue("");
                obj.setNewValue(receiveDate.getDate());
                obj.save(this);

                if (isDB) {
                    dataIn.head().setValue("TBNo_", newTBNo);
                    this.createDB(this, dataIn, tbNo);
                }
            }
            tx.commit();
        }
        return true;
    }

    private void createDB(IHandle handle, DataSet dataIn, String ordNo) throws ServiceException, DataException {
        String tbNo = dataIn.head().getString("TBNo_");
        String supCode = dataIn.head().getString("SupCode_");
        DataValidateException.stopRun("订单单号不能为空！", Utils.isEmpty(tbNo));
        DataValidateException.stopRun("供应商不能为空！", Utils.isEmpty(supCode));

        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(new Datetime().getYearMonth());
        um.addBook(new StockTotalBook());
        TAppTranOD.deleteMakelistb(handle, um, ordNo);

        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select b.PartCode_,b.TBNo_,b.It_,b.MakeNum_,pi.PurFrontDay_,pi.CWCode_,h.ManageNo_");
        ds.add("from %s b", "OrdB");
        ds.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdH");
        ds.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s'", handle.getCorpNo(), tbNo);
        ds.open();
        DataValidateException.stopRun(String.format("订单 %s 单身记录为空！", tbNo), ds.eof());

        dataIn.first();
        while (dataIn.fetch()) {
            MysqlQuery mq = new MysqlQuery(handle);
            mq.add("select b.TBNo_ from %s h", "PurH");
            mq.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "PurB");
            mq.add("where h.CorpNo_='%s' and b.ODNo_='%s' and b.ODIt_='%s' and h.Status_<>-1",
                    handle.getCorpNo(), ordNo, dataIn.getString("It_"));
            mq.openReadonly();
            if (!mq.eof()) {
                StringBuilder msg = new StringBuilder();
                msg.append(String.format("订单 %s 单序 %s 已生成如下委外采购订单，请先作废以下单据：", ordNo, dataIn.getString("It_")));
                String dbNo = mq.getString("TBNo_");
                msg.append(String.format("<a href=\"FrmTranDB.modify?tbNo=%s\" target=\"_blank\">%s</a> ", dbNo, dbNo));
                throw new WorkingException(msg.toString());
            }
        }

        String whCode = DefaultCWCode.getString(this);
        String temp = Application.getBean(LocalDefaultWHIn.class).getValue(handle, handle.getUserCode());
        if (!Utils.isEmpty(temp)) {
            whCode = temp;
        }
        String lastPurFrontDay = "";
        TBStore store = null;
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        ds.first();
        while (ds.fetch()) {
            String partCode = ds.getString("PartCode_");
            double reqNum = ds.getDouble("MakeNum_");
            String cwCode = ds.getString("CWCode_");
            String purFrontDay = ds.getString("PurFrontDay_");
            String odNo = ds.getString("TBNo_");
            int odIt = ds.getInt("It_");
            // 确定币别
            String currency;
            SupInfoEntity supInfo = EntityQuery.findOne(handle, SupInfoEntity.class, supCode).orElseThrow(() -> new SupNotFindException(supCode));
            if (isOrderMenu) {
                currency = supInfo.getCurrency_();
            } else {
                currency = currencyRate.getDefaultCurrency(handle);
            }
            if (Utils.isEmpty(currency)) {
                currency = currencyRate.DefaultCurrency();
            }
            if (supInfo.getCWCode_().isPresent()) {
                whCode = supInfo.getCWCode_().get();
            }

            // 确定汇率
            double exRate = EntityQuery.findOne(handle, CurrencyHeadEntity.class, currency)
                    .map(CurrencyHeadEntity::getNewRate_)
                    .orElse(1.0);

            CreatePur pur = new CreatePur(handle);
            if (!lastPurFrontDay.equals(purFrontDay)) {
                if (store != null) {
                    store.save();
                }
                store = TBFactory.getBean(handle, TBType.DA);
                String corpCode = ObvoroCommon.getBelongCorpCode(handle);
                String newTBNo;
                if ("".equals(corpCode)) {
                    newTBNo = BuildTBNo.CreateOfTB(handle, TBType.DB);
                } else {
                    newTBNo = BuildTBNo.CreateOfTB(handle, TBType.DB, corpCode);
                }
                store.open(newTBNo);
                var cdsTranH = store.getQuery(0);
                pur.appendPurH(cdsTranH, newTBNo, supCode, tbNo, whCode);
                cdsTranH.edit();
                cdsTranH.setValue("ReceiveDate_", cdsTranH.getFastDate("TBDate_").inc(Datetime.DateType.Day, Integer.parseInt(purFrontDay)).getDate());
                cdsTranH.setValue("Currency_", currency);
                cdsTranH.setValue("ExRate_", exRate);
                cdsTranH.post();
            }
            lastPurFrontDay = purFrontDay;
            double inUP = 0;

            // 获取供应商商品单价
            var price = new GetSupProductPrice(handle, supCode);
            price.prepare(partCode);
            if (!currency.equals(currencyRate.DefaultCurrency())) {
                inUP = price.of(partCode).orGetCDPrice(currency, reqNum, true).get();
            } else {
                inUP = price.of(partCode).orGetCDPrice(reqNum, true).orGetBasePrice().orElse(inUP);
            }

            if (inUP == 0 && !isOrderMenu) {
                var part = new GetPartInfo(handle).lookup(partCode);
                inUP = part != null ? part.getInUP_() : 0;
            }

            String dbNo = store.getQuery(0).getString("TBNo_");
            FastDate receiveDate = store.getQuery(0).getFastDate("ReceiveDate_");
            MysqlQuery cdsTranB = store.getQuery(1);

            // 商品指定的仓别存在时入该仓别，否则入默认仓别
            Optional<StockCWListEntity> entity = EntityQuery.findOne(handle, StockCWListEntity.class, cwCode);
            if ("".equals(cwCode) || entity.isEmpty()) {
                pur.appendPurB(cdsTranB, um, dbNo, partCode, reqNum, inUP, false, receiveDate, "", whCode, odNo, odIt, false);
            } else {
                pur.appendPurB(cdsTranB, um, dbNo, partCode, reqNum, inUP, false, receiveDate, "", cwCode, odNo, odIt, false);
            }
            // 输出生成的单号
            if (!this.dataOut().locate("DBNo_", dbNo)) {
                this.dataOut().append();
                this.dataOut().setValue("DBNo_", dbNo);
            }
        }
        store.save();
    }

}
