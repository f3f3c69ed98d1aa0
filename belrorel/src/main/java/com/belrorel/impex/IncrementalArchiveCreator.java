package com.belrorel.impex;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.automation.AutomationException;
import com.belrorel.core.communication.EMail;
import com.belrorel.core.communication.EMailSender;
import com.belrorel.core.communication.Message;
import com.belrorel.core.communication.MessageTemplate;
import com.belrorel.core.communication.MessageTemplateDAO;
import com.belrorel.core.communication.Recipient;
import com.belrorel.core.communication.SystemMessage;
import com.belrorel.core.communication.SystemMessageDAO;
import com.belrorel.core.document.Version;
import com.belrorel.core.document.VersionDAO;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.folder.FolderDAO;
import com.belrorel.core.generic.Generic;
import com.belrorel.core.generic.GenericDAO;
import com.belrorel.core.metadata.Template;
import com.belrorel.core.metadata.TemplateDAO;
import com.belrorel.core.security.user.User;
import com.belrorel.core.task.Task;
import com.belrorel.i18n.I18N;

import jakarta.annotation.Resource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * This task creates incremental import/export archives.
 * <p>
 * We have a set of <i>generic</i> objects (with type <code>incremental_archive</code>) that
 * define the following semantic:
 * <ul>
 *  <li>prefix: the prefix of the archive (appended with the creation date)</li>
 *  <li>frequency: the frequency (days) for which to create a new archive</li>
 *  <li>folder: the folder to add documents from</li>
 *  <li>template ids: a comma separated list of template IDs</li>
 * </ul>
 * <p>
 * The algorithm is:
 * <ul>
 *   <li>FOR EACH incremental configuration</li>
 *   <li>load latest open archive with the configured prefix</li>
 *   <li>IF the frequency has elapsed
 *   <ul>
 *     <li>IF latest archive exists: look for entries to add and close it</li>
 *     <li>create new archive to hold new data (filled with entries if there was no latest archive)</li>
 *   </ul>
 *   <li>ELSE look for entries to add to the latest archive</li>
 *   <li>END FOR</li>
 * </ul>
 * <p>
 * So this means that the all data is available in the closed and open archives.
 */
@Component("incrementalArchiveCreator")
public class IncrementalArchiveCreator extends Task {

	/**
	 * Task name passed to the Task superclass; the constructor uses it.
	 */
	public static final String NAME = "IncrementalArchiveCreator";
	
	/**
	 * Generic type that marks incremental archive configurations. The data servlet queries the
	 * same value, so changing it hides existing configurations from both.
	 */
	public static final String GENERIC_TYPE = "incremental_archive";
	
	@Resource(name = "genericDAO")
	protected GenericDAO genericDao;
	
	@Resource(name = "templateDAO")
	protected TemplateDAO templateDao;
	
	@Resource(name = "archiveDAO")
	protected ArchiveDAO archiveDao;
	
	@Resource(name="archiveManager")
	protected ArchiveManager archiveManager;
	
	@Resource(name = "versionDAO")
	protected VersionDAO versionDao;
	
	@Resource(name = "folderDAO")
	protected FolderDAO folderDao;
	
	@Resource(name = "messageTemplateDAO")
	protected MessageTemplateDAO messageTemplateDao;

	/**
	 * Archive names become prefix_yyyyMMdd-HHmmss. The name only goes down to the second, so two
	 * archives created with the same prefix in the same second get the same name.
	 */
	private static final String DATE_PATTERN = "yyyyMMdd-HHmmss";

	public IncrementalArchiveCreator() {
		super(NAME);
		log = LoggerFactory.getLogger(IncrementalArchiveCreator.class);
	}

	/**
	 * Run counters, read by prepareReport after the run.
	 */
	private long closed = 0;
	
	// archive created
	private long created = 0; 
	
	private long errors = 0; 

	@Override
	public boolean isIndeterminate() {
		return false;
	}

	@Override
	public boolean isConcurrent() {
		return false;
	}

	@Override
	protected void runTask() {
		log.info("Start creation of incremental archives");
		// The counters are reset at each run because the same bean instance runs every time.
		closed = 0;
		errors = 0;
		created = 0;
		
		try {
			// load all incremental configurations
			List<Generic> incrementalConfigs = genericDao.initialize(genericDao.findByTypeAndSubtype(GENERIC_TYPE, null, null, null));
			// size drives progress reporting, and next() advances it once per configuration.
			size = incrementalConfigs.size();
			
			log.info("Found a total of {} configurations to be processed", size);
			
			for (Generic config : incrementalConfigs) {
				// Interruption is checked only between configurations, so a configuration already
				// started finishes. The finally block still logs the totals.
				if (interruptRequested)
					return;
				
				// One failing configuration is counted as an error and does not stop the others.
				// Only a failure loading the configuration list ends the run early.
				processConfigurationWithTrapping(config);
				
				next();
			}
			
		} catch (PersistenceException pe) {
			log.error(pe.getMessage(), pe);
			return;
		} finally {
			log.info("Process finished");
			log.info("Created archives: {}", created);
			log.info("Closed archives: {}", closed);
			log.info("Errors: {}", errors);
		}
	}

	@Override
	protected String prepareReport(Locale locale) {
		StringBuilder sb = new StringBuilder();
		sb.append(I18N.message("createdarchives", locale) + ": ");
		sb.append(created);
		sb.append("\n");
		sb.append(I18N.message("closedarchives", locale) + ": ");
		sb.append(closed);
		sb.append("\n");
		sb.append(I18N.message("errors", locale) + ": ");
		sb.append(errors);
		return sb.toString();
	}
	
	/**
	 * This method traps any exception, intercepts it and logs it within the object.
	 * 
	 * @param config the configuration to process
	 */
	private void processConfigurationWithTrapping(Generic config) {
		// Any exception, including a NullPointerException from a missing configuration field, is
		// logged and increments errors.
		try {
			processConfig(config);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			errors ++;
		}
	}

	/**
	 * Process a single configuration that defines the incremental archives options.
	 * <p>
	 * It can:
	 * <ul>
	 *   <li>find an existing open archive and complete it</li>
	 *   <li>generate a new archive</li>
	 *   <li>close the most recent open archive in case the configured frequency has elapsed</li>
	 * </ul>
	 * 
	 * @param config the configuration to process
	 * @throws PersistenceException error on the database
	 */
	private void processConfig(Generic config) throws PersistenceException {
		// Field mapping: subtype is the prefix, integer2 is the frequency in days, string2 and
		// double1 are the creator name and id, integer3 is the folder id. A null integer2 or
		// double1 throws here. The double id is truncated to long.
		final String prefix = config.getSubtype();
		final int frequency = config.getInteger2().intValue();
		final String creatorName = config.getString2();
		final long creatorId = (long)config.getDouble1().doubleValue();
		Folder folder = null;
		if (config.getInteger3() != null)
			folder = folderDao.findFolder(config.getInteger3().longValue());
		
		List<Template> templates = new ArrayList<>();
		// string1 must not be null. An empty string gives no templates, which means no template
		// filter. Tokens are not trimmed, so "1, 2" throws NumberFormatException on " 2".
		StringTokenizer st = new StringTokenizer(config.getString1(), ",", false);
		while (st.hasMoreTokens()) {
			String id = st.nextToken();
			Template template = templateDao.findById(Long.parseLong(id));
			// Id "0" with no stored template becomes a placeholder that stands for documents
			// without a template. Any other unknown id is silently dropped.
			if (template == null && "0".equals(id)) {
				// handles document with no template
				template = new Template();
			}
			if (template != null)
				templates.add(template);
		}
		
		List<Archive> lastArchives = new ArrayList<>();
		try {
			// Newest first, so the first result is the most recent open archive. A lookup failure
			// leaves the list empty, and the configuration then behaves as if no archive existed:
			// it creates and fills a new one.
			lastArchives = archiveDao.findByWhere("_entity.name like '%s' escape '!' and _entity.status = 0 and _entity.mode = 1"
					.formatted(escapeQuotes(namePattern(prefix))), "order by _entity.creation desc", null);
		} catch (PersistenceException e) {
			log.error(e.getMessage(), e);
		}
		
		// Only the newest match is completed or closed. Older open matches are left untouched.
		Archive lastArchive = lastArchives.stream().findFirst().orElse(null);
		if (lastArchive != null)
			lastArchive=archiveDao.initialize(lastArchive);
		
		log.info("Found {} past archives", lastArchives.size());
		
		if (mustCreateNew(lastArchive, frequency)) {
			log.info("Elapsed more than {} from the last export", frequency);
			log.info("LastArchive after mustCreateNew: {}", lastArchive);
			
			if (lastArchive != null) {
				// we are in the case we have previous archive
				appendEntries(lastArchive, prefix, templates, folder);
				
				// we closed the older open archive
				lastArchive.setStatus(Archive.Status.CLOSED);
				// The closer is set to the creator, so the system message and email go to the
				// archive creator.
				lastArchive.setCloserId(lastArchive.getCreatorId());
				lastArchive.setCloserName(lastArchive.getCreatorName());
				lastArchive.setClosure(new Date());
				closed ++;
				log.info("Closed archive {}", lastArchive.getName());
				
				// The closure is stored before notifying. Notification failures are only logged
				// and do not count as errors.
				archiveDao.store(lastArchive);
				
				log.info("Send a system message to the archive closer");
				sendMessage(lastArchive);
				
				log.info("Send the email to the archive closer");
				sendEmail(lastArchive);
			}
			
			// create new archive to hold data
			Archive newArchive = new Archive();
			SimpleDateFormat df = new SimpleDateFormat(DATE_PATTERN);
			newArchive.setName("%s_%s".formatted(prefix, df.format(newArchive.getCreation())));
			newArchive.setMode(Archive.Mode.EXPORT);
			newArchive.setStatus(Archive.Status.OPEN);
			newArchive.setCreatorName(creatorName);
			newArchive.setCreatorId(creatorId);
			
			// Stored first, so that its entries' documents refer to its id
			archiveDao.store(newArchive);

			// When an archive was just closed, this run's entries went into it, so the new archive
			// starts empty and is filled on later runs.
			if (lastArchive == null) {
				// add entries to this new archive
				appendEntries(newArchive, prefix, templates, folder);
			}
			
			// Stored even when empty, so every elapsed period yields an archive.
			archiveDao.store(newArchive);
			created ++;
			log.info("Created new archive {}", newArchive.getName());
		} else {
			// elapsed less than frequency
			if (lastArchive != null) {
				// latest archive to hold our new data
				appendEntries(lastArchive, prefix, templates, folder);
				// lastArchive is never null here, because mustCreateNew returns true whenever it
				// is null.
				archiveDao.store(lastArchive);
			}
		}
	}

	/**
	 * Loads the IDs of all entries to add to the archive and adds them
	 * 
	 * @param archive the archive to add the entries to
	 * @param prefix of the incremental archive
	 * @param templates to search for
	 * @param folder the folder that hold all docs to add
	 * @throws PersistenceException error on the database
	 */
	private void appendEntries(Archive archive, String prefix, List<Template> templates, Folder folder) throws PersistenceException {
		// The first half selects versions of documents directly in scope. The second selects
		// documents reached through shortcuts (REF.ld_docref = A.ld_id). UNION removes versions
		// found both ways.
		StringBuilder query = new StringBuilder("select E.ld_id from ld_document A, ld_version E ");
		appendWhereClause(false, prefix, templates, folder, query);
		query.append(" union select E.ld_id from ld_document A, ld_version E, ld_document REF ");
		appendWhereClause(true, prefix, templates, folder, query);
		
		List<Long> ids = new ArrayList<>();
		try {
			// If the query fails, nothing is added, but the caller still stores and possibly
			// closes the archive.
			ids = versionDao.queryForList(query.toString(), null, Long.class, null);
		} catch (PersistenceException e) {
			log.error(e.getMessage(), e);
		}
		
		// add all entries
		for (Long id : ids) {
			User creator = userDao.findById(archive.getCreatorId());
			Version version = versionDao.findById(id);
			archiveManager.addEntry(archive, version, creator, null);
		}
		
		log.info("Added {} entries to archive {}", ids.size(), archive.getName());
	}

	/**
	 * 
	 * @param searchShortcut enables or not the search for shortcut
	 * @param prefix The archive name prefix
	 * @param templates The templates to be included
	 * @param folder The folder to search (either root or archive)
	 * @param query The StringBuilder to append to the where clause
	 */
	private void appendWhereClause(boolean searchShortcut, String prefix, List<Template> templates, Folder folder,
			StringBuilder query) {
		String tableAlias = "A";
		if (searchShortcut)
			// reference table
			tableAlias = "REF";
		
		// The folder table is joined only when a folder restriction exists.
		if (folder != null)
			query.append(", ld_folder F ");
		
		// Only the current version of each non-deleted document is picked.
		query.append("""
			where A.ld_version = E.ld_version
			  and A.ld_id = E.ld_documentid
			  and A.ld_deleted = 0 and E.ld_deleted = 0
			""");
		// In the shortcut half, REF is the shortcut document pointing at A. Its folder, not A's,
		// is what the folder condition tests.
		if (searchShortcut)
			// shortcut requires ref table
			query.append(" and %s.ld_deleted = 0 and %s.ld_docref = A.ld_id ".formatted(tableAlias, tableAlias));
		
		// are we searching within a specific folder?
		appendFolderCondition(query, folder, searchShortcut, tableAlias);
		
		// add any template clause if present
		addTemplateCondition(query, templates);
		
		// avoids having in the archive versions already in another archive with the same prefix
		query.append("""
			  and E.ld_id not in (
			    select B.ld_versionid from ld_archive_entry B, ld_archive C, ld_version D
			    where B.ld_archiveid=C.ld_id
			      and B.ld_versionid=D.ld_id
			      and C.ld_deleted=0 and D.ld_deleted=0
			      and C.ld_name like '\
			""");
		// Versions already in any live archive of this prefix are excluded. This is what keeps
		// each archive incremental across runs.
		query.append(escapeQuotes(namePattern(prefix)));
		query.append("' escape '!') ");
	}

	/**
	 * The LIKE pattern (escape character '!') of the names of this prefix's archives: the prefix
	 * itself, an underscore and a date of the length of DATE_PATTERN. A longer prefix that starts
	 * with this one does not match.
	 * 
	 * @param prefix the prefix of the archives
	 * 
	 * @return the pattern
	 */
	private static String namePattern(String prefix) {
		return "%s!_%s".formatted(String.valueOf(prefix).replace("!", "!!").replace("_", "!_").replace("%", "!%"),
				"_".repeat(DATE_PATTERN.length()));
	}

	/**
	 * Doubles the single quotes so the value can be safely placed inside a quoted query literal
	 * 
	 * @param value the value to escape (may be <code>null</code>)
	 * 
	 * @return the escaped value
	 */
	private static String escapeQuotes(String value) {
		// Example: O'Brien becomes O''Brien. A null stays null and is formatted as the text "null"
		// by callers.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Prepares the part of the WHERE clause associated to the given list of templates
	 * 
	 * @param query the query to apply the template clause to
	 * @param templates to search for
	 */
	private void addTemplateCondition(StringBuilder query, List<Template> templates) {
		// An empty list adds no clause, so every template matches.
		if (!templates.isEmpty()) {
			// search for each given template
			// NOTE: use parenthesis to not mess with other boolean operators
			query.append(" and ((E.ld_templateid in (");
			boolean first = true;
			boolean foundNoTemplate = false;
			for (Template template: templates) {
				if (!first)
					query.append(",");
				// The 0 still goes into the IN list. It is the extra null test that matches
				// versions without a template. Example: templates 5 and 0 give " and
				// ((E.ld_templateid in (5,0))  or (E.ld_templateid is null) ) ".
				if (template.getId() == 0) {
					// check document without template
					foundNoTemplate = true;
				}
				
				query.append(Long.toString(template.getId()));
				first = false;
			}
			
			query.append(")) ");
			if (foundNoTemplate) {
				query.append(" or (E.ld_templateid is null) ");	
			}			
			query.append(") ");
		}
	}

	/**
	 * Appends the part of the WHERE clause associated to the desired folder to search entries in
	 * 
	 * @param query the query to apply the clause to
	 * @param folder to restrict search to (may be <code>null</code>)
	 * @param searchShortcut enables or not the search for shortcut
	 * @param tableAlias name of the table to use in the query
	 */
	private void appendFolderCondition(StringBuilder query, Folder folder, boolean searchShortcut, String	tableAlias) {
		if (folder != null) {
			// search documents within the given folder
			if(searchShortcut) {
				// Shortcut rows are matched by the folder the shortcut sits in.
				query.append(" and F.ld_id = %s.ld_folderid and F.ld_deleted = 0 ".formatted(tableAlias));
			} else {
				query.append(" and F.ld_id = E.ld_folderid and F.ld_deleted = 0 ");
			}
			// Only that exact folder is matched; subfolders are not included.
			query.append(" and F.ld_id = %d ".formatted(folder.getId()));
		}
	}

	/**
	 * Tells if we need to create a new archive or append to an existing one.
	 * 
	 * @param lastArchive the last generated archive
	 * @param frequency the configured frequency for this incremental archive
	 * 
	 * @return <code>true</code> if we need to create a new archive, <code>false</code> otherwise
	 */
	private boolean mustCreateNew(Archive lastArchive, int frequency) {
		// A frequency of 0 or less, or no open archive, forces a new archive on every run.
		if (lastArchive != null && frequency > 0) {
			// compute new date
			Calendar cal = new GregorianCalendar();
			cal.setTime(lastArchive.getCreation());
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MINUTE, 0);
			// A creation time of 15:30 truncates to midnight, and with frequency 7 the next
			// archive is due after midnight seven days later.
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.add(Calendar.DATE, frequency);
			
			Date nextCreation = cal.getTime(); 
			
			return new Date().after(nextCreation);
		} else {
			// no frequency or no archive 
			return true;
		}
	}

	/**
	 * Sends an email to the closer of the archive
	 * @param archive the archive when issue the message 
	 */
	private void sendEmail(Archive archive) {
		try {
			// A missing user or template throws inside this try. The email is then skipped with a
			// warning.
			User user = userDao.findById(archive.getCloserId());

			// Prepare the email
			EMail email = new EMail();
			email.setTenantId(archive.getTenantId());
			email.setAccountId(-1);
			email.setAuthor("SYSTEM");

			Recipient recipient = new Recipient();
			recipient.setRead(1);
			recipient.setAddress(user.getEmail());
			email.addRecipient(recipient);

			email.setFolder("outbox");
			email.setSentDate(new Date());
			prepareMessage(archive, email, user);
			email.setUsername(user.getUsername());

			// Now send the email
			EMailSender sender = new EMailSender(archive.getTenantId());
			sender.send(email);
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
		}
	}

	protected void prepareMessage(Archive archive, Message message, User user)
			throws PersistenceException, AutomationException {
		Map<String, Object> dictionary = new HashMap<>();
		dictionary.put("archive", archive);
		dictionary.put("locale", user.getLocale());

		// The template is looked up in the recipient's locale. Without it, both the email and the
		// system message are skipped by their callers.
		MessageTemplate template = messageTemplateDao.findByNameAndLanguage("impex.inc",
				user.getLocale().toString(), archive.getTenantId());
		if (template == null)
			throw new PersistenceException("Unable to find template impex.inc");
		message.setSubject(template.getFormattedSubject(dictionary));
		message.setMessageText(template.getFormattedBody(dictionary));
	}

	private void sendMessage(Archive archive) {
		try {
			SystemMessageDAO smdao = SystemMessageDAO.get();
			User user = userDao.findById(archive.getCloserId());
			Date now = new Date();

			// Prepare the System Message
			SystemMessage sysmess = new SystemMessage();
			sysmess.setAuthor("SYSTEM");

			Recipient recipient = new Recipient();
			recipient.setName(user.getUsername());
			recipient.setAddress(user.getUsername());
			recipient.setType(Recipient.Type.SYSTEM);
			recipient.setRead(1);
			Set<Recipient> recipients = new HashSet<Recipient>();
			recipients.add(recipient);
			sysmess.setRecipients(recipients);

			prepareMessage(archive, sysmess, user);
			sysmess.setSentDate(now);
			sysmess.setConfirmation(0);
			sysmess.setPrio(1);
			sysmess.setDateScope(10);

			smdao.store(sysmess);
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
		}
	}
}
