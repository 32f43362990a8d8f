// Stand-in for cocos2d-x's Cocos2dxActivity (the engine's Java side, served by no registry): a plain Activity.
package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Unlike cocos2d-x's class, this adds nothing to Activity, including no GL view.
 */
public class Cocos2dxActivity extends Activity{
}
