/*
 * Keeps named counters per object and tenant; each public method runs a synchronized execute block
 * that queries the counter. next and reset create a missing one at 0, then change its value, date
 * and record version; getCurrentValue gives 0 when missing.
 */
package com.belrorel.core.sequence;

import java.util.Date;
import java.util.List;

import com.belrorel.core.HibernatePersistentObjectDAO;
import com.belrorel.core.PersistenceException;

import org.hibernate.Session;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

/**
 * Stand-in for the document server's Hibernate implementation of {@link SequenceDAO}. The
 * changes of a counter are serialized, and each runs in one transaction.
 */
@Repository("sequenceDAO")
public class HibernateSequenceDAO extends HibernatePersistentObjectDAO<Sequence> implements SequenceDAO {

	protected HibernateSequenceDAO() {
		super(Sequence.class);
		log = LoggerFactory.getLogger(HibernateSequenceDAO.class);
	}

	@Override
	public synchronized long next(String name, long objectId, long tenantId) throws PersistenceException {
		return execute(session -> {
			Sequence sequence = findOrCreate(session, name, objectId, tenantId);
			sequence.setValue(sequence.getValue() + 1);
			touch(sequence);
			return sequence.getValue();
		});
	}

	@Override
	public synchronized void reset(String name, long objectId, long tenantId, long value)
			throws PersistenceException {
		execute(session -> {
			Sequence sequence = findOrCreate(session, name, objectId, tenantId);
			sequence.setValue(value);
			touch(sequence);
			return null;
		});
	}

	@Override
	public synchronized long getCurrentValue(String name, long objectId, long tenantId)
			throws PersistenceException {
		return execute(session -> {
			Sequence sequence = find(session, name, objectId, tenantId);
			return sequence != null ? sequence.getValue() : 0L;
		});
	}

	private Sequence find(Session session, String name, long objectId, long tenantId) {
		List<Sequence> sequences = session.createQuery(
				"from Sequence s where s.name = :name and s.objectId = :objectId and s.tenantId = :tenantId",
				Sequence.class).setParameter("name", name).setParameter("objectId", objectId)
				.setParameter("tenantId", tenantId).list();
		return sequences.isEmpty() ? null : sequences.get(0);
	}

	/**
	 * The counter, attached to the session; a new one starts from 0
	 */
	private Sequence findOrCreate(Session session, String name, long objectId, long tenantId) {
		Sequence sequence = find(session, name, objectId, tenantId);
		if (sequence == null) {
			sequence = new Sequence();
			sequence.setName(name);
			sequence.setObjectId(objectId);
			sequence.setTenantId(tenantId);
			session.persist(sequence);
		}
		return sequence;
	}

	private static void touch(Sequence sequence) {
		sequence.setLastModified(new Date());
		sequence.setRecordVersion(sequence.getRecordVersion() + 1);
	}
}
