package cn.lormerel.ares.framework.model.event;

/**
 * EventBus event: whether the advertise tab is shown may have changed.
 */
public class NotificationUpdateAdTabVisible {
}
