/*
 * Picks the enabled supplier with the lowest Code_ that has a non-empty VineCorp_. It records that
 * supplier as the user's mall supplier through MallConfig.setSupCode and returns its code.
 */
package site.obvoro.mall.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import site.obvoro.mall.config.MallConfig;

/**
 * 商城首次进入时的预设供应商
 */
@Component
@Scope("prototype")
public class TFrmSupFirst extends Handle {

    /**
     * 取第一家已关联帐套且未停用的供应商，设为用户选用的供应商并传回其代码；没有时为空字串
     */
    public String getAndSetDefaultBook() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Code_ from %s", "supinfo");
        query.addWhere().eq("CorpNo_", getCorpNo()).neq("VineCorp_", "").eq("Disable_", false).build();
        query.add("order by Code_");
        // With the ascending order by Code_, this limit keeps only the lowest code.
        query.setMaximum(1);
        query.openReadonly();
        // When no supplier qualifies, the stored choice is left unchanged.
        if (query.eof())
            return "";
        String supCode = query.getString("Code_");
        MallConfig.setSupCode(this, supCode);
        return supCode;
    }
}
