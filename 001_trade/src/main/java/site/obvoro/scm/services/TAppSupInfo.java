/*
 * Maintains supplier master rows in supinfo and serves the cross-company supplier calls of
 * ApiSupInfo. Append writes one supplier from the service input, numbering it with newCode() when
 * needed. cusAppendSup reuses Append by loading the linked company's profile into this instance's
 * own input and output. The other calls look up or update links between companies: VineCorp_ in
 * supinfo and cusinfo names the linked company, and updateBySupCode copies supplier codes into
 * t_cus_share_brand. Interface methods take an IHandle, and their failures come back as a DataSet
 * with state 0.
 */
package site.obvoro.scm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.PyIme;
import site.obvoro.common.crm.entity.MySupCorpInfo;
import site.obvoro.common.crm.services.TAppCusShareBrand;
import site.obvoro.trade.api.ApiSupInfo;

/**
 * 供应商资料（表 supinfo）
 */
@Component
@Scope("prototype")
public class TAppSupInfo extends CustomService implements ApiSupInfo {
    /**
     * Input keys copied into a new supplier row; a key absent from the input leaves that column at
     * its default, while a key that is present but empty is copied as is.
     */
    private static final String[] FIELDS = {"ShortName_", "Name_", "PYCode_", "Currency_", "Contact_", "Address_", "Tel1_", "SalesCode_",
            "ObjType_", "PayType_", "VineCorp_", "Remark_", "CWCode_", "Discount_", "TaxRate_", "TaxType_", "SupType_"};

    /** 新增供应商：代码 Code_ 为空时自动编号，回传 Code_ */
    public boolean Append() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // Only the short name is required; every other field is optional.
        DataValidateException.stopRun("供应商简称不允许为空！", !headIn.hasValue("ShortName_"));
        String code = headIn.getString("Code_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "supinfo");
        // Looks up the requested code, and the same open query is then used to append the new row.
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
        ds.open();
        // A missing code, or one already used in this company, is replaced with a generated one
        // rather than rejected; e.g. asking for S00003 when it exists yields the next free S
        // number, which the caller reads from Code_ in the output.
        if (code.isEmpty() || !ds.eof())
            code = newCode();
        ds.append();
        ds.setValue("CorpNo_", getCorpNo());
        ds.setValue("Code_", code);
        for (String field : FIELDS)
            if (headIn.exists(field))
                ds.setValue(field, headIn.getValue(field));
        // New suppliers always start enabled, since Disable_ is not among the copied fields.
        ds.setValue("Disable_", false);
        ds.setValue("AppUser_", getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();
        dataOut().head().setValue("Code_", code);
        return true;
    }

    /** 一个供应商（Code_）的资料 */
    public boolean Download() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "supinfo");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", dataIn().head().getString("Code_")).build();
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 已与本公司链接（VineCorp_）且未停用的供应商 */
    public boolean getSupList() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Code_,ShortName_,VineCorp_ from %s", "supinfo");
        // A supplier counts as linked when VineCorp_ is neither null nor empty.
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Disable_", false).add("ifnull(VineCorp_,'')<>''").build();
        ds.add("order by Code_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 新代码：S 加五位流水号 */
    private String newCode() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select count(*) as Num_ from %s", "supinfo");
        ds.addWhere().eq("CorpNo_", getCorpNo()).like("Code_", "S", SqlWhere.LinkOptionEnum.Right).build();
        ds.openReadonly();
        // The count only seeds the search, and the loop below probes upward until a free code is
        // found; e.g. 7 matching rows gives a first try of S00008, then S00009 if that is taken.
        int no = ds.getInt("Num_") + 1;
        while (true) {
            // %05d pads to five digits, so 42 becomes S00042; past 99999 the number simply grows
            // to six digits.
            String code = String.format("S%05d", no);
            MysqlQuery check = new MysqlQuery(this);
            check.add("select Code_ from %s", "supinfo");
            check.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
            check.openReadonly();
            if (check.eof())
                return code;
            no++;
        }
    }

    /**
     * 客户建档申请：为帐套 SupCorpNo_ 在本帐套建立供应商资料（已有时沿用），资料取自该帐套的公司资料，
     * 经由 Append() 新增；单头 SupCode_
     */
    @Override
    public DataSet cusAppendSup(IHandle handle, DataRow head) {
        String supCorpNo = head.getString("SupCorpNo_");
        // An unknown company number ends the call before anything is looked up in this company.
        Optional<OurInfoEntity> ourInfo = OurInfoList.get(supCorpNo);
        if (ourInfo.isEmpty())
            return new DataSet().setState(0).setMessage(String.format("帐套 %s 不存在！", supCorpNo));
        // An empty code means no supplier here is yet linked to supCorpNo; a non-empty one is
        // reused, and nothing is written.
        String supCode = MySupCorpInfo.getSupCode(handle, handle.getCorpNo(), supCorpNo);
        if ("".equals(supCode)) {
            OurInfoEntity info = ourInfo.get();
            // Append() reads dataIn() and dataOut() and uses getCorpNo() and getUserCode() of this
            // instance, so the caller's session and fresh input and output sets must be in place
            // first; they replace whatever this instance held.
            this.setSession(handle.getSession());
            this.setDataIn(new DataSet());
            DataRow headIn = this.dataIn().head();
            headIn.setValue("ShortName_", info.getShortName_());
            headIn.setValue("Name_", info.getName_());
            // PYCode_ is derived from the short name rather than taken from the profile.
            headIn.setValue("PYCode_", PyIme.GetShortCode(info.getShortName_()));
            headIn.setValue("Currency_", info.getCurrency_());
            headIn.setValue("Contact_", info.getContact_());
            headIn.setValue("Address_", info.getAddress_());
            headIn.setValue("Tel1_", info.getTel_());
            headIn.setValue("SalesCode_", handle.getUserCode());
            // New linked suppliers get PayType_ 1, with the calling user as SalesCode_.
            headIn.setValue("PayType_", 1);
            headIn.setValue("VineCorp_", supCorpNo);
            headIn.setValue("Remark_", head.getString("Remark_"));
            this.setDataOut(new DataSet());
            try {
                // Validation failures inside Append surface as a state-0 DataSet rather than an
                // exception, like the other interface methods.
                if (!this.Append())
                    return new DataSet().setState(0).setMessage(this.message());
            } catch (DataValidateException e) {
                return new DataSet().setState(0).setMessage(e.getMessage());
            }
            // Append may have generated the code, so it is read back from the output head.
            supCode = this.dataOut().head().getString("Code_");
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("SupCode_", supCode);
        return dataOut.setOk();
    }

    /**
     * 帐套 CusCorpNo_ 中代表本帐套的供应商代码：单头 SupCode_
     */
    @Override
    public DataSet getMySupCodeByCusCorpNo(IHandle handle, DataRow head) {
        // The lookup is delegated to TAppCusShareBrand, and an empty result is the only failure
        // case.
        String supCode = TAppCusShareBrand.GetMySupCode(handle, head.getString("CusCorpNo_"));
        if ("".equals(supCode))
            return new DataSet().setState(0)
                    .setMessage(String.format("帐套 %s 中没有本公司的供应商资料！", head.getString("CusCorpNo_")));
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("SupCode_", supCode);
        return dataOut.setOk();
    }

    /**
     * 品牌方帐套 SupCorpNo_ 的名称、地址与电话，以及本帐套是否已绑定它（Bind_，已绑定时 SupCode_ 为其供应商代码）
     */
    @Override
    public DataSet getSupAD(IHandle handle, DataRow context) {
        String supCorpNo = context.getString("SupCorpNo_");
        Optional<OurInfoEntity> ourInfo = OurInfoList.get(supCorpNo);
        if (ourInfo.isEmpty())
            return new DataSet().setState(0).setMessage(String.format("帐套 %s 不存在！", supCorpNo));
        String supCode = MySupCorpInfo.getSupCode(handle, handle.getCorpNo(), supCorpNo);
        DataSet dataOut = new DataSet();
        DataRow headOut = dataOut.head();
        headOut.setValue("SupCorpNo_", supCorpNo);
        headOut.setValue("Name_", ourInfo.get().getName_());
        headOut.setValue("ShortName_", ourInfo.get().getShortName_());
        headOut.setValue("Address_", ourInfo.get().getAddress_());
        headOut.setValue("Tel_", ourInfo.get().getTel_());
        // Bind_ is true exactly when a linked supplier code was found; otherwise SupCode_ is
        // empty, and the call still succeeds.
        headOut.setValue("Bind_", !"".equals(supCode));
        headOut.setValue("SupCode_", supCode);
        return dataOut.setOk();
    }

    /**
     * 本帐套中关联帐套为 SupCorpNo_ 的供应商代码：单头 SupCode_
     */
    @Override
    public DataSet getSupCode(IHandle handle, DataRow head) {
        String supCorpNo = head.getString("SupCorpNo_");
        String supCode = MySupCorpInfo.getSupCode(handle, handle.getCorpNo(), supCorpNo);
        if ("".equals(supCode))
            return new DataSet().setState(0).setMessage(String.format("帐套 %s 尚未登记为本公司的供应商！", supCorpNo));
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("SupCode_", supCode);
        return dataOut.setOk();
    }

    /**
     * 品牌方帐套 CorpNo_ 的供应商资料
     */
    @Override
    public DataSet getSupInfoByCorpNo(IHandle handle, DataRow context) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "supinfo");
        // in() with a single value acts as equality on the given company, which need not be the
        // caller's own.
        ds.addWhere().in("CorpNo_", List.of(context.getString("CorpNo_"))).build();
        ds.add("order by Code_");
        ds.openReadonly();
        return ds.setOk().disableStorage();
    }

    /**
     * 本帐套中关联帐套为 SupCorpNo_ 的供应商资料
     */
    @Override
    public DataSet getSupInfoBySupCorpNo(IHandle handle, DataRow context) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "supinfo");
        // Rows are limited to the caller's company and the one linked company, and more than one
        // supplier may match.
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).in("VineCorp_", List.of(context.getString("SupCorpNo_")))
                .build();
        ds.openReadonly();
        return ds.setOk().disableStorage();
    }

    /**
     * 更新预档客户（CusCode_）的关联帐套为 VineCorp_
     */
    @Override
    public DataSet updateVineCorp(IHandle handle, DataRow context) {
        String cusCode = context.getString("CusCode_");
        // The read and the edit run in one transaction; the early return for a missing customer
        // leaves it without commit.
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select * from %s", "cusinfo");
            // This edits the customer table cusinfo, not supinfo.
            ds.addWhere().eq("CorpNo_", handle.getCorpNo()).in("Code_", List.of(cusCode)).build();
            ds.open();
            if (ds.eof())
                return new DataSet().setState(0).setMessage(String.format("客户 %s 不存在！", cusCode));
            ds.edit();
            ds.setValue("VineCorp_", context.getString("VineCorp_"));
            ds.post();
            tx.commit();
            DataSet dataOut = new DataSet();
            dataOut.head().setValue("CusCode_", cusCode);
            dataOut.head().setValue("VineCorp_", context.getString("VineCorp_"));
            return dataOut.setOk();
        }
    }

    /**
     * 同步各供应商开放给本帐套的品牌（t_cus_share_brand）中的供应商代码 SupCode_：取供应商资料中关联帐套为其帐套者；
     * 给出 SupCorpNo_ 时只同步该帐套，单头 UpdateNum_ 为更新笔数
     */
    @Override
    public DataSet updateBySupCode(IHandle handle, DataRow sql) {
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select sb.*,s.Code_ as NewSupCode from %s sb", "t_cus_share_brand");
            // Joins each shared-brand row where this company is the customer to this company's
            // supplier whose VineCorp_ is the sharing company, exposing that supplier's code as
            // NewSupCode.
            ds.add("inner join %s s on s.CorpNo_=sb.CusCorpNo_ and s.VineCorp_=sb.CorpNo_", "supinfo");
            SqlWhere where = ds.addWhere().eq("sb.CusCorpNo_", handle.getCorpNo());
            // With SupCorpNo_, only that sharing company's rows are considered; otherwise all of
            // them are.
            if (sql.hasValue("SupCorpNo_"))
                where.in("sb.CorpNo_", List.of(sql.getString("SupCorpNo_")));
            where.build();
            ds.open();
            int count = 0;
            while (ds.fetch()) {
                // Rows already holding the right code are skipped, so UpdateNum_ counts only real
                // changes; e.g. three rows of which one already matches gives 2.
                if (ds.getString("NewSupCode").equals(ds.getString("SupCode_")))
                    continue;
                ds.edit();
                ds.setValue("SupCode_", ds.getString("NewSupCode"));
                ds.post();
                count++;
            }
            tx.commit();
            DataSet dataOut = new DataSet();
            dataOut.head().setValue("UpdateNum_", count);
            return dataOut.setOk();
        }
    }

    /**
     * 查询供应商资料：Code_ 为供应商代码，或以 SearchText_ 查代码、名称、简称；Disable_ 未给出时不含停用供应商
     */
    @Override
    public DataSet getSupInfo(IHandle handle, DataRow context) {
        BuildQuery bq = new BuildQuery(handle);
        bq.add("select * from %s", "supinfo");
        bq.byField("CorpNo_", handle.getCorpNo());
        if (context.hasValue("Code_"))
            bq.byField("Code_", context.getString("Code_"));
        // byLink matches SearchText_ against the code, name and short name.
        if (context.hasValue("SearchText_"))
            bq.byLink(new String[] { "Code_", "Name_", "ShortName_" }, context.getString("SearchText_"));
        // Giving Disable_ selects exactly that state; without it, only enabled suppliers are
        // returned.
        if (context.hasValue("Disable_"))
            bq.byField("Disable_", context.getBoolean("Disable_"));
        else
            bq.byParam("Disable_=0");
        bq.setOrderText("order by Code_");
        return bq.openReadonly().setOk().disableStorage();
    }
}
