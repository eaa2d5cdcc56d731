/*
 * Pairs the two points endpoints with the constants append and recycle, so callers queue a
 * document number without naming the endpoint; both go through MimrcMall.push.
 */
package site.obvoro.common.mall.diaoyou.integral;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.mall.diaoyou.MimrcMall;

/**
 * 零售单的积分同步：生效时推送（append），撤销时回收（recycle）
 */
public enum IntegralQueue {
    append(MimrcMall.CMallUrlEnum.积分同步), recycle(MimrcMall.CMallUrlEnum.积分回收);

    private final MimrcMall.CMallUrlEnum api;

    IntegralQueue(MimrcMall.CMallUrlEnum api) {
        this.api = api;
    }

    /**
     * 将单据 tbNo 放入推送队列
     */
    public void push(IHandle handle, String tbNo) {
        MimrcMall.push(handle, api, tbNo);
    }
}
