package cn.lormerel.ares.framework.model.event;

/**
 * EventBus event: the advertise tab may need to be loaded again.
 */
public class NotificationMayRefreshAdvertiseTab {
}
