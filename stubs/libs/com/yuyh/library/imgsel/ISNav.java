// Stand-in for ImageSelector's ISNav: toListActivity opens the picker screen (ui.ISListActivity),
// which answers the caller's request code with the chosen images' file paths in the
// ArrayList<String> extra "result".
package com.yuyh.library.imgsel;

import android.app.Activity;
import android.content.Intent;

import com.yuyh.library.imgsel.common.ImageLoader;
import com.yuyh.library.imgsel.config.ISListConfig;
import com.yuyh.library.imgsel.ui.ISListActivity;

public class ISNav {
    private static ISNav instance;

    public static synchronized ISNav getInstance() {
        if (instance == null) {
            instance = new ISNav();
        }
        return instance;
    }

    /** The system picker draws its own thumbnails, so the loader is not needed here. */
    public void init(ImageLoader loader) {
    }

    public void toListActivity(Activity source, ISListConfig config, int requestCode) {
        Intent intent = new Intent(source, ISListActivity.class);
        intent.putExtra(ISListActivity.EXTRA_MULTI_SELECT, config.multiSelect);
        intent.putExtra(ISListActivity.EXTRA_MAX_NUM, config.maxNum);
        source.startActivityForResult(intent, requestCode);
    }
}
