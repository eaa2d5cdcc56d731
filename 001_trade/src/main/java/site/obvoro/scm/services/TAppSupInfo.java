package site.obvoro.scm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 供应商资料（表 supinfo）
 */
@Component
@Scope("prototype")
public class TAppSupInfo extends CustomService {
    private static final String[] FIELDS = {"ShortName_", "Name_", "PYCode_", "Currency_", "Contact_", "Address_", "Tel1_", "SalesCode_",
            "ObjType_", "PayType_", "VineCorp_", "Remark_", "CWCode_", "Discount_", "TaxRate_", "TaxType_", "SupType_"};

    /** 新增供应商：代码 Code_ 为空时自动编号，回传 Code_ */
    public boolean Append() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("供应商简称不允许为空！", !headIn.hasValue("ShortName_"));
        String code = headIn.getString("Code_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "supinfo");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
        ds.open();
        if (code.isEmpty() || !ds.eof())
            code = newCode();
        ds.append();
        ds.setValue("CorpNo_", getCorpNo());
        ds.setValue("Code_", code);
        for (String field : FIELDS)
            if (headIn.exists(field))
                ds.setValue(field, headIn.getValue(field));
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
        int no = ds.getInt("Num_") + 1;
        while (true) {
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
}
