/*
 * Applies a full-reduction coupon to a document. process checks that the document's goods amount
 * reaches FullAmount_, then adds or refreshes one negative {09} detail line for the coupon and
 * writes the document number onto the coupon's row in t_coupon_b. updateStatus and mergeCoupon
 * change that same coupon row through openCoupon. couponConfig edits the two settings through the
 * SvrCoupon download and saveConfig services.
 */
package site.obvoro.common.trade.coupon;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.fields.DoubleField;
import site.obvoro.common.core.TBType;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormVertical;

/**
 * 满减券：单据商品金额满 FullAmount_ 时减 Amount_（优惠券配置 Config_ 的 head），以减项 {09} 记入单据单身
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FullReduce extends Handle implements ICoupon {

    @Override
    public String getSubject() {
        return "满减券";
    }

    @Override
    public int maxSelect() {
        return 1;
    }

    @Override
    public void process(String code, int it, String remark, String value, String tbNo) {
        // value is the coupon's config JSON; only its head row is read, for FullAmount_ and
        // Amount_.
        DataRow config = new DataSet().setJson(value).head();
        // Document numbers that start with the DE type name use TranDEB and keep the coupon's
        // sequence in its own CouponIt_ column; all others use OrdB and pack code`it into
        // CouponCode_.
        boolean de = tbNo.startsWith(TBType.DE.name());
        MysqlQuery body = new MysqlQuery(this);
        body.add("select * from %s", de ? "TranDEB" : "OrdB");
        body.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        body.open();
        double total = 0;
        int max = 0;
        for (DataRow row : body) {
            max = Math.max(max, row.getInt("It_"));
            if (!"{09}".equals(row.getString("PartCode_")))
                total += row.getDouble("OriAmount_");
        }
        // With FullAmount_ 100 the total of 110 passes; a total of 90 throws before anything is
        // written.
        if (total < config.getDouble("FullAmount_"))
            throw new IllegalStateException(String.format("单据金额 %s 未满 %s，不能使用此优惠券！", total, config.getDouble("FullAmount_")));
        boolean exists = de ? body.locate("PartCode_;CouponCode_;CouponIt_", "{09}", code, it)
                : body.locate("PartCode_;CouponCode_", "{09}", code + "`" + it);
        // Reusing the line already held by this coupon stops a repeated call from adding a second
        // discount line.
        if (exists) {
            body.edit();
        } else {
            body.append();
            body.setValue("CorpNo_", getCorpNo());
            body.setValue("TBNo_", tbNo);
            body.setValue("It_", max + 1);
            body.setValue("PartCode_", "{09}");
            body.setValue("Desc_", "减：优惠券");
            body.setValue("Spec_", getSubject());
            body.setValue("Unit_", "元");
            body.setValue("Num_", 1);
            body.setValue("SpareNum_", 0);
            body.setValue("CouponCode_", de ? code : code + "`" + it);
            if (de)
                body.setValue("CouponIt_", it);
            body.setValue("Final_", false);
        }
        // Example: Amount_ 10 with Num_ 1 sets OriUP_ to -10 and OriAmount_ to -10; an edited line
        // keeps its stored Num_.
        body.setValue("OriUP_", -config.getDouble("Amount_"));
        body.setValue("OriAmount_", -config.getDouble("Amount_") * body.getDouble("Num_"));
        body.setValue("Remark_", remark);
        body.post();

        // If no coupon row is found, the discount line is still saved.
        MysqlQuery coupon = openCoupon(code, it);
        if (!coupon.eof()) {
            coupon.edit();
            coupon.setValue("TBNo_", tbNo);
            coupon.post();
        }
    }

    @Override
    public void updateStatus(String code, int it, int status) {
        MysqlQuery coupon = openCoupon(code, it);
        if (coupon.eof())
            return;
        coupon.edit();
        coupon.setValue("Status_", status);
        // Status 1 stamps the current time as the use date; any other status clears UseDate_. A
        // missing coupon row is ignored.
        coupon.setValue("UseDate_", status == 1 ? new Datetime() : null);
        coupon.post();
    }

    /** 满减券用后无内容消耗，撤销单据时只解除其与单据的关联 */
    @Override
    public void mergeCoupon(String item) {
        // item must be code`it with an integer it: C01`2 gives code C01 and it 2. Without a
        // backtick, keys[1] throws ArrayIndexOutOfBoundsException, and a non-number throws
        // NumberFormatException.
        String[] keys = item.split("`");
        MysqlQuery coupon = openCoupon(keys[0], Integer.parseInt(keys[1]));
        if (coupon.eof())
            return;
        coupon.edit();
        coupon.setValue("TBNo_", "");
        coupon.post();
    }

    @Override
    public IPage couponConfig(IForm form, String code) {
        UICustomPage page = new UICustomPage(form);
        page.getHeader().addLeftMenu("FrmCoupon", "优惠券管理");
        page.getHeader().setPageTitle("满减券配置");
        ServiceSign svr = TradeServices.SvrCoupon.download.callLocal(form, DataRow.of("Code_", code));
        if (svr.isFail())
            return page.setMessage(svr.message());
        // Config_ holds JSON whose head row fills the form, so keys other than the two edited here
        // are saved back unchanged.
        DataRow config = new DataSet().setJson(svr.dataOut().head().getString("Config_")).head();

        UIFormVertical edit = new UIFormVertical(page.getContent());
        edit.setId("config");
        edit.setAction("FrmCoupon.config");
        edit.addHidden("code", code);
        edit.current().copyValues(config);
        new DoubleField(edit, "满额", "FullAmount_");
        new DoubleField(edit, "减免金额", "Amount_");
        page.getFooter().addButton("保存", "javascript:submitForm('config','save')");
        // When readAll returns null, the form is only shown, with no check or save.
        if (edit.readAll() == null)
            return page;

        DataRow values = edit.current();
        // Amount_ must be above 0 and no more than FullAmount_: 100 and 10 pass, an Amount_ of 0
        // fails, and a FullAmount_ of 5 with an Amount_ of 10 fails.
        if (values.getDouble("Amount_") <= 0 || values.getDouble("FullAmount_") < values.getDouble("Amount_"))
            return page.setMessage("减免金额须大于 0，且不大于满额！");
        config.setValue("FullAmount_", values.getDouble("FullAmount_"));
        config.setValue("Amount_", values.getDouble("Amount_"));
        DataSet saved = new DataSet();
        saved.head().copyValues(config);
        svr = TradeServices.SvrCoupon.saveConfig.callLocal(form, DataRow.of("Code_", code, "Config_", saved.json()));
        return page.setMessage(svr.isFail() ? svr.message() : "保存成功！");
    }

    /**
     * The query is opened for writing, not read-only, because every caller edits and posts the
     * returned row.
     */
    private MysqlQuery openCoupon(String code, int it) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "t_coupon_b");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).eq("It_", it).build();
        query.open();
        return query;
    }
}
