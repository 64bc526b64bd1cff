package app.bridge;

import android.window.OnBackInvokedDispatcher;

/**
 * Регистрирует обработчик системного жеста «назад» с приоритетом по умолчанию.
 */
public abstract class BackCallbackRegistrar {

	public static void register(OnBackInvokedDispatcher dispatcher, BackInvokeCallback callback) {
		// Callbacks registered at PRIORITY_OVERLAY run before this one.
		dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
	}
}
