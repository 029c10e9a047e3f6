package cn.lormerel.ares.framework.base;

/**
 * Setup hooks an activity implements; when each one is called is left to the implementer.
 */
public interface IActivity {

    /**
     * init data
     */
    void initData();

    /**
     * init view
     */
    void initView();

    /**
     * set listener
     */
    void setListener();
}
