/*
 * A Spring bean with one stateless string routine and no injected dependencies.
 */
package site.obvoro.common.taobao.qimen;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.Utils;

/**
 * 奇门订单建立时的资料整理
 */
@Component
public class QimenOrderCreateImpl {

    /**
     * 去除详细地址开头重复的省、市、区、街道
     */
    public String purifyDetailAddress(String area1, String area2, String area3, String area4, String area5) {
        if (area5 == null)
            return "";
        String result = area5.trim();
        // Each area is checked in order against what the previous step left. With area1 "Aa",
        // area2 "Bb" and area5 "Aa Bb Cc", the result becomes "Bb Cc" and then "Cc". With "Bb Aa
        // Cc", area1 does not match at the start, so only "Bb" is removed, leaving "Aa Cc".
        for (String area : new String[] { area1, area2, area3, area4 }) {
            if (!Utils.isEmpty(area) && result.startsWith(area.trim()))
                result = result.substring(area.trim().length()).trim();
        }
        return result;
    }
}
