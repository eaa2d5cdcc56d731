/*
 * Handles sales-order change documents (type UO): it creates a header, adds lines copied from
 * existing sales-order lines, saves edited quantities and prices, voids or confirms the document,
 * and searches and downloads it. The expected sequence is append for the header, then appendBody,
 * then save, then update_status with 1. Confirming checks each line against its OrdB row and posts
 * quantity deltas as MRP demand through an UpdateManager. It then rewrites the OrdB line amounts
 * and folds the per-order differences into the OrdH totals. The header and line entities are
 * opened once in update_status and shared by the two private status handlers.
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
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Ordb;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.trade.entity.OrderChangeB;
import site.obvoro.trade.api.ApiTranUO;
import site.obvoro.trade.entity.OrderChangeH;

@Component
@Scope("prototype")
public class SvrTranUO extends CustomService implements ApiTranUO {
    /**
     * Used only during confirmation, to round order totals to the precision of the document
     * currency and of the default currency.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Fails with TBNoNotFindException when no header has this number. The result head is the
     * stored header plus display names, and the body is the change lines. The inner join to OrdB
     * on order number, line number and corp drops any change line whose sales-order line is gone.
     */
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException, IOException {
        String tbNo = headIn.getString("TBNo_");
        EntityOne<OrderChangeH> head = EntityOne.open(handle, OrderChangeH.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(head.dataSet().current());

        //处理客户名称与操作员名称
        BatchCache<CusInfoEntity> curInfo = EntityQuery.findBatch(handle, CusInfoEntity.class);
        // Names for the applicant and the last updater are looked up by user code, and the
        // customer name comes from the batch cache of customer records.
        dataOut.head().setValue("AppName", UserList.getName(head.get().getApp_user_()));
        dataOut.head().setValue("UpdateName", UserList.getName(head.get().getUpdate_user_()));
        dataOut.head().setValue("CusName", curInfo.getOrDefault(CusInfoEntity::getName_, head.get().getCus_code_()));
        //查出来变更单的消息
        MysqlQuery query = new MysqlQuery(this);
        // Alongside every change-line column, the query takes the sales-order line's description,
        // spec, spare quantity and shipped quantities.
        query.add("select cb.*,b.Desc_,b.Spec_,b.SpareNum_,b.OutNum_,b.SpareOut_ from %s cb", "t_ord_change_b");
        query.add("inner join %s b on b.TBNo_= cb.order_no_ and b.CorpNo_=cb.corp_no_ and cb.order_it_=b.It_", "OrdB");
        query.add("where cb.corp_no_='%s' and cb.tb_no_='%s'", this.getCorpNo(), escapeSql(tbNo));
        query.openReadonly();
        dataOut.appendDataSet(query);
        return dataOut.setState(1);
    }

    // 新增销售订单变更单单头
    @Description("新增销售订单变更单")
    public DataSet append(IHandle handle, DataRow headIn) throws TBNoNotFindException, WorkingException {
        // A fresh UO number is generated first, and isPresentThrow rejects the rare case where a
        // header with that number already exists.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.UO);
        EntityOne<OrderChangeH> ocH = EntityOne.open(handle, OrderChangeH.class, tbNo)
                .isPresentThrow(() -> new WorkingException("单号已存在！"));
        // The insert runs only because the entity was just shown to be empty. The new header
        // starts as not final and takes the customer from CusCode_.
        ocH.orElseInsert(item -> {
            item.setCorp_no_(handle.getCorpNo());
            item.setTb_no_(tbNo);
            item.setTb_date_(new FastDate());
            item.setTb_(TBType.UO.name());
            item.setCus_code_(headIn.getString("CusCode_"));
            item.setFinal_(false);
        });
        return ocH.dataSet().setState(1);
    }

    //删除变更单单身
    @Description("删除销售订单变更单单身")
    @DataValidates({
            @DataValidate(value = "it", name = "单序", message = "%s 不允许为空！"),
            @DataValidate(value = "tbNo", name = "单号", message = "%s 不允许为空！")})
    public DataSet deleteBody(IHandle handle, DataRow headIn) throws WorkingException {
        // deleteBody drops the line whose it_ matches, then renumbers the remaining lines of the
        // same document.
        String tbNo = headIn.getString("tbNo");
        int it = headIn.getInt("it");
        EntityMany<OrderChangeB> entity = EntityMany.open(handle, OrderChangeB.class, tbNo);

        entity.deleteIf(item -> item.getIt_() == it);
        entity.forEach(item -> {
            // The counter restarts on each pass, so repeated passes write the same sequence again.
            int itNo = 1;
            //处理原订单变更单的序号 重新排序
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "t_ord_change_b");
            query.add("where corp_no_='%s' and tb_no_='%s'", handle.getCorpNo(), item.getTb_no_());
            query.open();
            if (query.eof()) {
                return;
            }
            while (query.fetch()) {
                query.edit().setValue("it_", itNo++).post();
            }
        });
        return entity.dataSet().setOk();
    }

    // 保存变更单
    @Description("保存销售订单变更单")
    public DataSet save(IHandle handle, DataSet dataIn) throws TBNoNotFindException, WorkingException {
        DataSet dataOut = new DataSet();
        // The head carries tb_no_, remark_, tb_date_ and Final_, and the rows carry it_, num_,
        // price_ and remark_.
        DataRow head = dataIn.head();
        // Final_ from the caller's head is checked here, and the stored flag is checked once the
        // document is opened.
        if (head.getBoolean("Final_"))
            throw new WorkingException("调用错误，不能保存已生效的数据！");
        // Nothing is committed unless every line update succeeds, because the transaction closes
        // without commit when an exception escapes.
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = head.getString("tb_no_");
            EntityOne<OrderChangeH> entityH = EntityOne.open(handle, OrderChangeH.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo));
            if (entityH.get().getFinal_())
                throw new WorkingException("调用错误，不能保存已生效的数据！");
            //从head里面获取客户备注和日期
            entityH.update(item -> {
                item.setRemark_(head.getString("remark_"));
                item.setTb_date_(head.getFastDate("tb_date_"));
            });
            //从dataIn的b表里面修改相应的东西
            if (!dataIn.eof()) {
                while (dataIn.fetch()) {
                    // Each incoming row is matched to a stored line by document number and it_.
                    // Only num_, price_ and remark_ change, so the order references and the ori_
                    // baseline values stay as they were.
                    EntityOne<OrderChangeB> entityB = EntityOne.open(handle, OrderChangeB.class, tbNo, dataIn.getString("it_"));
                    entityB.update(item -> {
                        item.setNum_(dataIn.getDouble("num_"));
                        item.setPrice_(dataIn.getDouble("price_"));
                        item.setRemark_(dataIn.getString("remark_"));
                    });
                }
            }
            tx.commit();
        }
        // The caller gets only a success state and no data.
        return dataOut.disableStorage().setState(1);
    }

    //更新变更单状态
    @Description("更新状态")
    public DataSet update_status(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        // A status of -1 voids the document, 1 confirms it, 0 is refused because confirmed
        // documents cannot be undone, and any other value is an error. Both handlers run inside
        // one transaction that commits only after the handler returns.
        try (Transaction tx = new Transaction(handle)) {
            int status = headIn.getInt("Status_");
            String tbNo = headIn.getString("TBNo_");
            EntityOne<OrderChangeH> entityH = EntityOne.open(handle, OrderChangeH.class, tbNo);
            EntityMany<OrderChangeB> entityB = EntityMany.open(handle, OrderChangeB.class, tbNo);
            switch (status) {
                case -1:
                    // 作废变更单
                    updateStatus3(handle, entityH, entityB, tbNo);
                    break;
                case 0:
                    throw new WorkingException("不可撤消单据，请重新变更！");
                case 1:
                    updateStatus1(handle, entityH, entityB, tbNo, headIn);
                    break;
                default:
                    throw new WorkingException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }
            tx.commit();
            DataSet dataOut = new DataSet();
            dataOut.appendDataSet(entityH.dataSet());
            // This passes back the workFlowMessage value that updateStatus1 writes into headIn
            // when the workflow check fails.
            dataOut.head().setValue("workFlowMessage", headIn.getDouble("workFlowMessage"));
            return dataOut.setState(1);
        }
    }

    //作废草稿状态的变更单
    private void updateStatus3(IHandle handle, EntityOne<OrderChangeH> entityH, EntityMany<OrderChangeB> entityB, String tbNo) throws DataValidateException, WorkingException {
        //判断单据是否是已废弃 已废弃的单子
        if (entityH.get().getStatus_().intValue() == -1)
            throw new WorkingException("不可以重复作废单据！");
        //判断是否已经生效  已经生效电子单据不可以直接作废
        if (entityH.get().getFinal_())
            throw new WorkingException("您不可以直接作废已生效的单据！");

        //单据转为作废状态
        entityH.update(item -> item.setStatus_(-1));

        // The void is logged in the one-year history, naming the session user and the document.
        String tempStr = String.format("%s 作废了草稿状态的变更单 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
    }

    //确定变更单生效操作
    private void updateStatus1(IHandle handle, EntityOne<OrderChangeH> entityH, EntityMany<OrderChangeB> entityB, String tbNo, DataRow headIn) throws ServiceException, DataException {
        //判断单据是否已确认
        DataValidateException.stopRun("不可以重复确认单据！", entityH.get().getStatus_() == 1);
        DataValidateException.stopRun("已作废的单据不允许确认！", entityH.get().getStatus_() == -1);
        //判断单身是否为空
        DataValidateException.stopRun("单身记录为空，不允许确认单据！", entityB.isEmpty());

        DataSet cdsTranH = entityH.dataSet();
        DataSet cdsTranB = entityB.dataSet();

        // Stock-book changes are collected here and applied only by um.execute below, in the month
        // taken from the document date.
        UpdateManager um = new UpdateManager(this);
        //设置账务月别
        um.setBookMonth(cdsTranH.getDatetime("tb_date_").getYearMonth());
        um.addBook(new StockTotalBook());
        //判断变更单单身是否符合要求
        while (cdsTranB.fetch()) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select PartCode_,Num_,OutNum_,Finish_,OriUP_,CWCode_,MRPDisable_ from %s", "OrdB");
            query.add("where CorpNo_='%s' and TBNo_='%s' ", handle.getCorpNo(), escapeSql(cdsTranB.getString("order_no_")));
            query.add("and It_='%s'", escapeSql(cdsTranB.getString("order_it_")));
            query.openReadonly();
            if (query.eof()) {
                throw new WorkingException(String.format("销售订单：%s-%s 不存在！", cdsTranB.getString("order_no_"), cdsTranB.getString("order_it_")));
            }
            // The check that forbids a price change after shipment is skipped for one corporation
            // code.
            if (!"224005".equals(this.getCorpNo()))
                if (query.getDouble("OutNum_") > 0 && cdsTranB.getDouble("price_") != query.getDouble("OriUP_")) {
                    throw new WorkingException(String.format("销售订单：%s-%s 已出货，不允许变更单价！", cdsTranB.getString("order_no_"), cdsTranB.getString("order_it_")));
                }
            // The new quantity cannot fall below what has already shipped. For example, with
            // OutNum_ 30, a change to 25 is rejected and a change to 30 passes.
            if (query.getDouble("OutNum_") > 0 && cdsTranB.getDouble("num_") < query.getDouble("OutNum_")) {
                throw new WorkingException(String.format("销售订单：%s-%s 已出货，变更数量 %s 不允许小于出货数量 %s！", cdsTranB.getString("order_no_"), cdsTranB.getString("order_it_"), cdsTranB.getDouble("num_"), query.getDouble("OutNum_")));
            }
            // A finished line accepts a change line only if its quantity and price equal the
            // current order values.
            if (query.getInt("Finish_") != 0 && (cdsTranB.getDouble("num_") != query.getDouble("Num_") || cdsTranB.getDouble("price_") != query.getDouble("OriUP_"))) {
                throw new WorkingException(String.format("销售订单：%s-%s，已完成或已结案，不允许变更！", cdsTranB.getString("order_no_"), cdsTranB.getString("order_it_")));
            }
            //生成需求，以原始数量与变更后数量之差为依据
            Double num = cdsTranB.getDouble("num_") - cdsTranB.getDouble("ori_num_");
            //如果不属于MRP管控，就不需处理
            if (!query.getBoolean("MRPDisable_")) {
                //数 = 本次库存变更数量 - 原来下推数量
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(cdsTranH.getFastDate("tb_date_"));
                data.setCwCode(query.getString("CWCode_"));
                data.setPartCode(query.getString("PartCode_"));
                data.setOrdNum(num);
            }
        }
        //如果作业模块变更单工作流是开启的，那就必须由审核总表来变更状态
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this,
                DataRow.of("tb", TBType.UO.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        boolean workFlow = headIn.getBoolean("WorkFlow_");
        if (workFlowEnabled && !workFlow) {
            String flowClass = WorkflowConfig.getFlowClass(this, TBType.UO);
            WorkflowImpl obj = (WorkflowImpl) Application.getBean(this, flowClass);
            // 检查出问题重新变更为处理中
            if (!obj.check(cdsTranH.current())) {
                entityH.update(item -> item.setStatus_(2));
                // 这个值是用来表示 判断工作流存在
                headIn.setValue("workFlowMessage", true);
            }
            return;
        }
        //执行账本更新
        um.execute();
        //修改销售订单金额
        //<销售订单单号,[变更金额,变更数量,变更箱金额]>
        Map<String, Double[]> changeMap = new HashMap<>();
        // Each change line is applied to its sales-order line, and every change line is marked
        // final even when its quantity and price already matched.
        entityB.updateAll(entity -> {
            //开始处理
            MysqlQuery ordQuery = new MysqlQuery(handle);
            ordQuery.add("select * from %s", "OrdB");
            ordQuery.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", handle.getCorpNo(), escapeSql(entity.getOrder_no_()), entity.getOrder_it_());
            ordQuery.open();
            // 原金额、原箱金额、原数量
            double oldAmount = ordQuery.getDouble("OriAmount_");
            double oldBoxAmount = ordQuery.getDouble("BoxOriAmount_");
            double oldNum = ordQuery.getDouble("Num_");
            // The OrdB row is rewritten only when the quantity or price differs from the change
            // line.
            if (oldNum != entity.getNum_() || ordQuery.getDouble("OriUP_") != entity.getPrice_()) {
                ordQuery.edit();
                ordQuery.setValue("Num_", entity.getNum_());//数量
                // A nonzero spare quantity is set equal to the new quantity, so the OriAmount_
                // computed next becomes zero.
                if (ordQuery.getDouble("SpareNum_") != 0) {
                    ordQuery.setValue("SpareNum_", entity.getNum_());//备品数
                }
                ordQuery.setValue("OriUP_", entity.getPrice_());//单据币别单价
                // The amount is (Num_ - SpareNum_) times the new price. For example, 100 units
                // with no spare at 5 gives 500.
                ordQuery.setValue("OriAmount_", (ordQuery.getDouble("Num_") - ordQuery.getDouble("SpareNum_")) * entity.getPrice_());//单据币别单据金额
                // The discount is the new price over GoodUP_, for example 4 / 5 = 0.8, and it is
                // computed only when both prices are nonzero.
                if (ordQuery.getDouble("GoodUP_") != 0 && ordQuery.getDouble("OriUP_") != 0) {
                    ordQuery.setValue("Discount_", entity.getPrice_() / ordQuery.getDouble("GoodUP_"));//计算折扣 （销售单价 / 原单价）
                }//计算箱原币单价
                // Box figures are derived from Rate1_, the units per box. For example, Num_ 100
                // and Rate1_ 10 give Num1_ 10, BoxOriUP_ 50 at price 5, and BoxOriAmount_ 500.
                ordQuery.setValue("Num1_", ordQuery.getDouble("Num_") / ordQuery.getDouble("Rate1_"));
                ordQuery.setValue("BoxOriUP_", ordQuery.getDouble("Rate1_") * ordQuery.getDouble("OriUP_"));
                ordQuery.setValue("BoxOriAmount_", ordQuery.getDouble("Num1_") * ordQuery.getDouble("BoxOriUP_"));
                ordQuery.post();
                //计算本张订单的变更金额
                double changeAmount = ordQuery.getDouble("OriAmount_") - oldAmount;
                double changeNum = ordQuery.getDouble("Num_") - oldNum;
                double changeBoxAmount = ordQuery.getDouble("BoxOriAmount_") - oldBoxAmount;
                //同一张销售订单的变更值累加到一起
                if (changeMap.containsKey(entity.getOrder_no_())) {
                    changeAmount += changeMap.get(entity.getOrder_no_())[0];
                    changeNum += changeMap.get(entity.getOrder_no_())[1];
                    changeBoxAmount += changeMap.get(entity.getOrder_no_())[2];
                }
                //将变更的值传入map中
                changeMap.put(entity.getOrder_no_(), new Double[]{changeAmount, changeNum, changeBoxAmount});
            }
            // 更改变更单的状态
            entity.setFinal_(true);
        });

        //修改销售订单的总金额
        MysqlQuery query = new MysqlQuery(handle);
        // Each affected order header receives the accumulated differences, and orders whose OrdH
        // row is missing are skipped.
        for (String key : changeMap.keySet()) {
            query.clear();
            query.add("select * from %s", "OrdH");
            query.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), escapeSql(key));
            query.open();
            if (query.eof()) {
                continue;
            }
            query.edit();
            // For example, Amount_ 1000 plus a change of 70 gives 1070, and with ExRate_ 7 the
            // default-currency TOriAmount_ becomes 7490 before rounding.
            double tAmount = query.getDouble("Amount_") + changeMap.get(key)[0];
            double toriNum = query.getDouble("SumNum_") + changeMap.get(key)[1];
            double boxAmount = query.getDouble("BoxAmount_") + changeMap.get(key)[2];
            query.setValue("Amount_", currencyRate.formatAmount(this, query.getString("Currency_"), tAmount));
            query.setValue("TOriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), tAmount * query.getDouble("ExRate_")));
            query.setValue("SumNum_", toriNum);//总数
            query.setValue("BoxAmount_", currencyRate.formatAmount(this, query.getString("Currency_"), boxAmount));
            query.post();
        }
        // 更改变更单单身
        entityB.forEach(entity -> {
            //更改它的其他单身
            EntityMany<OrderChangeB> otherOrdb = EntityMany.open(handle, OrderChangeB.class,
                    (Consumer<SqlWhere>) where -> where.eq("order_no_", entity.getOrder_no_())
                            .eq("order_it_", entity.getOrder_it_()).eq("final_", 0));
            otherOrdb.updateAll(other -> {
                other.setOri_num_(entity.getNum_());
                other.setOri_price_(entity.getPrice_());
            });
        });
        //单据转到已确认状态，单据已生效
        entityH.update(item -> {
            item.setStatus_(1);
            item.setFinal_(true);
        });

        String tempStr = String.format("%s 确认了草稿状态的变更单 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
    }

    @Description("根据条件查询销售订单变更单")
    public DataSet search(IHandle handle, DataRow headIn) throws ServiceExecuteException, IOException {
        // Filters are added only for the inputs present. A date range needs both TBDate_From and
        // TBDate_To.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.corp_no_", this.getCorpNo());
        //判断日期区间
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.tb_date_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        //判断状态
        if (headIn.hasValue("status_")) {
            int status = headIn.getInt("status_");
            // A status above -2 is matched exactly, while -2 or lower returns every status except
            // voided (-1).
            if (status > -2)
                f.byField("h.status_", status);
            else
                f.byParam("h.status_>-1");
        }
        //判断单据号
        if (headIn.hasValue("tb_no_"))
            f.byField("h.tb_no_", headIn.getString("tb_no_"));
        //判断客户代码
        if (headIn.hasValue("cus_code_"))
            f.byField("h.cus_code_", headIn.getString("cus_code_"));
        //判断条件
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"h.remark_"}, headIn.getString("SearchText_"));
        //查询变更单单头
        f.add("select h.* from %s h", "t_ord_change_h");
        //如果有单据号,查询出这张销售订单下的变更单
        if (headIn.hasValue("order_no_")) {
            // An order number limits the results to change documents that have a line pointing at
            // that sales order.
            f.byParam(String.format("h.tb_no_ in (select ob.tb_no_ from %s ob inner join %s b on ob.order_no_=b.TBNo_ and ob.corp_no_=b.CorpNo_ where b.TBNo_='%s' and ob.corp_no_='%s')",
                    "t_ord_change_b", "OrdB", escapeSql(headIn.getString("order_no_")), this.getCorpNo()));
        }
        //查询出结果
        DataSet query = f.openReadonly();
        //处理客户名称与操作员名称
        BatchCache<CusInfoEntity> curInfo = EntityQuery.findBatch(this, CusInfoEntity.class);
        // A customer name and an applicant name are added to every result row for display.
        while (query.fetch()) {
            query.setValue("Name_", curInfo.getOrDefault(CusInfoEntity::getName_, query.getString("cus_code_")));
            query.setValue("User_", UserList.getName(query.getString("app_user_")));
        }
        return query.setState(1);
    }

    @Description("查找客户的销售订单")
    public DataSet selectSales(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        // Lists candidate lines for a change document: lines of the customer's confirmed, final OD
        // orders that are not finished, newest date first.
        MysqlQuery query = new MysqlQuery(this);
        query.add("select h.TBNo_,b.PartCode_,b.Desc_,b.Spec_,b.It_,b.Num_,b.OriUP_,b.Remark_,h.TBDate_");
        query.add("from %s h", "OrdH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        query.add("where h.CorpNo_='%s' and h.CusCode_='%s' and h.TB_='%s'", this.getCorpNo(),escapeSql(headIn.getString("CusCode_")), TBType.OD.name());
        if (headIn.hasValue("TBNo_")) {
            query.add("and h.TBNo_='%s'",escapeSql(headIn.getString("TBNo_")));
        }
        if (headIn.hasValue("TBDate_From")) {
            query.add("and h.TBDate_ between '%s' and '%s'",headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("Desc_")) {
            // Here %% produces a literal %, so Desc_ and Spec_ match as substrings.
            query.add("and b.Desc_ like '%%%s%%'",escapeSql(headIn.getString("Desc_")));
        }
        if (headIn.hasValue("Spec_")) {
            query.add("and b.Spec_ like '%%%s%%'",escapeSql(headIn.getString("Spec_")));
        }
        query.add("and h.Status_=1 and h.Final_=1 and b.Finish_=0");
        query.add("order by h.TBDate_ desc");
        query.openReadonly();
        return query.setState(1);
    }

    /**
     * This doubles backslashes and single quotes for embedding in quoted SQL text. For example,
     * it's becomes it''s and a\b becomes a\\b, and null is returned as null.
     */
    private static String escapeSql(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Description("新增销售订单变更单单身")
    public boolean appendBody(IHandle handle, DataSet headIn) {
        String tbNo = headIn.getString("tbNo");//变更单TBno
        EntityMany<OrderChangeB> ordMany = EntityMany.open(handle, OrderChangeB.class, tbNo);
        // The keys take the form order;line, for example "OD001;2". The map is built once before
        // the loop, so only pairs stored before this call are merged.
        Map<String, OrderChangeB> ordMap = ordMany.map(item -> item.getOrder_no_() + ";" + item.getOrder_it_());
        while (headIn.fetch()) {
            String orderNo = headIn.getString("orderNo");
            int it = headIn.getInt("orderIt");
            //查询最新销售订单信息
            Ordb entityb = EntityOne.open(handle, Ordb.class, sqlWhere -> {
                sqlWhere.eq("TBNo_", orderNo);
                sqlWhere.eq("It_", it);
            }).get();
            //判断订单号跟序号相同，则进行数量叠加
            if (ordMap.containsKey(orderNo + ";" + it)) {
                OrderChangeB entity = ordMap.get(orderNo + ";" + it);
                entity.setNum_(entity.getNum_() + entityb.getNum_());
                ordMany.post(entity);
                continue;
            }
            ordMany.insert(newEntity -> {
                newEntity.setCorp_no_(handle.getCorpNo());
                newEntity.setTb_no_(tbNo);
                //变更单的序号
                newEntity.setIt_(ordMany.size() + 1);
                newEntity.setPart_code_(entityb.getPartCode_());
                newEntity.setOrder_no_(orderNo);
                newEntity.setOrder_it_(it);
                newEntity.setNum_(entityb.getNum_());
                newEntity.setPrice_(entityb.getOriUP_());
                //这个是历史数据数量和单价
                newEntity.setOri_num_(entityb.getNum_());
                newEntity.setOri_price_(entityb.getOriUP_());
            });
        }
        return true;
    }

    /**
     * 下载销售订单变更单（UO）TBNo_：内容同 download，明细另给出客户的采购单号 CusPurNo_ 与序号 CusPurIt_，
     * 供客户对应到其采购订单
     */
    @Override
    public DataSet downloadUO(IHandle handle, DataRow head) {
        // The session is set first because download queries through this service's own session and
        // corp.
        this.setSession(handle.getSession());
        DataSet dataOut;
        try {
            dataOut = this.download(handle, head);
        } catch (TBNoNotFindException | IOException e) {
            // A missing document or a read error comes back as state 0 with the error message
            // instead of an exception.
            return new DataSet().setState(0).setMessage(e.getMessage());
        }
        MysqlQuery ds = new MysqlQuery(handle);
        // One query fetches the customer purchase references for every sales-order line that this
        // change document touches.
        ds.add("select TBNo_,It_,CusPurNo_,CusPurIt_ from %s", "OrdB");
        ds.add("where CorpNo_='%s' and TBNo_ in (select order_no_ from %s where corp_no_='%s' and tb_no_='%s')",
                escapeSql(handle.getCorpNo()), "t_ord_change_b", escapeSql(handle.getCorpNo()),
                escapeSql(head.getString("TBNo_")));
        ds.openReadonly();
        // Each body row is matched by order number and line, and rows with no match are left
        // without CusPurNo_ and CusPurIt_.
        for (DataRow row : dataOut) {
            if (ds.locate("TBNo_;It_", row.getString("order_no_"), row.getInt("order_it_"))) {
                row.setValue("CusPurNo_", ds.getString("CusPurNo_"));
                row.setValue("CusPurIt_", ds.getInt("CusPurIt_"));
            }
        }
        return dataOut;
    }
}
