// Stand-in: reads back what the game's native side (the engine stand-in, stubs/native/engine.c) has received, one call a line.
package org.cocos2dx.lib;

public class Cocos2dxEngine {
    public static native String received();
}
