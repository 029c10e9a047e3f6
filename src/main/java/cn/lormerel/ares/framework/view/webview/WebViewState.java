/*
 * Names three web view load states: stopped, loading and error.
 */
package cn.lormerel.ares.framework.view.webview;

public enum WebViewState {
    STOP,
    LOADING,
    ERROR;

    private WebViewState() {
    }
}
