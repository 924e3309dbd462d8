// Stand-in for the Umeng push tag manager: the device's tags, kept by PushAgent's stand-in.
package com.umeng.message.tag;

import com.umeng.message.common.inter.ITagManager;

import java.util.List;

public interface TagManager {
    interface TCallBack {
        void onMessage(boolean isSuccess, ITagManager.Result result);
    }

    interface TagListCallBack {
        void onMessage(boolean isSuccess, List<String> tags);
    }

    void addTags(TCallBack callBack, String... tags);

    void deleteTags(TCallBack callBack, String... tags);

    void getTags(TagListCallBack callBack);
}
