package site.obvoro.common.core.cache;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.cache.OurInfoList;

/** Finds the users of a company that receive its messages. */
public class UserTool {

    /** The first user of the company (lowest user code), who opened its account; empty when it has none. */
    public static String getFirstUserCode(IHandle handle, String corpNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_ from %s", UserInfoEntity.TABLE);
        query.add("where CorpNo_=%s", SqlWhere.quote(corpNo));
        query.add("order by Code_");
        // Only one row is read, and the order by above makes it the lowest code.
        query.setMaximum(1);
        query.openReadonly();
        // A company without users gives an empty code, never null.
        return query.eof() ? "" : query.getString("Code_");
    }

    /**
     * The manager of the company: the user whose mobile is the manager's phone of the company; the
     * first user when no user has that mobile.
     */
    public static String getManageUserCode(IHandle handle, String corpNo) {
        // An unknown company, or one without a manager phone, falls through to the first user.
        String phone = OurInfoList.get(corpNo).map(OurInfoEntity::getManagerPhone_).orElse("");
        if (!Utils.isEmpty(phone)) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select Code_ from %s", UserInfoEntity.TABLE);
            query.add("where CorpNo_=%s and Mobile_=%s", SqlWhere.quote(corpNo), SqlWhere.quote(phone));
            // Several users may share the mobile; the lowest code among them wins.
            query.add("order by Code_");
            query.setMaximum(1);
            query.openReadonly();
            if (!query.eof())
                return query.getString("Code_");
        }
        return getFirstUserCode(handle, corpNo);
    }

}
