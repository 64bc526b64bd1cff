/*
 * Forwards each system back gesture to MainActivity.handleBack; BackCallbackRegistrar registers it
 * at default priority.
 */
package app.bridge;

import android.window.OnBackInvokedCallback;

import kz.quanolia.configurator.MainActivity;

/**
 * Перехватчик системного жеста «назад»: передаёт его активности.
 */
public final class BackInvokeCallback implements OnBackInvokedCallback {

	public final MainActivity mainActivity;

	public BackInvokeCallback(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public final void onBackInvoked() {
		mainActivity.handleBack();
	}
}
