/*
 * Answer carrying a Font on success or a message on failure.
 */
package com.torberio.fontsdk.callback;

import com.torberio.fontsdk.bean.Font;

public interface OnResult {

    void onSuccess(Font font);

    void onFailure(String msg);
}
