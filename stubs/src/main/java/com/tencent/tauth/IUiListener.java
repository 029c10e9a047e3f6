// Stand-in for the QQ open SDK's result listener: the callers pass none.
package com.tencent.tauth;

public interface IUiListener {
}
