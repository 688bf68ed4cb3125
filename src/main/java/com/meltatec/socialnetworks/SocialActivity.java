package com.meltatec.socialnetworks;

import android.app.Activity;

/** The base of screens that share to social networks; the basket uses none of it yet. */
public class SocialActivity extends Activity {
}
