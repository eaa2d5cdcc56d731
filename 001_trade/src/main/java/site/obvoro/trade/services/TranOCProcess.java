/*
 * Moves an online order between draft, confirmed and voided states, and on confirmation offers it
 * to downstream customers who can deliver it for the supplier. Every public method works on the
 * current rows of the store's query 0 (order header) and query 1 (order body), so the store must
 * already hold the order. updateTo1 and updateToCus confirm the order and, when IsBE_ is set,
 * notify customers through MessageQueue, upsert one TradeMall row per notified customer and add a
 * tradequeue row. Automatic dispatch widens the area match from town to county, city and province,
 * then falls back to a configured corp. updateTo0 undoes confirmation and deletes the TradeMall
 * rows, while updateTo3 voids a draft and sets its TradeMall rows to status 3.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.Curl;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.ui.core.UrlRecord;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.options.corp.OnlineToOfflineMaxScale;
import site.obvoro.common.admin.options.corp.TradeMallAssignCorpNo;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.cache.UserTool;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.OrderChannel;
import site.obvoro.common.core.other.TBStatusOperate;
import site.obvoro.common.core.other.TBStore;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.mall.diaoyou.MimrcMall;
import site.obvoro.common.message.queue.MessageQueue;
import site.obvoro.common.taobao.qimen.QimenOrderAction;
import site.obvoro.common.trade.sales.TranOCLevels;
import site.obvoro.common.trade.sales.TranOCLogTool;
import site.obvoro.mis.other.HistoryLevel;

/**
 * Implements the status operations of TBStatusOperate for one order, and adds updateToCus for
 * dispatching to a customer named by code.
 */
public class TranOCProcess implements TBStatusOperate {
    private static final Logger log = LoggerFactory.getLogger(TranOCProcess.class);
    /**
     * Supplies the header and body queries, the session, the user code, the corp number and the
     * result message used by every method here.
     */
    private final TBStore store;

    public TranOCProcess(TBStore store) {
        this.store = store;
    }

    // 将单据撤销为草稿状态
    @Override
    public void updateTo0() throws DataValidateException, WorkingException, ServiceExecuteException {
        // Reverts a confirmed order to draft. It is refused for a draft order, for one already
        // turned into a purchase or receivable document, and for one whose delivery has started.
        MysqlQuery cdsTranH = store.getQuery(0);
        DataValidateException.stopRun("不可以重复撤销单据", cdsTranH.getInt("Status_") == 0);

        // Receiving_ blocks the revert only when DeliverType_ is non-zero. For example,
        // DeliverType_ 2 with Receiving_ 1 is refused, while DeliverType_ 0 with Receiving_ 1
        // passes and Receiving_ is reset to 0.
        int receiving = cdsTranH.getInt("Receiving_");
        int deliverType = cdsTranH.getInt("DeliverType_");
        if (deliverType != 0) {
            DataValidateException.stopRun("网单已不是待备货状态，不允许撤销", receiving > 0);
        }
        DataValidateException.stopRun("不可以撤销已经抛转成进货单的单据", cdsTranH.getBoolean("TossPur_"));
        DataValidateException.stopRun("不可以撤销已经抛转成应收（减少）单的单据", cdsTranH.getBoolean("TossAcc_"));
        String tbNo = cdsTranH.getString("TBNo_");
        String supCorpNo = cdsTranH.getString("CorpNo_");
        //标志网单还未代发
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("Receiving_", 0);

        // 记录日志
        TranOCLogTool logTool = new TranOCLogTool(supCorpNo, supCorpNo, tbNo, TranOCLevels.sup_retreat);
        String supName = OurInfoList.getShortName(supCorpNo);
        logTool.setLog("上游 %s(%s) 取消网单 %s 派送", supName, supCorpNo, tbNo);
        logTool.setAppUser(store.getUserCode());
        logTool.save(store);

        // Only orders dispatched to downstream customers have TradeMall rows. They are deleted,
        // not marked void, so a later confirmation rebuilds them from scratch through
        // appendTradeMall.
        boolean isBE = cdsTranH.getBoolean("IsBE_");
        if (isBE) {
            cdsTranH.setValue("DeliverType_", 0);

            // 清空上次提交生效后自动派单的记录
            MysqlQuery cdsTmp = new MysqlQuery(store);
            cdsTmp.add("select * from %s ", "TradeMall");
            cdsTmp.add("where SupCorpNo_='%s' and TBNo_='%s'", supCorpNo, tbNo);
            cdsTmp.open();
            while (cdsTmp.fetch()) {
                cdsTmp.delete();
            }
        }
        cdsTranH.post();

        // Points are given back only for orders from the OBVORO_C_MALL channel that carry a card
        // number and a positive Integral_. Any other order skips the call to the CRM service.
        if (cdsTranH.getString("OrderChannel_").equals(OrderChannel.OBVORO_C_MALL.name()) && cdsTranH.current().hasValue("CardNo_") && cdsTranH.getDouble("Integral_") > 0) {
            // 还原扣减的积分
            String cardNo = cdsTranH.getString("CardNo_");
            var headIn = new DataRow();
            headIn.setValue("Code_", cardNo);
            headIn.setValue("TB_", "VC");
            headIn.setValue("Value_", cdsTranH.getDouble("Integral_"));
            headIn.setValue("Remark_", "OC单撤销为草稿单还原扣减的积分");
            headIn.setValue("ocToBE", true);
            // The header has already been posted by this point. A failed points call therefore
            // surfaces as a RuntimeException carrying the service's message after the status
            // change has been written.
            var open = CrmServices.TAppVipCard.Append1.callLocal(store, headIn);
            if (open.isFail()) {
                throw new RuntimeException(open.dataOut().message());
            }
        }
        // 记录操作历史
        var tempStr = String.format("%s 撤销了生效状态的网单 %s", store.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(store, tempStr);

        // 记录订单操作历史
        String manageNo = cdsTranH.getString("ManageNo_");
        // ManageNo_ links the order to its source order, so the history entry is filed under that
        // number and not under TBNo_.
        QimenOrderAction.订单撤销.appendHistory(store, manageNo, String.format("网单 %s 撤销成功", tbNo));
    }

    // 确认单据，分发给下游客户进行代理发货
    @Override
    public void updateTo1() throws DataValidateException, WorkingException, ServiceExecuteException {
        // Confirmation runs in a transaction. The commit at the end is reached only if no earlier
        // check, dispatch, post or balance update throws.
        try (Transaction tx = new Transaction(store)) {
            MysqlQuery cdsTranH = store.getQuery(0);
            // 状态判断
            DataValidateException.stopRun("不可以重复确认单据！", cdsTranH.getInt("Status_") == 1);
            DataValidateException.stopRun("生效失败，网单已被锁定！", cdsTranH.getBoolean("Locked_"));
            MysqlQuery cdsTranB = store.getQuery(1);
            DataValidateException.stopRun("单身记录为空，不允许确认单据！", cdsTranB.eof());

            // Edit mode must start before dispatch, because sendMessageToCus writes DeliverType_
            // on this same header when it uses the configured fallback corp.
            cdsTranH.edit();

            boolean isBE = cdsTranH.getBoolean("IsBE_");
            // Dispatch is tried only when the order is flagged IsBE_ and the corp has the
            // FrmTradeMall menu. Any other order is just confirmed, keeping its current delivery
            // fields.
            if (isBE && CusMenus.isOrderMenu(store, "FrmTradeMall")) {

                var result = sendMessageToClient(cdsTranH);
                // A false result means no customer could be reached. The proxy fields are cleared
                // and ProxyCorpNo_ points at the current corp, so the order is delivered by the
                // supplier itself.
                if (!result) {
                    //没有进行代发，网单转为可备货状态
                    cdsTranH.setValue("DeliverType_", 0);
                    cdsTranH.setValue("Receiving_", 0);
                    cdsTranH.setValue("Logistics_", null);
                    cdsTranH.setValue("FastMail_", null);
                    cdsTranH.setValue("ProxySupCode_", null);
                    cdsTranH.setValue("ProxyCusCode_", null);
                    cdsTranH.setValue("ProxyCorpNo_", store.getCorpNo());
                    cdsTranH.setValue("UpdateUser_", store.getUserCode());
                    cdsTranH.setValue("UpdateDate_", new Datetime());
                } else {
                    String attention = "已向当前送货区域的零售店发送订单消息";
                    // DeliverType_ 2 marks an order that has been offered to downstream customers.
                    cdsTranH.setValue("DeliverType_", 2);
                    store.setMessage(attention);
                }
            }
            cdsTranH.setValue("Status_", 1);
            cdsTranH.setValue("Final_", true);

            // The deadline is now plus a number of minutes taken from the OnlineToOfflineMaxScale
            // option, or 240 when the option value cannot be read as an integer. For example,
            // confirming at 10:00 with no usable value gives a deadline of 14:00.
            int maxScale = Utils.strToIntDef(
                    Application.getBean(OnlineToOfflineMaxScale.class).getValue(store), 240);
            cdsTranH.setValue("DeadLine_", new Datetime().inc(Datetime.DateType.Minute, maxScale));
            cdsTranH.post();

            String tbNo = cdsTranH.getString("TBNo_");
            // 记录操作历史
            var tempStr = String.format("%s 确认了草稿状态的网单 %s", store.getSession().getUserName(), tbNo);
            HistoryLevel.Year1.append(store, tempStr);

            // 记录订单操作历史
            String manageNo = cdsTranH.getString("ManageNo_");
            QimenOrderAction.订单生效.appendHistory(store, manageNo, String.format("网单 %s 生效成功", tbNo));

            // 按支付方式更新门店余额
            if (cdsTranH.getInt("PayType_") > 0) {
                new ShopBalanceTool(store).online(cdsTranH.getString("ShopCode_"), cdsTranH.getDouble("TOriAmount_"));
            } else {
                new ShopBalanceTool(store).offline(cdsTranH.getString("ShopCode_"), cdsTranH.getDouble("TOriAmount_"));
            }
            tx.commit();
        }
    }

    // 取消单据，关闭本网单
    @Override
    public void updateTo3() throws DataValidateException {
        MysqlQuery cdsTranH = store.getQuery(0);
        // Only orders that are not final can be voided, so a confirmed order has to be reverted
        // with updateTo0 first.
        DataValidateException.stopRun("您不可以直接作废已生效的单据！", cdsTranH.getBoolean("Final_"));

        cdsTranH.edit();
        // Status -1 marks a voided order.
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("Final_", false);
        cdsTranH.post();

        String tbNo = cdsTranH.getString("TBNo_");
        // The current corp is passed as the supplier corp, so the TradeMall rows of this corp's
        // order are marked void rather than deleted.
        invalidTradeMall(store.getCorpNo(), tbNo);
        // 记录操作历史
        var tempStr = String.format("%s 作废了草稿状态的网单 %s", store.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(store, tempStr);
        // 通知商城作废MO单
        try {
            if (cdsTranH.getString("OrderChannel_").equals(OrderChannel.OBVORO_C_MALL.name())) {
                DataRow record = new DataRow();
                // The mall knows the order by ManageNo_, so that value is sent under the key
                // TBNo_.
                record.setValue("TBNo_", cdsTranH.getString("ManageNo_"));
                record.setValue("UserCode_", store.getUserCode());

                String json = record.toString();
                Curl curl = new Curl();
                String response = curl.doPost(MimrcMall.getApi(store, MimrcMall.CMallUrlEnum.作废订单), json);
                log.warn("通知钓友作废MO单 参数{}，结果{}", json, response);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        // 记录订单操作历史
        String manageNo = cdsTranH.getString("ManageNo_");
        QimenOrderAction.订单作废.appendHistory(store, manageNo, String.format("网单 %s 作废成功", tbNo));
    }

    // 开始代理分发
    private boolean sendMessageToClient(MysqlQuery cdsTranH)
            throws DataValidateException, WorkingException, ServiceExecuteException {
        // Tries four area rounds in turn, from narrowest to widest, then a configured corp,
        // logging each fallback. It returns true as soon as one round notifies at least one
        // customer.
        String supCorpNo = cdsTranH.getString("CorpNo_"); // 本帐套是厂商
        String tbNo = cdsTranH.getString("TBNo_"); // 单号
        String area1 = cdsTranH.getString("Area1_"); // 省
        String area2 = cdsTranH.getString("Area2_"); // 市
        String area3 = cdsTranH.getString("Area3_"); // 县
        String area4 = cdsTranH.getString("Area4_"); // 镇
        String amount = Utils.formatFloat("0.##", cdsTranH.getDouble("TOriAmount_")); // 订单总金额
        String remark = cdsTranH.getString("Remark_"); // 订单备注
        String tbDate = cdsTranH.getFastDate("TBDate_").getDate(); // 单据日期
        // 开始派送
        // 第一轮：优先分发给同一镇的代发客户
        var cdsTmp = filterCusArea(-1, area1, area2, area3, area4);
        boolean finish = createCusBehalf(supCorpNo, tbNo, amount, remark, tbDate, cdsTmp, -1);
        if (finish) {
            // 开始记录到队列
            appendQueue(supCorpNo, tbNo, -1);
            return true;
        }
        //记录派发日志
        String log = String.format("网单 %s 相同镇【%s】没有代发客户，转为相同县进行代发", tbNo, area4);
        appendLog(supCorpNo, supCorpNo, tbNo, TranOCLevels.sup_dispatch, log);

        // 第二轮：分发给同县的代发客户
        cdsTmp = filterCusArea(0, area1, area2, area3, area4);
        finish = createCusBehalf(supCorpNo, tbNo, amount, remark, tbDate, cdsTmp, 0);
        if (finish) {
            //记录到分配队列
            appendQueue(supCorpNo, tbNo, 0);
            return true;
        }
        //记录派发日志
        log = String.format("网单 %s 相同县【%s】没有代发客户，转为指定市进行代发", tbNo, area3);
        appendLog(supCorpNo, supCorpNo, tbNo, TranOCLevels.sup_dispatch, log);
        // 第三轮：分发给同市的代发客户
        cdsTmp = filterCusArea(1, area1, area2, area3, area4);
        finish = createCusBehalf(supCorpNo, tbNo, amount, remark, tbDate, cdsTmp, 1);
        if (finish) {
            //记录到分配队列
            appendQueue(supCorpNo, tbNo, 1);
            return true;
        }

        //记录派发日志
        log = String.format("网单 %s 指定市【%s】没有代发客户，转为指定省进行代发", tbNo, area2);
        appendLog(supCorpNo, supCorpNo, tbNo, TranOCLevels.sup_dispatch, log);
        // 第四轮：分发给同省的代发客户
        cdsTmp = filterCusArea(2, area1, area2, area3, area4);
        finish = createCusBehalf(supCorpNo, tbNo, amount, remark, tbDate, cdsTmp, 2);
        if (finish) {
            //记录到分配队列
            appendQueue(supCorpNo, tbNo, 2);
            return true;
        }
        //记录派发日志
        log = String.format("网单 %s 指定省【%s】没有代发客户，转为指定代发客户进行代发", tbNo, area1);
        appendLog(supCorpNo, supCorpNo, tbNo, TranOCLevels.sup_dispatch, log);
        // 第五轮：分发给当前区域所指定的代发客户
        String assignCorpNo = Application.getBean(TradeMallAssignCorpNo.class).getValue(store);
        if (!Utils.isEmpty(assignCorpNo)) {
            int areaLevel = getAreaLevel(assignCorpNo);
            sendMessageToCus(assignCorpNo, areaLevel, cdsTranH, tbNo);
            return true;
        }
        //记录派发日志
        log = String.format("网单 %s 没有合适的下游代发客户，现已转为总部自行发货！", tbNo);
        appendLog(supCorpNo, supCorpNo, tbNo, TranOCLevels.sup_dispatch, log);

        // Reached only when no round found a customer and no fallback corp is configured.
        return false;
    }

    /**
     * Writes one dispatch log entry for the order under the given supplier and customer corps,
     * stamped with the current user.
     */
    private void appendLog(String supCorpNo, String cusCorpNo, String tbNo, TranOCLevels level, String log) {
        TranOCLogTool logTool = new TranOCLogTool(supCorpNo, cusCorpNo, tbNo, level);
        logTool.setLog(log);
        logTool.setAppUser(store.getUserCode());
        logTool.save(store);
    }

    //把网单放入队列
    private void appendQueue(String supCorpNo, String tbNo, int areaLevel) {
        // Each call appends a new queue row with Status_ 0. Nothing here checks for an existing
        // row of the same order, so a repeated dispatch adds a second one.
        MysqlQuery queue = new MysqlQuery(store);
        queue.add("select * from %s", "tradequeue");
        queue.setMaximum(0);
        queue.open();
        queue.append();
        queue.setValue("CorpNo_", supCorpNo);
        queue.setValue("TBNo_", tbNo);
        queue.setValue("AreaLevel_", areaLevel);
        queue.setValue("Status_", 0);
        queue.post();
    }

    /**
     * Finds the area level of the fallback corp from this corp's own customer records, matched on
     * VineCorp_.
     */
    private int getAreaLevel(String assignCorpNo) {
        MysqlQuery ds = new MysqlQuery(store);
        ds.add("select * from %s", "cusinfo");
        ds.add("where CorpNo_='%s' and VineCorp_='%s'",
                store.getCorpNo(), assignCorpNo);
        ds.open();
        // A corp with no customer record gives level 0, the county level. Only the first matching
        // row is read.
        return ds.eof() ? 0 : ds.getInt("AreaLevel_");
    }

    /**
     * Notifies every customer corp in cdsTmp that has a user and records a TradeMall row for each
     * one. It returns true when at least one customer was notified.
     */
    private boolean createCusBehalf(String supCorpNo, String tbNo, String amount, String remark, String tbDate,
                                    DataSet cdsTmp, int areaLevel) throws WorkingException, ServiceExecuteException {
        boolean result = false;
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            String cusCorpNo = cdsTmp.getString("VineCorp_");
            String userCode = UserTool.getFirstUserCode(store, cusCorpNo);
            // A customer corp without a first user cannot receive the message. It is skipped, and
            // it gets no TradeMall row either.
            if ("".equals(userCode)) {
                continue;
            }
            // 如果存在用户，则发消息过去
            MessageQueue queue = new MessageQueue(userCode);
            queue.setCorpNo(cusCorpNo);
            queue.setSubject("有新的网上订单可代为发货，金额%s元", amount);
            queue.append("单据日期：%s", tbDate);
            queue.append("<br />");
            queue.append("订单金额：%s ", amount);
            queue.append("<br />");
            queue.append("订单说明：%s", ("".equals(remark) ? "(空)" : remark));
            queue.append("<br />");
            UrlRecord url = new UrlRecord();
            url.setName("点击查看");
            url.setSite("FrmTradeMall.modify");
            url.putParam("tbNo", tbNo);
            url.putParam("supCorpNo", supCorpNo);
            // The link opens FrmTradeMall.modify with the order number and supplier corp, so the
            // customer can view the order.
            queue.append(String.format("订单明细：<a href='%s'>%s</a> ", url.getUrl(), url.getName()));
            queue.setSound("trade_mall.wav");
            queue.send(store);

            // The TradeMall row is written after the message is sent, so a failed send leaves no
            // row for that customer.
            appendTradeMall(supCorpNo, cusCorpNo, tbNo, areaLevel);
            result = true;
        }
        return result;
    }

    //指定客户直接派发网单
    public void updateToCus(String code) throws DataValidateException, WorkingException, ServiceExecuteException {
        // Confirms the order and sends it straight to one customer named by its customer code,
        // skipping the area rounds. The checks run before the transaction is opened.
        MysqlQuery cdsTranH = store.getQuery(0);
        DataValidateException.stopRun("不可以重复确认单据！", cdsTranH.getInt("Status_") == 1);
        MysqlQuery cdsTranB = store.getQuery(1);
        DataValidateException.stopRun("单身记录为空，不允许确认单据！", cdsTranB.eof());

        try (Transaction tx = new Transaction(store)) {
            cdsTranH.edit();
            String tbNo = cdsTranH.getString("TBNo_");
            boolean isBE = cdsTranH.getBoolean("IsBE_");
            // For a non-IsBE_ order no customer is contacted. The order is only marked confirmed
            // and given a deadline.
            if (isBE) {
                String cardNo = cdsTranH.getString("CardNo_");
                // A dispatched order needs a membership card number. An empty CardNo_ stops the
                // confirmation.
                DataValidateException.stopRun("会员卡号不允许为空", "".equals(cardNo));

                //获取代发客户
                BuildQuery f = new BuildQuery(store);
                f.byField("CorpNo_", store.getCorpNo());
                f.byField("Code_", code);
                f.add("select * from %s", "cusinfo");
                MysqlQuery cusInfo = f.open();
                String cusCorpNo = cusInfo.getString("VineCorp_");
                int areaLevel = cusInfo.getInt("AreaLevel_");
                sendMessageToCus(cusCorpNo, areaLevel, cdsTranH, tbNo);
            }
            // These header fields are set after sendMessageToCus, which has already set
            // DeliverType_ on the same edited row. All of them are written by the single post
            // below.
            cdsTranH.setValue("Status_", 1);
            cdsTranH.setValue("Final_", true);
            // 加上派送的时间限制
            int maxScale = Utils.strToIntDef(
                    Application.getBean(OnlineToOfflineMaxScale.class).getValue(store), 240);
            cdsTranH.setValue("DeadLine_", new Datetime().inc(Datetime.DateType.Minute, maxScale));

            // 记录操作历史
            var tempStr = String.format("%s 指定客户派发网单 %s", store.getSession().getUserName(), tbNo);
            HistoryLevel.Year1.append(store, tempStr);
            cdsTranH.post();
            tx.commit();
        }
    }

    /**
     * Notifies one customer corp and records the dispatch. The caller must have the header in edit
     * mode, because this method sets DeliverType_ to 2 on it.
     */
    private void sendMessageToCus(String cusCorpNo, int areaLevel, MysqlQuery cdsTranH, String tbNo)
            throws DataValidateException, WorkingException, ServiceExecuteException {
        String supCorpNo = cdsTranH.getString("CorpNo_");
        String userCode = UserTool.getFirstUserCode(store, cusCorpNo);
        // stopRun with true always stops here, so a customer corp without a user can never be
        // dispatched to.
        if ("".equals(userCode)) {
            DataValidateException.stopRun("代发客户为空，无法生效", true);
        }
        MessageQueue queue = new MessageQueue(userCode);
        queue.setCorpNo(cusCorpNo);
        String amount = Utils.formatFloat("0.##", cdsTranH.getDouble("TOriAmount_"));
        queue.setSubject("有新的网上订单可代为发货，金额%s元", amount);
        // Unlike createCusBehalf, the date is passed as the date object itself and not as its
        // getDate() string.
        queue.append("单据日期：%s", cdsTranH.getFastDate("TBDate_"));
        queue.append("<br />");
        queue.append("订单金额：%s ", amount);
        queue.append("<br />");
        String remark = cdsTranH.getString("Remark_");
        queue.append("订单说明：%s", ("".equals(remark) ? "(空)" : remark));
        queue.append("<br />");
        UrlRecord url = new UrlRecord();
        url.setName("点击查看");
        url.setSite("FrmTradeMall.modify");
        url.putParam("tbNo", tbNo);
        url.putParam("supCorpNo", supCorpNo);
        queue.append(String.format("订单明细：<a href='%s'>%s</a> ", url.getUrl(), url.getName()));
        queue.setSound("trade_mall.wav");
        queue.send(store);

        // The TradeMall row is upserted before the queue row. The queue row uses ProxyType_ 1 to
        // mark a dispatch to a chosen customer rather than an area round.
        appendTradeMall(supCorpNo, cusCorpNo, tbNo, areaLevel);
        MysqlQuery queueCds = new MysqlQuery(store);
        queueCds.add("select * from %s", "tradequeue");
        queueCds.setMaximum(0);
        queueCds.open();
        queueCds.append();
        queueCds.setValue("CorpNo_", supCorpNo);
        queueCds.setValue("TBNo_", tbNo);
        queueCds.setValue("AreaLevel_", areaLevel);
        queueCds.setValue("Status_", 0);
        queueCds.setValue("ProxyType_", 1);
        queueCds.post();

        String attention = "已向当前送货区域的零售店发送订单消息";
        cdsTranH.setValue("DeliverType_", 2);
        store.setMessage(attention);
    }

    /**
     * Builds the customer query for one dispatch round. Only enabled customers of the current corp
     * with a non-empty VineCorp_ are considered.
     */
    private DataSet filterCusArea(int areaLevel, String area1, String area2, String area3, String area4) {
        MysqlQuery dsArea = new MysqlQuery(store);
        dsArea.add("select VineCorp_ from %s", "cusinfo");
        dsArea.add("where CorpNo_='%s' and Disable_=false", store.getCorpNo());
        dsArea.add("and VineCorp_ is not null and VineCorp_<>''");
        // 市、省级别时只筛选对应区域级别的代发客户
        if (areaLevel > 0) {
            dsArea.add("and AreaLevel_=%s", areaLevel);
        }
        // Each round drops the narrowest area field. Level -1 matches all four fields, 0 drops the
        // town, 1 drops the county and 2 keeps only the province. Any other level matches on no
        // area at all.
        switch (areaLevel) {
            case -1:
                dsArea.add("and Area1_='%s'", area1);
                dsArea.add("and Area2_='%s'", area2);
                dsArea.add("and Area3_='%s'", area3);
                dsArea.add("and Area4_='%s'", area4);
                break;
            case 0:
                dsArea.add("and Area1_='%s'", area1);
                dsArea.add("and Area2_='%s'", area2);
                dsArea.add("and Area3_='%s'", area3);
                break;
            case 1:
                dsArea.add("and Area1_='%s'", area1);
                dsArea.add("and Area2_='%s'", area2);
                break;
            case 2:
                dsArea.add("and Area1_='%s'", area1);
                break;
        }
        dsArea.openReadonly();
        return dsArea;
    }

    // 记录派单给下游客户的可代发网单
    private void appendTradeMall(String supCorpNo, String cusCorpNo, String tbNo, int areaLevel)
            throws WorkingException, ServiceExecuteException {
        // Upserts the TradeMall row keyed by supplier corp, customer corp and order number, so
        // dispatching twice to the same customer updates the same row.
        MysqlQuery cdsMall = new MysqlQuery(store);
        cdsMall.add("select * from %s ", "TradeMall");
        cdsMall.add("where SupCorpNo_='%s' and CorpNo_='%s'", supCorpNo, cusCorpNo);
        cdsMall.add("and TBNo_='%s'", tbNo);
        cdsMall.open();
        // An existing row keeps its original AppUser_ and AppDate_. Only a new row gets the key
        // fields and the creator stamp.
        if (!cdsMall.eof()) {
            cdsMall.edit();
        } else {
            cdsMall.append();
            cdsMall.setValue("SupCorpNo_", supCorpNo);
            cdsMall.setValue("CorpNo_", cusCorpNo);
            cdsMall.setValue("TBNo_", tbNo);
            cdsMall.setValue("AppUser_", store.getUserCode());
            cdsMall.setValue("AppDate_", new Datetime());
        }
        // Margin_ is the supplier's profit margin. MarAmount_ is the order amount worked out from
        // that margin by updateTranOCB.
        double margin = TranOCUserProfit.getProfitMargin(store, supCorpNo); // 毛利率
        double toriAmount = 0;
        // A missing order or an unknown customer leaves the amount at 0 and only logs the error. A
        // WorkingException still reaches the caller.
        try {
            toriAmount = updateTranOCB(supCorpNo, tbNo); //计算网单金额
        } catch (DataValidateException | CusNotFindException e) {
            log.error(e.getMessage(), e);
        }
        cdsMall.setValue("Margin_", margin); //毛利率
        cdsMall.setValue("MarAmount_", toriAmount); //毛利润
        // Status_ is set back to 0 even on an existing row, so a re-dispatch reopens the row for
        // the customer.
        cdsMall.setValue("Status_", 0);
        cdsMall.setValue("AreaLevel_", areaLevel);
        cdsMall.setValue("UpdateUser_", store.getUserCode());
        cdsMall.setValue("UpdateDate_", new Datetime());
        cdsMall.post();

        String supName = OurInfoList.getShortName(supCorpNo);
        String cusName = OurInfoList.getShortName(cusCorpNo);
        String log = String.format("上游 %s(%s) 开始派单给下游 %s(%s)", supName, supCorpNo, cusName, cusCorpNo);
        appendLog(supCorpNo, cusCorpNo, tbNo, TranOCLevels.sup_dispatch, log);
    }

    /**
     * Re-reads the order by supplier corp and order number, not from the store's queries, and sums
     * one amount per non-free body row.
     */
    private double updateTranOCB(String supCorpNo, String tbNo) throws DataValidateException, CusNotFindException, WorkingException {
        double toriAmount = 0;
        MysqlQuery cdsTranH = new MysqlQuery(store);
        MysqlQuery cdsTranB = new MysqlQuery(store);
        openSupTMall(cdsTranH, cdsTranB, supCorpNo, tbNo);
        // OutUP2_ is the default supply price column when no proxy customer is set on the order.
        var upField = "OutUP2_";
        // openSupTMall already stops with an error when the header is missing, so in that case
        // this line is not reached.
        if (cdsTranH.eof()) {
            return toriAmount;
        }

        //先判断当前网单是否指定了代发客户
        //指定了则根据代发客户获取供货价
        if (!"".equals(cdsTranH.getString("ProxyCusCode_"))) {
            upField = getUPFieldByCusCode(cdsTranH.getString("ProxyCusCode_"), supCorpNo);
            if ("".equals(upField)) {
                return toriAmount;
            }
        }

        double margin = TranOCUserProfit.getProfitMargin(store, supCorpNo);
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // Each non-free row adds ((OriUP_ - supply price) * margin + supply price) * Num_. For
            // example, OriUP_ 100, supply price 80, margin 0.5 and Num_ 2 give (20 * 0.5 + 80) * 2
            // = 180. Free rows add 0.
            double goodUP = cdsTranB.getDouble(upField);//供货价
            double oriUP = cdsTranB.getDouble("OriUP_");//商品单价
            double oriAmount = 0.00;
            boolean isFree = cdsTranB.getBoolean("IsFree_");//是否赠品
            if (!isFree) {
                //赠品不需要计算价格
                oriAmount = ((oriUP - goodUP) * margin + goodUP) * cdsTranB.getDouble("Num_");
            }
            toriAmount += oriAmount;//订单合计金额
        }
        return toriAmount;
    }

    private void openSupTMall(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String supCorpNo, String tbNo)
            throws DataValidateException {
        // 打开网单单头
        cdsTranH.add("select * from %s ", "TranOCH");
        cdsTranH.add("where CorpNo_='%s' and TBNo_='%s'", supCorpNo, tbNo);
        cdsTranH.open();

        DataValidateException.stopRun(String.format("网上订单号%s不存在，请确认", tbNo), cdsTranH.eof());

        // 打开网单单身及商品价格
        cdsTranB.add("select b.*,pi.InUP_,pi.OutUP_,pi.OutUP2_,pi.ListUP_,pi.ReadmeUrl_ from %s b ", "TranOCB");
        cdsTranB.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", supCorpNo, tbNo);
        cdsTranB.open();
    }

    //根据代发客户编码获取对应的供货价字段
    private String getUPFieldByCusCode(String cusCode, String supCorpNo) throws CusNotFindException, WorkingException {
        // The customer record is fetched from the supplier corp's CRM service, using a token for
        // that corp.
        ServiceSign svr = CrmServices.TAppCusInfo.DownloadSingle.callRemote(new RemoteToken(store, supCorpNo),
                DataRow.of("Code_", cusCode));
        if (svr.isFail()) {
            throw new WorkingException(String.format("%s 帐套信息不存在", supCorpNo));
        }

        CusInfoEntity cusInfo = svr.dataOut().head().asEntity(CusInfoEntity.class);
        // The name of the customer's price level is used directly as the column name read from the
        // body query.
        return cusInfo.getOutUPLevel_().name();
    }

    //将可代发网单作废
    private void invalidTradeMall(String supCorpNo, String tbNo) {
        // Marks every TradeMall row of the order with status 3 and keeps the rows, unlike
        // updateTo0, which deletes them.
        BuildQuery f = new BuildQuery(store);
        f.byField("SupCorpNo_", supCorpNo);
        f.byField("TBNo_", tbNo);
        f.add("select * from %s", "TradeMall");
        MysqlQuery cdsTmp = f.open();
        while (cdsTmp.fetch()) {
            cdsTmp.edit();
            cdsTmp.setValue("Status_", 3);
            cdsTmp.setValue("UpdateUser_", store.getUserCode());
            cdsTmp.setValue("UpdateDate_", new Datetime());
            cdsTmp.post();
        }
    }

}
