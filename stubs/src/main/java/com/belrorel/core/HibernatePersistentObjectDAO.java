/*
 * Implements the generic data access object over Hibernate and Spring JDBC. The query and store
 * methods run their work through execute, which opens or joins a transaction with
 * TransactionTemplate, hands the work the current Hibernate session and rewraps any
 * RuntimeException as PersistenceException. The HQL finders query the entity's simple class name
 * and always skip rows whose deleted flag is not 0; delete only sets that flag to a non-zero code
 * and stores the entity again. The SQL methods build a new NamedParameterJdbcTemplate on the
 * injected DataSource for each call, limiting rows only when max is positive.
 */
package com.belrorel.core;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import javax.sql.DataSource;

/**
 * Stand-in for the document server's Hibernate implementation of the generic data access object.
 * Each call runs in a transaction of its own, or joins the one in progress; HQL goes through
 * Hibernate and SQL through Spring JDBC on the same connection.
 */
public abstract class HibernatePersistentObjectDAO<T extends PersistentObject> implements PersistentObjectDAO<T> {

	protected Logger log = LoggerFactory.getLogger(HibernatePersistentObjectDAO.class);

	protected Class<T> entityClass;

	@Autowired
	protected SessionFactory sessionFactory;

	@Autowired
	private DataSource dataSource;

	@Autowired
	private PlatformTransactionManager transactionManager;

	protected HibernatePersistentObjectDAO(Class<T> entityClass) {
		this.entityClass = entityClass;
	}

	/**
	 * Runs the work in a transaction, with the current Hibernate session
	 */
	protected <R> R execute(Function<Session, R> work) throws PersistenceException {
		try {
			return new TransactionTemplate(transactionManager)
					.execute(status -> work.apply(sessionFactory.getCurrentSession()));
		} catch (RuntimeException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}

	/**
	 * Tells if the entities can be stored
	 */
	protected boolean checkStoringAspect() {
		return true;
	}

	@Override
	public T findById(long id) throws PersistenceException {
		return findById(id, false);
	}

	@Override
	public T findById(long id, boolean initialize) throws PersistenceException {
		T entity = execute(session -> session.get(entityClass, id));
		return initialize ? initialize(entity) : entity;
	}

	@Override
	public List<T> findAll() throws PersistenceException {
		return findByWhere("1=1", null, null);
	}

	@Override
	public List<T> findAll(long tenantId) throws PersistenceException {
		return findByWhere("_entity.tenantId = " + tenantId, null, null);
	}

	@Override
	public List<T> findByWhere(String where, String order, Integer max) throws PersistenceException {
		return findByWhere(where, null, order, max);
	}

	@Override
	public List<T> findByWhere(String where, Map<String, Object> parameters, String order, Integer max)
			throws PersistenceException {
		String hql = "from %s _entity where _entity.deleted = 0 %s %s".formatted(entityClass.getSimpleName(),
				where != null && !where.isBlank() ? "and (" + where + ")" : "", order != null ? order : "");
		return execute(session -> {
			Query<T> query = session.createQuery(hql, entityClass);
			if (parameters != null)
				parameters.forEach(query::setParameter);
			if (max != null && max > 0)
				query.setMaxResults(max);
			return query.list();
		});
	}

	@Override
	public long count(Long tenantId) throws PersistenceException {
		String hql = "select count(*) from %s _entity where _entity.deleted = 0 %s".formatted(
				entityClass.getSimpleName(), tenantId != null ? "and _entity.tenantId = " + tenantId : "");
		return execute(session -> session.createQuery(hql, Long.class).uniqueResult());
	}

	@Override
	public void store(T entity) throws PersistenceException {
		if (!checkStoringAspect())
			return;
		entity.setLastModified(new Date());
		entity.setRecordVersion(entity.getRecordVersion() + 1);
		execute(session -> {
			if (entity.getId() == 0)
				session.persist(entity);
			else
				session.merge(entity);
			return null;
		});
	}

	/**
	 * Stores the entity, new or detached
	 */
	protected void saveOrUpdate(T entity) throws PersistenceException {
		store(entity);
	}

	@Override
	public void delete(long id) throws PersistenceException {
		delete(id, 1);
	}

	@Override
	public void delete(long id, int code) throws PersistenceException {
		if (code == 0)
			throw new IllegalArgumentException("code cannot be 0");
		T entity = findById(id);
		if (entity != null) {
			entity.setDeleted(code);
			store(entity);
		}
	}

	/**
	 * The collections are loaded eagerly, so an entity is always initialized
	 */
	@Override
	public T initialize(T entity) {
		if (entity != null)
			Hibernate.initialize(entity);
		return entity;
	}

	@Override
	public <C extends Collection<T>> C initialize(C entities) {
		if (entities != null)
			entities.forEach(this::initialize);
		return entities;
	}

	@Override
	public <R> List<R> query(String sql, Map<String, Object> parameters, RowMapper<R> rowMapper, Integer max)
			throws PersistenceException {
		return execute(session -> {
			NamedParameterJdbcTemplate jdbc = jdbc(max);
			return jdbc.query(sql, parameters != null ? parameters : Map.of(), rowMapper);
		});
	}

	@Override
	public <R> List<R> queryForList(String sql, Class<R> type) throws PersistenceException {
		return queryForList(sql, null, type, null);
	}

	@Override
	public <R> List<R> queryForList(String sql, Class<R> type, Integer max) throws PersistenceException {
		return queryForList(sql, null, type, max);
	}

	@Override
	public <R> List<R> queryForList(String sql, Map<String, Object> parameters, Class<R> type, Integer max)
			throws PersistenceException {
		return execute(session -> jdbc(max).queryForList(sql, parameters != null ? parameters : Map.of(), type));
	}

	@Override
	public int jdbcUpdate(String sql) throws PersistenceException {
		return jdbcUpdate(sql, null);
	}

	@Override
	public int jdbcUpdate(String sql, Map<String, Object> parameters) throws PersistenceException {
		if (!checkStoringAspect())
			return 0;
		return execute(session -> {
			// Hibernate's pending changes go to the database before the SQL runs
			session.flush();
			return jdbc(null).update(sql, parameters != null ? parameters : Map.of());
		});
	}

	private NamedParameterJdbcTemplate jdbc(Integer max) {
		NamedParameterJdbcTemplate jdbc = new NamedParameterJdbcTemplate(dataSource);
		if (max != null && max > 0)
			jdbc.getJdbcTemplate().setMaxRows(max);
		return jdbc;
	}
}
