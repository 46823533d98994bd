// Stand-in for the Cocos2d-x engine's activity, which is not in this repo: a plain Activity.
// The real one hosts the native game's GL view; the game itself is native code not rebuilt here.
package org.cocos2dx.lib;

import android.app.Activity;

public abstract class Cocos2dxActivity extends Activity {
}
