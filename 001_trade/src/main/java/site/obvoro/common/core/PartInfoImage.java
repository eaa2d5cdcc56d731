package site.obvoro.common.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mongo.MongoQuery;

import site.obvoro.common.MongoTable;

/**
 * The icons of the products of a list, read once from the product documents of the signed-in
 * company (MongoTable.getPartInfo, field iconImage_).
 */
public class PartInfoImage {
    private final Map<String, String> images = new HashMap<>();

    public PartInfoImage(IHandle handle, List<String> partCodes) {
        for (String partCode : partCodes) {
            // Null codes are skipped and repeated codes are read once: one query per distinct
            // product.
            if (partCode == null || images.containsKey(partCode))
                continue;
            MongoQuery query = new MongoQuery(handle);
            query.add("select * from %s", MongoTable.getPartInfo());
            query.add("where corpNo_=%s and partCode_=%s", SqlWhere.quote(handle.getCorpNo()), SqlWhere.quote(partCode));
            query.openReadonly();
            // A product without a document is stored as empty, so it is not queried again.
            images.put(partCode, query.eof() ? "" : query.getString("iconImage_"));
        }
    }

    /** Address of the product's icon; empty when it has none. */
    public String getPartImage(String partCode) {
        // Codes not given to the constructor also give empty.
        return images.getOrDefault(partCode, "");
    }

}
