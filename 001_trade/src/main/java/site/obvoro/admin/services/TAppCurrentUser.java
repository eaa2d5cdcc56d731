/*
 * Lists sign-in records of the caller's company from s_current_user, adds the session length
 * computed by the database, sorts by login time and appends the rows to the service output.
 * Because the bean is prototype-scoped, each lookup of it yields a new instance with its own input
 * and output.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 用户登录记录：s_current_user 每次登录一行（Account_、UserName_、LoginTime_、LogoutTime_）
 */
@Component
@Scope("prototype")
public class TAppCurrentUser extends CustomService {
    public static final String TABLE = "s_current_user";

    /**
     * 本帐套登录时间在 loginDateFrom_~loginDateTo_、退出时间在 logoutDateFrom_~logoutDateTo_ 之间的登录记录，
     * login_second_ 为登录时长（秒）
     */
    public boolean userLoginSearchv2() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Account_,UserName_,LoginTime_,LogoutTime_,");
        // Whole seconds from LoginTime_ to LogoutTime_; null while no logout time is stored.
        ds.add("timestampdiff(second,LoginTime_,LogoutTime_) as login_second_");
        ds.add("from %s", TABLE);
        SqlWhere where = ds.addWhere().eq("CorpNo_", getCorpNo());
        // Only the From_ key turns a range on, and its To_ key is read with it. Both are widened
        // to whole days, so equal dates cover that full day.
        if (headIn.hasValue("loginDateFrom_"))
            where.between("LoginTime_", headIn.getDatetime("loginDateFrom_").toDayStart(),
                    headIn.getDatetime("loginDateTo_").toDayEnd());
        if (headIn.hasValue("logoutDateFrom_"))
            where.between("LogoutTime_", headIn.getDatetime("logoutDateFrom_").toDayStart(),
                    headIn.getDatetime("logoutDateTo_").toDayEnd());
        where.build();
        ds.add("order by LoginTime_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }
}
