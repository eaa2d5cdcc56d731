package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.queue.AsyncService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.UpdateTBDateToEffectiveDate;
import site.obvoro.common.core.AppTranOutTool;
import site.obvoro.common.core.IBillSource;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.OrderChannel;
import site.obvoro.common.core.other.PushMallB2C;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.CrmTools;
import site.obvoro.common.finance.ASAmountBook;
import site.obvoro.common.finance.CreditLineBook;
import site.obvoro.common.finance.core.VipAmountData;
import site.obvoro.common.finance.services.CreditLineData;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.mall.MimrcMallUserOrder;
import site.obvoro.common.mall.diaoyou.MimrcMall;
import site.obvoro.common.mall.diaoyou.integral.IntegralQueue;
import site.obvoro.common.mall.diaoyou.material.MaterialQueue;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.bo.StockData;
import site.obvoro.common.stock.bo.StockDetailBook;
import site.obvoro.common.stock.bo.StockNumLogAppend;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.taobao.qimen.QimenOrderAction;
import site.obvoro.common.trade.retail.services.VipAmountBook;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.stock.lotNo.LotNo_BE;

@Component
@Scope("prototype")
public class TAppTranBE extends CustomService {

    private boolean UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws ServiceException,
            DataException {
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        if (cdsTranH.getDatetime("TBDate_").toMonthBof()
                .after(new Datetime().toMonthBof()))
            return fail(String.format("\u5355\u636e\u65e5\u671f %s \u5927\u4e8e\u5f53\u6708\uff0c\u4e0d\u5141\u8bb8\u751f\u6548", cdsTranH.getFastDate("TBDate_")));

        // 初始化
        AppTranOutTool tot = Application.getBean(this, AppTranOutTool.class);
        tot.ready(this);
        tot.init(cdsTranH.getString("CusCode_"), cdsTranH.getString("TBNo_"), "TranB2B");
        TWHControl whs = TWHControl.getWHControl(this);
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        // 如果已经确认就不可以再重复确认
        if (cdsTranH.getInt("Status_") == 1)
            return fail("\u4e0d\u53ef\u4ee5\u91cd\u590d\u786e\u8ba4\u5355\u636e\uff01");

        // 如果是作废的单据，不允许操作
        if (cdsTranH.getInt("Status_") == -1)
            return fail("\u4e0d\u53ef\u4ee5\u786e\u8ba4\u5df2\u4f5c\u5e9f\u5355\u636e\uff01");

        // 验证金额是否相等
        double payAmount = cdsTranH.getDouble("CashAmount_") + cdsTranH.getDouble("BankAmount_") + cdsTranH.getDouble("FastAmount_");
        if (cdsTranH.getInt("PayType_") == 0 && payAmount != cdsTranH.getDouble("TOriAmount_"))
            return fail("\u5f53\u524d\u96f6\u552e\u5355\u4e3a\u73b0\u91d1\u4ea4\u6613\u65b9\u5f0f\uff0c\u5fc5\u987b\u8fdb\u884c\u7ed3\u8d26\uff0c\u4e14\u7ed3\u8d26\u91d1\u989d\u4e0e\u96f6\u552e\u91d1\u989d\u9700\u4e00\u81f4");

        //验证物流码扫描数量
        boolean isMenusSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        MysqlQuery cdsTmp1 = null, cdsTmp2 = null;
        if (isMenusSecurity) {
            cdsTmp1 = new MysqlQuery(this);
            cdsTmp2 = new MysqlQuery(this);
            validatePartSecurity(tbNo);
        }

        // 验证销售会员的卡号是否已关联正确的客户
        validateCusVip(cdsTranH.getString("CusCode_"), cdsTranH.getString("CardNo_"));

        // 准备单头信息
        cdsTranH.edit();
        if (UpdateTBDateToEffectiveDate.isOn(this)) {
            // 最后把单据日期设置成生效日
            cdsTranH.setValue("TBDate_", new FastDate());
        }
        cdsTranH.setValue("ERPControl_", 0);
        if (whs == TWHControl.whcNone)
            cdsTranH.setValue("WHCode_", "\u4ed3\u5e93");
        cdsTranH.post();
        String whCode = cdsTranH.getString("WHCode_");
        if ("".equals(whCode)) {
            return fail("\u4ed3\u522b\u4e0d\u5141\u8bb8\u4e3a\u7a7a");
        }

        if (cdsTranB.eof()) {
            return fail("\u5355\u8eab\u8bb0\u5f55\u4e3a\u7a7a\uff0c\u4e0d\u5141\u8bb8\u786e\u8ba4\u5355\u636e\uff01");
        }

        // 准备更新账表
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook().setUpdateLastDate(true));
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        var stockLog = new StockNumLogAppend();

        //批号管理
        LotNo_BE bean = Application.getBean(this, LotNo_BE.class);
        // 用一个新的MapString，记录商品代码，把出货数量累计在一起，最后循环判断每个批号的状态
        Map<String, Double> map = new LinkedHashMap<>();
        List<String> items = new ArrayList<>();
        // 循环处理更新功能
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            String partCodeFree = cdsTranB.getString("PartCode_") + "`" + (cdsTranB.getDouble("SpareNum_") > 0 ? "1" : "0");
            if (items.contains(partCodeFree)) {
                throw new DataValidateException(String.format("\u5355\u636e\u4e2d\u5305\u542b\u4e86\u91cd\u590d\u5546\u54c1 %s[%s]\uff0c\u4e0d\u5141\u8bb8\u751f\u6548\uff0c\u8bf7\u786e\u8ba4\uff01",
                        cdsTranB.getString("PartCode_"),
                        cdsTranB.getString("Desc_") + "," + cdsTranB.getString("Spec_")));
            } else {
                items.add(partCodeFree);
            }
            //校验金额比例
            if (cdsTranB.getDouble("OriUP_") == 0) {
                throw new DataValidateException(String.format("\u5e8f%d, \u5355\u4ef7\u4e0d\u5141\u8bb8\u4e3a0\uff01", cdsTranB.getInt("It_")));
            }
            int it = cdsTranB.getInt("It_");
            double goodUP = cdsTranB.getDouble("GoodUP_");
            double oriUP = cdsTranB.getDouble("OriUP_");
            double discount = cdsTranB.getDouble("Discount_");
            if (goodUP != 0) {
                double diff = Math.abs((goodUP * discount - oriUP) / oriUP);
                if (diff > 0.1)
                    throw new DataValidateException(String.format("\u5e8f %d \u4ef7\u683c\u5f02\u5e38\uff0c\u4e0d\u5141\u8bb8\u4fdd\u5b58", it));
            }

            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);

            // 按仓库管控方式设置出货仓别
            switch (whs) {
                case whcNone -> {
                    // 不启用仓库时，把单头的仓别赋给单身
                    cdsTranB.setValue("CWCode_", whCode);
                }
                case whcHead -> {
                    // 以零售单单头的仓别为准，更新出货仓别
                    cdsTranB.setValue("CWCode_", whCode);
                }
                case whcBody -> {
                    // 以单身仓别为准，未填入出货仓时不允许过帐
                    if ("".equals(cdsTranB.getString("CWCode_")))
                        throw new DataValidateException("\u4ed3\u522b\u4e0d\u5141\u8bb8\u4e3a\u7a7a");
                }
                default -> {
                }
            }

            // 如果为非虚产品时才计算
            if (!tot.filterVirtualProduct(cdsTranB, false)) {
                // 更新成本单价、出货数量
                tot.updateCostUP(cdsTranB, true, false, cdsTranH.getDouble("ExRate_"));
            }
            cdsTranB.post();

            // 更新收发存
            double num = -cdsTranB.getDouble("Num_");
            double spareNum = -cdsTranB.getDouble("SpareNum_");
            // 此处免费商品的销售额应该为0，计算时减掉免费商品的数量
            StockData stockData = (StockData) um.add(new StockData());
            stockData.setDate(cdsTranH.getFastDate("TBDate_"));
            stockData.setPartCode(cdsTranB.getString("PartCode_"));
            stockData.setCwCode(cdsTranB.getString("CWCode_"));
            // 传负数过去，直接累加，不用减了
            stockData.setStock(num);
            stockData.setOutNum(num * -1).setOutAmount((num - spareNum) * oriUP * -1);

            stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 1);

            if (isMenusSecurity) {
                //根据打包明细，更新物流码状态及扫描记录
                isCwCodeAndAddStatus(cdsTmp1, cdsTmp2, cdsTranB.getString("CWCode_"),
                        tbNo,
                        cdsTranB.getString("It_"),
                        String.format("%s,%s", cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")),
                        cdsTranH.getString("TBDate_"),
                        cdsTranH.getString("CardNo_"),
                        cdsTranB.getString("Remark_"));
            }

            //生成map、存储商品信息用于更改批号明细
            if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                if (map.containsKey(cdsTranB.getString("PartCode_"))) {
                    map.put(cdsTranB.getString("PartCode_"), map.get(cdsTranB.getString("PartCode_")) + cdsTranB.getDouble("Num_"));
                } else {
                    map.put(cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"));
                }
            }
        }

        //批号管理
        for (var partCode : map.keySet()) { // 遍历map里的值
            if (bean.checkLotNo(this, tbNo, partCode, map.get(partCode))) { // 判断同一批号商品的数量并返回结果
                bean.updateNum_Status(tbNo, partCode, 1);
            }
        }

        if (tot.getSaleErrors().count() > 0) {
            return fail(String.format("\u4ee5\u4e0b\u5546\u54c1\u5df2\u542f\u52a8\u533a\u57df\u4e13\u5356\u4fdd\u62a4\uff0c\u5f53\u524d\u5ba2\u6237\u6388\u6743\u540d\u5355\u4e4b\u5185\uff1a%s%s", "\r\n", tot.getSaleErrors().text()));
        }

        // 准备单头更新
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("TOriAmount_", tot.getOriAmount());
        cdsTranH.setValue("Amount_", tot.getOriAmount());
        cdsTranH.setValue("Profit_", tot.getProfit());
        // 特殊用来支付会员卡
        cdsTranH.setValue("Profit_", cdsTranH.getDouble("Profit_") - cdsTranH.getDouble("WorthCash_"));

        //处理使用电子卡金额
        if (cdsTranH.getDouble("WorthCash_") > 0) {
            cdsTranH.setValue("TOriAmount_", cdsTranH.getDouble("TOriAmount_") - cdsTranH.getDouble("WorthCash_"));
            cdsTranH.setValue("Amount_", cdsTranH.getDouble("TOriAmount_"));
        }

        // 加上运费
        if (cdsTranH.getDouble("PostFee_") != 0) {
            cdsTranH.setValue("TOriAmount_", cdsTranH.getDouble("TOriAmount_") + cdsTranH.getDouble("PostFee_"));
            cdsTranH.setValue("Amount_", cdsTranH.getDouble("TOriAmount_"));
        }
        if (!"".equals(cdsTranH.getString("CardNo_"))) { // 如果使用储值卡支付，需要扣卡
            CrmTools.vipCardAppendRecord(this, cdsTranH.getString("CardNo_"), cdsTranH.getString("TBNo_"),
                    cdsTranH.getString("CusCode_"), cdsTranH.getString("TB_"), "\u96f6\u552e\u5355\u636e\u751f\u6548",
                    cdsTranH.getDouble("TOriAmount_"), cdsTranH.getDouble("WorthCash_"), cdsTranH.getInt("Status_"));
        }
        // 清空抛转单号并标记为待抛转
        cdsTranH.setValue("BillNo_", "");
        cdsTranH.setValue("ToBill_", IBillSource.ToBillTypeEnum.待抛转);
        cdsTranH.post();

        double amount = cdsTranH.getDouble("TOriAmount_"); // 零售单转换的金额
        // 更新账表
        um.addBook(new ASAmountBook()); // 更新客户期初以及变更明细
        um.addBook(new VipAmountBook()); // 更新VIP的期初与变更
        VipAmountData data = (VipAmountData) um.add(new VipAmountData());
        data.setCusCode(cdsTranH.getString("CusCode_"));
        data.setCardNo(cdsTranH.getString("CardNo_"));
        data.setDate(cdsTranH.getFastDate("TBDate_"));
        data.setCurrency(cdsTranH.getString("Currency_"));
        data.setAddAmount(amount);
        // 处理信用额度
        um.addBook(new CreditLineBook().setCheckCusAllowAmount(true));
        // 先处理商户的信用额度
        CreditLineData clData = (CreditLineData) um.add(new CreditLineData());
        clData.setCusCode(cdsTranH.getString("CusCode_"));
        clData.setDate(cdsTranH.getDatetime("TBDate_"));
        clData.setAmount(amount - payAmount);
        // 再处理快速支付扣款
        if (!"".equals(cdsTranH.getString("FastCorpNo_"))) {
            CreditLineData clData2 = (CreditLineData) um.add(new CreditLineData());
            clData2.setCusCode(cdsTranH.getString("FastCorpNo_"));
            clData2.setDate(cdsTranH.getDatetime("TBDate_"));
            clData2.setAmount(cdsTranH.getDouble("FastAmount_"));
        }
        um.execute();
        // 处理是否要进行锁定作业
        TAppACLockedSet.UpdateLockStatus(this, cdsTranH.getFastDate("TBDate_").getYearMonth(), true);

        // 向上级同步单据
        SyncERP sync = new SyncERP(this);
        final DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(dataIn(), "TranBC", ds);

        // 如果跨期的情况下，需要把库存自动回算
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            AsyncService svr = new AsyncService(this);
            svr.setSign(StockServices.SvrAutoTBCalStock.execute);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.setSubject("\u96f6\u552e\u5355\u8de8\u6708\u751f\u6548\u5e93\u5b58\u56de\u7b97" + tbNo);
            svr.exec();
        }

        // 记录日志
        String tempStr = String.format("%s \u786e\u8ba4\u4e86\u8349\u7a3f\u72b6\u6001\u7684\u96f6\u552e\u5355 %s",
                getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        //同步电商那边的状态
        String manageNo = cdsTranH.getString("ManageNo_");
        if (manageNo.startsWith(TBType.DE.name())) {
            sendMessage(manageNo);
        }
        String orderChannel = cdsTranH.getString("OrderChannel_");
        if (manageNo.startsWith(TBType.MO.name()) && OrderChannel.OBVORO_C_MALL.name().equals(orderChannel)) {
            new MimrcMallUserOrder(this)
                    .syncMallShop(manageNo, cdsTranH.getString("Logistics_"), cdsTranH.getString("FastMail_"), true);
        }

        if (MimrcMall.isOpen(this)) {
            //保存材料订单号用于更新材料状态
            MaterialQueue.append.push(this, tbNo);
            //轧差选项推当前确认返积分
            IntegralQueue.append.push(this, tbNo);
        }
        //处理奇门订单发货状态
        if (!Utils.isEmpty(manageNo)) {
            QimenOrderAction.订单生效.appendHistory(this, manageNo, String.format("\u96f6\u552e\u5355 %s \u751f\u6548\u6210\u529f", tbNo));
        }

        //同步更新官网订单状态
        PushMallB2C.updateTranB2H(this.getSession(), cdsTranH.current());

        // 计算会员卡结余并缓存到 Redis
        double billAmount = Utils.roundTo(amount - payAmount, -2);
        if (billAmount != 0) {
            MysqlQuery cdsAmount = new MysqlQuery(this);
            cdsAmount.add("select EndAmount_ from %s where CorpNo_='%s' and YM_=%s and CardNo_='%s'",
                    "vipamount", getCorpNo(), new Datetime().getYearMonth(), cdsTranH.getString("CardNo_"));
            cdsAmount.open();
            double endAmount = cdsAmount.eof() ? billAmount : cdsAmount.getDouble("EndAmount_") + billAmount;
            Redis.setValue(String.join("-", getCorpNo(), cdsTranH.getString("CardNo_"), tbNo), Utils.formatFloat("#.##", endAmount), 180L);
        }

        DataRow headOut = dataOut().head();
        headOut.setValue("CorpNo_", getCorpNo());
        headOut.copyValues(cdsTranH.current(), "TBNo_", "CusCode_", "TBDate_", "TB_", "CardNo_", "SalesCode_");
        headOut.setValue("PayAmount_", payAmount);
        return true;
    }

    private void isCwCodeAndAddStatus(MysqlQuery ds, MysqlQuery ds2, String cwCode, String beNo, String beIt, String descDesc, String tbDate, String cardNo, String remark) throws WorkingException {
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and BCNo_='%s' and BCIt_='%s'", getCorpNo(), beNo, beIt);
        ds.open();
        while (ds.fetch()) {
            if (!cwCode.equals(ds.getString("CWCode_"))) {
                throw new WorkingException(String.format("\u5546\u54c1[%s]\u4e8c\u8005\u4ed3\u522b\u4e0d\u4e00\u81f4\uff0c\u4e0d\u5141\u8bb8\u751f\u6548\uff01", descDesc));
            }
            String securityCode = ds.getString("SecurityCode_");

            boolean notExistOtherScan = isExistOtherScan(ds2, securityCode, beNo);

            ds.edit();
            if (notExistOtherScan) {
                ds.setValue("Status_", 2);
            }

            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }

        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), beNo, beIt);
        ds2.open();
        while (ds2.fetch()) {
            if (!"".equals(ds2.getString("Remark_").trim()) && !"".equals(remark)) {
                remark = ds2.getString("Remark_") + "," + remark;
            }

            ds2.edit();
            ds2.setValue("TBDate_", tbDate);
            ds2.setValue("CWCode_", cwCode);
            ds2.setValue("ObjCode_", cardNo);
            ds2.setValue("Final_", true);
            ds2.setValue("Remark_", remark);
            ds2.post();
        }
    }

    private boolean isExistOtherScan(MysqlQuery ds2, String securityCode, String tbNo) {
        //查询当前单据
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and SecurityCode_='%s'", getCorpNo(), securityCode);
        ds2.add("and TBNo_='%s'", tbNo);
        ds2.open();
        if (ds2.eof()) {
            return true;//当前无此条码
        }
        String uid = ds2.getString("UID_");
        //查询之后的记录
        ds2.clear();
        ds2.add("select * from %s where CorpNo_='%s' and UID_>%s ", "transecurity", this.getCorpNo(), uid);
        ds2.add("and SecurityCode_='%s' and TBNo_<>'%s'", securityCode, tbNo);
        ds2.open();
        if (ds2.eof()) {
            return true;//之后没有其他单据扫描此条码
        } else {
            return false;
        }
    }

    private void validatePartSecurity(String tbNo) throws WorkingException {
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select TBNo_,It_,PartCode_,Desc_,Spec_,Num_,CWCode_ from %s", "TranB2B");
        dsB.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        dsB.open();

        MysqlQuery dsPart = new MysqlQuery(this);
        dsPart.add("select TBNo_,It_,PartCode_,count(*) as ScanNum from %s", "transecurity");
        dsPart.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        dsPart.add("group by TBNo_,It_");
        dsPart.open();

        MysqlQuery ds = new MysqlQuery(this);
        dsB.first();
        while (dsB.fetch()) {
            String partCode = dsB.getString("PartCode_");
            if (dsPart.locate("TBNo_;It_", dsB.getString("TBNo_"), dsB.getString("It_"))) {
                int num = dsB.getInt("Num_");
                int scanNum = dsPart.getInt("ScanNum");
                if (num != scanNum) {
                    throw new WorkingException(String.format("%s-%s \u5546\u54c1[%s,%s] \u51fa\u8d27\u6570\u91cf %s \u5df2\u626b\u63cf\u6570\u91cf %s\uff0c\u4e8c\u8005\u4e0d\u4e00\u81f4\uff0c\u4e0d\u5141\u8bb8\u751f\u6548\uff01"
                            , tbNo, dsB.getString("It_"), dsB.getString("Desc_"), dsB.getString("Spec_"), num, scanNum));
                }
            } else {
                if (existsScan(ds, partCode)) {
                    throw new WorkingException(String.format("%s-%s \u5546\u54c1[%s,%s] \u8fd8\u672a\u626b\u63cf\uff0c\u4e0d\u5141\u8bb8\u751f\u6548\uff01"
                            , tbNo, dsB.getString("It_"), dsB.getString("Desc_"), dsB.getString("Spec_")));
                }
            }
        }
    }

}
