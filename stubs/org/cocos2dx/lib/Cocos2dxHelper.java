package org.cocos2dx.lib;

/** Stand-in for the cocos2d-x engine's helper: the game's writable folder, ending in "/". */
public class Cocos2dxHelper
{
    public static String getCocos2dxDirectoryWritablePath()
    {
        return Cocos2dxActivity.getContext().getFilesDir().getAbsolutePath() + "/";
    }
}
