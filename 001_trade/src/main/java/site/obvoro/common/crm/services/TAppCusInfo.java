package site.obvoro.common.crm.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

/**
 * 客户资料服务
 */
@Component
@Scope("prototype")
public class TAppCusInfo extends CustomService {

    /**
     * 取得简称为 CusName_ 的预设客户（如生产订单所用的“生产客户”），不存在时建立；传回 CusCode_、CusName_
     */
    public boolean CusMKDefault() throws DataValidateException {
        String cusName = dataIn().head().getString("CusName_");
        DataValidateException.stopRun("客户简称不允许为空！", "".equals(cusName));
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("ShortName_", cusName).build();
        query.open();
        if (query.eof()) {
            String code = newCode();
            query.append();
            query.setValue("CorpNo_", getCorpNo());
            query.setValue("Code_", code);
            query.setValue("ShortName_", cusName);
            query.setValue("Name_", cusName);
            query.setValue("SalesCode_", getUserCode());
            query.setValue("OutUPLevel_", 0);
            query.setValue("Discount_", 1);
            query.setValue("Disable_", false);
            query.setValue("AppUser_", getUserCode());
            query.setValue("AppDate_", new Datetime());
            query.post();
        }
        DataRow headOut = dataOut().head();
        headOut.setValue("CusCode_", query.getString("Code_"));
        headOut.setValue("CusName_", query.getString("ShortName_"));
        return true;
    }

    /**
     * 新客户代码：C 加流水号，取本帐套 C 开头代码的最大流水号加一
     */
    private String newCode() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Code_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", getCorpNo()).build();
        query.openReadonly();
        int max = 0;
        while (query.fetch()) {
            String code = query.getString("Code_");
            if (code.startsWith("C") && code.substring(1).matches("\\d+"))
                max = Math.max(max, Integer.parseInt(code.substring(1)));
        }
        return String.format("C%05d", max + 1);
    }
}
