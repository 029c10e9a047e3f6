package cn.lormerel.ares.framework.model.event;

/**
 * EventBus event: the advertise page asks for another screen orientation.
 */
public class NotificationRotateWindow {

    private final int window;

    public NotificationRotateWindow(int window) {
        this.window = window;
    }

    /**
     * The requested orientation.
     */
    public int getWindow() {
        return window;
    }
}
