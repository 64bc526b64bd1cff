/*
 * Acts on the page's answer to a back press, which arrives as the string result of a script:
 * "true" leaves the window as it is, and any other value logs how it ended and calls the
 * activity's moveToBack. Only the first answer counts.
 */
package app.bridge;

import android.webkit.ValueCallback;

import java.util.concurrent.atomic.AtomicBoolean;

import kz.quanolia.configurator.MainActivity;

import app.crash.AppLog;

/**
 * Ответ страницы на «назад». Учитывается только первый ответ; если страница шаг назад
 * не сделала, окно сворачивается.
 */
public final class BackAnswerCallback implements ValueCallback<String> {

	public final MainActivity mainActivity;
	public final AtomicBoolean answered;

	public BackAnswerCallback(MainActivity mainActivity, AtomicBoolean answered) {
		this.mainActivity = mainActivity;
		this.answered = answered;
	}

	@Override
	public final void onReceiveValue(String value) {
		// The flag may be shared with other code, and whoever sets it first wins, so a late or
		// repeated answer does nothing.
		if (!answered.compareAndSet(false, true)) {
			return;
		}

		if ("true".equals(value)) {
			AppLog.info("ui.back", "answer=step outcome=kept");
			return;
		}
		if ("false".equals(value)) {
			AppLog.info("ui.back", "answer=none outcome=folded");
		} else {
			AppLog.warn("ui.back", "answer=" + ("null".equals(value) ? "threw" : "odd") + " outcome=folded");
		}
		mainActivity.moveToBack();
	}
}
