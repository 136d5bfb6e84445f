// Stand-in for com.tencent.smtt.sdk.TbsReaderView (the X5/TBS document reader; its engine is native and
// downloaded at run time, a renderer). Plain: without the engine no file type can be opened, so
// preOpen() refuses and the view stays blank.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class TbsReaderView extends FrameLayout {

    public interface ReaderCallback {
        void onCallBackAction(Integer actionType, Object args, Object result);
    }

    private final ReaderCallback callback;

    public TbsReaderView(Context context, ReaderCallback callback) {
        super(context);
        this.callback = callback;
    }

    /** Whether a file with this extension can be opened. */
    public boolean preOpen(String fileExtension, boolean useDownload) {
        return false;
    }

    public void openFile(Bundle bundle) {
    }

    public void onStop() {
    }
}
