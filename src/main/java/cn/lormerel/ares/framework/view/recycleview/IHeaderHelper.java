/*
 * Supplies a header's layout id and binds its holder.
 */
package cn.lormerel.ares.framework.view.recycleview;

public interface IHeaderHelper {
    int getItemLayoutId();

    void onBind(ViewHolder holder);
}
