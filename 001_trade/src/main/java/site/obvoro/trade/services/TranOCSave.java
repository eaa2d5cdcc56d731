/*
 * Creates and edits e-commerce order documents through the shared store. append runs in one
 * transaction: it validates the incoming head, writes a head record from `createHead`, saves the
 * store, returns the generated TBNo_ and logs a creation history entry keyed by the order's
 * ManageNo_. modify reopens a document by TBNo_ and requires it to be a non-final draft. It
 * updates only the head fields the input supplies, then updates or appends body lines matched by
 * It_ before saving. Both methods work through the `store` field; modify also expects `open` to
 * expose the head as query 0 and the body as query 1.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.LinkShopInfoEntity;
import site.obvoro.common.core.other.OrderChannel;
import site.obvoro.common.core.other.TBSaveOperate;
import site.obvoro.common.taobao.qimen.QimenOrderAction;

// 客户选择电商订单后进入新增、保存以及修改功能
public class TranOCSave extends CustomService implements TBSaveOperate {
    /**
     * Supplies the head query for append, and the head and body queries for modify after `open`;
     * its `save` writes every pending change to the database.
     */
    private TranOCStore store;

    public TranOCSave(TranOCStore store, CustomService owner) {
        init(owner, true);
        this.store = store;
    }

    @Override
    public boolean append() throws DataValidateException, WorkingException {
        // Commit is reached only after all checks, the save and the history entry succeed; any
        // exception leaves the block before commit.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();

            // 电商订单编号
            String manageNo = headIn.getString("ManageNo_");
            // Only an exact empty string is rejected; the same test applies to the customer code
            // and delivery type below.
            DataValidateException.stopRun("电商订单不允许为空", "".equals(manageNo));

            // 客户代码
            String cusCode = headIn.getString("CusCode_");
            DataValidateException.stopRun("客户代码不允许为空", "".equals(cusCode));

            // 发货类型
            String deliverType = headIn.getString("DeliverType_");
            DataValidateException.stopRun("发货类型不允许为空", "".equals(deliverType));

            // 组件收货地址
            String address = "";
            // Area parts are concatenated with no separator. Area1_, Area2_ and Area5_ are always
            // used, while Area3_ and Area4_ are dropped and stored as "" when they hold a
            // placeholder. For example, "A", "B", "请选择", "", "C" gives Address_ "ABC" with Area3_
            // stored empty.
            String area1 = headIn.getString("Area1_").trim();
            address += area1;
            String area2 = headIn.getString("Area2_").trim();
            address += area2;
            String area3 = headIn.getString("Area3_").trim();
            if (!"".equals(area3) && !"请选择".equals(area3) && !"(无)".equals(area3)) {
                address += area3;
            } else
                area3 = "";
            String area4 = headIn.getString("Area4_").trim();
            if (!"".equals(area4) && !"请选择".equals(area4) && !"(无)".equals(area4)) {
                address += area4;
            } else
                area4 = "";
            String area5 = headIn.getString("Area5_").trim();
            address += area5;

            // 联系人、联电话、固定电话
            String contact = headIn.getString("Contact_").trim();
            String mobile = headIn.getString("Mobile_").trim();
            String tel = headIn.getString("Tel_").trim();

            // TBNo_ is read back from this same query after the store is saved.
            MysqlQuery cdsTranH = this.store.createHead();
            cdsTranH.edit();
            cdsTranH.setValue("ManageNo_", manageNo);
            cdsTranH.setValue("OutOrderCode_", headIn.getString("OutOrderCode_"));

            String shopCode = headIn.getString("ShopCode_");
            String shopName = headIn.getString("ShopName_");
            // 会员网单（TFrmTranOC.appendStep1_vip）不经平台店铺，其店铺为订单来源
            OrderChannel channel = OrderChannel.get(headIn.getString("OrderChannel_"));
            // The channel's platform name is used only when both shop name and shop code are empty
            // and the channel resolves. Any other case with no shop name requires the shop code to
            // exist, or a WorkingException aborts the save.
            if (Utils.isEmpty(shopName) && Utils.isEmpty(shopCode) && channel != null)
                shopName = channel.getPlatform();
            if (Utils.isEmpty(shopName)) {
                LinkShopInfoEntity entity = EntityQuery.findOne(this, LinkShopInfoEntity.class, shopCode)
                        .orElseThrow(() -> new WorkingException(String.format("%s 店铺不存在", shopCode)));
                shopName = entity.getShop_name_();
            }

            cdsTranH.setValue("ShopCode_", shopCode);
            cdsTranH.setValue("ShopName_", shopName);
            cdsTranH.setValue("CusCode_", cusCode);
            if (headIn.hasValue("OrderChannel_")) {
                cdsTranH.setValue("OrderChannel_", headIn.getString("OrderChannel_"));
            }
            // For member (IsBE_) orders a card number is mandatory.
            boolean isBE = headIn.getBoolean("IsBE_");
            cdsTranH.setValue("IsBE_", isBE);

            if (isBE) {
                String cardNo = headIn.getString("CardNo_");
                DataValidateException.stopRun("会员卡号不允许为空", "".equals(cardNo));
                cdsTranH.setValue("CardNo_", cardNo);
            }

            cdsTranH.setValue("DeliverType_", deliverType);
            cdsTranH.setValue("Contact_", contact);
            cdsTranH.setValue("Mobile_", mobile);
            cdsTranH.setValue("Tel_", tel);
            cdsTranH.setValue("Area1_", area1);
            cdsTranH.setValue("Area2_", area2);
            cdsTranH.setValue("Area3_", area3);
            cdsTranH.setValue("Area4_", area4);
            cdsTranH.setValue("Area5_", area5);
            cdsTranH.setValue("Address_", address);

            // Optional fields are written only when present in the input, so absent keys keep the
            // head's existing values.
            if (headIn.hasValue("QimenOaid_"))
                cdsTranH.setValue("QimenOaid_", headIn.getString("QimenOaid_"));
            if (headIn.hasValue("OwnerCode_"))
                cdsTranH.setValue("OwnerCode_", headIn.getString("OwnerCode_"));
            if (headIn.hasValue("ErpPlatform_"))
                cdsTranH.setValue("ErpPlatform_", headIn.getString("ErpPlatform_"));
            if (headIn.hasValue("PayTime_"))
                cdsTranH.setValue("PayTime_", headIn.getString("PayTime_"));
            if (headIn.hasValue("BuyerNick_"))
                cdsTranH.setValue("BuyerNick_", headIn.getString("BuyerNick_"));
            if (headIn.hasValue("OrderType_"))
                cdsTranH.setValue("OrderType_", headIn.getString("OrderType_"));
            if (headIn.hasValue("Remark_"))
                cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
            if (headIn.hasValue("LogisticsCode_"))
                cdsTranH.setValue("LogisticsCode_", headIn.getString("LogisticsCode_"));
            if (headIn.hasValue("FastMail_"))
                cdsTranH.setValue("FastMail_", headIn.getString("FastMail_"));
            if (headIn.hasValue("Logistics_"))
                cdsTranH.setValue("Logistics_", headIn.getString("Logistics_"));
            // 有买家留言时标记为未审核
            if (headIn.hasValue("BuyerMessage_")) {
                cdsTranH.setValue("BuyerMessage_", headIn.getString("BuyerMessage_"));
                cdsTranH.setValue("IsVerify_", 0);
            } else {
                cdsTranH.setValue("IsVerify_", 1);
            }

            if (headIn.hasValue("Integral_"))
                cdsTranH.setValue("Integral_", headIn.getInt("Integral_"));
            if (headIn.hasValue("IntegralAmount_"))
                cdsTranH.setValue("IntegralAmount_", headIn.getDouble("IntegralAmount_"));
            // FreightAmount_ is written on every call, unlike the guarded integral fields above.
            cdsTranH.setValue("FreightAmount_", headIn.getDouble("FreightAmount_"));
            cdsTranH.post();

            this.store.save();

            // This is read after `store.save()`, so the number returned to the caller is the one
            // held by the saved record.
            String TBNo = cdsTranH.getString("TBNo_");
            this.dataOut().head().setValue("TBNo_", TBNo);

            // 保存电商订单操作日志
            QimenOrderAction.订单创建.appendHistory(this.store, manageNo, String.format("网单 %s 创建成功", TBNo));
            tx.commit();
        }
        return true;
    }

    @Override
    public boolean modify() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // Query 0 is used as the head and query 1 as the body of the opened document.
        this.store.open(tbNo);
        MysqlQuery cdsTranH = this.store.getQuery(0);
        MysqlQuery cdsTranB = this.store.getQuery(1);

        // 只有在草稿单据才可以进行修改保存！
        DataValidateException.stopRun("只有在草稿单据才可以进行修改保存！", cdsTranH.getInt("Status_") != 0);
        DataValidateException.stopRun("调用错误，不能保存已生效的数据！", cdsTranH.getBoolean("Final_"));
        String deliverType = headIn.getString("DeliverType_");

        cdsTranH.edit();
        cdsTranH.setValue("DeliverType_", deliverType);
        // TBDate_ and Remark_ are overwritten on every call, unlike the fields guarded by
        // `hasValue` below.
        cdsTranH.setValue("TBDate_", headIn.getFastDate("TBDate_"));
        cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
        if (headIn.hasValue("OrderChannel_"))
            cdsTranH.setValue("OrderChannel_", headIn.getString("OrderChannel_"));

        // A supplied shop code must exist, and the shop name is always refreshed from that shop
        // record.
        if (headIn.hasValue("ShopCode_")) {
            String shopCode = headIn.getString("ShopCode_");
            LinkShopInfoEntity entity = EntityQuery.findOne(this, LinkShopInfoEntity.class, shopCode)
                    .orElseThrow(() -> new WorkingException(String.format("%s 店铺不存在", shopCode)));
            cdsTranH.setValue("ShopCode_", shopCode);
            cdsTranH.setValue("ShopName_", entity.getShop_name_());
        }

        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        if (headIn.hasValue("Logistics_"))
            cdsTranH.setValue("Logistics_", headIn.getString("Logistics_"));
        if (headIn.hasValue("Contact_"))
            cdsTranH.setValue("Contact_", headIn.getString("Contact_"));
        if (headIn.hasValue("Mobile_"))
            cdsTranH.setValue("Mobile_", headIn.getString("Mobile_"));
        if (headIn.hasValue("PayType_"))
            cdsTranH.setValue("PayType_", headIn.getInt("PayType_"));
        // The address is rebuilt only from supplied areas that are not "请选择". Unlike append, there
        // is no trimming and no "(无)" filter. For example, Area1_ "A", Area2_ absent, Area3_ "请选择"
        // and Area5_ "C" give Address_ "AC", and the stored Area2_ and Area3_ stay unchanged.
        // Address_ is replaced only when the result is non-empty.
        String address = "";
        if (headIn.hasValue("Area1_") && !"请选择".equals(headIn.getString("Area1_"))) {
            cdsTranH.setValue("Area1_", headIn.getString("Area1_"));
            address = headIn.getString("Area1_");
        }

        if (headIn.hasValue("Area2_") && !"请选择".equals(headIn.getString("Area2_"))) {
            cdsTranH.setValue("Area2_", headIn.getString("Area2_"));
            address += headIn.getString("Area2_");
        }

        if (headIn.hasValue("Area3_") && !"请选择".equals(headIn.getString("Area3_"))) {
            cdsTranH.setValue("Area3_", headIn.getString("Area3_"));
            address += headIn.getString("Area3_");
        }

        if (headIn.hasValue("Area4_") && !"请选择".equals(headIn.getString("Area4_"))) {
            cdsTranH.setValue("Area4_", headIn.getString("Area4_"));
            address += headIn.getString("Area4_");
        }

        if (headIn.hasValue("Area5_")) {
            cdsTranH.setValue("Area5_", headIn.getString("Area5_"));
            address += headIn.getString("Area5_");
        }
        if (!Utils.isEmpty(address))
            cdsTranH.setValue("Address_", address);

        if (headIn.hasValue("Locked_"))
            cdsTranH.setValue("Locked_", headIn.getBoolean("Locked_"));

        // The member flag comes from the stored head, not the input. Member orders need a card
        // number, and delivery type "2" sets ProxyCusCode_ while clearing ProxySupCode_.
        // Non-member orders with delivery type "1" need ProxySupCode_ and clear ProxyCusCode_.
        // Other delivery types leave both proxy fields as they are.
        boolean isBE = cdsTranH.getBoolean("IsBE_");
        if (isBE) {
            String cardNo = headIn.getString("CardNo_");
            DataValidateException.stopRun("会员卡号不允许为空", "".equals(cardNo));
            cdsTranH.setValue("CardNo_", cardNo);

            if ("2".equals(deliverType)) {
                String proxyCusCode = headIn.getString("ProxyCusCode_");
                cdsTranH.setValue("ProxyCusCode_", proxyCusCode);
                cdsTranH.setValue("ProxySupCode_", null);
            }
        } else {
            if ("1".equals(deliverType)) {
                String proxySupCode = headIn.getString("ProxySupCode_");
                DataValidateException.stopRun("批发客户、发货类型为供应商时，代发供应商不允许为空",
                        "".equals(proxySupCode));
                cdsTranH.setValue("ProxyCusCode_", null);
                cdsTranH.setValue("ProxySupCode_", proxySupCode);
            }
        }

        cdsTranH.post();

        DataSet dataIn = this.dataIn();
        // The input may hold at most 500 body rows.
        DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn.size() > 500);
        int it = 0;
        dataIn.first();
        while (dataIn.fetch()) {
            // It_ comes from the input when the column exists; otherwise a running counter numbers
            // the rows 1, 2, 3 and so on.
            it = dataIn.fields().exists("It_") ? dataIn.getInt("It_") : it + 1;

            // A body line whose It_ is found is edited, and any other row is appended with the
            // company and document number. Stored lines that match no input row are left in place.
            if (cdsTranB.locate("It_", it)) {
                cdsTranB.edit();
            } else {
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", this.getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
            }

            // It_ is reset to the line's record position. For example, with three stored lines, an
            // input It_ of 7 matches none of them, so the line is appended fourth and stored with
            // It_ 4.
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.setValue("PartCode_", dataIn.getString("PartCode_"));
            cdsTranB.setValue("Desc_", dataIn.getString("Desc_"));
            cdsTranB.setValue("Spec_", dataIn.getString("Spec_"));
            cdsTranB.setValue("IsFree_", dataIn.getBoolean("IsFree_"));
            cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
            cdsTranB.setValue("Unit_", dataIn.getString("Unit_"));
            cdsTranB.setValue("OriUP_", dataIn.getDouble("OriUP_"));
            cdsTranB.setValue("GoodUP_", dataIn.getDouble("GoodUP_"));

            double oriUP = cdsTranB.getDouble("OriUP_");
            double num = cdsTranB.getDouble("Num_");

            boolean isFree = cdsTranB.getBoolean("IsFree_");
            // Free items get amount 0; all other lines get quantity times original price rounded
            // to two decimals, for example 2 × 12.5 = 25.00.
            cdsTranB.setValue("OriAmount_", isFree ? 0 : Utils.roundTo(num * oriUP, -2));

            cdsTranB.setValue("Final_", false);
            cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
            cdsTranB.post();
        }
        // This persists both the head changes and every posted body line.
        this.store.save();
        return true;
    }

}
