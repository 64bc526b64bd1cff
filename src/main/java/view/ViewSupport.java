package view;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;

/**
 * Подключает к корневому виду обработчик системных отступов окна.
 */
public abstract class ViewSupport {

    public static void attach(View root, OnApplyWindowInsetsListener listener) {
        // The listener gets the window insets each time they are dispatched to the root.
        ViewCompat.setOnApplyWindowInsetsListener(root, listener);
    }
}
