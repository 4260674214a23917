/*
 * Hook that applies a chosen Font; HostTest's RecordingChangeFont implements it.
 */
package com.torberio.fontsdk.callback;

import com.torberio.fontsdk.bean.Font;

/**
 * 应用在 assets/fontsdk.config 中配置的换字体实现，需有无参构造方法
 */
public interface IChangeFont {

    void ChangeFont(Font font);
}
