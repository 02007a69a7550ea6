package com.valleno.core.utils;

import android.content.Context;

/**
 * Lets an app that embeds the meeting room decide where the room goes when it restarts its main
 * page; nothing is set by default, and the room then just closes.
 */
public class IHomeSkipUtils {

    public IHomeUpdateInterface iHomeUpdateInterface;

    public static IHomeSkipUtils getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final IHomeSkipUtils INSTANCE = new IHomeSkipUtils();
    }

    private IHomeSkipUtils() {
    }

    public interface IHomeUpdateInterface {
        void skip(Context context);
    }
}
