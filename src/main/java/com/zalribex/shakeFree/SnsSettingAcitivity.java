package com.zalribex.shakeFree;

import android.app.Activity;

/** (skeleton) */
public class SnsSettingAcitivity extends Activity
{
}
