package com.zalribex.shakeFree;

import android.app.Activity;

/** (skeleton) */
public class GoodMsgDef extends Activity
{
}
