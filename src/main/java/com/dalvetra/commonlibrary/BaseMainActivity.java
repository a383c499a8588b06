/*
 * Exposes app.AppManager.BaseMainActivity under the commonlibrary package without adding any
 * members.
 */
package com.dalvetra.commonlibrary;

public class BaseMainActivity extends com.dalvetra.commonlibrary.app.AppManager.BaseMainActivity {
}
