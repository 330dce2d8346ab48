package pl.jallavan.mobile.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Text watcher whose methods do nothing, for subclasses to override.
 */
public class TextWatcherAdapter implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
