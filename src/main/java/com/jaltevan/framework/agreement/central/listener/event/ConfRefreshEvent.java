package com.jaltevan.framework.agreement.central.listener.event;

import org.springframework.context.ApplicationEvent;

/**
 * The source must be the application context. ConfigurationPropertiesRebindListener rebinds only
 * when the source equals its context.
 */
public class ConfRefreshEvent extends ApplicationEvent {

	/**
	 * Create a new ApplicationEvent.
	 *
	 * @param source the object on which the event initially occurred (never {@code null})
	 */
	public ConfRefreshEvent(Object source) {
		super(source);
	}
}
