package cn.lormerel.ares.contact.business.callback;

import cn.lormerel.ares.contact.models.eis.EISNode;

import java.util.List;

/**
 * 异步拉取EIS接口回调
 */

public interface LoadEISContactCallbak {
    /**
     * 异步拉取EIS联系人成功
     */
    void loadEISContactSuccess(List<EISNode> eisNode);

    /**
     * 没有网络，也无本地数据
     */
    void loadEISContactNoLocalData();

    /**
     * 加载EIS失败
     * @param e 失败的异常
     */
    void loadEISContactFail(Exception e);
}
