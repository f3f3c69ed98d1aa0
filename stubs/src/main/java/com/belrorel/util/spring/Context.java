package com.belrorel.util.spring;

import com.belrorel.util.config.ContextProperties;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the document server's holder of the Spring application context: a bean that keeps
 * the context it lives in, reachable from static code.
 */
@Component("context")
public class Context implements ApplicationContextAware {

	private static Context instance;

	private ApplicationContext applicationContext;

	public static Context get() {
		return instance;
	}

	public static <T> T get(Class<T> requiredType) {
		return instance.getBean(requiredType);
	}

	public <T> T getBean(Class<T> requiredType) {
		return applicationContext.getBean(requiredType);
	}

	public Object getBean(String name) {
		return applicationContext.getBean(name);
	}

	/**
	 * The server's configuration, context.properties
	 */
	public ContextProperties getConfig() {
		return getBean(ContextProperties.class);
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
		instance = this;
	}
}
