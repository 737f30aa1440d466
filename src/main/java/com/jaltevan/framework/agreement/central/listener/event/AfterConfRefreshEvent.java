package com.jaltevan.framework.agreement.central.listener.event;

import org.springframework.context.ApplicationEvent;

/**
 * Published with the context as source, right after the matching ConfRefreshEvent.
 */
public class AfterConfRefreshEvent extends ApplicationEvent {
	/**
	 * Create a new ApplicationEvent.
	 *
	 * @param source the object on which the event initially occurred (never {@code null})
	 */
	public AfterConfRefreshEvent(Object source) {
		super(source);
	}
}
