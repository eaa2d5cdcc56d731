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
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ProdayDetailEntity;
import site.obvoro.common.core.entity.Purb;
import site.obvoro.common.core.entity.Purh;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.csm.entity.CsmAccessEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;

/**
 * 采购订单批号明细的计算、保存、复制、删除与打印数据获取，
 * 以及云仓委托订单转换为同步采购单后的处理入口
 */
@Component
@Scope("prototype")
@LastModified(main = "王五", name = "赵六", date = "2024-04-15")
public class TAppTranDA extends CustomService {
    @Autowired
    public CurrencyRate currencyRate;

    //计算批号明细列表
    public DataSet searchLotNo(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("采购单号不允许为空！", Utils.isEmpty(tbNo));
        EntityOne<Purh> purh = EntityOne.open(handle, Purh.class, tbNo);
        EntityMany<ProdayDetailEntity> prodayDetail = EntityMany.open(handle, ProdayDetailEntity.class, tbNo);
        //若生产计划明细为空且计划单已作废--》不做计算
        if (prodayDetail.isEmpty() && purh.get().getStatus_() == -1)
            return new DataSet().setOk();

        DataSet cdsTmp = prodayDetail.dataSet();
        EntityMany<Purb> purb = EntityMany.open(handle, Purb.class, tbNo);
        // toMap throws on a duplicate part code, so each Code_ must appear at most once among
        // lot-numbered parts.
        Map<String, PartinfoEntity> partMap = EntityMany.open(handle, PartinfoEntity.class,
                        w -> w.eq("UseLotNumber_", true))
                .stream().collect(Collectors.toMap(PartinfoEntity::getCode_, m -> m));
        String start = "JR-Y";
        MysqlQuery max = new MysqlQuery(handle);
        max.add("select BoxNo_ from %s", "t_proday_detail");
        max.add("where CorpNo_='%s' and AppDate_ like '%s%%' and LotNo_ like '%s%%'", handle.getCorpNo(), new FastDate(), start);
        max.add("order by BoxNo_ desc");
        max.setMaximum(1);
        max.open();
        // Continues from the highest box number issued today for lot numbers starting with the
        // prefix; the query sorts BoxNo_ as text, so it only finds the true maximum while every
        // stored box number has the same zero-padded width. A non-numeric BoxNo_ makes parseInt
        // throw.
        int lastNo = max.eof() ? 0 : Integer.parseInt(max.getString("BoxNo_"));
        String no = "0000";
        String date = new Datetime().format("yyMMdd");
        for (Purb dsB : purb) {
            String partCode = dsB.getPartCode_();
            // Adds a lot row only for purchase lines whose part uses lot numbers and that have no
            // lot row yet, so running this again does not duplicate rows for parts already split.
            if (!cdsTmp.locate("TBNo_;PartCode_", dsB.getTBNo_(), partCode) && partMap.containsKey(partCode)) {
                lastNo += 1;
                String newBoxNo = no + lastNo;
                PartinfoEntity part = partMap.get(dsB.getPartCode_());
                prodayDetail.insert(item -> {
                    item.setTBNo_(tbNo);
                    item.setPartCode_(dsB.getPartCode_());
                    // Keeps the last five characters of the padded counter, so "0000" + 7 gives
                    // "00007" and the lot number becomes prefix + yyMMdd + "00007". A counter
                    // above 99999 keeps only its low five digits.
                    item.setBoxNo_(newBoxNo.substring(newBoxNo.length() - 5));
                    item.setLotNo_(start + date + item.getBoxNo_());
                    item.setNum_(dsB.getNum_());
                    item.setEnDesc_(part.getEnDesc_());
                });
            }
        }
        MysqlQuery query5 = new MysqlQuery(handle);
        query5.add("select d.UID_,d.PartCode_,d.TBNo_,d.LotNo_,d.Num_,p.Desc_,p.Spec_,d.EnDesc_,d.Remark_");
        query5.add("from %s d", "t_proday_detail");
        query5.add("inner join %s p on d.CorpNo_=p.CorpNo_ and d.PartCode_=p.Code_", "PartInfo");
        query5.add("where d.CorpNo_='%s' and d.TBNo_='%s'", handle.getCorpNo(), Utils.safeString(tbNo));
        query5.add("order by d.PartCode_,d.BoxNo_");
        query5.open();
        // Reads back every lot row for the order, both existing and newly inserted, sorted by part
        // and box number for display.
        return query5.setState(1).disableStorage();
    }

    /**
     * 删除批号明细
     *
     * @param handle 分布处理对象
     * @param headIn UID_为唯一物理流水号
     * @return 删除结果
     * @throws DataValidateException 数据验证异常
     * @throws WorkingException      工作异常
     */
    public DataSet deleteLotNoDetail(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(handle)) {
            String uid = headIn.getString("UID_");
            DataValidateException.stopRun("记录号不允许为空！", Utils.isEmpty(uid));
            EntityOne<ProdayDetailEntity> prodayDetail = EntityOne.open(handle, ProdayDetailEntity.class, w -> w.eq("UID_", uid));
            DataValidateException.stopRun("记录不存在，无法删除", prodayDetail.isEmpty());
            String tbNo = prodayDetail.get().getTBNo_();
            EntityOne<Purh> purh = EntityOne.open(handle, Purh.class, tbNo);
            DataValidateException.stopRun(String.format("采购订单 %s 不存在！", tbNo), purh.isEmpty());
            // Status 1 (effective) and -1 (voided) lock the order. Only orders in any other state
            // may have lot rows changed.
            DataValidateException.stopRun(String.format("采购订单 %s 已生效！,不允许删除数据", tbNo), purh.get().getStatus_() == 1);
            DataValidateException.stopRun(String.format("采购订单 %s 已作废！,不允许删除数据", tbNo), purh.get().getStatus_() == -1);
            // 删除当前批号明细记录,删除后重新修改采购订单数量
            prodayDetail.delete();
            updatePurB(handle, tbNo, purh);
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * 修改保存批号信息
     *
     * @param handle 分布处理对象
     * @param dataIn 修改保存的数据
     * @return 保存数据成功为1
     * @throws DataValidateException 数据验证异常
     * @throws WorkingException      工作异常
     */
    public DataSet saveLotNoDetail(IHandle handle, DataSet dataIn) throws DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = dataIn.head().getString("TBNo_");
            DataValidateException.stopRun("单号不允许为空！", Utils.isEmpty(tbNo));
            //查出原采购单及其状态
            EntityOne<Purh> purh = EntityOne.open(handle, Purh.class, tbNo);
            // 采购订单是否存在
            DataValidateException.stopRun(String.format("采购订单 %s 不存在！", tbNo), purh.isEmpty());
            // 采购订单是否已生效
            DataValidateException.stopRun(String.format("采购订单 %s 已生效！,不允许修改数据", tbNo), purh.get().getStatus_() == 1);
            // 采购订单是否已作废
            DataValidateException.stopRun(String.format("采购订单 %s 已作废！,不允许修改数据", tbNo), purh.get().getStatus_() == -1);
            // 更新明细表中数据
            while (dataIn.fetch()) {
                String uid = dataIn.getString("UID_");
                // Num_ is checked as text before getDouble so that a non-numeric entry stops the
                // whole save and the transaction rolls back instead of storing zero.
                DataValidateException.stopRun("数量必须为数字,请重新输入!", Utils.isNotNumeric(dataIn.getString("Num_")));
                EntityOne<ProdayDetailEntity> entityOne = EntityOne.open(handle, ProdayDetailEntity.class, w -> w.eq("UID_", uid))
                        .isEmptyThrow(() -> new DataValidateException("明细不存在！无法修改！"));
                String enDesc = dataIn.getString("EnDesc_");
                entityOne.update(item -> {
                    item.setNum_(dataIn.getDouble("Num_"));
                    item.setRemark_(dataIn.getString("Remark_"));
                    item.setEnDesc_(enDesc);
                });
            }
            // Runs once after all rows are updated, so purchase quantities reflect the final lot
            // totals.
            updatePurB(handle, tbNo, purh);
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * 根据批号明细的汇总数量修改采购单的采购数量、备品数量、原币金额
     *
     * @param handle 用于分布处理的对象
     * @param tbNo   传入的采购单号
     * @param purh       相关实体
     * @throws WorkingException      事务异常
     * @throws DataValidateException 数据验证异常
     */
    public void updatePurB(IHandle handle, String tbNo, EntityOne<Purh> purh) throws WorkingException, DataValidateException {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select PartCode_,sum(Num_) as Num_ from %s", "t_proday_detail");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), Utils.safeString(tbNo));
        ds.add("group by PartCode_");
        ds.open();

        EntityMany<Purb> purb = EntityMany.open(handle, Purb.class, tbNo);
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        double toriAmount = 0, tboxAmount = 0;
        for (Purb dsB : purb) {
            // Only purchase lines that have lot rows are overwritten. Lines without lot rows keep
            // their stored amounts, but those amounts still go into the order totals below.
            if (ds.locate("PartCode_", dsB.getPartCode_())) {
                dsB.setNum_(ds.getDouble("Num_"));
                // Box quantity is the unit quantity divided by Rate1_. A zero Rate1_ gives an
                // infinite or NaN Num1_.
                dsB.setNum1_(ds.getDouble("Num_") / dsB.getRate1_());
                //已有备品数量时，备品数量同步为批号合计，金额为0
                if (dsB.getSpareNum_() > 0) {
                    dsB.setSpareNum_(ds.getDouble("Num_"));
                    dsB.setOriAmount_(0.0);
                    dsB.setBoxOriAmount_(0.0);
                } else {
                    dsB.setSpareNum_(0.00);
                    if (isOrderMenu) {
                        // With the currency-rate menu enabled, amounts are rounded by the order
                        // currency's rule. Without it they stay as raw products.
                        dsB.setOriAmount_(currencyRate.formatAmount(handle, purh.get().getCurrency_(), dsB.getOriUP_() * dsB.getNum_()));//金额
                        dsB.setBoxOriAmount_(currencyRate.formatAmount(handle, purh.get().getCurrency_(), dsB.getBoxOriUP_() * dsB.getNum1_()));//箱金额
                    } else {
                        dsB.setOriAmount_(dsB.getOriUP_() * dsB.getNum_());//金额
                        dsB.setBoxOriAmount_(dsB.getBoxOriUP_() * dsB.getNum1_());//箱金额
                    }
                }
                dsB.post();
            }
            // Running totals are rounded to four decimals at each step so rounding error does not
            // build up across many lines.
            toriAmount = Utils.roundTo(toriAmount + dsB.getOriAmount_(), -4);    //金额
            tboxAmount = Utils.roundTo(tboxAmount + dsB.getBoxOriAmount_(), -4); //箱金额
        }
        Purh item = purh.get();
        if (!isOrderMenu) {
            item.setAmount_(toriAmount);
            item.setTOriAmount_(toriAmount);
        } else {
            item.setAmount_(currencyRate.formatAmount(handle, item.getCurrency_(), toriAmount));   //采购总金额
            // TOriAmount_ is the order total converted with ExRate_ into the default currency.
            // Amount_ stays in the order currency.
            item.setTOriAmount_(currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle), toriAmount * item.getExRate_()));
        }
        item.setBoxAmount_(tboxAmount);
        item.post();
    }

    /**
     * 复制批号明细信息
     *
     * @param handle 分布处理对象
     * @param headIn 复制源数据
     * @return 复制结果，复制成功为1
     * @throws DataValidateException 数据验证异常
     * @throws WorkingException      工作异常
     */
    public DataSet copyLotNoDetail(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(handle)) {
            String uid = headIn.getString("UID_");
            // Only an exact empty string is rejected here. A null UID_ fails later with "record
            // not found".
            DataValidateException.stopRun("记录号不允许为空！", "".equals(uid));
            EntityOne<ProdayDetailEntity> prodayOne = EntityOne.open(handle, ProdayDetailEntity.class, w -> w.eq("UID_", uid));
            DataValidateException.stopRun("记录不存在，无法复制", prodayOne.isEmpty());
            String tbNo = prodayOne.get().getTBNo_();
            //查出原采购单及其状态
            EntityOne<Purh> purh = EntityOne.open(handle, Purh.class, tbNo);
            // 采购订单是否存在
            DataValidateException.stopRun(String.format("采购订单 %s 不存在！", tbNo), purh.isEmpty());
            // 采购订单是否已生效
            DataValidateException.stopRun(String.format("采购订单 %s 已生效！,不允许复制数据", tbNo), purh.get().getStatus_() == 1);
            // 采购订单是否已作废
            DataValidateException.stopRun(String.format("采购订单 %s 已作废！,不允许复制数据", tbNo), purh.get().getStatus_() == -1);
            //查询当天的最大箱号
            String start = "JR";
            MysqlQuery max = new MysqlQuery(handle);
            max.add("select BoxNo_ from %s", "t_proday_detail");
            max.add("where CorpNo_='%s' and AppDate_ like '%s%%' and LotNo_ like '%s%%'", handle.getCorpNo(), new FastDate(), start);
            max.add("order by BoxNo_ desc");
            max.setMaximum(1);
            max.open();
            EntityMany<ProdayDetailEntity> prodayDetail = EntityMany.open(handle, ProdayDetailEntity.class, tbNo);
            // Unlike searchLotNo, this query matches the shorter "JR" prefix, so it also sees box
            // numbers issued under "JR-Y". The counter starts at 1 when none exist today. Both
            // paths keep five digits: "00000" + 12 gives "00012".
            int lastNo = max.eof() ? 1 : Integer.parseInt(max.getString("BoxNo_")) + 1;
            String no = "00000";
            String date = new Datetime().format("yyMMdd");
            String newBoxNo = no + lastNo;
            // The copy takes the source row's part, quantity, English description and remark, but
            // gets a new box and lot number. The purchase totals are then recalculated, so the
            // copied quantity is added to the line.
            prodayDetail.insert(item -> {
                item.setTBNo_(tbNo);
                item.setPartCode_(prodayOne.get().getPartCode_());
                item.setBoxNo_(newBoxNo.substring(newBoxNo.length() - 5));
                item.setLotNo_(start + date + item.getBoxNo_());
                item.setNum_(prodayOne.get().getNum_());
                item.setEnDesc_(prodayOne.get().getEnDesc_());
                item.setRemark_(prodayOne.get().getRemark_());
            });
            updatePurB(handle, tbNo, purh);
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * 获取当前批号的打印所需数据
     *
     * @param handle 分布处理对象
     * @param headIn 传入的数据集
     * @return 返回打印所需的数据集
     * @throws DataValidateException 数据验证异常
     * @throws TBNoNotFindException  采购单号对应的采购单不存在
     */
    public DataSet getLotNoDetailData(IHandle handle, DataRow headIn) throws DataValidateException, TBNoNotFindException, PartNotFindException {
        String uid = headIn.getString("UID_");
        DataValidateException.stopRun("记录号不允许为空！", Utils.isEmpty(uid));
        EntityOne<ProdayDetailEntity> proday = EntityOne.open(handle, ProdayDetailEntity.class, w -> w.eq("UID_", uid));
        DataValidateException.stopRun("记录不存在，无法获取打印数据", proday.isEmpty());
        DataSet dataOut = new DataSet();
        //采购单号放入到主表
        String tbNo = proday.get().getTBNo_();
        EntityOne<Purh> purh = EntityOne.open(handle, Purh.class, tbNo);
        // 采购订单是否存在
        DataValidateException.stopRun(String.format("采购订单 %s 不存在！", tbNo), purh.isEmpty());
        dataOut.head().setValue("TBNo_", tbNo);
        dataOut.head().setValue("TBDate_", purh.get().getTBDate_());
        String partCode = proday.get().getPartCode_();
        // 配件相关资料
        PartinfoEntity entity = EntityQuery.findOne(handle, PartinfoEntity.class, partCode).orElseThrow(() -> new PartNotFindException(partCode));
        //批号明细与配件资料放入到子表
        dataOut.append();
        // The print data always holds one body row: the selected lot row plus the part's
        // descriptions. The part's remark goes under the key PRemark.
        dataOut.copyRecord(proday.current(), "LotNo_", "Num_", "Remark_", "EnDesc_");
        dataOut.setValue("Desc_", entity.getDesc_()).setValue("Spec_", entity.getSpec_());
        dataOut.setValue("EnSpec_", entity.getEnSpec_());
        dataOut.setValue("PRemark", entity.getRemark_());
        return dataOut.setState(1);
    }

    /**
     * 将委托订单的单号、单序转换为同步采购单后完结采购单
     *
     * @return 完成结果，成功返回true，失败返回false
     * @throws ServiceException 服务异常
     * @throws DataException    SQL异常
     */
    public boolean updateFinishCsm() throws ServiceException, DataException {
        while (dataIn().fetch()) {
            String tbNo = dataIn().getString("TBNo_");
            String it = dataIn().getString("It_");
            // Maps each consignment order number and line to the one final synchronized purchase
            // line. If a line has no match, the whole call throws before anything finishes.
            Purb purB = EntityOne.open(this, Purb.class, w ->
                            w.eq("ODNo_", tbNo).eq("ODIt_", it).eq("Final_", 1))
                    .getElseThrow(() -> new DataQueryException("找不到委托订单%s-%s对应的同步采购单", tbNo, it));
            dataIn().setValue("TBNo_", purB.getTBNo_());
            dataIn().setValue("It_", purB.getIt_());
        }
        // The cursor is rewound because the loop above left it at the end and update_finish reads
        // dataIn again.
        dataIn().first();
        return update_finish();
    }

    /**
     * 将委托订单转换为同步采购单后更改采购单价
     *
     * @return 是否更改成功，成功为true，失败为false
     * @throws ServiceException 服务异常
     * @throws DataException    SQL异常
     */
    public boolean changePurOriUPCsm() throws ServiceException, DataException {
        String tbNo = dataIn().head().getString("TBNo_");
        DataSet purB = EntityQuery.findDataSet(this, Purb.class, where -> where.eq("ODNo_",
                tbNo).eq("Final_", 1));
        // If no final synchronized purchase order exists, there is nothing to change and the call
        // reports success.
        if (purB.eof()) {
            return true;
        }
        dataIn().head().setValue("TBNo_", purB.getString("TBNo_"));
        while (dataIn().fetch()) {
            String it = dataIn().getString("It_");
            // Input lines with no matching synchronized line are removed, so the base method only
            // sees translated line numbers.
            if (purB.locate("ODIt_", it))
                dataIn().setValue("It_", purB.getInt("It_"));
            else
                dataIn().delete();
        }
        CsmAccessEntity csmAccess = EntityOne
                .open(this, CsmAccessEntity.class, w -> {
                    w.eq("csm_corp_no_", dataIn().head().getString("csm_corp_no_"));
                    w.eq("status_", 2);
                })
                .getElseThrow(() -> new DataValidateException("当前账套未申请接入云仓，请检查数据！"));
        // The base method runs as the warehouse access record's sales user. Status 2 is the only
        // access state accepted here.
        getSession().setProperty("user_code", csmAccess.getSales_code_());
        dataIn().first();
        return changePurOriUP();
    }

    /**
     * 改采购数量
     *
     * @return 是否更改成功，成功时返回true，失败时返回false
     * @throws ServiceException 服务异常
     * @throws DataException    SQL异常
     */
    public boolean changePurNumCsm() throws ServiceException, DataException {
        String tbNo = dataIn().head().getString("TBNo_");
        DataSet purB = EntityQuery.findDataSet(this, Purb.class, where -> where.eq("ODNo_",
                tbNo).eq("Final_", 1));
        // Same translation as changePurOriUPCsm: an order with no synchronized purchase order
        // returns success without changes.
        if (purB.eof()) {
            return true;
        }
        dataIn().head().setValue("TBNo_", purB.getString("TBNo_"));
        while (dataIn().fetch()) {
            String it = dataIn().getString("It_");
            // Unmatched lines are deleted rather than rejected, so partial input still goes ahead
            // for the lines that do map.
            if (purB.locate("ODIt_", it))
                dataIn().setValue("It_", purB.getInt("It_"));
            else
                dataIn().delete();
        }
        CsmAccessEntity csmAccess = EntityOne
                .open(this, CsmAccessEntity.class, w -> {
                    w.eq("csm_corp_no_", dataIn().head().getString("csm_corp_no_"));
                    w.eq("status_", 2);
                })
                .getElseThrow(() -> new DataValidateException("当前账套未申请接入云仓，请检查数据！"));
        // The session user is switched before calling changePurNum, and nothing here restores it
        // afterward.
        getSession().setProperty("user_code", csmAccess.getSales_code_());
        dataIn().first();
        return changePurNum();
    }

    /**
     * 将委托订单的单号、单序转换为同步采购单后拆分明细
     *
     * @return 是否更新成功，成功为true，失败为false
     * @throws ServiceException 服务异常
     * @throws DataException    数据异常
     */
    public boolean splitDADetailCsm() throws ServiceException, DataException {
        String tbNo = dataIn().head().getString("TBNo_");
        DataSet purB = EntityQuery.findDataSet(this, Purb.class, where -> where.eq("ODNo_",
                tbNo).eq("Final_", 1));
        // An order with no synchronized purchase order is treated as success and the split is
        // skipped.
        if (purB.eof()) {
            return true;
        }
        dataIn().head().setValue("TBNo_", purB.getString("TBNo_"));
        while (dataIn().fetch()) {
            String it = dataIn().getString("It_");
            // Line numbers are rewritten to the synchronized order's It_ values before
            // splitDADetail reads them.
            if (purB.locate("ODIt_", it))
                dataIn().setValue("It_", purB.getInt("It_"));
            else
                dataIn().delete();
        }
        CsmAccessEntity csmAccess = EntityOne
                .open(this, CsmAccessEntity.class, w -> {
                    w.eq("csm_corp_no_", dataIn().head().getString("csm_corp_no_"));
                    w.eq("status_", 2);
                })
                .getElseThrow(() -> new DataValidateException("当前账套未申请接入云仓，请检查数据！"));
        // splitDADetail runs under the sales user of the active warehouse access record.
        getSession().setProperty("user_code", csmAccess.getSales_code_());
        dataIn().first();
        return splitDADetail();
    }
}
