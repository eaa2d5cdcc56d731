package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.Redis;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import java.io.IOException;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.user.AllowCouponInput;
import site.obvoro.common.admin.options.user.LocalDefaultWHOut;
import site.obvoro.common.admin.options.user.SalesValueByCusInfo;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ITBConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Tranb2h;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.OrderChannel;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SelectPage;
import site.obvoro.common.ui.SelectPageFactory;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.stock.forms.StockCWListCache;

@Webform(module = "TRetail", name = "收银台", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class FrmTranCheckoutBE extends CustomForm implements ShoppingForm {

    // 删除零售单的商品
    public IPage contentDeleteBody() throws ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE");
             TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            DataSet dsBE = obj.open(tbNo);

            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dsBE.locate("It_", it)) {
                        // Part security is updated for each deleted line only when the
                        // FrmPartSecurity menu is ordered; a failure throws and stops the deletion
                        // before modify is called.
                        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                            PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(this,
                                            DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.BC.name()))
                                    .isOkElseThrow();
                        }
                        // delete removes the row located above; item numbers with no matching row
                        // are ignored.
                        dsBE.delete();
                    }
                }
            }

            // Rows removed from the DataSet are saved only here, so nothing is written if an
            // earlier security call throws.
            if (obj.modify())
                buff.setValue("msg", "删除成功！");
            else
                buff.setValue("msg", obj.getMessage());
        }
        return new RedirectPage(this, "FrmTranCheckoutBE");
    }

    // 收银台step1.读取默认会员，若其当日还有未完成的零售草稿单则切换过去，否则准备开新单
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE.appendHead");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE");
             Redis redis = new Redis()) {
            // 读取默认会员
            ServiceSign svr1 = CrmServices.TAppVipCard.getDefaultVipCard.callLocal(this);
            if (svr1.isFail()) {
                buffSearch.setValue("msg", svr1.message());
                return new RedirectPage(this, "FrmTranCheckoutBE");
            }

            // 找到默认会员的最新零售单
            DataSet dataOut = svr1.dataOut();
            String vipCard = dataOut.head().getString("CardNo_");
            buff.setValue("VipCard_", vipCard);
            MysqlQuery query = new MysqlQuery(this);
            // Only today's drafts (Status_ 0) of this corp's BE orders for the default card are
            // considered, newest UID first, so the first row is the most recent draft.
            query.add("select TBNo_ from %s", "TranB2H");
            query.addWhere().eq("CorpNo_", getCorpNo()).eq("TB_", TBType.BE.name())
                    .eq("TBDate_", new FastDate()).eq("CardNo_", vipCard).eq("Status_", 0).build();
            query.add("order by UID_ desc");
            query.openReadonly();

            if (!query.eof()) {
                String tbNo = query.getString("TBNo_");
                // 待处理单据缓存中没有该单号时，自动切换到该草稿单
                if (Utils.isEmpty(redis.hget(buildPendingOrderKey(), tbNo))) {
                    buffSearch.setValue("msg", String.format("默认会员还有零售草稿单未完成，已自动切换到 %s", tbNo));
                    return new RedirectPage(this, String.format("FrmTranCheckoutBE?tbNo=%s", tbNo));
                }
            }

            // 默认仓库
            String localWHCode = ((LocalDefaultWHOut) Application.getBean(LocalDefaultWHOut.class)).getValue(this);
            buff.setValue("localWH", localWHCode);

            String cusCode = dataOut.head().getString("CusCode_");
            return new RedirectPage(this, String.format("FrmTranCheckoutBE.appendHead?code=%s", cusCode));
        }
    }

    // 收银台step2.准备好客户信息、单号信息以供收银
    public IPage appendHead() throws CusNotFindException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE.appendHead");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE");
             TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            String cusCode = jspPage.getValue(buff, "code");
            String localWH = jspPage.getValue(buff, "localWH");
            // A blank local warehouse falls back to the corp default warehouse code; localWH must
            // not be null or trim throws.
            String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;

            DataRow head = obj.dataSet.head();
            head.setValue("ID_", Utils.newGuid());
            head.setValue("TB_", TBType.BE.name());
            head.setValue("CusCode_", cusCode);
            head.setValue("RecCode_", cusCode);
            head.setValue("SalesCode_", getUserCode());
            head.setValue("SellsName_", getSession().getUserName());

            // 找到客户的指定业务员和付款方式
            BatchCache<CusInfoEntity> entity = EntityQuery.findBatch(this, CusInfoEntity.class);
            // A customer code with no CusInfoEntity aborts with CusNotFindException before
            // anything is appended.
            CusInfoEntity cusInfo = entity.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode));
            // 若启用按客户资料取业务员，则取客户的业务员，否则为当前用户
            if (SalesValueByCusInfo.isOn(this)) {
                String code = cusInfo.getSalesCode_();
                // The customer's salesman replaces the current user only when set; otherwise the
                // defaults from above stay.
                if (!"".equals(code) && code != null) {
                    head.setValue("SalesCode_", code);
                    head.setValue("SellsName_", UserList.getName(code));
                }
            }
            int payType = cusInfo.getPayType_();

            head.setValue("WHCode_", whCode);
            head.setValue("PayType_", payType);
            head.setValue("OrdType_", 0);
            head.setValue("OrderChannel_", OrderChannel.OBVORO.name());
            head.setValue("Currency_", "CNY");
            head.setValue("Tax_", 0);
            head.setValue("ExRate_", 1);
            head.setValue("CashAmount_", 0);
            head.setValue("Status_", 0);
            head.setValue("TBDate_", new FastDate());
            head.setValue("CorpNo_", getCorpNo());
            head.setValue("Final_", false);
            // The card number comes from the buffer filled in appendStep1, so it is blank if that
            // step was skipped.
            head.setValue("CardNo_", buff.getString("VipCard_"));

            if (!obj.append()) {
                String msg = "失败原因：" + obj.getMessage();
                buffSearch.setValue("msg", msg);
                return new RedirectPage(this, "FrmTranCheckoutBE");
            }

            String tbNo = obj.dataSet.head().getString("TBNo_");
            return new RedirectPage(this, String.format("FrmTranCheckoutBE?tbNo=%s", tbNo));
        }
    }

    /**
     * Same head as appendHead, but pay type is fixed to cash, the customer lookup happens only
     * when salesman-by-customer is on, and failure throws instead of redirecting.
     */
    private String appendHead2(JspPageDialog jspPage) throws CusNotFindException, WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE.appendHead");
             MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE");
             TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            String cusCode = jspPage.getValue(buff, "code");
            String localWH = jspPage.getValue(buff, "localWH");
            String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;
            DataRow head = obj.dataSet.head();
            head.setValue("ID_", Utils.newGuid());
            head.setValue("TB_", TBType.BE.name());
            head.setValue("CusCode_", cusCode);
            head.setValue("RecCode_", cusCode);
            head.setValue("SalesCode_", getUserCode());
            head.setValue("SellsName_", getSession().getUserName());

            int payType = Tranb2h.PayTypeEnum.现金.ordinal();
            if (SalesValueByCusInfo.isOn(this)) {
                // 找到客户的指定业务员
                BatchCache<CusInfoEntity> entity = EntityQuery.findBatch(this, CusInfoEntity.class);
                CusInfoEntity cusInfo = entity.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode));
                String code = cusInfo.getSalesCode_();
                if (!Utils.isEmpty(code)) {
                    head.setValue("SalesCode_", code);
                    head.setValue("SellsName_", UserList.getName(code));
                }
            }
            head.setValue("WHCode_", whCode);
            head.setValue("PayType_", payType);
            head.setValue("OrdType_", 0);
            head.setValue("OrderChannel_", OrderChannel.OBVORO.name());
            head.setValue("Currency_", "CNY");
            head.setValue("Tax_", 0);
            head.setValue("ExRate_", 1);
            head.setValue("CashAmount_", 0);
            head.setValue("Status_", 0);
            head.setValue("TBDate_", new FastDate());
            head.setValue("CorpNo_", getCorpNo());
            head.setValue("Final_", false);
            head.setValue("CardNo_", buff.getString("VipCard_"));

            if (obj.append()) {
                String tbNo = obj.dataSet.head().getString("TBNo_");
                // The new number is stored in the main page buffer so the checkout page opens this
                // draft.
                buffModify.setValue("tbNo", tbNo);
                return tbNo;
            } else
                throw new WorkingException(obj.getMessage());
        }
    }

    // 按缓存中的客户和仓别打开商品选择页
    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "FrmTranCheckoutBE.selectProduct");
        // 读取所属页面的缓存
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(),
                gather.getOwnerPage()));
        return gather.exec("CusCode_", buff.getString("cusCode"), "CWCode_",
                buff.getString("cwCode"), "TB_", TBType.BE.name());
    }

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        if (items.size() == 0) {
            return;
        }

        // Any exception from opening, validating or saving the order is caught below and turned
        // into a message on the shopping handle, so this method only throws IOException from its
        // signature.
        try (TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            // 收银员帐号勾选赠品时，须有临时优惠的权限
            for (var item: items) {
                // Only the cashier account with this user code is checked; for it, any spare
                // (gift) item aborts the whole batch unless AllowCouponInput is on, before the
                // order is opened or created.
                if (item.isSpare() && "15202510".equals(getUserCode())) {
                    boolean allowCouponInput = AllowCouponInput.isOn(this);
                    if (!allowCouponInput) {
                        sh.addMessage("您当前为收银员帐号，且没有临时优惠的权限，不允许勾选赠品项！");
                        return;
                    }
                }
            }

            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // 尝试读取缓存中是否有订单号，默认即无单号(BE0000)
            String tbNo = shop.read(TBType.CashBE).getTbNo();
            // 若无草稿单号，尝试开单
            if ("BE0000".equals(tbNo)) {
                tbNo = appendHead2(jspPage);
                // appendHead2 throws on a failed append, so this check only reacts to a message
                // already placed on the dialog; on a message the items are not added.
                if (jspPage.getMessage() != null && !"".equals(jspPage.getMessage())) {
                    return;
                } else {
                    // 尝试将草稿单号记录到缓存中
                    shop.write(TBType.CashBE, tbNo, 0);
                }
            }
            var dsBE = obj.open(tbNo);
            var headBE = dsBE.head();
            // 验证仓别
            StockCWListCache stockList = Application.getBean(StockCWListCache.class);
            // An unknown warehouse on the head aborts before any items are added.
            if (!stockList.hasCWCode(this, headBE.getString("WHCode_"))) {
                sh.addMessage("仓别不存在");
                return;
            }

            // 填充商品数据
            addPart(dsBE, items);

            // 提示保存结果
            if (!obj.modify()) {
                sh.addMessage(obj.getMessage());
                return;
            }

            sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
            sh.setResult(true);
            // Num is reported only for a single added item, located by part code and gift flag so
            // a paid line and a gift line of the same part are not confused.
            if (items.size() == 1 && dsBE.locate("PartCode_;IsFree_", items.get(0).getPartCode(), items.get(0).isSpare())) {
                jspPage.add("Num", dsBE.getInt("Num_"));
            }
            sh.setNum(dsBE.size());
            // The cached line count is refreshed with the row count after saving, matching the
            // number handed to sh.setNum.
            Application.getBean(this, ShoppingImpl.class).write(TBType.CashBE, tbNo, dsBE.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }
}
