/*
 * Coupon service working on heads in t_coupon_h and per-customer issue lines in t_coupon_b; each
 * public method reads dataIn and fills dataOut. append and copyCoupon create coupons at Status_ 0,
 * modify replaces the lines, and updateFinal moves a coupon between 0 and 1. selectCoupon applies
 * one line to an order and marks it used, and delete accepts only Status_ 0. openHead, openBody,
 * detailQuery and available are the shared query builders, and newCode numbers coupons per day.
 * Every query is limited to the current account set.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.trade.coupon.ICoupon;

/**
 * 优惠券：券头 t_coupon_h（类别 Class_ 为处理的 bean，配置 Config_ 为 json：Amount_、Num_、SpareAmount_ 等；
 * Status_ 0 未确认、1 已确认、-1 已作废），发放明细 t_coupon_b（每位客户一张，Status_ 0 未使用、1 已使用）
 */
@Component
@Scope("prototype")
public class SvrCoupon extends CustomService {
    private static final String H = "t_coupon_h";
    private static final String B = "t_coupon_b";

    public boolean search() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", H);
        SqlWhere where = ds.addWhere();
        where.eq("CorpNo_", getCorpNo());
        // A given Status_ above -2 filters on that exact value, so -1 lists voided coupons. -2 or
        // below, or no value, lists every coupon above -1, that is 0 and 1.
        if (headIn.hasValue("Status_") && headIn.getInt("Status_") > -2)
            where.eq("Status_", headIn.getInt("Status_"));
        else
            where.gt("Status_", -1);
        if (headIn.hasValue("BeginDateFrom"))
            where.between("BeginDate_", headIn.getFastDate("BeginDateFrom"), headIn.getFastDate("BeginDateTo").toDayEnd());
        if (headIn.hasValue("EndDateFrom"))
            where.between("EndDate_", headIn.getFastDate("EndDateFrom"), headIn.getFastDate("EndDateTo").toDayEnd());
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("Code_", text, SqlWhere.LinkOptionEnum.All).or().like("Subject_", text, SqlWhere.LinkOptionEnum.All)
                    .or().like("Remark_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // Codes embed the date and a daily sequence, so descending order puts the newest first.
        ds.add("order by Code_ desc");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 新增优惠券：Class_ 为“bean`张数”，回传 Code_ */
    public boolean append() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // Class_ may arrive as "bean`count"; only the part before the first backquote is kept. For
        // example, "xCoupon`5" becomes "xCoupon", and the count is not used here.
        String className = headIn.getString("Class_").split("`")[0];
        DataValidateException.stopRun("优惠券类型不允许为空！", className.isEmpty());
        DataValidateException.stopRun("生效时间不允许为空！", !headIn.hasValue("BeginDate_"));
        DataValidateException.stopRun("失效时间不允许为空！", !headIn.hasValue("EndDate_"));
        // When no bean is found, or it is not an ICoupon, the subject falls back to the class
        // name.
        Object bean = Application.findBean(className);
        String code = newCode();
        // A brand-new code matches no row, so this query only provides the table's columns for the
        // append.
        MysqlQuery ds = openHead(code);
        ds.append();
        ds.setValue("CorpNo_", getCorpNo());
        ds.setValue("Code_", code);
        ds.setValue("Class_", className);
        ds.setValue("Subject_", bean instanceof ICoupon ? ((ICoupon) bean).getSubject() : className);
        ds.setValue("BeginDate_", headIn.getFastDate("BeginDate_"));
        // EndDate_ is stored as the end of its day, so available still accepts the coupon
        // throughout its last day.
        ds.setValue("EndDate_", headIn.getFastDate("EndDate_").toDayEnd());
        ds.setValue("Num_", headIn.getInt("Num_"));
        ds.setValue("MaxSelect_", headIn.getInt("maxSelect"));
        ds.setValue("Remark_", headIn.getString("Remark_"));
        // Config_ starts as an empty JSON object until saveConfig replaces it.
        ds.setValue("Config_", "{}");
        ds.setValue("Status_", 0);
        ds.setValue("Final_", false);
        stamp(ds, true);
        ds.post();
        dataOut().head().setValue("Code_", code);
        return true;
    }

    /** 复制优惠券 CopyCode_ 为新的未确认优惠券（不含发放明细），回传 Code_ */
    public boolean copyCoupon() throws DataValidateException {
        MysqlQuery src = openHead(dataIn().head().getString("CopyCode_"));
        DataValidateException.stopRun("要复制的优惠券不存在！", src.eof());
        DataRow row = new DataRow();
        row.copyValues(src.current());
        String code = newCode();
        MysqlQuery ds = openHead(code);
        ds.append();
        ds.copyRecord(row, row.fields());
        // UID_ is cleared so the new row does not carry the source row's UID_.
        ds.setValue("UID_", null);
        ds.setValue("Code_", code);
        ds.setValue("Status_", 0);
        ds.setValue("Final_", false);
        // The creator and creation time become the copying user's; issue lines are not copied.
        stamp(ds, true);
        ds.post();
        dataOut().head().setValue("Code_", code);
        return true;
    }

    /** 删除未确认的优惠券与其发放明细 */
    public boolean delete() throws DataValidateException {
        String code = dataIn().head().getString("Code_");
        MysqlQuery ds = openHead(code);
        DataValidateException.stopRun(String.format("优惠券 %s 不存在！", code), ds.eof());
        // Confirmed (1) and voided (-1) coupons cannot be deleted.
        DataValidateException.stopRun("只有未确认的优惠券才能删除！", ds.getInt("Status_") != 0);
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery body = openBody(code);
            // delete moves to the next row, so this removes every line; lines go before the head,
            // inside one transaction.
            while (!body.eof())
                body.delete();
            ds.delete();
            tx.commit();
        }
        return true;
    }

    /** 一张优惠券：券头于 head，发放明细为各笔（附客户简称、类别、取价设置） */
    public boolean download() throws DataValidateException {
        String code = dataIn().head().getString("Code_");
        MysqlQuery ds = openHead(code);
        DataValidateException.stopRun(String.format("优惠券 %s 不存在！", code), ds.eof());
        dataOut().head().copyValues(ds.current());
        MysqlQuery body = new MysqlQuery(this);
        // The left join keeps lines whose customer is missing from cusinfo; their customer fields
        // are then empty.
        body.add("select b.*,c.ShortName_ as CusName_,c.CusType_,c.OutUPLevel_ from %s b", B);
        body.add("left join %s c on c.CorpNo_=b.CorpNo_ and c.Code_=b.CusCode_", "cusinfo");
        body.addWhere().eq("b.CorpNo_", getCorpNo()).eq("b.Code_", code).build();
        body.add("order by b.It_");
        body.openReadonly();
        dataOut().appendDataSet(body);
        return true;
    }

    /** 保存优惠券：券头取自 head，发放明细以各笔取代 */
    public boolean modify() throws DataValidateException {
        DataSet dataIn = dataIn();
        DataRow headIn = dataIn.head();
        String code = headIn.getString("Code_");
        MysqlQuery ds = openHead(code);
        DataValidateException.stopRun(String.format("优惠券 %s 不存在！", code), ds.eof());
        try (Transaction tx = new Transaction(this)) {
            ds.edit();
            // Only these fields change, and only when present in the head; Class_, Config_ and
            // Status_ cannot be changed here.
            for (String field : new String[]{"Subject_", "BeginDate_", "EndDate_", "Num_", "Remark_"})
                if (headIn.exists(field))
                    ds.setValue(field, headIn.getValue(field));
            stamp(ds, false);
            ds.post();
            // All existing lines are deleted and rebuilt from the dataIn rows with their own It_
            // values; input with no rows leaves the coupon with no lines.
            MysqlQuery body = openBody(code);
            while (!body.eof())
                body.delete();
            // Rewind first, because the cursor may sit anywhere after the head was read.
            dataIn.first();
            while (dataIn.fetch()) {
                body.append();
                body.copyRecord(dataIn.current(), "It_", "CusCode_", "VineCorp_", "Remark_", "Status_", "UseDate_", "TBNo_");
                body.setValue("CorpNo_", getCorpNo());
                body.setValue("Code_", code);
                body.post();
            }
            tx.commit();
        }
        return true;
    }

    /** 保存优惠券配置 Config_ */
    public boolean saveConfig() throws DataValidateException {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = openHead(headIn.getString("Code_"));
        DataValidateException.stopRun("优惠券不存在！", ds.eof());
        ds.edit();
        ds.setValue("Config_", headIn.getString("Config_"));
        stamp(ds, false);
        ds.post();
        return true;
    }

    /** 确认（Final_ 为 true）或撤销优惠券 */
    public boolean updateFinal() throws DataValidateException {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = openHead(headIn.getString("Code_"));
        DataValidateException.stopRun("优惠券不存在！", ds.eof());
        boolean fnl = headIn.getBoolean("Final_");
        // Confirming needs at least one issue line, but undoing has no such check. Status_ follows
        // Final_: true gives 1, false gives 0.
        DataValidateException.stopRun("优惠券尚未发放给任何客户，不允许确认！", fnl && openBody(ds.getString("Code_")).eof());
        ds.edit();
        ds.setValue("Final_", fnl);
        ds.setValue("Status_", fnl ? 1 : 0);
        stamp(ds, false);
        ds.post();
        return true;
    }

    /** 可发放的客户：客户类别、地区、业务与查询条件 */
    public boolean searchCus() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Code_,ShortName_,CusType_,OutUPLevel_,SalesCode_,VineCorp_ from %s", "cusinfo");
        SqlWhere where = ds.addWhere(headIn);
        where.eq("CorpNo_", getCorpNo()).eq("Disable_", 0).eq("CusType_").eq("SalesCode_").eq("Area1_").eq("Area2_");
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("Code_", text, SqlWhere.LinkOptionEnum.All).or().like("ShortName_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        ds.add("order by Code_");
        ds.openReadonly();
        // The sales person's name is added to each row from UserList, looked up by SalesCode_.
        while (ds.fetch())
            ds.setValue("SalesName_", UserList.getName(ds.getString("SalesCode_")));
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 可设为赠品的商品：品牌、类别与查询条件 */
    public boolean searchPart() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Code_,Desc_,Spec_,Unit_,Brand_,Class1_,Class2_,Class3_,OutUP_,OutUP2_ from %s", "PartInfo");
        SqlWhere where = ds.addWhere(headIn);
        where.eq("CorpNo_", getCorpNo()).eq("Used_", 1).eq("Brand_").eq("Class1_").eq("Class2_").eq("Class3_");
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("Code_", text, SqlWhere.LinkOptionEnum.All).or().like("Desc_", text, SqlWhere.LinkOptionEnum.All)
                    .or().like("Spec_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        ds.add("order by Code_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 客户的优惠券使用明细：使用状态 Status_ 与查询条件 */
    public boolean searchCusUseDetail() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = detailQuery();
        SqlWhere where = ds.addWhere(headIn);
        where.eq("b.CorpNo_", getCorpNo()).eq("b.Status_");
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("b.Code_", text, SqlWhere.LinkOptionEnum.All).or().like("b.CusCode_", text, SqlWhere.LinkOptionEnum.All)
                    .or().like("h.Subject_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        ds.add("order by b.Code_,b.It_");
        ds.openReadonly();
        output(ds);
        return true;
    }

    /** 客户（CusCode_）今日可用、未使用的优惠券，附面额 Amount_ 与配置说明 ConfigInfo */
    public boolean getCouponData() {
        // Passing null as the code returns all of the customer's usable lines.
        MysqlQuery ds = available(dataIn().head().getString("CusCode_"), null);
        output(ds);
        return true;
    }

    /** 当前帐套客户可用的优惠券（Code_）的券头资料 */
    public boolean getMyCoupon() {
        MysqlQuery ds = openHead(dataIn().head().getString("Code_"));
        FastDate today = new FastDate();
        // A coupon is returned only if it is confirmed and its date range covers today; otherwise
        // dataOut stays empty and the call still succeeds.
        if (!ds.eof() && ds.getBoolean("Final_") && !ds.getDatetime("BeginDate_").after(today)
                && !ds.getDatetime("EndDate_").before(today))
            dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * 订单（TBNo_）选用客户（CusCode_）的优惠券 Code_ 一张：有处理 bean 时交由其处理，否则各笔赠品（PartCode_、Num_）
     * 或券面金额（{09} 减项）加入订单单身；该张记为已使用
     */
    public boolean selectCoupon() throws DataValidateException {
        DataSet dataIn = dataIn();
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        String code = headIn.getString("Code_");
        // available checks the customer, unused status, confirmation and dates. If the customer
        // holds several unused lines of this coupon, the one with the lowest It_ comes first and
        // is used.
        MysqlQuery coupon = available(headIn.getString("CusCode_"), code);
        DataValidateException.stopRun(String.format("优惠券 %s 不可用或已使用！", code), coupon.eof());
        int it = coupon.getInt("It_");
        try (Transaction tx = new Transaction(this)) {
            Object bean = Application.findBean(coupon.getString("Class_"));
            // An ICoupon bean handles both the order change and the line status through
            // updateStatus, and the else branch is skipped.
            if (bean instanceof ICoupon) {
                ICoupon obj = Application.getBean(this, coupon.getString("Class_"));
                obj.process(code, it, coupon.getString("Remark_"), coupon.getString("Config_"), tbNo);
                obj.updateStatus(code, it, 1);
            } else {
                MysqlQuery ordB = new MysqlQuery(this);
                ordB.add("select * from %s", "OrdB");
                ordB.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
                ordB.open();
                int max = 0;
                for (DataRow row : ordB)
                    max = Math.max(max, row.getInt("It_"));
                // Rows in dataIn are taken as gift parts; when there are none, the coupon's face
                // amount is deducted instead.
                if (!dataIn.eof()) {
                    dataIn.first();
                    while (dataIn.fetch()) {
                        MysqlQuery part = new MysqlQuery(this);
                        part.add("select Desc_,Spec_,Unit_ from %s", "PartInfo");
                        part.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", dataIn.getString("PartCode_")).build();
                        part.openReadonly();
                        // Gift lines have a price of 0, and all of Num_ is then written to
                        // SpareNum_, replacing the 0 from addLine. For example, Num_ 2 gives
                        // SpareNum_ 2 and OriAmount_ 0.
                        addLine(ordB, tbNo, ++max, dataIn.getString("PartCode_"), part.getString("Desc_"), part.getString("Spec_"),
                                part.getString("Unit_"), dataIn.getDouble("Num_"), 0, code + "`" + it);
                        ordB.setValue("SpareNum_", dataIn.getDouble("Num_"));
                        ordB.post();
                    }
                } else {
                    // Amount_ is read from the Config_ JSON head; with quantity 1 and price
                    // -amount, a 20 coupon adds a line with OriAmount_ -20.
                    double amount = new DataSet().setJson(coupon.getString("Config_")).head().getDouble("Amount_");
                    addLine(ordB, tbNo, ++max, "{09}", "减：优惠券", coupon.getString("Subject_"), "元", 1, -amount, code + "`" + it);
                    ordB.post();
                }
                MysqlQuery body = new MysqlQuery(this);
                body.add("select * from %s", B);
                body.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).eq("It_", it).build();
                body.open();
                // Marking the line used with the date and order number removes it from later
                // available results.
                body.edit();
                body.setValue("Status_", 1);
                body.setValue("UseDate_", new Datetime());
                body.setValue("TBNo_", tbNo);
                body.post();
            }
            // The order lines and the coupon line status commit together.
            tx.commit();
        }
        return true;
    }

    /**
     * Appends and fills an order line but does not post it, so the caller can still adjust fields
     * such as SpareNum_. CouponCode_ "code`it" ties the line to the exact issue line.
     */
    private void addLine(MysqlQuery ordB, String tbNo, int it, String partCode, String desc, String spec, String unit, double num,
            double oriUP, String couponCode) {
        ordB.append();
        ordB.setValue("CorpNo_", getCorpNo());
        ordB.setValue("TBNo_", tbNo);
        ordB.setValue("It_", it);
        ordB.setValue("PartCode_", partCode);
        ordB.setValue("Desc_", desc);
        ordB.setValue("Spec_", spec);
        ordB.setValue("Unit_", unit);
        ordB.setValue("Num_", num);
        ordB.setValue("SpareNum_", 0);
        ordB.setValue("OriUP_", oriUP);
        ordB.setValue("OriAmount_", oriUP * num);
        ordB.setValue("CouponCode_", couponCode);
        ordB.setValue("Final_", false);
    }

    /** 客户今日可用、未使用的优惠券明细；code 不为空时仅该券 */
    private MysqlQuery available(String cusCode, String code) {
        Datetime now = new Datetime();
        MysqlQuery ds = detailQuery();
        SqlWhere where = ds.addWhere();
        where.eq("b.CorpNo_", getCorpNo()).eq("b.CusCode_", cusCode).eq("b.Status_", 0).eq("h.Final_", true)
                .lte("h.BeginDate_", now).gte("h.EndDate_", now);
        if (code != null)
            where.eq("b.Code_", code);
        where.build();
        // Coupons that expire soonest come first.
        ds.add("order by h.EndDate_,b.Code_,b.It_");
        ds.openReadonly();
        return ds;
    }

    private MysqlQuery detailQuery() {
        MysqlQuery ds = new MysqlQuery(this);
        // The head columns are joined in because output needs Config_, and selectCoupon needs
        // Class_ and Subject_.
        ds.add("select b.*,h.Class_,h.Subject_,h.BeginDate_,h.EndDate_,h.Config_,h.AppDate_ from %s b", B);
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.Code_=b.Code_", H);
        return ds;
    }

    private void output(MysqlQuery ds) {
        ds.first();
        while (ds.fetch()) {
            // Each row's Config_ is parsed on its own; Amount_ is lifted out, and ConfigInfo is
            // the parsed head written back as JSON.
            DataRow config = new DataSet().setJson(ds.getString("Config_")).head();
            dataOut().append().current().copyValues(ds.current());
            dataOut().setValue("Amount_", config.getDouble("Amount_"));
            dataOut().setValue("ConfigInfo", config.json());
        }
    }

    private MysqlQuery openHead(String code) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", H);
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
        // Opened editable, because callers append, edit or delete through the returned query.
        ds.open();
        return ds;
    }

    private MysqlQuery openBody(String code) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", B);
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
        ds.open();
        return ds;
    }

    /** 新券号：CP 加日期与当日序号 */
    private String newCode() {
        String prefix = "CP" + new Datetime().format("yyyyMMdd");
        MysqlQuery ds = new MysqlQuery(this);
        // The prefix is "CP" plus eight date digits, so the number starts at character 11. If
        // today's highest code ends in 007, the next ends in 008, and past 999 the suffix simply
        // grows to four digits.
        ds.add("select max(cast(substring(Code_,%d) as unsigned)) as Num_ from %s", prefix.length() + 1, H);
        ds.addWhere().eq("CorpNo_", getCorpNo()).like("Code_", prefix, SqlWhere.LinkOptionEnum.Right).build();
        ds.openReadonly();
        return prefix + String.format("%03d", ds.getInt("Num_") + 1);
    }

    /**
     * The creation stamp is written only when appending, while the update stamp is written on
     * every save.
     */
    private void stamp(MysqlQuery ds, boolean append) {
        if (append) {
            ds.setValue("AppUser_", getUserCode());
            ds.setValue("AppDate_", new Datetime());
        }
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
    }
}
