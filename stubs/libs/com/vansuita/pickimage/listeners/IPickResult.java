// Stand-in for the PickImage library's IPickResult, which no registry serves: the callback that
// receives the picked picture.
package com.vansuita.pickimage.listeners;

import com.vansuita.pickimage.bean.PickResult;

public interface IPickResult {
    void onPickResult(PickResult r);
}
