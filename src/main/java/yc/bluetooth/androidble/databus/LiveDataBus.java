/*
 * Keeps one process-wide map from key to MutableLiveData and creates each entry on first request,
 * so any classes that ask for the same key share one LiveData.
 */
package yc.bluetooth.androidble.databus;

import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.Map;

/**
 * App-wide event bus: one MutableLiveData per key, so what one class sets (or posts from another
 * thread) under a key reaches every observer of that key.
 */
public class LiveDataBus {
    private static final LiveDataBus instance = new LiveDataBus();
    private final Map<String, MutableLiveData<Object>> bus = new HashMap<>();

    private LiveDataBus() {
    }

    public static LiveDataBus getInstance() {
        return instance;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> MutableLiveData<T> with(String key, Class<T> type) {
        // synchronized because GATT binder threads and the main thread both call in; the type only
        // drives the cast, so one key asked for with two types returns the same object.
        if (!bus.containsKey(key)) {
            bus.put(key, new MutableLiveData<>());
        }
        return (MutableLiveData<T>) bus.get(key);
    }
}
