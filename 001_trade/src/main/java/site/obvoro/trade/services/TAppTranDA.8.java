package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.pdm.PdmTools;

@Component
@Scope("prototype")
@LastModified(main = "张三", name = "王五", date = "2024-04-15")
public class TAppTranDA extends CustomService {

    /**
     * Builds a printable purchase order: the header from PurH and supinfo, then one detail row per
     * tbNo/it pair in the input.
     */
    public boolean GetDetailDataList() throws UserNotFindException {
        DataSet ds = this.dataIn();
        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select h.TBDate_,h.TBNo_,h.SupCode_,c.Name_,c.ShortName_,h.RecCode_,h.ReceiveDate_,c.PayType_,");
        cdsTmp.add("h.AppUser_,h.Remark_,h.SalesCode_,h.WHCode_,h.UpdateUser_,c.ReportRemark_,h.PayRemark_,h.Currency_");
        cdsTmp.add("from %s h", "PurH");
        cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.SupCode_=c.Code_",
                "supinfo");
        cdsTmp.add("where h.CorpNo_='%s' and h.TBNo_='%s'", this.getCorpNo(), Utils.safeString(ds.getString("tbNo")));
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            String recCode;
            // The receiving party defaults to the supplier: when RecCode_ is empty the address,
            // contact and tax rate are read for SupCode_ instead.
            if (!"".equals(cdsTmp.getString("RecCode_"))) {
                recCode = cdsTmp.getString("RecCode_");
            } else {
                recCode = cdsTmp.getString("SupCode_");
            }
            MysqlQuery cdsAddr = new MysqlQuery(this);
            cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_,Fax_,TaxRate_");
            cdsAddr.add("from %s where CorpNo_='%s' and Code_='%s'", "supinfo",
                    this.getCorpNo(), recCode);
            cdsAddr.open();
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("SupCode_", cdsTmp.getString("SupCode_"));
            cdsTranH.setValue("SupName_", cdsTmp.getString("ShortName_"));
            // The fields from cdsAddr are read without an eof check, so if no supinfo row matches
            // recCode these header fields come from an empty result.
            cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
            cdsTranH.setValue("OurAddress_", cdsAddr.getString("Address_"));
            cdsTranH.setValue("ReceiveDate_", cdsTmp.getFastDate("ReceiveDate_"));
            cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
            cdsTranH.setValue("TaxRate_", cdsAddr.getString("TaxRate_"));
            String appUser = cdsTmp.getString("AppUser_");
            cdsTranH.setValue("AppUser_", UserList.getName(appUser));
            String printUser = UserList.getName(this.getUserCode());
            // When the current user has no name in the user list, the raw user code is printed
            // instead so PrintUser_ is never left blank.
            cdsTranH.setValue("PrintUser_", Utils.isEmpty(printUser) ? this.getUserCode() : printUser);
            cdsTranH.setValue("Tel_", cdsAddr.getString("Tel1_"));
            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTranH.setValue("SalesName", UserList.getName(salesCode));
            cdsTranH.setValue("Currency_", cdsTmp.getString("Currency_"));
        }

        ReportOptions app = new ReportOptions(this);
        cdsTranH.setValue("OurCorpName_", app.getCorpName());
        cdsTranH.setValue("CorpNo_", this.getCorpNo());

        //获取wf_flowb表的审核信息
        if ("224005".equals(this.getCorpNo())) {
            cdsTmp.clear();
            cdsTmp.add("select b.FlowUser_ from %s h", "wf_flowh");
            cdsTmp.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ and b.HUID_=h.UID_", "wf_flowb");
            cdsTmp.add("where h.CorpNo_='%s' and h.TBNo_='%s' and h.Status_=1", this.getCorpNo(),
                    Utils.safeString(ds.getString("tbNo")));
            cdsTmp.openReadonly();
            if (!cdsTmp.eof()) {
                StringBuilder wf = new StringBuilder();
                // fetch() advances before reading, so positioning with first() here and then
                // looping with fetch() still visits every approver row once.
                cdsTmp.first();
                while (cdsTmp.fetch()) {
                    wf.append(String.format("%s已核准\n", UserList.getName(cdsTmp.getString("FlowUser_"))));
                }
                // Each approval line ends with a newline; the last one is dropped so the field has
                // no trailing break. The loop runs only when the query returned at least one row,
                // so the length is at least one and substring cannot go negative.
                cdsTranH.setValue("WFFlow_", wf.substring(0, wf.length() - 1));
            }
        }

        // One output detail row is appended per input row, even if the lookup for that tbNo and it
        // finds nothing, in which case the copied values come from an empty result.
        while (ds.fetch()) {
            String tbNo = ds.getString("tbNo");
            int it = ds.getInt("it");
            cdsTmp.clear();
            cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Rate1_,b.Spec_,b.Unit_,b.SpareNum_,b.Num1_,b.Num_,");
            cdsTmp.add("b.OriUP_,b.Remark_,b.ReceiveDate_,b.OriAmount_,b.SupAccept_,p.Remark_ as PartRemark,");
            cdsTmp.add("b.Unit1_,p.EnSpec_,p.Class1_,p.EnDesc_,p.Volume_,h.ManageNo_");
            cdsTmp.add("from %s b", "PurB");
            cdsTmp.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "PurH");
            cdsTmp.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
            cdsTmp.add("where b.CorpNo_='%s' and b.TBNo_='%s' and b.It_='%s'", this.getCorpNo(), Utils.safeString(tbNo), it);
            cdsTmp.open();
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current(),
                    "TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_",
                    "SpareNum_", "Rate1_", "Num1_", "Num_", "Remark_", "ReceiveDate_",
                    "SupAccept_", "Class1_", "EnDesc_", "EnSpec_", "Volume_",
                    "OriUP_", "OriAmount_", "ManageNo_");

            //单价需要根据隐藏单价等级来控制
            if (app.getShowInUP() == TUserUPControl.upHide) {
                cdsTranB.setValue("OriUP_", 0).setValue("OriAmount_", 0);
            }
            // A line whose spare quantity equals its whole quantity, and is above zero, is
            // entirely free goods, so its remark gets a prefix. With SpareNum_ 5 and Num_ 5 the
            // prefix is added; with 0 and 0 it is not.
            if ((cdsTmp.getDouble("SpareNum_") == cdsTmp.getDouble("Num_")) && (cdsTmp.getDouble("SpareNum_") > 0)) {
                cdsTranB.setValue("Remark_", "赠品  " + cdsTmp.getString("Remark_"));
            }
        }
        // Sorting is applied after all rows are appended, so detail lines are printed by
        // description and then spec, not by input order.
        cdsTranB.setSort("Desc_", "Spec_");
        return true;
    }

    public boolean Search_DA_With_RRPTBNo() throws DataValidateException, DataQueryException {
        DataRow headIn = this.dataIn().head();
        String TBNo = headIn.getString("TBNo_");
        // Despite its name, the value is matched against ManageNo_, the external purchase number.
        // Only orders with Status_ 0 or above count as imported.
        if ("".equals(TBNo)) {
            throw new DataValidateException("采购单号不允许为空，请确认！");
        }
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TBNo_ from %s where CorpNo_=N'%s' and ManageNo_=N'%s' and Status_>=0",
                "PurH", this.getCorpNo(), Utils.safeString(TBNo));
        cdsTmp.open();
        if (cdsTmp.eof()) {
            throw new DataQueryException("该ERP采购单未导入系统，请确认！");
        }
        boolean Result = true;

        return Result;
    }

    public boolean GetShoppingCartDetail() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String SupCode = headIn.getString("SupCode_");
        String ATBNo = getExistsPurNo(SupCode);
        // An empty string from getExistsPurNo means this supplier has no open cart order.
        if ("".equals(ATBNo)) {
            throw new DataValidateException("您还没有往购物车里添加任何商品！");
        }
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.SupCode_", SupCode);
        f.byField("h.TBNo_", ATBNo);

        f.add("select h.TBNo_,h.TBDate_,h.SupCode_,si.ShortName_,b.It_,");
        f.add("b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.OriUp_,b.OriAmount_ from %s h ", "PurH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "PurB");
        f.add("inner join %s si on si.CorpNo_=N'%s' and h.SupCode_=si.Code_ ", "supinfo", this.getCorpNo());
        MysqlQuery cdsTmp = f.open();

        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    public boolean RemovePartFromCart() {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            String ATBNo = headIn.getString("TBNo_");
            int AIt = headIn.getInt("It_");

            MysqlQuery cdsTmp = new MysqlQuery(this);
            // The match on TBNo_ and It_ targets a single line. If none exists, nothing is deleted
            // and the call still returns true.
            cdsTmp.add("select * from %s where CorpNo_=N'%S' and TBNo_=N'%s' and It_=%d",
                    "PurB", this.getCorpNo(), Utils.safeString(ATBNo), AIt);
            cdsTmp.open();
            if (!cdsTmp.eof()) {
                cdsTmp.delete();
            }

            tx.commit();
            return true;
        }
    }

    /**
     * Sets NewStatus_ on every listed purchase line through UpdatePurB.
     */
    public boolean ApprovalDA() {
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            int NewStatus = dataIn.head().getInt("NewStatus_");
            dataIn.first();
            // All lines are updated inside one transaction, so a failure on any line commits none
            // of them. NewStatus_ comes from the head and applies to every line.
            while (!dataIn.eof()) {
                UpdatePurB(dataIn.getString("TBNo_"), dataIn.getString("PartCode_"), dataIn.getInt("It_"), NewStatus);
                dataIn.next();
            }
            tx.commit();
            return true;
        }
    }

    public boolean search_PurLog() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("AppUser_")) {
            f.byField("h.UpdateUser_", headIn.getString("AppUser_"));
        }
        if (headIn.hasValue("Type_")) {
            f.byField("h.Type_", headIn.getInt("Type_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.UpdateDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To").inc(Datetime.DateType.Day, 1));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"h.Log_", "h.PartCode_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        // 权限模式控制
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' " +
                            "and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(),
                    this.getUserCode()));
        }

        f.add("select h.TBNo_,h.Type_,h.PartCode_,pi.Desc_,pi.Spec_,h.OldNum_,h.NewNum_,h.Log_,h.UpdateUser_,");
        f.add("h.UpdateDate_,ph.ManageNo_ from %s h ", "PurLog");
        f.add("inner join %s ph on h.CorpNo_=ph.CorpNo_ and h.TBNo_=ph.TBNo_", "PurH");
        f.add("inner join %s pi on pi.CorpNo_=h.CorpNo_ and pi.Code_=h.PartCode_ ", "PartInfo");
        f.setOrderText("order by h.TBNo_,h.PartCode_,h.UpdateDate_");
        MysqlQuery ds = f.open();
        // The display name is filled in on each row before it is copied, because the output needs
        // UpdateName_ alongside the user code.
        while (ds.fetch()) {
            String updateUser = ds.getString("UpdateUser_");
            ds.setValue("UpdateName_", UserList.getName(updateUser));
            this.dataOut().append().copyRecord(ds.current());
        }
        return true;
    }


}
