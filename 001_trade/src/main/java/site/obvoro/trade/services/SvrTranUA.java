/*
 * Runs the lifecycle of change sheets of type UA, which restate the quantity and price of lines on
 * earlier AB receipt sheets. A sheet is a Trana2ChangeHEntity header plus Trana2ChangeBEntity
 * lines, each pointing at one receipt line through src_no_ and src_it_. The usual order is: append
 * creates the header, appendBody copies receipt lines in, save edits them, and update_status
 * confirms or voids the sheet. Confirming writes the new figures back into the receipt lines, the
 * linked Purb order lines, and the Trana2h and Purh header totals, all inside the one transaction
 * opened by update_status. The download, search and selectSales methods are read-only views for
 * the UI.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.PassportRecord;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Purb;
import site.obvoro.common.core.entity.Purh;
import site.obvoro.common.core.entity.Trana2b;
import site.obvoro.common.core.entity.Trana2h;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.entity.Trana2ChangeBEntity;
import site.obvoro.common.trade.entity.Trana2ChangeHEntity;
import site.obvoro.mis.other.HistoryLevel;

/**
 * Spring creates this class as a component so that currencyRate can be injected. Every public
 * method takes the caller's IHandle and limits its work to handle.getCorpNo().
 */
@Component
public class SvrTranUA implements IService {

    /**
     * Used only when header totals are rebuilt after confirmation, to format amounts in the
     * document currency and in the default currency.
     */
    @Autowired
    public CurrencyRate currencyRate;

    // 以下是进货单变更单内容

    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException, IOException {
        // The sheet number arrives as TBNo_. An unknown number throws TBNoNotFindException before
        // any output is built.
        String tbNo = headIn.getString("TBNo_");
        EntityOne<Trana2ChangeHEntity> head = EntityOne.open(handle, Trana2ChangeHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));

        DataSet dataOut = new DataSet();
        // The output head starts as a copy of the stored header row. Display names for the
        // creating and updating users and for the supplier are then added to it.
        dataOut.head().copyValues(head.dataSet().current());
        Trana2ChangeHEntity headEntity = head.get();
        BatchCache<SupInfoEntity> supInfo = EntityQuery.findBatch(handle, SupInfoEntity.class);
        dataOut.head().setValue("CreateName", UserList.getName(headEntity.getCreate_user_()));
        dataOut.head().setValue("UpdateName", UserList.getName(headEntity.getUpdate_user_()));
        String cusName = supInfo.getOrDefault(SupInfoEntity::getShortName_, headEntity.getSup_code_());
        dataOut.head().setValue("CusName", cusName);
        dataOut.head().setValue("Status_", headEntity.getStatus_());
        dataOut.head().setValue("TB_", headEntity.getTb_());

        // Each change line is joined to its source receipt line on corp, number and sequence, so
        // Desc_, Spec_ and SpareNum_ come from the receipt. A change line with no matching receipt
        // line is dropped from the result.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select cb.*,b.Desc_,b.Spec_,b.SpareNum_ from %s cb", "t_trana2_change_b");
        query.add("inner join %s b on b.TBNo_= cb.src_no_ and b.CorpNo_=cb.corp_no_ and cb.src_it_=b.It_", "TranA2B");
        query.add("where cb.corp_no_='%s' and cb.tb_no_='%s'", handle.getCorpNo(), escapeSqlText(tbNo));
        query.openReadonly();
        dataOut.appendDataSet(query);
        dataOut.first();
        // OriAmount_ is not stored on the change line; it is recomputed as num_ times price_. For
        // example, 3 × 2.5 gives 7.5, which is then rounded by Utils.roundTo using the negated UA
        // point setting.
        int oriUPPoint = AdminTools.getTBOriUPPoint(handle, TBType.UA);
        while (dataOut.fetch()) {
            double oriAmount = dataOut.getDouble("num_") * dataOut.getDouble("price_");
            dataOut.setValue("OriAmount_", Utils.roundTo(oriAmount, -1 * oriUPPoint));
        }
        return dataOut.setState(1);
    }

    @Description("新增进货单变更单")
    public DataSet append(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataQueryException {
        // A fresh UA number comes from BuildTBNo. If a header with that number already exists, the
        // call fails rather than overwriting it.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.UA);
        EntityOne<Trana2ChangeHEntity> ocH = EntityOne.open(handle, Trana2ChangeHEntity.class, tbNo)
                .isPresentThrow(() -> new DataQueryException("单号已存在！"));
        // The new header starts non-final, dated today, and carries only the supplier from
        // SupCode_. Lines are added later through appendBody.
        ocH.orElseInsert(item -> {
            item.setCorp_no_(handle.getCorpNo());
            item.setTb_no_(tbNo);
            item.setTb_date_(new FastDate());
            item.setTb_(TBType.UA.name());
            item.setSup_code_(headIn.getString("SupCode_"));
            item.setFinal_(false);
        });
        return ocH.dataSet().setState(1);
    }

    @Description("删除进货单变更单单身")
    @DataValidates({ //
            @DataValidate(value = "it", name = "单序", message = "%s 不允许为空！"), //
            @DataValidate(value = "tbNo", name = "单号", message = "%s 不允许为空！") //
    })
    public DataSet deleteBody(IHandle handle, DataRow headIn) throws WorkingException {
        // Both tbNo and it are required by the validations above. Every line with that It_ is
        // removed.
        String tbNo = headIn.getString("tbNo");
        int it = headIn.getInt("it");
        EntityMany<Trana2ChangeBEntity> entity = EntityMany.open(handle, Trana2ChangeBEntity.class, tbNo);
        entity.deleteIf(item -> item.getIt_() == it);
        // Each remaining line is renumbered from its record position so that It_ has no gap where
        // the deleted line was.
        entity.updateAll(item -> item.setIt_(item.findRecNo()));
        return entity.dataSet().setOk();
    }

    @Description("保存进货单变更单")
    public DataSet save(IHandle handle, DataSet dataIn) throws TBNoNotFindException, DataException {
        DataSet dataOut = new DataSet();
        DataRow head = dataIn.head();
        // Final sheets are rejected before the transaction opens, and again once the stored header
        // is loaded; nothing is written for them.
        if (head.getBoolean("Final_")) {
            throw new DataQueryException("调用错误，不能保存已生效的数据！");
        }
        // The header and all line edits share this transaction. Any exception before tx.commit(),
        // including a bad price on a later line, skips the commit.
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = head.getString("tb_no_");
            EntityOne<Trana2ChangeHEntity> entityH = EntityOne.open(handle, Trana2ChangeHEntity.class, tbNo)
                    .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
            // The stored Final_ flag is checked here as well, because the client-sent Final_ flag
            // checked above may be stale or missing.
            if (entityH.get().getFinal_())
                throw new DataQueryException("调用错误，不能保存已生效的数据！");
            entityH.update(item -> {
                item.setRemark_(head.getString("remark_"));
                item.setTb_date_(head.getFastDate("tb_date_"));
            });
            // Each detail row of dataIn is one change line, addressed by tb_no_ and it_. Only
            // num_, price_ and remark_ are overwritten.
            if (!dataIn.eof()) {
                while (dataIn.fetch()) {
                    // A price of zero or less rejects the whole save, not just that row.
                    if (dataIn.getDouble("price_") <= 0) {
                        throw new DataValidateException("新单价不允许小于等于0");
                    }
                    EntityOne<Trana2ChangeBEntity> entityB = EntityOne.open(handle, Trana2ChangeBEntity.class, tbNo, dataIn.getString("it_"));
                    entityB.update(item -> {
                        item.setNum_(dataIn.getDouble("num_"));
                        item.setPrice_(dataIn.getDouble("price_"));
                        item.setRemark_(dataIn.getString("remark_"));
                    });
                }
            }
            tx.commit();
        }
        return dataOut.setState(1);
    }

    @Description("更新状态")
    public DataSet update_status(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        // The whole status change runs in one transaction. The commit happens only after the
        // chosen branch returns without throwing.
        try (Transaction tx = new Transaction(handle)) {
            // 变更后的新状态
            TBStatusEnum status = headIn.getEnum("Status_", TBStatusEnum.class);
            String tbNo = headIn.getString("TBNo_");
            EntityOne<Trana2ChangeHEntity> entityH = EntityOne.open(handle, Trana2ChangeHEntity.class, tbNo);
            EntityMany<Trana2ChangeBEntity> entityB = EntityMany.open(handle, Trana2ChangeBEntity.class, tbNo);

            // Only 已作废 (void) and 已生效 (confirm) are accepted. Reverting to 未生效 is refused, and any
            // other status fails with its ordinal in the message.
            DataSet dataOut = switch (status) {
                // 不可撤销单据，请重新变更！
                case 未生效 -> throw new DataValidateException("不可撤消单据，请重新变更！");
                case 已作废 -> updateStatus3(handle, entityH, entityB, tbNo);
                case 已生效 -> updateStatus1(handle, entityH, entityB, tbNo);
                default -> throw new DataValidateException("错误的调用方式，NewStatus = " + status.ordinal());
            };
            tx.commit();
            return dataOut.setOk();
        }
    }

    private DataSet updateStatus3(IHandle handle, EntityOne<Trana2ChangeHEntity> entityH, EntityMany<Trana2ChangeBEntity> entityB, String tbNo) throws DataValidateException, WorkingException {
        // A sheet can be voided once, and only while Final_ is false. A confirmed sheet is refused
        // here.
        if (entityH.get().getStatus_() == TBStatusEnum.已作废) {
            throw new WorkingException("不可以重复作废单据！");
        }

        if (entityH.get().getFinal_())
            throw new WorkingException("您不可以直接作废已生效的单据！");

        entityH.update(item -> item.setStatus_(TBStatusEnum.已作废));

        // The void is written to the one-year history log, using the session user's name.
        String tempStr = String.format("%s 作废了草稿状态的变更单 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return new DataSet().setOk();
    }

    private DataSet updateStatus1(IHandle handle, EntityOne<Trana2ChangeHEntity> entityH, EntityMany<Trana2ChangeBEntity> entityB, String tbNo) throws ServiceException, DataException {
        // Confirmation needs the cancel right on purchase.stock.in. Without it,
        // DataValidateException.stopRun aborts before anything is read or changed.
        PassportRecord ps = new PassportRecord(handle, "purchase.stock.in");
        DataValidateException.stopRun("您没有进货单撤销权限，不允许生效进货单变更单！", !ps.isCancel());
        // 已生效的单据不可重复确认请求
        Trana2ChangeHEntity headEntity = entityH.get();
        // The guards run in this order: already confirmed, voided, no lines. All of them fire
        // before any source document is touched.
        DataValidateException.stopRun("不可以重复确认单据！", headEntity.getStatus_() == TBStatusEnum.已生效);
        DataValidateException.stopRun("已作废的单据不允许确认！", headEntity.getStatus_() == TBStatusEnum.已作废);
        DataValidateException.stopRun("单身记录为空，不允许确认单据！", entityB.isEmpty());
        // 已生成应收对账单的进货单不允许确认
        Set<String> abNos = entityB.map(Trana2ChangeBEntity::getSrc_no_).keySet();
        Set<Trana2h> tranb1hSet = EntityQuery.findMany(handle, Trana2h.class,
                where -> where.in("TBNo_", abNos)
                        .neq("BillNo_", "")
                        .isNull("BillNo_", false));
        // Stored line prices are checked again, because lines may have changed since save ran its
        // own check.
        for (Trana2ChangeBEntity entity : entityB) {
            if (entity.getPrice_() <= 0) {
                throw new DataValidateException("新单价不允许小于等于0");
            }
        }

        if (!Utils.isEmpty(tranb1hSet)) {
            throw new DataQueryException("存在已生成应收对账单的进货单：%s",
                    tranb1hSet.stream().map(Trana2h::getTBNo_).collect(Collectors.joining(",")));
        }

        // 启用工作流时，审核未通过则改为送签状态
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(handle,
                        DataRow.of("tb", TBType.UA.name()))
                .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");

        // When the UA workflow is on and its check fails, the sheet only moves to 已送签 and the
        // method returns work_flow_ = true. No source document is changed, but update_status still
        // commits that status change.
        if (workFlowEnabled) {
            String flowClass = WorkflowConfig.getFlowClass(handle, TBType.UA);
            WorkflowImpl obj = (WorkflowImpl) Application.getBean(handle, flowClass);
            if (!obj.check(new DataRow().loadFromEntity(headEntity))) {
                entityH.update(item -> item.setStatus_(TBStatusEnum.已送签));
                DataSet dataSet = new DataSet();
                dataSet.head().setValue("work_flow_", true);
                return dataSet.setOk();
            }
        }

        // 保存合计量变化量 <单号，[合计金额变化量，合计数量变化量，箱金额变化量]>
        Map<String, Double[]> changeMap = new HashMap<>();

        // 进货单保存变更数据
        for (Trana2ChangeBEntity entity : entityB) {
            // 修改进货单单身金额
            EntityOne<Trana2b> trana2b = EntityOne.open(handle, Trana2b.class, entity.getSrc_no_(), String.valueOf(entity.getSrc_it_()))
                    .isEmptyThrow(() -> new DataQueryException("找不到单据：%s-%s", entity.getSrc_no_(), entity.getSrc_it_()));
            // The old amount, box amount and quantity are kept so that the change in each can be
            // added to the header totals later.
            Trana2b trana2bEntity = trana2b.get();
            Double oldAmount = trana2bEntity.getOriAmount_();
            Double oldBoxAmount = trana2bEntity.getBoxOriAmount_();
            Double oldNum = trana2bEntity.getNum_();
            // 单身没有变更不修改
            if (!oldNum.equals(entity.getNum_())
                    || !trana2bEntity.getOriUP_().equals(entity.getPrice_())) {
                // A receipt line is rewritten only if quantity or unit price differs. Unchanged
                // lines skip straight to being marked final.
                trana2bEntity.setNum_(entity.getNum_());
                // 原SpareNum_不为0时一并修改
                if (trana2bEntity.getSpareNum_() != 0) {
                    // If SpareNum_ was non-zero it is set equal to the new Num_. The amount on the
                    // next line, (Num_ − SpareNum_) × price, then comes out as 0.
                    trana2bEntity.setSpareNum_(entity.getNum_());
                }
                trana2bEntity.setOriUP_(entity.getPrice_());
                // Example with SpareNum_ 0: the old line is 10 × 5 = 50 and the change is to 8 at
                // 6, giving 48. That adds −2 to the amount change and −2 to the quantity change.
                double oriAmount = (trana2bEntity.getNum_() - trana2bEntity.getSpareNum_()) * entity.getPrice_();
                trana2bEntity.setOriAmount_(oriAmount);
                // Discount_ is recomputed as new price over GoodUP_ only when both are non-zero;
                // otherwise the old discount stays.
                if (trana2bEntity.getGoodUP_() != 0 && trana2bEntity.getOriUP_() != 0)
                    trana2bEntity.setDiscount_(entity.getPrice_() / trana2bEntity.getGoodUP_());
                // 填写箱数
                if (trana2bEntity.getRate1_() != 0) {
                    // Num1_ is recomputed only when Rate1_ is non-zero. For example, 24 / 12 gives
                    // 2, after which BoxOriUP_ is 12 × 2 = 24 and BoxOriAmount_ is 2 × 24 = 48.
                    trana2bEntity.setNum1_(trana2bEntity.getNum_() / trana2bEntity.getRate1_());
                }
                // 重算箱原币单价，原币金额
                trana2bEntity.setBoxOriUP_(trana2bEntity.getRate1_() * trana2bEntity.getOriUP_());
                trana2bEntity.setBoxOriAmount_(trana2bEntity.getNum1_() * trana2bEntity.getBoxOriUP_());
                trana2b.post(trana2bEntity);

                // The changes are added up per receipt number in changeMap. Several lines from the
                // same receipt then make a single update to that receipt's header.
                Double changeAmount = trana2bEntity.getOriAmount_() - oldAmount;
                Double changeNum = trana2bEntity.getNum_() - oldNum;
                Double changeBoxAmount = trana2bEntity.getBoxOriAmount_() - oldBoxAmount;
                if (changeMap.containsKey(entity.getSrc_no_())) {
                    changeAmount += changeMap.get(entity.getSrc_no_())[0];
                    changeNum += changeMap.get(entity.getSrc_no_())[1];
                    changeBoxAmount += changeMap.get(entity.getSrc_no_())[2];
                }
                changeMap.put(entity.getSrc_no_(), new Double[]{changeAmount, changeNum, changeBoxAmount});

                // 若进货单变更了，对应的采购单也要变更
                if (!Utils.isEmpty(trana2bEntity.getPurNo_()) && trana2bEntity.getPurIt_() > 0) {
                    // 修改采购订单单身金额
                    EntityOne<Purb> purb = EntityOne.open(handle, Purb.class, trana2bEntity.getPurNo_(), String.valueOf(trana2bEntity.getPurIt_()))
                            .isEmptyThrow(() -> new DataQueryException("找不到单据：%s-%s", trana2bEntity.getPurNo_(), trana2bEntity.getPurIt_()));
                    Purb purbEntity = purb.get();
                    oldAmount = purbEntity.getOriAmount_();
                    oldBoxAmount = purbEntity.getBoxOriAmount_();
                    oldNum = purbEntity.getNum_();
                    // Only a price difference updates the order line. Its amount, discount and box
                    // figures are recomputed the same way as the receipt line, except that Num1_
                    // is left alone.
                    if (!purbEntity.getOriUP_().equals(entity.getPrice_())) {
                        purbEntity.setOriUP_(entity.getPrice_());
                        oriAmount = (purbEntity.getNum_() - purbEntity.getSpareNum_()) * entity.getPrice_();
                        purbEntity.setOriAmount_(oriAmount);
                        if (purbEntity.getGoodUP_() != 0 && purbEntity.getOriUP_() != 0)
                            purbEntity.setDiscount_(entity.getPrice_() / purbEntity.getGoodUP_());
                        // 重算箱原币单价，原币金额
                        purbEntity.setBoxOriUP_(purbEntity.getRate1_() * purbEntity.getOriUP_());
                        purbEntity.setBoxOriAmount_(purbEntity.getNum1_() * purbEntity.getBoxOriUP_());
                        purb.post(purbEntity);

                        changeAmount = purbEntity.getOriAmount_() - oldAmount;
                        changeNum = purbEntity.getNum_() - oldNum;
                        changeBoxAmount = purbEntity.getBoxOriAmount_() - oldBoxAmount;
                        // Order changes are added up under the order number in the same map as
                        // receipt changes. The key's first two letters decide which header type it
                        // updates later.
                        if (changeMap.containsKey(trana2bEntity.getPurNo_())) {
                            changeAmount += changeMap.get(trana2bEntity.getPurNo_())[0];
                            changeNum += changeMap.get(trana2bEntity.getPurNo_())[1];
                            changeBoxAmount += changeMap.get(trana2bEntity.getPurNo_())[2];
                        }
                        changeMap.put(trana2bEntity.getPurNo_(), new Double[]{changeAmount, changeNum, changeBoxAmount});
                    }
                }
            }

            // Every line of the sheet is marked final, whether or not it changed its source.
            entity.setFinal_(true);
            entityB.post(entity);
        }

        // 变更对应的进货和采购主表
        for (String key : changeMap.keySet()) {
            // The first two characters of each key choose the header type: AB maps to Trana2h and
            // DA to Purh. Any other prefix throws, which skips the commit in update_status.
            TBType tb = TBType.of(key.substring(0, 2));
            switch (tb) {
                case AB:
                    EntityOne<Trana2h> trana2h = EntityOne.open(handle, Trana2h.class, key)
                            .isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", key));
                    Trana2h trana2hEntity = trana2h.get();
                    // The new total is the stored total plus the change. For example, Amount_ 100
                    // with a change of −2 and ExRate_ 7 gives Amount_ 98 and TOriAmount_ 686,
                    // before currency formatting.
                    double tAmount = trana2hEntity.getAmount_() + changeMap.get(key)[0];
                    double toriNum = trana2hEntity.getSumNum_() + changeMap.get(key)[1];
                    double boxAmount = trana2hEntity.getBoxAmount_() + changeMap.get(key)[2];
                    trana2hEntity.setAmount_(currencyRate.formatAmount(handle, trana2hEntity.getCurrency_(), tAmount));
                    trana2hEntity.setTOriAmount_(currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle), tAmount * trana2hEntity.getExRate_()));
                    trana2hEntity.setSumNum_(toriNum);
                    trana2hEntity.setBoxAmount_(currencyRate.formatAmount(handle, trana2hEntity.getCurrency_(), boxAmount));
                    trana2h.post(trana2hEntity);
                    break;
                case DA:
                    EntityOne<Purh> purh = EntityOne.open(handle, Purh.class, key)
                            .isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", key));
                    Purh purhEntity = purh.get();

                    tAmount = purhEntity.getAmount_() + changeMap.get(key)[0];
                    toriNum = purhEntity.getSumNum_() + changeMap.get(key)[1];
                    boxAmount = purhEntity.getBoxAmount_() + changeMap.get(key)[2];
                    purhEntity.setAmount_(currencyRate.formatAmount(handle, purhEntity.getCurrency_(), tAmount));
                    purhEntity.setTOriAmount_(currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle), tAmount * purhEntity.getExRate_()));
                    purhEntity.setSumNum_(toriNum);
                    purhEntity.setBoxAmount_(currencyRate.formatAmount(handle, purhEntity.getCurrency_(), boxAmount));
                    purh.post(purhEntity);
                    break;
                default:
                    throw new DataValidateException(String.format("不支持的单别：%s", tb.name()));
            }
        }

        // 同步其他未生效变更单单身的原数量与原单价
        entityB.forEach(entity -> {
            // Other sheets that still have non-final lines on the same receipt line get src_num_
            // and src_price_ refreshed to the confirmed figures. This sheet's own lines were just
            // posted as final, so the final_ = 0 filter leaves them out.
            EntityMany<Trana2ChangeBEntity> otherOrdb = EntityMany.open(handle, Trana2ChangeBEntity.class, (SqlWhere where) -> {
                where.eq("src_no_", entity.getSrc_no_());
                where.eq("src_it_", entity.getSrc_it_());
                where.eq("final_", 0);
            });
            otherOrdb.updateAll(other -> {
                other.setSrc_num_(entity.getNum_());
                other.setSrc_price_(entity.getPrice_());
            });
        });
        // The header is marked 已生效 and final only after every source document has been posted.
        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.已生效);
            item.setFinal_(true);
        });

        String tempStr = String.format("%s 确认了草稿状态的变更单 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return new DataSet().setOk();
    }

    @Description("根据条件查询进货单变更单")
    public DataSet search(IHandle handle, DataRow headIn) throws ServiceExecuteException, IOException {
        BuildQuery f = new BuildQuery(handle);
        // Results are always limited to the caller's corp. Every other filter is applied only when
        // its key is present in headIn.
        f.byField("h.corp_no_", handle.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.tb_date_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("status_")) {
            int status = headIn.getInt("status_");
            // A status_ above −2 matches that exact status. A value of −2 or less means every
            // sheet that is not voided.
            if (status > -2)
                f.byField("h.status_", status);
            else
                f.byParam(String.format("h.status_<>%s", TBStatusEnum.已作废.ordinal()));
        }

        if (headIn.hasValue("tb_no_")) {
            f.byField("h.tb_no_", headIn.getString("tb_no_"));
        }

        if (headIn.hasValue("sup_code_")) {
            f.byField("h.sup_code_", headIn.getString("sup_code_"));
        }

        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"h.remark_"}, headIn.getString("SearchText_"));
        }
        // The select clause is added after the filters; BuildQuery assembles the final SQL when it
        // is opened.
        f.add("select h.* from %s h", "t_trana2_change_h");

        // 按原进货单号查询变更单
        if (headIn.hasValue("src_no_")) {
            // The subquery keeps sheets that have at least one line on the given receipt number.
            // The number passes through escapeSqlText before it is embedded.
            f.byParam(String.format("h.tb_no_ in (select ob.tb_no_ from %s ob inner join %s b on ob.src_no_=b.TBNo_"
                            + " and ob.corp_no_=b.CorpNo_ where b.TBNo_='%s' and ob.corp_no_='%s')",
                    "t_trana2_change_b", "TranA2B", escapeSqlText(headIn.getString("src_no_")), handle.getCorpNo()));
        }

        DataSet query = f.openReadonly();
        BatchCache<SupInfoEntity> supInfo = EntityQuery.findBatch(handle, SupInfoEntity.class);
        while (query.fetch()) {
            query.setValue("Name_", supInfo.getOrDefault(SupInfoEntity::getShortName_, query.getString("sup_code_")));
            query.setValue("User_", UserList.getName(query.getString("create_user_")));
            TBStatusEnum status = query.getEnum("status_", TBStatusEnum.class);

            String tbNo = query.getString("tb_no_");
            // Only sheets waiting for sign-off fetch their audit result. Its <br> breaks are
            // swapped for &nbsp; so the text fits on one grid line.
            if (status == TBStatusEnum.已送签) {
                // 获取未通过原因
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord
                        .callLocal(handle, DataRow.of("TBNo_", tbNo, "data", "")
                        ).getHeadOutElseThrow().getString("result");
                query.setValue("check_record", result.replace("<br>", "&nbsp;"));
            }
        }
        return query.setState(1);
    }

    @Description("查找厂商的进货单")
    public DataSet selectSales(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        MysqlQuery query = new MysqlQuery(handle);
        // The query lists lines of the supplier's AB receipts that could be added to a change
        // sheet. Only receipts with Status_ 1 and Final_ 1 and no BillNo_ are listed, newest
        // first.
        query.add("select h.TBNo_,b.PartCode_,b.Desc_,b.Spec_,b.It_,b.Num_,b.OriUP_,b.Remark_,h.TBDate_");
        query.add("from %s h", "TranA2H");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        query.add("where h.CorpNo_='%s' and h.SupCode_='%s' and h.TB_='%s'",
                handle.getCorpNo(), escapeSqlText(headIn.getString("SupCode_")), TBType.AB.name());
        if (headIn.hasValue("TBNo_")) {
            query.add("and h.TBNo_='%s'", escapeSqlText(headIn.getString("TBNo_")));
        }

        if (headIn.hasValue("TBDate_From")) {
            query.add("and h.TBDate_ between '%s' and '%s'", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("Desc_")) {
            // The doubled percent signs survive String.format as %, so the filter becomes a
            // contains-match, for example %bolt%.
            query.add("and b.Desc_ like '%%%s%%'", escapeSqlText(headIn.getString("Desc_")));
        }
        if (headIn.hasValue("Spec_")) {
            query.add("and b.Spec_ like '%%%s%%'", escapeSqlText(headIn.getString("Spec_")));
        }

        query.add("and h.Status_=1 and h.Final_=1 and (h.BillNo_='' or h.BillNo_ is null)");
        query.add("order by h.TBDate_ desc");

        query.openReadonly();
        return query.setState(1);
    }

    @Description("新增进货单变更单单身")
    public boolean appendBody(IHandle handle, DataSet headIn) throws DataException {
        // Each detail row names a source receipt line. Lines already on the sheet are matched
        // through the key "src_no_;src_it_".
        String tbNo = headIn.getString("tbNo");
        EntityMany<Trana2ChangeBEntity> ordMany = EntityMany.open(handle, Trana2ChangeBEntity.class, tbNo);
        Map<String, Trana2ChangeBEntity> ordMap = ordMany.map(item -> item.getSrc_no_() + ";" + item.getSrc_it_());
        BatchCache<Trana2b> tranb1bList = EntityQuery.findBatch(handle, Trana2b.class);
        while (headIn.fetch()) {
            String srcNo = headIn.getString("src_no_");
            int it = headIn.getInt("src_it_");
            // Source lines are read through a BatchCache. A missing receipt line aborts the call,
            // and rows already posted before it are not undone here.
            Trana2b entityb = tranb1bList.get(srcNo, String.valueOf(it))
                    .orElseThrow(() -> new DataQueryException("找不到单据：%s-%s", srcNo, it));
            if (ordMap.containsKey(srcNo + ";" + it)) {
                Trana2ChangeBEntity entity = ordMap.get(srcNo + ";" + it);
                // Adding a source line that is already on the sheet adds its receipt quantity
                // again. For example, a stored 10 plus a receipt quantity of 10 becomes 20.
                entity.setNum_(entity.getNum_() + entityb.getNum_());
                ordMany.post(entity);
            } else {
                ordMany.insert(entity -> {
                    entity.setCorp_no_(handle.getCorpNo());
                    entity.setTb_no_(tbNo);
                    // A new line takes the next sequence after the current count. The receipt's
                    // quantity and unit price fill both the editable fields and the src_ fields
                    // kept for comparison.
                    entity.setIt_(ordMany.size() + 1);
                    entity.setPart_code_(entityb.getPartCode_());
                    entity.setSrc_no_(srcNo);
                    entity.setSrc_it_(it);
                    entity.setNum_(entityb.getNum_());
                    entity.setPrice_(entityb.getOriUP_());
                    entity.setSrc_num_(entityb.getNum_());
                    entity.setSrc_price_(entityb.getOriUP_());
                });
            }
        }
        return true;
    }

    @DataValidate(value = "tb_no_", name = "单据编号")
    public boolean updateFlowHB(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("tb_no_");
        // The workflow record for the number is updated first. After that, the header is reset to
        // 未生效 unless it is already 已生效, in which case the call throws.
        WorkflowConfig.updateFlowH_B(handle, tbNo);
        EntityOne<Trana2ChangeHEntity> one = EntityOne.open(handle, Trana2ChangeHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo));
        Trana2ChangeHEntity entity = one.get();
        if (entity.getStatus_() == TBStatusEnum.已生效) {
            throw new DataQueryException("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo);
        }
        one.update(item -> item.setStatus_(TBStatusEnum.未生效));
        return true;
    }

    /**
     * Returns an empty string for null. Otherwise it doubles every backslash and every single
     * quote so the value can sit inside a quoted SQL literal.
     */
    private static String escapeSqlText(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    public static void main(String[] args) {
        // Passes this service class to ServiceSign.buildSourceCode when run as a standalone
        // program.
        ServiceSign.buildSourceCode(SvrTranUA.class);
    }

}
