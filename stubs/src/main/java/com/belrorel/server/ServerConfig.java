package com.belrorel.server;

import java.io.IOException;
import java.util.Properties;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ComponentScan.Filter;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;

import com.belrorel.util.config.ContextProperties;
import com.belrorel.util.spring.PluginContext;

/**
 * Spring configuration of the stand-in server: the configuration file, HSQLDB through Hibernate
 * (the schema is made from the entities' annotations), the stand-in core's beans and the Spring
 * configuration of every plug-in (the classes marked {@link PluginContext}).
 */
@Configuration
@ComponentScan({ "com.belrorel.core", "com.belrorel.util", "com.belrorel.enterprise" })
@ComponentScan(basePackages = "com.belrorel", useDefaultFilters = false, includeFilters = @Filter(type = FilterType.ANNOTATION, classes = PluginContext.class))
public class ServerConfig {

	@Bean
	public ContextProperties config() throws IOException {
		return new ContextProperties();
	}

	@Bean
	public DataSource dataSource(ContextProperties config) {
		DriverManagerDataSource dataSource = new DriverManagerDataSource(
				config.getProperty("jdbc.url", "jdbc:hsqldb:mem:belrorel"), config.getProperty("jdbc.username", "SA"),
				config.getProperty("jdbc.password", ""));
		dataSource.setDriverClassName("org.hsqldb.jdbc.JDBCDriver");
		return dataSource;
	}

	@Bean
	public LocalSessionFactoryBean sessionFactory(DataSource dataSource) {
		LocalSessionFactoryBean factory = new LocalSessionFactoryBean();
		factory.setDataSource(dataSource);
		factory.setPackagesToScan("com.belrorel");
		Properties properties = new Properties();
		properties.setProperty("hibernate.hbm2ddl.auto", "update");
		properties.setProperty("hibernate.show_sql", "false");
		factory.setHibernateProperties(properties);
		return factory;
	}

	@Bean
	public HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
		return new HibernateTransactionManager(sessionFactory);
	}
}
