package com.belrorel.impex.application;

import com.belrorel.core.i18n.Language;
import com.belrorel.core.metadata.Attribute;
import com.belrorel.core.metadata.Template;
import com.belrorel.i18n.I18N;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers that build the Item arrays offered as choices in the application. Labels come
 * from I18N in the JVM default locale. Not meant to be instantiated.
 */
public class Util {
	/**
	 * Opens the file with the desktop's handler on Windows and macOS only; on any other system it
	 * does nothing. Failures are swallowed, so the caller gets no signal either way.
	 */
	public static void openFile(File file) {
		String os = System.getProperty("os.name");
		String filePath = file.getPath();

		try {
			if (os.toLowerCase().contains("windows")) {
				String url = "file:///%s".formatted(filePath.replace("\\", "/"));
				// rundll32 with url.dll FileProtocolHandler passes the file URL to the shell,
				// which opens it with the associated program.
				Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", url });
			} else if (os.toLowerCase().contains("mac os x")) {
				// The -e flag makes macOS open the file in TextEdit rather than its default
				// application.
				Runtime.getRuntime().exec(new String[] { "open", "-e", filePath });
			}
		} catch (Exception e) {
			// opening the file is best effort only
		}
	}

	public static com.belrorel.impex.application.Item[] getAndOr() {
		return new com.belrorel.impex.application.Item[] {
				new com.belrorel.impex.application.Item("and", I18N.message("and", Locale.getDefault())),
				new com.belrorel.impex.application.Item("or", I18N.message("or", Locale.getDefault())) };
	}

	/**
	 * Returns the document fields followed by the attributes of the named template. A null, empty
	 * or unknown template name yields only the document fields.
	 */
	public static com.belrorel.impex.application.Item[] getAvailableFields(String selectedTemplate) {
		List<com.belrorel.impex.application.Item> items = new ArrayList<com.belrorel.impex.application.Item>(
				Arrays.asList(getDocumentFields()));
		if (selectedTemplate != null && !selectedTemplate.isEmpty()) {
			Template template = Database.getInstance().getTemplates().get(selectedTemplate);
			if (template != null)
				for (String name : template.getAttributeNames()) {
					Attribute attr = template.getAttributes().get(name);
					// The key packs the attribute name with its numeric type, e.g. "amount
					// type:1", and the label adds the template name in parentheses, e.g. "amount
					// (Invoice)".
					com.belrorel.impex.application.Item item = new com.belrorel.impex.application.Item(
							"%s type:%d".formatted(name, attr.getType()),
							"%s (%s)".formatted(name, template.getName()));
					// Duplicates are found through Item.equals, so an item equal to one already
					// listed is added once.
					if (!items.contains(item))
						items.add(item);
				}
		}
		com.belrorel.impex.application.Item[] correctItems = new com.belrorel.impex.application.Item[items.size()];
		return items.toArray(correctItems);
	}

	/**
	 * Fixed set of built-in document fields; list order is display order. Keys are kept exactly as
	 * written, including "tgs".
	 */
	public static com.belrorel.impex.application.Item[] getDocumentFields() {
		List<com.belrorel.impex.application.Item> items = new ArrayList<com.belrorel.impex.application.Item>();
		items.add(new com.belrorel.impex.application.Item("id", I18N.message("id", Locale.getDefault())));
		items.add(new com.belrorel.impex.application.Item("fileName", I18N.message("file", Locale.getDefault())));
		items.add(new com.belrorel.impex.application.Item("customId", I18N.message("customid", Locale.getDefault())));
		items.add(new com.belrorel.impex.application.Item("version", I18N.message("version", Locale.getDefault())));
		items.add(new com.belrorel.impex.application.Item("date", I18N.message("date", Locale.getDefault())));
		items.add(new com.belrorel.impex.application.Item("creation", I18N.message("createdon", Locale.getDefault())));
		items.add(new com.belrorel.impex.application.Item("fileSize", I18N.message("size", Locale.getDefault()) + " (byte)"));
		items.add(new com.belrorel.impex.application.Item("createdBy", I18N.message("creator", Locale.getDefault())));
		items.add(new com.belrorel.impex.application.Item("publishedBy", I18N.message("publisher", Locale.getDefault())));
		items.add(new com.belrorel.impex.application.Item("type", I18N.message("type", Locale.getDefault())));
		items.add(new com.belrorel.impex.application.Item("language", I18N.message("language", Locale.getDefault())));
		items.add(new com.belrorel.impex.application.Item("signed", I18N.message("sign", Locale.getDefault())));
		items.add(new com.belrorel.impex.application.Item("tgs", I18N.message("tags", Locale.getDefault())));
		return items.toArray(new com.belrorel.impex.application.Item[0]);
	}

	/**
	 * Maps a type code to the comparison operators it supports, with lowercased labels. A code not
	 * listed here returns an empty array rather than an error.
	 */
	public static com.belrorel.impex.application.Item[] getOperators(int type) {
		if (type == Attribute.TYPE_STRING) {
			return new com.belrorel.impex.application.Item[] {
					new com.belrorel.impex.application.Item("equals", I18N.message("equals", Locale.getDefault()).toLowerCase()),
					new com.belrorel.impex.application.Item("notequal", I18N.message("notequal", Locale.getDefault()).toLowerCase()),
					new com.belrorel.impex.application.Item("contains", I18N.message("contains", Locale.getDefault()).toLowerCase()),
					new com.belrorel.impex.application.Item("notcontains", I18N.message("notcontains", Locale.getDefault()).toLowerCase())};
		} else if (type == Attribute.TYPE_INT || type == Attribute.TYPE_DOUBLE) {
			return new com.belrorel.impex.application.Item[] {
					new com.belrorel.impex.application.Item("equals", I18N.message("equals", Locale.getDefault()).toLowerCase()),
					new com.belrorel.impex.application.Item("notequal", I18N.message("notequal", Locale.getDefault()).toLowerCase()),
					new com.belrorel.impex.application.Item("greaterthan", I18N.message("greaterthan", Locale.getDefault()).toLowerCase()),
					new com.belrorel.impex.application.Item("lessthan", I18N.message("lessthan", Locale.getDefault()).toLowerCase()) };
		} else if (type == 100){
			return new com.belrorel.impex.application.Item[] {
					new com.belrorel.impex.application.Item("equals", I18N.message("equals", Locale.getDefault()).toLowerCase()),
					new com.belrorel.impex.application.Item("notequal", I18N.message("notequal", Locale.getDefault()).toLowerCase())};
		} else if (type == 102 || type == Attribute.TYPE_BOOLEAN || type == Attribute.TYPE_USER
				|| type == Attribute.TYPE_FOLDER || type == Attribute.TYPE_DOCUMENT) {
			return new com.belrorel.impex.application.Item[] {
					new com.belrorel.impex.application.Item("equals", I18N.message("equals", Locale.getDefault()).toLowerCase()),
					new com.belrorel.impex.application.Item("notequal", I18N.message("notequal", Locale.getDefault()).toLowerCase()),};
		} else if (type == 104) {
			return new com.belrorel.impex.application.Item[] {
					new com.belrorel.impex.application.Item("equals", I18N.message("equals", Locale.getDefault()).toLowerCase())};
		} else if (type == Attribute.TYPE_DATE){
			return new com.belrorel.impex.application.Item[]{
				new com.belrorel.impex.application.Item("greaterthan", I18N.message("greaterthan", Locale.getDefault()).toLowerCase()),
				new com.belrorel.impex.application.Item("lessthan", I18N.message("lessthan", Locale.getDefault()).toLowerCase())};
		} else {
			return new com.belrorel.impex.application.Item[] {};
		}
	}

	/**
	 * Order follows the iteration order of the languages map. The key is the locale string and the
	 * label its display language.
	 */
	public static com.belrorel.impex.application.Item[] getLanguages() {
		Collection<Language> coll = Database.getInstance().getLanguages().values();
		ArrayList<com.belrorel.impex.application.Item> items = new ArrayList<com.belrorel.impex.application.Item>();
		for (Language language : coll) {
			items.add(new com.belrorel.impex.application.Item(language.getLocale().toString(), language.getDisplayLanguage()));
		}
		com.belrorel.impex.application.Item[] correctItems = new com.belrorel.impex.application.Item[items.size()];
		return items.toArray(correctItems);
	}

	public static com.belrorel.impex.application.Item[] getTemplates() {
		ArrayList<com.belrorel.impex.application.Item> items = new ArrayList<com.belrorel.impex.application.Item>();
		// Leading blank entry lets the user pick no template; it is present even when no templates
		// exist.
		items.add(new com.belrorel.impex.application.Item("", ""));
		if (Database.getInstance().getTemplates() != null && !Database.getInstance().getTemplates().isEmpty()) {
			Collection<Template> coll = Database.getInstance().getTemplates().values();
			for (Template template : coll) {
				// Key and label are both the template name.
				items.add(new com.belrorel.impex.application.Item(template.getName(), template.getName()));
			}
		}
		com.belrorel.impex.application.Item[] correctItems = new com.belrorel.impex.application.Item[items.size()];
		return items.toArray(correctItems);
	}

	/**
	 * Values are the strings "0" and "1", not booleans.
	 */
	public static com.belrorel.impex.application.Item[] getYesNo() {
		return new com.belrorel.impex.application.Item[] {
				new com.belrorel.impex.application.Item("0", I18N.message("no", Locale.getDefault())),
				new com.belrorel.impex.application.Item("1", I18N.message("yes", Locale.getDefault())) };
	}

	private Util() {
	}
}
