/*
 * Each overload of m wraps one Android or Java platform call, such as a constructor, a collection
 * method or a field write, so callers reach these APIs through static helpers that share no state
 * and need no call order.
 */
package androidx.tracing;

import android.app.NotificationChannel;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import dalvik.system.DelegateLastClassLoader;

import java.util.Collection;
import java.util.Map;
import java.util.Spliterator;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    public static Spliterator m(Collection collection) {
        return collection.spliterator();
    }

    public static void m() {
    }

    public static void m(EditorInfo editorInfo, String[] contentMimeTypes) {
        // Stores the array reference as given, so later changes to the array show through
        // editorInfo.
        editorInfo.contentMimeTypes = contentMimeTypes;
    }
}
