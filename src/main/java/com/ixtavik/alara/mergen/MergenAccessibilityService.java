package com.ixtavik.alara.mergen;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Locale;

/**
 * Runs the voice commands that act on other apps' screens: scrolling and clicking by label.
 * The instance is held while the system has the service connected.
 */
public class MergenAccessibilityService extends AccessibilityService {
    private static final Locale TURKISH = new Locale("tr", "TR");
    private static MergenAccessibilityService instance = null;

    public static boolean isServiceActive() {
        return instance != null;
    }

    public static MergenAccessibilityService getInstance() {
        return instance;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        instance = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {}

    @Override
    public void onInterrupt() {}

    /**
     * Scrolls the first scrollable node of the active window: forward for down, backward for up.
     */
    public void performScroll(boolean down) {
        AccessibilityNodeInfo node = findNode(getRootInActiveWindow(), null);
        if (node != null) {
            node.performAction(down ? AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                    : AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
        }
    }

    /**
     * Clicks the first node whose text holds the given text, ignoring case, or its nearest
     * clickable ancestor. Returns whether a click was made.
     */
    public boolean clickByText(String text) {
        AccessibilityNodeInfo node = findNode(getRootInActiveWindow(), text.toLowerCase(TURKISH));
        while (node != null && !node.isClickable()) {
            node = node.getParent();
        }
        return node != null && node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
    }

    /** Depth-first search for a node holding the text, or for a scrollable node when text is null. */
    private AccessibilityNodeInfo findNode(AccessibilityNodeInfo node, String text) {
        if (node == null) return null;
        CharSequence label = node.getText();
        if (text == null ? node.isScrollable()
                : label != null && label.toString().toLowerCase(TURKISH).contains(text)) {
            return node;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo found = findNode(node.getChild(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
