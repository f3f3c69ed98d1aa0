package com.belrorel.core;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

/**
 * Stand-in for the document server's generic data access object. In the queries the entity has
 * the alias _entity, the named parameters are :name, and the order clause starts with "order by".
 */
public interface PersistentObjectDAO<T extends PersistentObject> {

	public T findById(long id) throws PersistenceException;

	/**
	 * @param initialize true to load the lazy collections as well
	 */
	public T findById(long id, boolean initialize) throws PersistenceException;

	/**
	 * All the entities not deleted
	 */
	public List<T> findAll() throws PersistenceException;

	public List<T> findAll(long tenantId) throws PersistenceException;

	public List<T> findByWhere(String where, String order, Integer max) throws PersistenceException;

	public List<T> findByWhere(String where, Map<String, Object> parameters, String order, Integer max)
			throws PersistenceException;

	/**
	 * Counts the entities not deleted, of the given tenant or of all the tenants when null
	 */
	public long count(Long tenantId) throws PersistenceException;

	public void store(T entity) throws PersistenceException;

	/**
	 * Marks the entity as deleted with code 1
	 */
	public void delete(long id) throws PersistenceException;

	/**
	 * Marks the entity as deleted with the given code
	 */
	public void delete(long id, int code) throws PersistenceException;

	public T initialize(T entity);

	public <C extends Collection<T>> C initialize(C entities);

	public <R> List<R> query(String sql, Map<String, Object> parameters, RowMapper<R> rowMapper, Integer max)
			throws PersistenceException;

	public <R> List<R> queryForList(String sql, Class<R> type) throws PersistenceException;

	public <R> List<R> queryForList(String sql, Class<R> type, Integer max) throws PersistenceException;

	public <R> List<R> queryForList(String sql, Map<String, Object> parameters, Class<R> type, Integer max)
			throws PersistenceException;

	public int jdbcUpdate(String sql) throws PersistenceException;

	public int jdbcUpdate(String sql, Map<String, Object> parameters) throws PersistenceException;
}
