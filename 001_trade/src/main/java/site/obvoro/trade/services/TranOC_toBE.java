/*
 * Converts an online order (TranOCH header with TranOCB lines) into a retail document of type BE.
 * execute rejects an order that is already flagged TossSal_, and also one whose platform order
 * numbers appear on a live BE from the last 14 days. It then resolves the price-level column and
 * the logistics name, and calls createBE. createBE builds the request head with createBEH and its
 * lines with createBEB, submits it through the local BE append service, and re-points matching
 * electronic waybill templates to the new BE number. The order is flagged TossSal_ only after all
 * of this succeeds.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;

import com.qimen.api.response.ReceiverinfoQueryResponse;
import com.taobao.api.ApiException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.OrderChannel;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.stock.bo.GetStockTotal;
import site.obvoro.common.taobao.qimen.QimenOaidTool;
import site.obvoro.common.taobao.qimen.QimenOrderCreateImpl;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.logistics.LogisticsFactoryImpl;

/**
 * 将网单(OC)抛转生成零售单(BE)
 */
public class TranOC_toBE extends Handle {
    private static final Logger log = LoggerFactory.getLogger(TranOC_toBE.class);

    public TranOC_toBE(IHandle handle) {
        super(handle);
    }

    /**
     * Returns a one-row head holding TB_ and the new TBNo_, with state 1; any validation failure
     * stops before anything is written.
     */
    public DataSet execute(DataSet dataIn) throws CusNotFindException, DataValidateException {
        String tbNo = dataIn.head().getString("TBNo_");
        DataValidateException.stopRun("网单单号为空，无法生成零售单", "".equals(tbNo));
        // 查询网单数据
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s ", "TranOCH");
        cdsTranH.add("where CorpNo_='%s' and TBNo_='%s' ", getCorpNo(), Utils.safeString(tbNo));
        cdsTranH.open();
        DataValidateException.stopRun("网单单号不存在，请确认", cdsTranH.eof());
        DataValidateException.stopRun("不可以重复抛转单据", cdsTranH.getBoolean("TossSal_"));

        // 已存在的零售单不允许重复生成
        String manageNo = cdsTranH.getString("ManageNo_");
        // ManageNo_ may hold several platform order numbers joined by "|", e.g. "A1|A2", and each
        // one is checked on its own.
        String[] orders = manageNo.split("\\|");
        for (String order : orders) {
            MysqlQuery dsBE = new MysqlQuery(this);
            dsBE.add("select * from %s where CorpNo_='%s'", "TranB2H", this.getCorpNo());
            // The search covers only BE documents dated from 14 days ago up to today, with Status_
            // above -1, and matches each number anywhere inside their ManageNo_ text.
            dsBE.add("and TBDate_ between '%s' and '%s' and TB_='%s'",
                    new Datetime().inc(Datetime.DateType.Day, -14).getDate(), new Datetime().getDate(), TBType.BE.name());
            dsBE.add("and ManageNo_ like '%%%s%%' and Status_>-1", order);
            dsBE.open();
            if (!dsBE.eof()) {
                StringBuilder msg = new StringBuilder();
                msg.append(String.format("平台订单 %s 14天内已抛转生成零售单 %s，不允许重复生成零售单", order, dsBE.getString("TBNo_")));
                // When the order carries several numbers, the message also names the full combined
                // ManageNo_ so the user sees which conversion was refused.
                if (!order.equals(manageNo)) {
                    msg.append(String.format("，本次生成订单 %s", manageNo));
                }
                throw new RuntimeException(msg.toString());
            }
        }

        // 根据客户代码找到指定的价格等级字段
        String upField = "ListUP_";
        if (!"".equals(cdsTranH.getString("CusCode_"))) {
            upField = getUPFieldByCusCode(cdsTranH.getString("CusCode_"));
        }

        // 读取网单子表
        MysqlQuery cdsTranB = new MysqlQuery(this);
        // GoodUP_ is read from whichever PartInfo column upField names, so the same query serves
        // every price level; lines whose part has no PartInfo row are dropped by the inner join.
        cdsTranB.add("select b.*,pi.BoxNum_ as Rate1_,pi.BoxUnit_ as Unit1_,pi.%s as GoodUP_,", upField);
        cdsTranB.add("pi.AllowDiscount_,pi.UPControl_ ");
        cdsTranB.add("from %s b ", "TranOCB");
        cdsTranB.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s' ", getCorpNo(), Utils.safeString(tbNo));
        cdsTranB.open();

        // 物流代码赋值物流名称
        String logisticsCode = cdsTranH.getString("LogisticsCode_");
        String logisticsName = getLogisticsName(logisticsCode);
        if (!Utils.isEmpty(logisticsName)) {
            // The resolved name is written back to the online order before createBE, because
            // createBEH copies Logistics_ from this same row into the BE head.
            cdsTranH.edit();
            cdsTranH.setValue("Logistics_", logisticsName);
            cdsTranH.post();
        }

        DataSet dataOut = new DataSet();
        // Any failure is logged with its stack trace and rethrown as a RuntimeException carrying
        // only the message; TossSal_ stays unset, so the order can be converted again.
        try {
            createBE(dataOut, cdsTranH, cdsTranB);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage());
        }
        cdsTranH.edit();
        cdsTranH.setValue("TossSal_", true);
        cdsTranH.post();
        return dataOut.setState(1);
    }

    /**
     * Returns an empty string for an empty code; otherwise at least one active logistics outlet
     * must match, or a DataValidateException is raised.
     */
    private String getLogisticsName(String logisticsCode) throws DataValidateException {
        if (Utils.isEmpty(logisticsCode)) {
            return "";
        }
        MysqlQuery query = new MysqlQuery(this);
        query.add("select l.Name_,o.Default_ from %s l", "LogisticsUsed");
        query.add("inner join %s o on l.CorpNo_=o.CorpNo_ and l.FastCode_=o.FastCode_", "t_o2o_logistics");
        query.add("where l.CorpNo_='%s' and l.Level_=0", getCorpNo());
        query.add("and o.LogisticsCode_='%s' and o.Status_=1", logisticsCode);
        query.open();
        DataValidateException.stopRun(String.format("当前物流代码 %s 没有符合条件的物流网点，请检查物流网点配置是否正确。", logisticsCode), query.eof());
        String logisticsName = null;
        // With several matches, the first row flagged Default_ wins; e.g. rows A (not default) and
        // B (default) give B. With one match, or no default among several, the first row's name is
        // used.
        if (query.size() > 1) {
            query.first();
            while (query.fetch()) {
                boolean isDefault = query.getBoolean("Default_");
                if (isDefault) {
                    logisticsName = query.getString("Name_");
                    break;
                }
            }
        }
        // Moving back to the first row is what makes the fallback read the first outlet's name
        // after the scan loop has moved the cursor.
        query.first();
        if (Utils.isEmpty(logisticsName)) {
            logisticsName = query.getString("Name_");
        }
        return logisticsName;
    }

    private void createBE(DataSet dataOut, MysqlQuery cdsTranH, MysqlQuery cdsTranB) throws DataValidateException,
            CusNotFindException, WorkingException, PartNotFindException, ServiceExecuteException, ApiException {
        DataSet dataIn = new DataSet();
        // The head must be built first, because createBEB copies each line's warehouse from the
        // head's WHCode_.
        this.createBEH(dataIn, cdsTranH);
        this.createBEB(dataIn, cdsTranB);
        // 写入新的零售单
        var cdsHeadOut = TradeServices.TAppTranBE.append.callLocal(this, dataIn).getHeadOutElseThrow();

        // 更新电子面单表中的单据编号
        String beNo = cdsHeadOut.getString("TBNo_");
        // The waybill template is linked by the order's FastMail_ number, and only when one is
        // present.
        if (!Utils.isEmpty(cdsTranH.getString("FastMail_"))) {
            updateTemplate(cdsTranH.getString("FastMail_"), beNo);
        }
        dataOut.head().setValue("TB_", TBType.BE.name());
        dataOut.head().setValue("TBNo_", beNo);

        // 同一线上单号存在有效的销售通知单时，将其电子面单改挂到新生成的零售单
        String manageNo = cdsTranH.getString("ManageNo_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select TBNo_ from %s", "t_oc_notice_h");
        ds.add("where CorpNo_='%s' and ManageNo_='%s' and Status_>-1", this.getCorpNo(), manageNo);
        // If a live sales notice exists for the same ManageNo_, its template, which is keyed by
        // the notice number, is moved to the new BE; only the first notice and the first template
        // found are handled.
        ds.openReadonly();
        if (!ds.eof()) {
            String tbNo = ds.getString("TBNo_");
            // The same query object is cleared and reused for the template lookup, so the notice
            // result is no longer available after this point.
            ds.clear();
            ds.add("select * from %s", "t_o2o_electronictemplage");
            ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
            ds.open();
            if (!ds.eof()) {
                ds.edit();
                ds.setValue("TBNo_", beNo);
                ds.post();
            }
        }
    }

    /**
     * Re-points only the first template row that has this FastMail_ to the BE number; nothing
     * happens when no row matches.
     */
    private void updateTemplate(String fastMail, String beNo) {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "t_o2o_electronictemplage");
        cdsTmp.add("where CorpNo_='%s' and FastMail_='%s'", getCorpNo(), fastMail);
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            cdsTmp.edit();
            cdsTmp.setValue("TBNo_", beNo);
            cdsTmp.post();
        }
    }

    /**
     * 返回指定客户对应的价格等级字段名
     */
    private String getUPFieldByCusCode(String cusCode) throws CusNotFindException {
        // The customer's OutUPLevel_ enum name is used directly as a PartInfo column name; an
        // unknown customer code raises CusNotFindException.
        return EntityQuery.findBatch(this, CusInfoEntity.class)
                .get(cusCode)
                .orElseThrow(() -> new CusNotFindException(cusCode)).getOutUPLevel_().name();
    }

    /**
     * Copies each online line into the request, computes per-line values, and sums OriAmount_ into
     * the head's TOriAmount_.
     */
    private void createBEB(DataSet dataIn, MysqlQuery cdsTranB) {
        cdsTranB.first();
        double toriAmount = 0;
        while (cdsTranB.fetch()) {
            dataIn.append();
            dataIn.copyRecord(cdsTranB.current(), "PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_",
                    "Rate1_", "Num_", "GoodUP_", "UPControl_", "AllowDiscount_", "Remark_");
            // 使用库存总汇查询库存余量
            dataIn.setValue("CurStock_",
                    GetStockTotal.getStockNum(this, getCorpNo(), cdsTranB.getString("PartCode_")));
            dataIn.setValue("OriUP_", Utils.formatFloat("0.##", cdsTranB.getDouble("OriUP_")));
            // Discount_ is the ratio of the online price to the price-level price, and stays 1
            // when either price is zero; e.g. OriUP_ 8 against GoodUP_ 10 gives 0.8.
            double discount = 1;
            if (dataIn.getDouble("OriUP_") != 0 && dataIn.getDouble("GoodUP_") != 0) {
                discount = dataIn.getDouble("OriUP_") / dataIn.getDouble("GoodUP_");
                dataIn.setValue("Discount_", Utils.formatFloat("0.##", discount));
            }
            dataIn.setValue("Discount_", discount);
            dataIn.setValue("CorpNo_", getCorpNo());
            dataIn.setValue("It_", dataIn.recNo());
            dataIn.setValue("CWCode_", dataIn.head().getString("WHCode_"));
            dataIn.setValue("CusPart_", cdsTranB.getString("PartCode_"));
            dataIn.setValue("CostUP_", 0);
            dataIn.setValue("Final_", false);
            boolean isFree = cdsTranB.getBoolean("IsFree_");
            // A free line counts its whole quantity as SpareNum_ and contributes nothing to the
            // amount; a paid line's amount is OriUP_ times Num_, e.g. 8 × 3 = 24.
            if (isFree) {
                dataIn.setValue("IsFree_", true);
                dataIn.setValue("SpareNum_", dataIn.getDouble("Num_"));
                dataIn.setValue("OriAmount_", 0);
            } else {
                dataIn.setValue("IsFree_", false);
                dataIn.setValue("SpareNum_", 0);
                dataIn.setValue("OriAmount_", dataIn.getDouble("OriUP_") * dataIn.getDouble("Num_"));
            }
            // A missing box rate is treated as 1 so the next division never divides by zero; e.g.
            // Num_ 12 with Rate1_ 6 gives Num1_ 2.
            if (dataIn.getDouble("Rate1_") == 0) {
                dataIn.setValue("Rate1_", 1);
            }
            dataIn.setValue("Num1_", dataIn.getDouble("Num_") / dataIn.getDouble("Rate1_"));
            toriAmount += dataIn.getDouble("OriAmount_");
        }
        dataIn.head().setValue("TOriAmount_", toriAmount);
    }

    private void createBEH(DataSet dataIn, MysqlQuery cdsTranH) throws WorkingException, ApiException {
        // 取默认仓别
        String whCode = DefaultCWCode.getString(this);
        String cusCode = cdsTranH.getString("CusCode_");
        String cardNo = cdsTranH.getString("CardNo_");
        String salesCode = cdsTranH.getString("SalesCode_");
        String contact = cdsTranH.getString("Contact_");
        String mobile = cdsTranH.getString("Mobile_");
        String ownerCode = cdsTranH.getString("OwnerCode_");
        String deliveryOrderCode = cdsTranH.getString("OutOrderCode_");
        String oaid = cdsTranH.getString("QimenOaid_");
        String area1 = cdsTranH.getString("Area1_");
        String area2 = cdsTranH.getString("Area2_");
        String area3 = cdsTranH.getString("Area3_");
        String area4 = cdsTranH.getString("Area4_");
        String area5 = cdsTranH.getString("Area5_");
        // Decryption is attempted only when the mobile number is masked with "*", an oaid is
        // present and a Cainiao token is available; otherwise the stored, possibly masked, values
        // are used as they are.
        if (mobile.contains("*") && !Utils.isEmpty(oaid)) {
            // 解密手机号
            String token = Application.getBean(LogisticsFactoryImpl.class).getCainiaoToken(this);
            if (!Utils.isEmpty(token)) {
                ReceiverinfoQueryResponse.ReceiverInfo receiver = QimenOaidTool.decrypt(ownerCode, deliveryOrderCode,
                        oaid);
                // A null result from the decryption call stops the whole conversion with a
                // WorkingException.
                if (receiver == null) {
                    throw new WorkingException(String.format("发货单 %s 解密失败，请稍后再试。", deliveryOrderCode, oaid));
                }
                contact = receiver.getName();
                mobile = receiver.getMobile();
                // 写入省份及详细地址
                area1 = receiver.getProvince();
                area5 = receiver.getDetailAddress();
                // The detail address is cleaned against the province and the other area levels, so
                // the concatenated Address_ below does not repeat them.
                area5 = Application.getBean(QimenOrderCreateImpl.class).purifyDetailAddress(area1, area2, area3, area4, area5);
            }
        }

        String tel = cdsTranH.getString("Tel");
        // When there is no mobile, the landline alone is used; when both exist they are joined,
        // e.g. "138xxxx / 0571xxxx".
        if ("".equals(mobile)) {
            mobile = cdsTranH.getString("Tel");
        } else if (!"".equals(tel)) {
            mobile = String.format("%s / %s", mobile, tel); //用斜杠空格分隔
        }

        String remark = cdsTranH.getString("Remark_");
        String manageNo = cdsTranH.getString("ManageNo_");
        String logistics = cdsTranH.getString("Logistics_");
        String fastMail = cdsTranH.getString("FastMail_");
        String shopCode = cdsTranH.getString("ShopCode_");

        DataRow headIn = dataIn.head();
        headIn.setValue("ID_", Utils.newGuid());
        headIn.setValue("TB_", TBType.BE.name());
        headIn.setValue("WHCode_", whCode);
        headIn.setValue("CusCode_", cusCode);
        headIn.setValue("RecCode_", cusCode);
        headIn.setValue("CardNo_", cardNo);
        headIn.setValue("SalesCode_", salesCode);
        headIn.setValue("PayType_", 1);
        headIn.setValue("OrdType_", 0);
        String orderChannel = cdsTranH.getString("OrderChannel_");
        // An order with no channel recorded is treated as coming from the TB channel.
        if ("".equals(orderChannel)) {
            orderChannel = OrderChannel.TB.name();
        }
        headIn.setValue("OrderChannel_", orderChannel);
        headIn.setValue("Currency_", "CNY");
        headIn.setValue("Tax_", 0);
        headIn.setValue("ExRate_", 1);
        headIn.setValue("CashAmount_", 0);
        headIn.setValue("Status_", 0);
        headIn.setValue("Final_", false);
        headIn.setValue("TBDate_", new FastDate());
        headIn.setValue("CorpNo_", getCorpNo());
        headIn.setValue("Contact_", contact);
        headIn.setValue("Tel_", mobile);
        headIn.setValue("Area1_", area1);
        headIn.setValue("Area2_", area2);
        headIn.setValue("Area3_", area3);
        headIn.setValue("Area4_", area4);
        headIn.setValue("Area5_", area5);

        // 地址由各级区域拼装
        String address = area1 + area2 + area3 + area4 + area5;
        headIn.setValue("Address_", address);

        headIn.setValue("Remark_", remark);
        headIn.setValue("ManageNo_", manageNo);
        headIn.setValue("Logistics_", logistics);
        headIn.setValue("FastMail_", fastMail);
        headIn.setValue("ShopCode_", shopCode);

        headIn.setValue("OwnerCode_", ownerCode);
        headIn.setValue("OutOrderCode_", deliveryOrderCode);
        headIn.setValue("QimenOaid_", oaid);

        // 记录积分金额
        if (cdsTranH.current().hasValue("IntegralAmount_")) {
            headIn.setValue("WorthCash_", cdsTranH.getDouble("IntegralAmount_"));
        }
    }
}
